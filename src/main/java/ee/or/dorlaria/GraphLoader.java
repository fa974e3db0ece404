/*
 * Loads a graph on its own thread and records the outcome. run calls the graph's load. On success
 * it stamps the load time with the current date. On failure it keeps the graph's error text, sets
 * the load time to 1 and drops the graph's nodes and edges. Messages go to a log file obtained
 * from the servlet, filtered by the servlet's debug level.
 */
package ee.or.dorlaria;

import ee.or.is.GlobalDate;
import ee.or.is.ISServlet;
import ee.or.is.Log;
import ee.or.is.ThreadLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Date;

public class GraphLoader extends Thread implements ThreadLog {

    private int iDebug = 0;
    public boolean isDebug (int iDebug) {
        if (this.iDebug >= iDebug)
            return true;
        return false;
    }

    private ISServlet aServlet = null;

    private Graph aGraph = null;
    public Graph getGraph() { return aGraph; }

    public boolean isLoaded() {
        // With no graph there is nothing to wait for, so the loader counts as loaded.
        return aGraph != null ? aGraph.isLoaded() : true;
    }

    private String sLogFileName = "GraphLoader";
    public String getLogName()             { return sLogFileName; }
    public void   setLogName(String sName) { sLogFileName = sName; }

    private String sError = null;
    public String getError() { return sError; }

    public boolean isOK() {
        if (sError == null)
            return true;
        return false;
    }

    private Date   aSTime = null;
    public Date getStartTime() {
        return aSTime;
    }

    public GraphLoader(ISServlet aServlet, Graph aGraph) {

        // This runs before iDebug and aServlet are assigned, so with iDebug still 0 the level-95
        // message is not written.
        log(95, "Graph loader created");

        this.aServlet = aServlet;
        iDebug        = aServlet.getDebug();
        this.aGraph   = aGraph;

        aGraph.setStartTime(GlobalDate.getCurrentDate());
        aSTime = new Date(System.currentTimeMillis());
        // Load time 0 marks a load in progress; run replaces it with the date on success or with 1
        // on failure.
        aGraph.setLoadTime(0);
    }

    //------------------------------------------------------------------ run()

    public void run() {

        if (aGraph.load(aServlet)) {
            sError = null;
            aGraph.setLoadTime(GlobalDate.getCurrentDate());
        }
        else {
            sError = aGraph.getError();
            aGraph.setLoadTime(1);
            aGraph.Nodes = null;
            aGraph.Edges = null;
        }
    }

    //-------------------------------------------------------- exit()

    public void exit() {

        if (aGraph != null)
            aGraph.exit();

        try {
            interrupt();
            // The short pause gives the interrupted thread time to react; an interrupt of the
            // calling thread during the pause is ignored.
            Thread.sleep(100);
        }
        catch (InterruptedException e) {}
    }

//------------------------------------------------------------------  log()

    public synchronized void log(String sMsg) {

        // Each message reopens the file in append mode and closes it again; synchronized keeps
        // writes through this loader from interleaving.
        String sFileName = aServlet.getLogFileName(getLogName()+".txt");
        try {
            PrintWriter PW = new PrintWriter(new FileOutputStream(new File(sFileName),true));
            PW.println(GlobalDate.getTime()+" "+sMsg);
            PW.close();
        }
        catch (Exception E) {
            Log.log(E);
        }
    }

    public void log(String sMsg, Exception E) {
        log(sMsg+" "+E.getMessage());
    }

    public void log(int iDebug, String sMsg)     {
        // A message is written only when its level is at or below the configured level, e.g. level
        // 95 needs a servlet debug setting of 95 or more.
        if (iDebug <= this.iDebug)
            log(sMsg);
    }

    public void log(StackTraceElement[] Trace) {

        if (Trace != null)
            for (int i = 0; i < Trace.length; i++)
                log(Trace[i].toString());
        else
            return;
    }

    public void log(Throwable E) {

        log(E.getLocalizedMessage());
        log(E.getMessage());
        log(E.getStackTrace());
    }
}
