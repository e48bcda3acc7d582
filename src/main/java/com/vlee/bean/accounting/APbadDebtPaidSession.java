/*
 * Finds a company's invoices that were issued at least six months before a tax filing cycle's end
 * and still owe money, and plans a credit memo for each. It then writes those memos. A caller
 * first sets the profit centre, the branch list and the cycle, then calls generateReport, which
 * rebuilds treeSinv. createCM is static, so it receives each row's figures and the list it appends
 * the new memo to. Every database step goes through QueryObject, which opens one connection per
 * query.
 */
package com.vlee.bean.accounting;

import com.vlee.ejb.accounting.CreditMemoIndexObject;
import com.vlee.util.QueryObject;
import com.vlee.util.TimeFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.TreeMap;
import java.util.Vector;

public class APbadDebtPaidSession
{
    public Integer userid;
    /**
     * Maps each invoice pkid to its RptRow in ascending pkid order; generateReport clears it
     * first, so rows from an earlier run never linger.
     */
    public TreeMap treeSinv = new TreeMap();
    /**
     * Gets one CreditMemoIndexObject for each createCM call that is handed this list.
     */
    public Vector vecCreatedCM = new Vector();

    private Integer pcCenter;
    /**
     * Comma-separated branch ids that the query splits and casts to int[], so every entry must be
     * an integer.
     */
    private String branchIdLogic = "";
    private Timestamp dateFrom;
    private Timestamp dateTo;

    public static class RptRow
    {
        public Integer invoicePkid;
        public BigDecimal totalCMAmt;
        public BigDecimal totalCMTaxAmt;
        public BigDecimal totalDoclinkAmt;
    }

    public APbadDebtPaidSession(Integer userid)
    {
        this.userid = userid;
    }

    public void setPCCenter(Integer pcCenter)
    {
        this.pcCenter = pcCenter;
    }

    public void setBranchIdLogic(String branchIdLogic)
    {
        this.branchIdLogic = branchIdLogic;
    }

    /**
     * The pkid text must parse as an integer, and a cycle with no row makes get(0) throw; the two
     * dates it sets are needed by generateReport, so call this first.
     */
    public void setTaxFilingCycle(String pkid)
    {
        QueryObject query = new QueryObject(new String[] { "pkid = ?" });
        TreeMap columns = (TreeMap) query.query("SELECT date_start, date_end FROM acc_tax_filing_index", Integer.valueOf(pkid)).get(0);
        dateFrom = (Timestamp) columns.get("date_start");
        dateTo = (Timestamp) columns.get("date_end");
    }

    public Timestamp getDateFrom()
    {
        return dateFrom;
    }

    public Timestamp getDateTo()
    {
        return dateTo;
    }

    public void generateReport()
    {
        // GST bad debt relief: still unpaid six months after the supply, counted from the cycle's end
        QueryObject query = new QueryObject(new String[] {
            "pc_center = ?", "branch = ANY (string_to_array(?, ',')::int[])", "time_issued <= ?", "outstanding_amt > 0" });
        // The cutoff is dateTo moved back six months; LocalDateTime clamps the day, so a cycle
        // ending 31 Aug gives 28 Feb, or 29 Feb in a leap year.
        Vector vecRows = query.query("SELECT pkid, total_amt, tax_amt, outstanding_amt FROM cust_invoice_index",
            pcCenter, branchIdLogic, TimeFormat.add(dateTo, 0, -6, 0));

        treeSinv.clear();
        for( int cnt1 = 0; cnt1 < vecRows.size(); ++ cnt1 )
        {
            TreeMap columns = (TreeMap) vecRows.get(cnt1);
            BigDecimal totalAmt = (BigDecimal) columns.get("total_amt");
            RptRow row = new RptRow();
            row.invoicePkid = (Integer) columns.get("pkid");
            row.totalCMAmt = (BigDecimal) columns.get("outstanding_amt");
            // Tax is split in proportion to what is still owed: for 212 total, 12 tax and 53
            // outstanding, 12 × 53 / 212 = 3.00. A zero total_amt makes divide throw
            // ArithmeticException.
            row.totalCMTaxAmt = ((BigDecimal) columns.get("tax_amt")).multiply(row.totalCMAmt).divide(totalAmt, 2, RoundingMode.HALF_UP);
            // This is the part already settled, for example 212 − 53 = 159.
            row.totalDoclinkAmt = totalAmt.subtract(row.totalCMAmt);
            treeSinv.put(row.invoicePkid, row);
        }
    }

    public static void createCM(Long invoicePkid, BigDecimal totalCMAmt, BigDecimal totalCMTaxAmt, BigDecimal totalDoclinkAmt,
        Integer userid, Timestamp dateTo, Timestamp dateFrom, Vector vecCreatedCM)
    {
        // one statement writes the memo and its knock-off together
        Vector vecRows = new QueryObject(new String[0]).query(
            "WITH inv AS (UPDATE cust_invoice_index SET outstanding_amt = total_amt - ? - ? WHERE pkid = ?)" +
            " INSERT INTO cust_credit_memo_index (invoice, time_issued, amount, tax_amt, userid)" +
            " VALUES (?, ?, ?, ?, ?) RETURNING pkid",
            totalDoclinkAmt, totalCMAmt, invoicePkid, invoicePkid, dateTo, totalCMAmt, totalCMTaxAmt, userid);

        CreditMemoIndexObject cmObj = new CreditMemoIndexObject();
        // RETURNING gives one row, and only its pkid is copied onto the new object.
        cmObj.pkid = (Integer) ((TreeMap) vecRows.get(0)).get("pkid");
        vecCreatedCM.add(cmObj);
    }
}
