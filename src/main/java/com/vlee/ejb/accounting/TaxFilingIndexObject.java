/*
 * Plain holder for one filing cycle row: its pkid, name and the start and end timestamps.
 */
package com.vlee.ejb.accounting;

import java.sql.Timestamp;

public class TaxFilingIndexObject
{
    public Integer pkid;
    public String name;
    public Timestamp dateStart;
    public Timestamp dateEnd;
}
