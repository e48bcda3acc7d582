/*
 * Holds a profit centre's database pkid, which is fixed when the object is built.
 */
package com.vlee.ejb.accounting;

public class ProfitCostCenter
{
    private Integer pkid;

    public ProfitCostCenter(Integer pkid)
    {
        this.pkid = pkid;
    }

    public Integer getPkid()
    {
        return pkid;
    }
}
