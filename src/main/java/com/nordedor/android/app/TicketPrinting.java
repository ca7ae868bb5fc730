package com.nordedor.android.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordedor.common.Strings;
import com.nordedor.common.TimeFunctions;
import com.nordedor.common.Utils;
import com.nordedor.f3k.Contest;
import com.nordedor.f3k.Task;
import com.nordedor.library.R;

import java.lang.reflect.Array;

/** Print Tickets
 * use WebView to render and print the html
 */
public class TicketPrinting {

    @SuppressWarnings("unused")
	private final static String TAG = "TicketPrinting";

    private static WebView printView;

  //--------------------------------
    /** Called to create the html page for printing
     * @param context
     * @param newticketsPerPage tickets per printed page
     * @param round task index, or -1 for all tasks
     * @param group flight group, or -1 for all flight groups
     * @param flightgroups
     * @param rounds number of tasks used when printing all tasks
     */
    public static void print(Context context, int newticketsPerPage, int round, int group
            , int flightgroups, int rounds) {
       
        // The print job starts only from onPageFinished, so the document prints asynchronously
        // after this method returns and only once the HTML has been rendered.
        WebView webView = new WebView(context);
        // kept until the page has loaded and the print job has the adapter
        printView = webView;
        webView.setWebViewClient(new WebViewClient() {
 
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
 
            @Override
            public void onPageFinished(WebView view, String url) {
                // Printing from here rather than after loadDataWithBaseURL makes sure the adapter
                // is created from a fully loaded page.
                TicketPrinting.createWebPrintJob(view, context);
            }
        });
       
        String htmlDocument = "<html><body margin=0 padding=0>";
        if (round == -1) {
            // Do all tasks
            for (int x=0; x<rounds; x++) {
                // Tasks whose index is negative are skipped entirely, so no tickets are produced
                // for them.
                int taskidx = InterfaceManager.getContest().TheTaskList.getItem(x).getIndex();
                if (taskidx > -1) {
                    for (int y=0; y<flightgroups; y++) {
                        // Use TicketsPerPage here as page size
                        htmlDocument += getGroupTickets(context, taskidx, y, newticketsPerPage); 
                    }
                }
            }
        } else {
            if (group == -1) {
                // do all flight groups in this task
                for (int y=0; y<flightgroups; y++) {
                    // Use TicketsPerPage here as page size
                    htmlDocument += getGroupTickets(context, round, y, newticketsPerPage); 
                }
                
            } else {
                // NORMAL
                htmlDocument += getGroupTickets(context, round, group, newticketsPerPage);
            }
        }
        
        htmlDocument += "</body></html>";
        Utils.Logd(TAG, htmlDocument);
        // Loading the page triggers onPageFinished, which starts the print dialog; nothing is
        // printed before this call.
        webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null);
    }
   
    /**
     * Builds the tickets for one task and one flight group, one ticket per pilot.
     */
    private static String getGroupTickets(Context context, int round, int group, int newticketsPerPage) {
        String htmlDocument = "";
        Contest c = InterfaceManager.getContest();
        // Get round
        String pma[][] = c.TheContestSettings.getPilotMatrixArray();
        if (pma == null || pma.length == 0) {
            Utils.Logi(TAG, "------> CREATE PMA SINCE NONE EXISTS");
            // Placeholder matrix with one row per flight group and just enough columns to reach
            // the group letter column, e.g. iNameCol 1 and round 2 give 5 columns with the
            // letter in column 4.
            int iSize[] = {c.TheContestSettings.getFlightGroups(), c.TheContestSettings.iNameCol + round + 2};
            pma = (String[][]) Array.newInstance(String.class, iSize);
            for (int x=0; x<c.TheContestSettings.getFlightGroups(); x++) {
                pma[x][c.TheContestSettings.iNameCol] = "Name:";
                pma[x][c.TheContestSettings.iNameCol + round + 1] = Strings.getCharFromInt(x);
            }
        }
        String pilots = Strings.PilotMatrixString(pma, round, group, c.TheContestSettings.iNameCol
                , c.TheContestSettings.iStartAtRow, false
                , c.TheContestSettings.getFlightGroups());
        Utils.Logi(TAG, "------> pilots='" + pilots + "'");
        Utils.Logi(TAG, "------> selectedGroup=" + group);

        // Pilot names come back joined by ". ", so each split entry becomes one ticket.
        String[] pilotarray = pilots.split("\\. ");
        htmlDocument += TicketPrinting.getRoundTickets(context, newticketsPerPage, pilotarray, round, group);
        return htmlDocument;
    }
   
    
  //-------------------------------
    /** Perform the actual print
     * @param view
     * @param context
     */
    @SuppressLint("NewApi")
    private static void createWebPrintJob(WebView view, Context context) {
 
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
       
        String jobName = context.getString(R.string.app_name);
       
        PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
       
        printManager.print(jobName, printAdapter, null);
        printView = null;
    }

    /** Get html doc for a single round
     * @param context Context
     * @param newticketsPerPage
     * @param pilotarray
     * @param roundIndex
     * @param groupIndex
     * @return
     */
    private static String getRoundTickets(Context context, int newticketsPerPage, String[] pilotarray
            , int roundIndex, int groupIndex) {
       
        int cols = 2;
        // Two tickets per row, so 6 tickets per page give 3 rows; with fewer than 2 per page rows
        // is 0 and every row closes its own table and page.
        int rows = newticketsPerPage/cols;
        int currentcol = 0, currentrow = 0;
        boolean intable = false;
        boolean inrow = false;
        String htmlDocument = "";
        String tDescription = "";
       
        Contest contest = InterfaceManager.getContest();
        Task t = contest.TheTaskList.getItemForRound(roundIndex);
        tDescription = t.getDescription();
        // Window time is multiplied by 1000 because getDurationLong takes milliseconds.
        tDescription += ", " + Strings.getDurationLong(t.getWindowTime()*1000, 1000
                    , true, context) + " " + context.getString(R.string.window) + ".";
       
        for (String p: pilotarray) {
            if (currentcol == 0 && currentrow == 0) {
                htmlDocument += "<table border=1 cellspacing=10 cellpadding=5 width='100%'>";
                intable = true;
            }
            // If new col, start new row
            if (currentcol == 0) {
                htmlDocument += "<tr>";
                inrow = true;
            }
            htmlDocument += "<td width='" + 50 + "%'>";
            htmlDocument += "<font size=-1>" + contest.TheContestSettings.getName() + "</font>";
            htmlDocument += "<br><b>" + p + "</b><br>"; // pilot
            // Round number is shown 1-based, followed by the flight group letter.
            htmlDocument += "Round <b>" + (roundIndex+1) + Strings.getCharFromInt(groupIndex) + "</b>";    // task number
            htmlDocument += ": " + tDescription + "<br>";    // window
            String targets[] = t.getTargetString().split(",");
            htmlDocument += flightTable(targets, t.getWindowMultiplier());
            htmlDocument += "<font size=-1><br>Penalty:_____________</font>";
            htmlDocument += "<br><br>Sign Pilot:________    Timer:________";
            htmlDocument += "</td>";

            // After two cells the row is closed, and after rows rows the table ends with a forced
            // page break.
            if (++currentcol >= cols) {
                htmlDocument += "</tr>\n";
                inrow = false;
                currentcol = 0;
               
                if (++currentrow >= rows) {
                    htmlDocument += "</table>\n<p style='page-break-after:always;'>Printed by F3K Master on Android. Get it on the Play store.</p>";
                    intable = false;
                    currentrow = 0;
                }
            }
        }
        // Make cell to clear last cell on right
        if (currentcol == 1 && inrow) {
            htmlDocument += "<td></td>";
        }
        if (inrow) {
            htmlDocument += "</tr>\n";
        }
        // push last table when incomplete
        if (intable) {
            htmlDocument += "</table>\n<p style='page-break-after:always;'>Printed by F3K Master on Android. Get it on the Play store.</p>";
        }
        return htmlDocument;
    }
    
    /** Build html tags for targets
     * @param flights
     * @param multiplier
     * @return
     */
    private static String flightTable(String[] flights, int multiplier) {
        // Target cells are laid out five per row, and the whole target list is repeated multiplier
        // times.
        int cols = 5;
        int currentcol = 0;
        int currentrow = 0;
        boolean intable = false;
        boolean inrow = false;
        int targetsec = 0;
        String htmlDocument = "";
        if (currentcol == 0 && currentrow == 0) {
            htmlDocument += "<table border=1 width='100%'>";
            intable = true;
        }
        
        // With a multiplier of 0 or less, the table is emitted with no rows.
        for (int x=0; x<multiplier; x++) {
            for (String f: flights) {
                // If new col, start new row
                if (currentcol == 0) {
                    htmlDocument += "<tr>";
                    inrow = true;
                }
                targetsec = 0;
                try {
                    // A target that does not parse as an integer is shown as zero seconds rather
                    // than aborting the ticket.
                    targetsec = Integer.parseInt(f.trim());
                } catch (Exception e) {
                    // no-op
                }
                htmlDocument += "<td width='" + 20 + "%'><font size=-2>" + TimeFunctions.getDurationShort(targetsec*1000, 1000) + "</font><br><br><br>";
                htmlDocument += "</td>";
    
                if (++currentcol >= cols) {
                    htmlDocument += "</tr>\n";
                    inrow = false;
                    currentcol = 0;
                    currentrow++;
                }
            }
        }
        if (inrow) {
            htmlDocument += "</tr>\n";
        }
        if (intable) {
            htmlDocument += "</table>\n";
        }
        
        return htmlDocument;
    }
}
