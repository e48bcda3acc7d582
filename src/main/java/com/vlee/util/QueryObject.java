/*
 * Runs one SQL statement per call over a fresh JDBC connection from the DB-URL setting, adding the
 * stored conditions as a WHERE clause and the order text after it. Values bind by position to
 * every ? in the final text, statement placeholders first and condition placeholders after. Rows
 * come back as a Vector of TreeMaps from column name to value, so each map iterates in column-name
 * order.
 */
package com.vlee.util;

import com.vlee.bean.application.AppConfigManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.TreeMap;
import java.util.Vector;

public class QueryObject
{
    /**
     * Null or empty entries are skipped, so an array of only empty entries adds no WHERE at all.
     */
    private String[] conditions;
    /**
     * Added as is right after the WHERE text, so it must bring its own leading space and ORDER BY
     * keyword.
     */
    private String order = "";

    public QueryObject(String[] conditions)
    {
        this.conditions = conditions;
    }

    public void setOrder(String order)
    {
        this.order = order;
    }

    public Vector query(String statement, Object... values)
    {
        String where = "";
        for( int cnt1 = 0; cnt1 < conditions.length; ++ cnt1 )
        {
            if( !Utilities.isNullOrEmpty(conditions[cnt1]) )
            {
                where += (where.isEmpty() ? " WHERE " : " AND ") + conditions[cnt1];
            }
        }

        Vector vecRows = new Vector();
        try( Connection con = DriverManager.getConnection(AppConfigManager.getProperty("DB-URL"));
             PreparedStatement stmt = con.prepareStatement(statement + where + order) )
        {
            for( int cnt1 = 0; cnt1 < values.length; ++ cnt1 )
            {
                // JDBC parameter indexes start at 1.
                stmt.setObject(cnt1 + 1, values[cnt1]);
            }

            // execute returns false when there is no result set, as for a plain UPDATE, and an
            // empty Vector comes back; a RETURNING clause gives rows.
            if( stmt.execute() )
            {
                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                while( rs.next() )
                {
                    TreeMap columns = new TreeMap();
                    for( int cnt2 = 1; cnt2 <= meta.getColumnCount(); ++ cnt2 )
                    {
                        // If a column name repeats, the later column's value replaces the earlier
                        // one in the map.
                        columns.put(meta.getColumnName(cnt2), rs.getObject(cnt2));
                    }
                    vecRows.add(columns);
                }
            }
        }
        catch(SQLException ex)
        {
            // SQLException is wrapped in an unchecked exception, so callers do not declare it.
            throw new RuntimeException(ex);
        }

        return vecRows;
    }
}
