/*
 * Finds a profit centre's pkid by code in acc_pccenter_index, returning null when no row matches
 * and using the first row when several do.
 */
package com.vlee.ejb.accounting;

import com.vlee.util.QueryObject;

import java.util.TreeMap;
import java.util.Vector;

public class ProfitCostCenterNut
{
    public static ProfitCostCenter getObjectByCode(String code)
    {
        Vector vecRows = new QueryObject(new String[] { "code = ?" }).query("SELECT pkid FROM acc_pccenter_index", code);
        return vecRows.isEmpty() ? null : new ProfitCostCenter((Integer) ((TreeMap) vecRows.get(0)).get("pkid"));
    }
}
