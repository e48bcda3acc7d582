/*
 * Looks up a branch pkid by its code in acc_branch_index and wraps it in a Branch, returning null
 * when no row matches and using the first row when several do.
 */
package com.vlee.ejb.accounting;

import com.vlee.util.QueryObject;

import java.util.TreeMap;
import java.util.Vector;

public class BranchNut
{
    public static Branch getObjectByCode(String code)
    {
        Vector vecRows = new QueryObject(new String[] { "code = ?" }).query("SELECT pkid FROM acc_branch_index", code);
        return vecRows.isEmpty() ? null : new Branch((Integer) ((TreeMap) vecRows.get(0)).get("pkid"));
    }
}
