/*
 * Reads filing cycles through a QueryObject the caller builds and copies each row's pkid, name,
 * start and end into a TaxFilingIndexObject, keeping the order in which the query returns rows.
 */
package com.vlee.ejb.accounting;

import com.vlee.util.QueryObject;

import java.sql.Timestamp;
import java.util.TreeMap;
import java.util.Vector;

public class TaxFilingIndexNut
{
    public static Vector getObjects(QueryObject query)
    {
        // No values are bound here, so the caller's conditions must hold literal values, not ?
        // placeholders; any ordering comes only from setOrder on the query passed in.
        Vector vecRows = query.query("SELECT pkid, name, date_start, date_end FROM acc_tax_filing_index");
        Vector vecObj = new Vector();
        for( int cnt1 = 0; cnt1 < vecRows.size(); ++ cnt1 )
        {
            TreeMap columns = (TreeMap) vecRows.get(cnt1);
            TaxFilingIndexObject taxObj = new TaxFilingIndexObject();
            taxObj.pkid = (Integer) columns.get("pkid");
            taxObj.name = (String) columns.get("name");
            taxObj.dateStart = (Timestamp) columns.get("date_start");
            taxObj.dateEnd = (Timestamp) columns.get("date_end");
            vecObj.add(taxObj);
        }

        return vecObj;
    }
}
