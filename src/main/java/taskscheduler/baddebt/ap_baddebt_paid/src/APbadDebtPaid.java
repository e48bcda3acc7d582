/*
 * Runs as a Quartz job that, for one company and either one branch or all of that company's
 * branches, picks a tax filing cycle and hands the company, branches and cycle to
 * APbadDebtPaidSession to build a report. It then creates a credit memo for each report row and
 * e-mails the list of memos created. execute drives fnConstructEmail, and on any exception it
 * sends a fixed error mail through fnSendErrorEmail and rethrows. The cycle comes from the job
 * data: a named cycle is used as is, while with no name the latest unlocked cycle that ended
 * before today is chosen and must pass a one-month window check.
 */
package taskscheduler.baddebt.ap_baddebt_paid.src;

import com.vlee.bean.accounting.APbadDebtPaidSession;
import com.vlee.bean.application.AppConfigManager;
import com.vlee.ejb.accounting.Branch;
import com.vlee.ejb.accounting.BranchNut;
import com.vlee.ejb.accounting.CreditMemoIndexObject;
import com.vlee.ejb.accounting.ProfitCostCenter;
import com.vlee.ejb.accounting.ProfitCostCenterNut;
import com.vlee.ejb.accounting.TaxFilingIndexNut;
import com.vlee.ejb.accounting.TaxFilingIndexObject;
import com.vlee.util.Log;
import com.vlee.util.QueryObject;
import com.vlee.util.TimeFormat;
import com.vlee.util.Utilities;
import com.vlee.util.mail.SendMail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;
import java.util.Vector;

import org.quartz.JobExecutionException;

/**

 * Get the filing cycle that ended last

 * Between the end date of the filing cycle and one month later, create the bad debt
 * credit memos and e-mail the list of them

 */

public class APbadDebtPaid implements org.quartz.Job
{

    /**
     * Quartz builds the job through this no-argument constructor, and the instance keeps no state
     * between runs.
     */
    public APbadDebtPaid()
    {

    }

    /**
     * Returns normally only after fnConstructEmail has finished, which includes sending the result
     * mail.
     */
    @Override

    public void execute(org.quartz.JobExecutionContext context) throws org.quartz.JobExecutionException
    {
        // Every failure of fnConstructEmail reaches this handler, a missing "TO" entry among them,
        // so a failed run sends the error mail and fails the job.
        try
        {
            Log.printDebug( "################## start to ConstructEmail() #################3" );
            fnConstructEmail(context);

            return;
        }
        catch (Exception ex)
        {
            System.out.println( "############ APbadDebtPaid : Exception " );

            // The error mail has a fixed body, so the empty argument changes nothing in what is
            // sent.
            fnSendErrorEmail("");

            ex.printStackTrace();

            JobExecutionException jee = new JobExecutionException(ex);
            // This tells Quartz to remove the trigger that fired this run, so a failed job does
            // not fire again from that trigger.
            jee.setUnscheduleFiringTrigger(true);
            throw jee;
        }
    }

    /**
     * Sends one notification to the single address held in the RECEIVER-EMAIL-ADDRESS property.
     * Its own exceptions are caught and printed, so execute still goes on to throw after a failed
     * error mail.
     */
    public void fnSendErrorEmail(String message)
    {
        System.out.println( "fnSendErrorEmail" );
        try
        {
            String[] email_to = null;
            
            String email_subject = "";
            String email_content = "";
            String email_tag = "";

            email_to = new String[] { AppConfigManager.getProperty("RECEIVER-EMAIL-ADDRESS") };
            email_subject = "Notification : AP Bad Debt Paid Plugin";
            email_content = "Error retrieving necessary data. Please contact Example Support Team.";
            email_content += "<br>";
            email_content += "<br>";
            // email_tag is never filled in, so this small-font footer is always empty.
            email_content += ("<font size=-3>" + email_tag + "</font>");

            SendMail.sendMailAdvance(email_to, null, null, email_subject, email_content);
        }
        catch(Exception ex)
        {
            System.out.println( "############ APbadDebtPaid.fnSendErrorEmail : Exception " );
            ex.printStackTrace();
        }
    }

    /**
     * Reads TO, company_code, branch and filing_cycle_name from the job data map. Any failure
     * inside the main block is wrapped in a RuntimeException, which execute catches.
     */
    public void fnConstructEmail(org.quartz.JobExecutionContext context)
    {
        Log.printDebug("APbadDebtPaid: Start fnConstructEmail");


        String branchList = "";

        String[] email_to = null;
        String[] email_cc = null;
        String[] email_bcc = null;

        String email_subject = "";
        String email_tag = "";
        String email_content = "";


        //multiple email- use ","
        org.quartz.JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        // Spaces are removed before splitting, so a list written with spaces after the commas
        // still splits into bare addresses.
        String to = dataMap.getString("TO").replaceAll(" ","");
        email_to = to.split(",");

        String companyCode = dataMap.getString("company_code");
        String branch = dataMap.getString("branch");
        String filingCycle = dataMap.getString("filing_cycle_name");

        Log.printDebug("APbadDebtPaid : company_code:"+companyCode);
        Log.printDebug("APbadDebtPaid : filingCycle:"+filingCycle);
        Log.printDebug("APbadDebtPaid : email_to:"+to);

        Timestamp currentDate = TimeFormat.getCurrentDate();
        // The window check works on the first day of the current month. A run on 15 March uses 1
        // March.
        currentDate = TimeFormat.set(currentDate, Calendar.DAY_OF_MONTH, 1);

        ProfitCostCenter pccEJB = ProfitCostCenterNut.getObjectByCode(companyCode);
        try
        {
            if( pccEJB == null )
            {
                Log.printDebug("APbadDebtPaid : the company code does not exist");
                throw new Exception("the company code does not exist");
            }

            // A branch code with no match is not an error: the code falls back to every branch of
            // the company.
            Branch branchEJB = BranchNut.getObjectByCode(branch);

            if( branchEJB == null )
            {
                // Builds a comma-separated list of branch pkids for the session; for example,
                // branches 3, 7 and 9 give "3,7,9". If the company has no branches, branchList
                // stays empty.
                String selectStatement =
                    "SELECT pkid" +
                    " FROM acc_branch_index" +
                    " WHERE acc_pccenterid = " + pccEJB.getPkid();

                QueryObject qry = new QueryObject(new String[] { "" });
                ArrayList arr = new ArrayList(qry.query(selectStatement));

                for( int cnt1 = 0; cnt1 < arr.size(); ++ cnt1 )
                {
                    TreeMap columns = (TreeMap) arr.get(cnt1);
                    Integer branchId = (Integer)columns.get("pkid");

                    if( cnt1 > 0 )
                    {
                        branchList += ",";
                    }

                    branchList += branchId.toString();
                }
            }
            else
            {
                // A matched branch restricts the report to its pkid alone.
                branchList = branchEJB.getPkid().toString();
            }

            Vector vecResult = null;
            TaxFilingIndexObject taxObj = null;

            // A null or empty cycle name switches to automatic selection of the cycle.
            if( Utilities.isNullOrEmpty(filingCycle) )
            {
                String[] theCondition = new String[4];
                theCondition[0] = "pc_center IN (" + pccEJB.getPkid() + ")";
                // Both the start and the end date are compared with today's date string, so the
                // chosen cycle must have both started and ended before today.
                theCondition[1] = "date_start<'" + TimeFormat.strDisplayDate() + "'" ;
                theCondition[2] = "date_end<'" + TimeFormat.strDisplayDate() + "'" ;
                theCondition[3] = "status != 'LOCKED'" ;
                QueryObject query = new QueryObject(theCondition);
                // Several open cycles may have ended before today. Sorting by date_end descending
                // makes the first row the one that ended last.
                query.setOrder(" ORDER BY date_end DESC ");

                vecResult = new Vector(TaxFilingIndexNut.getObjects(query));
                if( vecResult.size() <= 0 )
                {
                    Log.printDebug("APbadDebtPaid : The filing cycle does not exist or is locked");
                    throw new Exception("The filing cycle does not exist or is locked");
                }

                taxObj = (TaxFilingIndexObject)vecResult.get(0);
                Log.printDebug("APbadDebtPaid : The filing cycle is :" + taxObj.name);

                // The check passes only when the first of the current month falls between the
                // cycle's end date and one month after it. For example, a cycle ending 28 February
                // passes on any run in March.
                Timestamp dateAfter1month = TimeFormat.add(taxObj.dateEnd, 0, 1, 0);
                // Both bounds are inclusive, so a first of the month equal to the end date, or
                // exactly one month after it, also passes.
                boolean inWindow = ((currentDate.compareTo(taxObj.dateEnd) >= 0) && (currentDate.compareTo(dateAfter1month) <= 0));

                if( !inWindow )
                {
                    throw new Exception("The plugin should run between filing cycle end date and submission date (1 month later)");
                }
            }
            else
            {
                // A named cycle skips the window check and has no ordering, so if several unlocked
                // cycles share the name, whichever the query returns first is used.
                String[] theCondition = new String[3];
                theCondition[0] = "pc_center IN (" + pccEJB.getPkid() + ")";
                // escape quotes so the configured name cannot break out of the SQL literal
                theCondition[1] = "name ='" + filingCycle.replace("'", "''") + "'" ;
                theCondition[2] = "status != 'LOCKED'" ;

                QueryObject query = new QueryObject(theCondition);

                vecResult = new Vector(TaxFilingIndexNut.getObjects(query));
                if( vecResult.size() <= 0 )
                {
                    Log.printDebug("APbadDebtPaid : The filing cycle does not exist or is locked");
                    throw new Exception("The filing cycle does not exist or is locked");
                }

                taxObj = (TaxFilingIndexObject)vecResult.get(0);
                Log.printDebug("APbadDebtPaid : The filing cycle is :" + taxObj.name);
            }

            // The session is created with user id 500, and createCM below receives that same id
            // through obj.userid.
            Integer userId = new Integer(500);
            APbadDebtPaidSession obj = new APbadDebtPaidSession(userId);
            obj.setPCCenter(pccEJB.getPkid());
            obj.setBranchIdLogic(branchList);
            obj.setTaxFilingCycle(taxObj.pkid.toString());

            // The report must be generated before treeSinv is read, because the rows below come
            // from it.
            obj.generateReport();
            
            // Each value in treeSinv is one RptRow, keyed by invoice, holding the totals passed to
            // createCM.
            Vector vecRow = new Vector(obj.treeSinv.values());

            Log.printVerbose("APbadDebtPaid: vecRow.size: " + vecRow.size());

            for(int cnt1 = 0; cnt1 < vecRow.size(); ++ cnt1)
            {
                APbadDebtPaidSession.RptRow row = (APbadDebtPaidSession.RptRow) vecRow.get(cnt1);

                Log.printVerbose("APbadDebtPaid: Creating CM for SINV: " + row.invoicePkid.toString());

                // Each invoice has its own try, so a failure on one is printed and skipped and the
                // remaining invoices are still processed. The mail then lists whatever
                // vecCreatedCM holds afterwards.
                try
                {
                    APbadDebtPaidSession.createCM(
                        new Long(row.invoicePkid.toString()), row.totalCMAmt, row.totalCMTaxAmt, row.totalDoclinkAmt,
                        obj.userid, obj.getDateTo(), obj.getDateFrom(), obj.vecCreatedCM);

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            String cmList = "";

            // Joins the created memos with line breaks; for example, pkids 12 and 15 give
            // "CM12<br>CM15". With no memos the list is empty, and the mail is still sent.
            for(int cnt2 = 0; cnt2 < obj.vecCreatedCM.size(); ++ cnt2)
            {
                CreditMemoIndexObject cmObj = (CreditMemoIndexObject) obj.vecCreatedCM.get(cnt2);

                if(cnt2 > 0)
                {
                    cmList += "<br>";
                }

                cmList += ("CM" + cmObj.pkid.toString());
            }

            email_content = "Dear Valued Customer, <br> <br>  Please be informed that the following Credit Memos have been automatically created by the <b>AR Bad Debt Relief</b> plug-in.";
            // The filing cycle name is repeated in both the body and the subject, so recipients
            // know which cycle the memos belong to.
            email_content += "<br>Please make sure that these Credit Memos are filed in <b>" + taxObj.name + "</b> Filing Cycle for GST submission to Kastam.<br><br>";
            email_content += cmList;
            email_content += "<br><br>Thank you.";
            
            email_subject = "AP Bad Debt Paid for " + taxObj.name + " Filing Cycle.";

            Log.printDebug("Sending by email.. address..." + email_to);

            SendMail.sendMailAdvance(email_to, email_cc, email_bcc, email_subject, email_content);

        }
        catch(Exception e)
        {
            // Wraps every failure, including the checks above, in an unchecked exception so the
            // method needs no throws clause. execute then turns it into the error mail.
            throw new RuntimeException(e);
        }

        // This is reached only when the result mail has been sent without an exception.
        Log.printDebug( "APbadDebtPaid : End fnConstructEmail" );
    }
}
