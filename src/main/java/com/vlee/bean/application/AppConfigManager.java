/*
 * Loads /app.properties from the classpath on the first lookup and answers every later lookup from
 * that one Properties object; synchronized, so concurrent first calls load only once.
 */
package com.vlee.bean.application;

import java.io.InputStream;
import java.util.Properties;

public class AppConfigManager
{
    private static Properties props = null;

    public static synchronized String getProperty(String name)
    {
        if( props == null )
        {
            props = new Properties();
            try( InputStream in = AppConfigManager.class.getResourceAsStream("/app.properties") )
            {
                props.load(in);
            }
            catch(Exception ex)
            {
                // A missing file or a read error reaches the caller as an unchecked exception; a
                // name that is not in the file returns null.
                throw new RuntimeException(ex);
            }
        }

        return props.getProperty(name);
    }
}
