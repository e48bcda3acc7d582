/*
 * Holds a branch's database pkid, which is set once at construction.
 */
package com.vlee.ejb.accounting;

public class Branch
{
    private Integer pkid;

    public Branch(Integer pkid)
    {
        this.pkid = pkid;
    }

    public Integer getPkid()
    {
        return pkid;
    }
}
