/*
 * Carries a credit memo's pkid, the only value createCM fills in.
 */
package com.vlee.ejb.accounting;

public class CreditMemoIndexObject
{
    public Integer pkid;
}
