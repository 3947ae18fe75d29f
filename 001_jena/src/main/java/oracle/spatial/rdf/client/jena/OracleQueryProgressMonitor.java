/*
 * Process-wide singleton that tracks the JDBC statements of running queries by query ID and
 * cancels them when an abort request for that ID appears in the table written by
 * OracleQueryMgtServlet. Query code calls registerStatement when a statement starts and
 * deregisterAndCloseStatement when it finishes. startMonitor creates the map and launches a thread
 * running run, which periodically scans request rows from the oldest creation time onward. For
 * each QID it calls stopQueryIfPossible and deletes the rows it could act on. Map access is
 * synchronized on the instance, and stopMonitor disables tracking and ends the thread by
 * interrupting it.
 */
package oracle.spatial.rdf.client.jena;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.DATE;

public class OracleQueryProgressMonitor implements Runnable
{
    static SimpleLog log = SimpleLog.getLog( OracleQueryProgressMonitor.class );

    /**
     * Maps a QID string to the list of statements registered under it. Null means the monitor is
     * stopped, and then registration and deregistration do nothing to the map.
     */
    Map m_mapQuery = null;
    Thread m_thread = null;

    private OracleQueryProgressMonitor() {}

    public synchronized void startMonitor() 
    {
        // A non-null map means the monitor is already running, so repeated calls start no second
        // thread. After stopMonitor the map is null again, so a later call starts a fresh thread.
        if (m_mapQuery != null) return;
        log.info("startMonitor: starts"); 
        m_mapQuery = new HashMap();

        m_thread = new Thread(this, "OracleQueryProgressMonitor");
        m_thread.start();
    }

    synchronized int getSize() {
        // -1 distinguishes a stopped monitor from a running one that tracks no queries.
        if (m_mapQuery == null) {
            return -1;
        }
        return m_mapQuery.size();
    }

    public synchronized void stopMonitor()
    {
        // Clearing the map drops all tracked statements without closing them. The interrupt makes
        // run's current or next sleep throw InterruptedException, after which run releases its
        // connection and returns.
        m_mapQuery = null;
        if (m_thread != null) {
            m_thread.interrupt();
        }
    }
    private static OracleQueryProgressMonitor m_oqpm = new OracleQueryProgressMonitor();

    public static OracleQueryProgressMonitor getInstance()
    {
        return m_oqpm;
    }

    synchronized void registerStatement(String qid, Statement st)
    {
        // Statements without a QID are not tracked, so they can never be aborted through this
        // monitor.
        if (qid == null) return;

        try {
            if (m_mapQuery == null) return;
            // The monitor thread looks QIDs up with Long.toString, so callers must register the
            // plain decimal form of the ID.
            List l = (List)m_mapQuery.get(qid);
            // Several statements can share one QID; each one is appended to the same list.
            if (l != null) { 
                l.add(st);
                if (log.isDebugEnabled()) {
                    log.debug("registerStatement: already mapped. append ", qid + " list size => " + l.size());
                }
            }
            else {
                l = new ArrayList();
                l.add(st);
                m_mapQuery.put(qid, l);
                if (log.isDebugEnabled()) {
                    log.debug("registerStatement: register stmt for ID ", qid +" list size => " + l.size());
                }
            }
        }catch(Throwable t) {
            log.debug("registerStatement: hit exception ",t);
        }
    }

    synchronized void deregisterAndCloseStatement(String qid, Statement st)
    {
        // Untracked statements are simply closed.
        if (qid == null) {
            OracleSemIterator.quietlyCloseStmt(st);
            return;
        }

        try {
            if(m_mapQuery == null) return;
            // The finally block below closes the statement on every path, including these early
            // returns.
            if (st == null) return;;
            List l = (List)m_mapQuery.get(qid);
            if (l == null) {
                if (log.isDebugEnabled()) {
                    log.debug("deregisterStatement: not mapped for query with ID ",qid);
                }
                return;
            }
            boolean isMatched = false;
            // Scans backward and compares by reference, so removing an element never shifts the
            // entries still to be visited. Every entry that is the same object is removed, not
            // just the first.
            for(int i = l.size(); i>=1; i--) {
                if(st != l.get(i-1)) {
                    continue;
                }
                isMatched = true;
                l.remove(i-1);
                if (log.isDebugEnabled()) {
                    log.debug("deregisterStatement: remove mapping for query with ID ", qid + " list size => " + l.size());
                }
                // An emptied list is dropped, so stopQueryIfPossible finds no mapping for the QID
                // afterwards.
                if (l.size() == 0) {
                    m_mapQuery.remove(qid);
                    log.debug("deregisterStatement: drop list ",qid);
                    break;
                }
            }//for
            if (!isMatched) {
                log.debug("deregisterStatement: no match found ");
           }
        }catch(Throwable t) {
            log.debug("deregisterStatement: hit exception ",t);
        }
        finally {
            OracleSemIterator.quietlyCloseStmt(st);
        }
    }

    synchronized void deregisterAndCloseStatement(String qid, ResultSet rs)
    {
        if (qid == null) {
            OracleSemIterator.quietlyCloseResultSetAndStmt(rs);
            return;
        }
        try {
            // Closes the owning statement, which under JDBC also closes its current result set. If
            // rs is already closed, getStatement may fail; then both are closed quietly instead.
            this.deregisterAndCloseStatement(qid, rs.getStatement());
        }catch(Throwable t) {
            //may be we get an exception here because rs is closed
            OracleSemIterator.quietlyCloseResultSetAndStmt(rs);
        }
    }
 
    synchronized boolean stopQueryIfPossible(String qid)
    {
        boolean ret = false;

        try {
            // The mapping is removed before cancelling, so later deregister calls from the query
            // thread find nothing and only close their statement.
            if (m_mapQuery != null && m_mapQuery.containsKey(qid)) {
                List l = (List)m_mapQuery.remove(qid);
                if (l == null) return ret;

                if (log.isDebugEnabled()) {
                    log.debug("stopQueryIfPossible: removed mapping for ", qid + ", statments will be stopped next");
                }

                for(int i=0;i<l.size();i++){
                    Statement st = (Statement)l.get(i);
                    if (log.isDebugEnabled()) {
                        log.debug("stopQueryIfPossible: try to close statement with index ", i + " for QID " + qid);
                    }
                    try {
                        // cancel stops SQL still executing on another thread, and close then frees
                        // the statement. ret becomes true when either call succeeds for any
                        // statement, and that tells run to delete the request row. Example: with
                        // two statements where cancel fails on both but close succeeds on one, the
                        // result is true.
                        st.cancel();
                        ret = true;
                    }catch(Throwable t) {
                        log.debug("stopQueryIfPossible: cancel stmt for query with ID " + qid, " hit exception " + t.getMessage());
                    }
                    try {
                        st.close();
                        ret = true;
                    }catch(Throwable t) {
                        log.debug("stopQueryIfPossible: close stmt for query with ID " + qid, " hit exception " +t.getMessage());
                    }
                }//for
            }//if
            else {
                log.debug("stopQueryIfPossible: do not have mapping for ",qid);
            } 
        }catch(Throwable t) {
            log.debug("stopQueryIfPossible: exception ",t);
        }
        // false means this instance tracks no statement for the QID, so the caller keeps the
        // request row.
        return ret;
   } 

   private Connection m_conn = null;

   private synchronized Connection getConnection() throws NamingException, SQLException
   {
       Connection conn = null;

       log.debug("getConnection: starts");
       // The cached connection is reused until release clears it.
       if (m_conn != null) return m_conn;

       InitialContext jndiContext = new InitialContext();  
       DataSource ds = (javax.sql.DataSource) jndiContext.lookup("OracleSemDS");
       conn = ds.getConnection();
       log.debug("getConnection: get database connection");
       conn.setAutoCommit(false);
       m_conn = conn;
       return m_conn;
   }

   /**
    * Replaces the cached connection without synchronization and without closing the previous one;
    * getConnection then returns it as-is, leaving its autocommit setting to the caller.
    */
   void setConnection(Connection conn)
   {
       m_conn = conn;
   }

   private synchronized void release(Connection conn, PreparedStatement... stmts)
   {
       for (PreparedStatement s : stmts) OracleSemIterator.quietlyCloseStmt(s);
       // The cache is cleared only when it holds the connection being closed, so a connection
       // supplied later through setConnection is kept.
       if (m_conn == conn) m_conn = null;
       if (conn != null) {
           try { conn.close(); } catch (Throwable t) { log.debug("release: exception ", t); }
       }
   }

   public void run()
   {
       // These four statements survive across cycles and are prepared once per connection; release
       // closes them whenever the connection is dropped.
       PreparedStatement firstDateStmt = null;
       PreparedStatement dateStmt = null;
       PreparedStatement candidateStmt = null;
       PreparedStatement deleteStmt = null;

       Connection conn = null;

       while(true) {
        try {
            // The interval is read every cycle as milliseconds, so a changed parameter takes
            // effect at the next wakeup.
            Thread.sleep(Integer.parseInt(Parameters.getInstance().getQueryMgtWakeupInterval()));
            log.debug("run: wake up after sleeping (ms) ", Parameters.getInstance().getQueryMgtWakeupInterval());
            DATE date = null;
            try {
                // Setup is lazy: after a failure, release runs and conn is set to null, so the
                // next cycle reconnects and prepares everything again.
                if (conn == null) {
                    conn = getConnection();
                    StringBuilder firstDateSql = new StringBuilder();
                    // Only requests younger than the cleanup threshold are considered; older rows
                    // are left for the servlet's cleanup. Example: with a 60-minute threshold, the
                    // scan starts at the oldest request from the last hour.
                    firstDateSql.append("select min(creation_time) from ").append(OracleQueryMgtServlet.getTableName()).append(" where creation_time > sysdate - ").append(OracleQueryMgtServlet.VALID_QID_THRESHOLD);
                    // m_conn here is the connection just returned by getConnection.
                    firstDateStmt = m_conn.prepareStatement(firstDateSql.toString());
                    StringBuilder dateSql = new StringBuilder();
                    dateSql.append("select min(creation_time) from ").append(OracleQueryMgtServlet.getTableName()).append(" where creation_time > ? ");
                    dateStmt = m_conn.prepareStatement(dateSql.toString());
                    StringBuilder candidateSql = new StringBuilder();
                    candidateSql.append("select qid, rowid from ").append(OracleQueryMgtServlet.getTableName()).append(" where creation_time=? for update nowait");
                    candidateStmt = m_conn.prepareStatement(candidateSql.toString());
                    StringBuilder deleteSql = new StringBuilder();
                    deleteSql.append("delete from ").append(OracleQueryMgtServlet.getTableName()).append(" where rowid=?");
                    deleteStmt = m_conn.prepareStatement(deleteSql.toString());
                }
       
            } catch(Throwable t) {
                log.debug("run: get connection ",t);
                release(conn, firstDateStmt, dateStmt, candidateStmt, deleteStmt);
                conn = null;
                continue;
            }

            ResultSet rs = null;
            try {
                rs = firstDateStmt.executeQuery();
                if (rs.next()) {
                    date = ((OracleResultSet)rs).getDATE(1);
                }
            } catch (Throwable t) {
                log.debug("run: exception ", t);
                release(conn, firstDateStmt, dateStmt, candidateStmt, deleteStmt);
                conn = null;
                continue;
            }
            finally {
                if (rs != null) {
                    rs.close();
                }
            }

            // A null date means there is no recent request, so the thread goes back to sleep.
            if (date == null) {
                log.debug("run: ctDate is null, continue");
                continue;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("run: start with date ", date.stringValue());
                }
            }   
            
            boolean moveRequired = true;

            //loop count starting at 0
            int count = 0;
            // Counting from 0 with <= allows at most maxCheckLoops + 1 passes, each scanning one
            // creation time; a limit of 3 allows 4 passes.
            int maxCheckLoops = Integer.parseInt(Parameters.getInstance().getQueryMgtCheckLoopCount()); 
    
            while(moveRequired && (count<=maxCheckLoops)) { 

                // Each pass waits 100 ms; an interrupt during this sleep also ends run.
                Thread.sleep(100);
                count++;
                if (log.isDebugEnabled()) {
                    log.debug("run: loop id " + count);
                }
                ResultSet candidates = null;
                try {
                    ((OraclePreparedStatement)candidateStmt).setDATE(1,date);
 
                    // FOR UPDATE NOWAIT locks this creation time's rows for this session, or fails
                    // at once if another session holds them. That failure is only logged, and the
                    // date still advances.
                    candidates = candidateStmt.executeQuery();
                    if (candidates.next()) {
                        long lastQid = -1;
                        do {
                            long qid = candidates.getLong(1);
                            // Consecutive rows with the same QID are stopped only once; continue
                            // inside a do-while jumps to the candidates.next() test.
                            if (qid == lastQid) { //skip if same QID is presented 
                                log.debug("run: same candidate, skip");
                                continue;
                            }
                            lastQid = qid;
                            String rowid = candidates.getString(2);
                            if (log.isDebugEnabled()) {
                                log.debug("run: candidate match QID ", qid + ", rid = " + rowid);
                                log.debug("run: stop query ", Long.toString(qid));
                            }   
                            // A row is deleted only when this instance had statements for its QID.
                            // Other rows stay in the table for another monitor or for the
                            // servlet's cleanup.
                            if (this.stopQueryIfPossible(Long.toString(qid))) {
                                log.debug("run: remove matching row");
                                try {
                                    deleteStmt.setString(1,rowid);
                                    deleteStmt.executeUpdate();
                                } catch (Throwable t) {
                                    log.debug("run: remove ",t);
                                } finally {
                                }
                            }
                            else {
                                log.debug("run: did not stop. maybe this is not the ONE");
                            } 
                        } while(candidates.next());
                    }
                    else {
                        log.debug("run: no candidate matches");
                        // A date with no rows ends the scan after this pass. This happens when the
                        // next-date query below returned null, since setting a null date matches
                        // no row.
                        moveRequired = false;
                    }
                    OracleSemIterator.quietlyCloseResultSet(candidates);
                    // The commit releases the row locks taken by FOR UPDATE and makes the
                    // deletions permanent.
                    conn.commit();
                } catch(Throwable t) {
                    log.debug("run: find candidate ", t);
                } finally {
                    OracleSemIterator.quietlyCloseResultSet(candidates);
                }

                ((OraclePreparedStatement)dateStmt).setDATE(1,date);

                OracleResultSet dates = null;
                try {
                    // Moves on to the next later creation time; when none exists, date becomes
                    // null and the next pass ends the scan.
                    dates = (OracleResultSet)((OraclePreparedStatement)dateStmt).executeQuery();
                    if (dates.next()) {
                        date = dates.getDATE(1);
                        if (date != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("run: move on to the next date ", date.stringValue());
                            }
                        }
                    }
                } catch(Throwable t2) {
                    log.debug("run: moveon query ", t2);
                } finally {
                    OracleSemIterator.quietlyCloseResultSet(dates);
                }
            }
        }catch(InterruptedException t) {
            log.debug("run: interrupted");
            // Interruption is the only exit from run; the statements and the connection are closed
            // first.
            release(conn, firstDateStmt, dateStmt, candidateStmt, deleteStmt);
            return;
        }catch(Throwable t1) {
            // Any other failure is logged and the outer loop starts another cycle, reusing conn if
            // it is still set.
            log.debug("run: outer exception ",t1);
       }
      }
   }
}
