/*
 * Tests the APbadDebtPaid job end to end. Each test rebuilds the schema, loads fixed data, runs
 * the job through a one-thread Quartz scheduler and checks the credit memo rows, the invoice
 * balances and the mail that GreenMail catches. runJob waits on a semaphore that a job listener
 * releases after each run, so every assertion reads state the finished job has left behind.
 */
package taskscheduler.baddebt.ap_baddebt_paid.src;

import static org.junit.jupiter.api.Assertions.*;
import static org.quartz.SimpleScheduleBuilder.simpleSchedule;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.*;
import com.vlee.bean.application.AppConfigManager;
import com.vlee.util.QueryObject;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.*;
import java.sql.*;
import java.util.Properties;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.quartz.*;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

class APbadDebtPaidTest
{
    // Company A has branches 1 and 2, B has 3. 'Past' ended last month, 'Old' long ago.
    // Invoices: 1 old and unpaid, 2 old and part-paid, 3 too recent, 4 fully paid, 5 company B's.
    private static final String DATA =
        "INSERT INTO acc_pccenter_index (code) VALUES ('A'), ('B');" +
        "INSERT INTO acc_branch_index (code, acc_pccenterid) VALUES ('A1', 1), ('A2', 1), ('B1', 2);" +
        "INSERT INTO acc_tax_filing_index (pc_center, name, date_start, date_end, status) VALUES" +
        " (1, 'Past', current_date - 120, date_trunc('month', current_date) - interval '1 day', 'OPEN')," +
        " (1, 'Now', current_date - 30, current_date + 21, 'OPEN')," +
        " (1, 'Locked', current_date - 120, current_date - 30, 'LOCKED')," +
        " (2, 'Old', current_date - 200, current_date - 100, 'OPEN');" +
        "INSERT INTO cust_invoice_index (pc_center, branch, time_issued, total_amt, tax_amt, outstanding_amt) VALUES" +
        " (1, 1, current_date - 365, 106, 6, 106), (1, 2, current_date - 365, 212, 12, 53)," +
        " (1, 1, current_date - 60, 106, 6, 106), (1, 1, current_date - 365, 106, 6, 0), (2, 3, current_date - 365, 106, 6, 106);";

    /**
     * Catches mail on the SMTP test port; the tests read per-test counts and indexes from it, so
     * each test starts with an empty inbox.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    private Scheduler scheduler;
    /**
     * One permit is released per finished job, and runJob takes exactly one, so each call waits
     * only for its own run.
     */
    private Semaphore finished = new Semaphore(0);

    @BeforeEach
    void setUp() throws Exception
    {
        // Dropping and recreating the schema restarts every serial at 1, and the pkids in DATA and
        // in the expected strings depend on that; schema.sql is read relative to the working
        // directory.
        try( Connection con = DriverManager.getConnection(AppConfigManager.getProperty("DB-URL")) )
        {
            con.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public;" +
                Files.readString(Path.of("src/main/resources/schema.sql")) + DATA);
        }

        Properties props = new Properties();
        // A single worker thread makes the jobs run one at a time, in the order they are
        // scheduled.
        props.setProperty("org.quartz.threadPool.threadCount", "1");
        scheduler = new StdSchedulerFactory(props).getScheduler();
        scheduler.getListenerManager().addJobListener(new JobListenerSupport()
        {
            public String getName()
            {
                return "finished";
            }

            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jee)
            {
                finished.release();
            }
        });
        scheduler.start();
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // true waits for a running job to finish before the next test resets the database.
        scheduler.shutdown(true);
    }

    /**
     * data holds key/value pairs, so it must have an even length; the trigger has no start time
     * and fires at once, and the 30-second timeout fails the test if the job never finishes.
     */
    private Trigger runJob(ScheduleBuilder schedule, String... data) throws Exception
    {
        JobDetail job = JobBuilder.newJob(APbadDebtPaid.class).build();
        for( int cnt1 = 0; cnt1 < data.length; cnt1 += 2 )
        {
            job.getJobDataMap().put(data[cnt1], data[cnt1 + 1]);
        }

        Trigger trigger = TriggerBuilder.newTrigger().withSchedule(schedule).build();
        scheduler.scheduleJob(job, trigger);
        assertTrue(finished.tryAcquire(30, TimeUnit.SECONDS));
        return trigger;
    }

    private static String rows(String statement)
    {
        // The TreeMap toString lists columns in name order, which is the order the expected
        // strings follow.
        return new QueryObject(new String[0]).query(statement).toString();
    }

    @Test
    void lastEndedCycleCreditsQualifyingInvoicesOfEveryBranchAndMailsTheList() throws Exception
    {
        // at_end is true only when a memo is dated on the last day of the previous month, the
        // 'Past' cycle's date_end.
        String cmQuery = "SELECT invoice, amount, tax_amt, time_issued = date_trunc('month', current_date) - interval '1 day' AS at_end"
            + " FROM cust_credit_memo_index ORDER BY pkid";
        String created = "[{amount=106.00, at_end=true, invoice=1, tax_amt=6.00}, {amount=53.00, at_end=true, invoice=2, tax_amt=3.00}]";
        runJob(simpleSchedule(), "TO", "a@localhost, b@localhost", "company_code", "A", "branch", "none");
        assertEquals(created, rows(cmQuery));
        // Invoices 1 and 2 drop to 0 (106 − 0 − 106 and 212 − 159 − 53), and invoice 3 keeps its
        // 106.
        assertEquals("[{outstanding_amt=0.00}, {outstanding_amt=0.00}, {outstanding_amt=106.00}]",
            rows("SELECT outstanding_amt FROM cust_invoice_index WHERE pkid < 4 ORDER BY pkid"));

        // GreenMail stores one copy per recipient, so two addresses give two received messages for
        // a single send.
        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        MimeMessage mail = greenMail.getReceivedMessages()[1];
        assertEquals("a@localhost, b@localhost", mail.getHeader("To", null));
        assertEquals("AP Bad Debt Paid for Past Filing Cycle.", mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("<br><br>CM1<br>CM2<br><br>"));

        // the named cycle finds nothing left to credit
        runJob(simpleSchedule(), "TO", "a@localhost", "company_code", "A", "filing_cycle_name", "Past");
        assertEquals(created, rows(cmQuery));
        // The third message is the single-recipient mail from the second run.
        assertTrue(greenMail.waitForIncomingEmail(5000, 3));
        assertEquals(mail.getSubject(), greenMail.getReceivedMessages()[2].getSubject());
    }

    @Test
    void missingToSendsTheErrorMailAndCompletesTheTrigger() throws Exception
    {
        // The trigger repeats hourly forever, so reaching COMPLETE can come only from how the run
        // ended, not from the schedule running out.
        TriggerKey key = runJob(simpleSchedule().withIntervalInHours(1).repeatForever(), "company_code", "A").getKey();
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("support@localhost", mail.getHeader("To", null));
        assertTrue(GreenMailUtil.getBody(mail).startsWith("Error retrieving necessary data."));

        // the store marks the trigger after the job listeners have run
        for( int cnt1 = 0; cnt1 < 100 && scheduler.getTriggerState(key) != Trigger.TriggerState.COMPLETE; ++ cnt1 )
        {
            Thread.sleep(20);
        }
        assertEquals(Trigger.TriggerState.COMPLETE, scheduler.getTriggerState(key));
    }

    @Test
    void unknownCompanyUnknownOrLockedCycleOrRunOutsideTheWindowSendsTheErrorMail() throws Exception
    {
        // Covers an unknown company, an unknown cycle name, a LOCKED cycle, and company B with no
        // cycle named; each run is awaited before the next starts.
        for( String[] codes : new String[][] { { "Z", "Past" }, { "A", "Nope" }, { "A", "Locked" }, { "B", null } } )
        {
            runJob(simpleSchedule(), "TO", "a@localhost", "company_code", codes[0], "filing_cycle_name", codes[1]);
        }
        // None of the four runs may write a credit memo.
        assertEquals("[]", rows("SELECT pkid FROM cust_credit_memo_index"));
        // Four runs with one recipient each give exactly four messages, and every one must go to
        // the support address.
        assertTrue(greenMail.waitForIncomingEmail(5000, 4));
        for( MimeMessage mail : greenMail.getReceivedMessages() )
        {
            assertEquals("support@localhost", mail.getHeader("To", null));
        }
    }
}
