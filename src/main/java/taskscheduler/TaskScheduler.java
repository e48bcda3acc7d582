/*
 * Starts Quartz's default scheduler, which StdSchedulerFactory builds from its standard
 * properties, and returns once the scheduler is running.
 */
package taskscheduler;

import org.quartz.impl.StdSchedulerFactory;

public class TaskScheduler
{
    public static void main(String[] args) throws Exception
    {
        StdSchedulerFactory.getDefaultScheduler().start();
    }
}
