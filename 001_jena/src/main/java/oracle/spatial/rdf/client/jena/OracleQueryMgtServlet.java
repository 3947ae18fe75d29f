/*
 * Servlet that records query-abort requests in a database table, which OracleQueryProgressMonitor
 * polls. init obtains a connection from the JNDI data source, creates the table and its index if
 * needed, and prepares the insert and delete-all statements. doGet and doPost then read the
 * abortqid or removeall parameter, change the table through synchronized methods that share that
 * one connection, and answer with a short XML message. Autocommit is off, so each write is
 * committed explicitly, and rows past the age threshold are purged by cleanup after each abort
 * request.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.shared.JenaException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

public class OracleQueryMgtServlet extends HttpServlet 
{
    static SimpleLog log = SimpleLog.getLog( OracleQueryMgtServlet.class );
    /**
     * A single connection is opened in init and shared by all requests; the synchronized methods
     * serialize its use, and destroy closes it.
     */
    private Connection m_conn = null;

    private ServletContext m_servletContext = null;

    public void init(ServletConfig servletConfig) throws ServletException
    {
        Connection conn = null;
        super.init(servletConfig);
        try {
            m_servletContext = servletConfig.getServletContext();
            try
            { 
                log.debug("init: starts");
                InitialContext jndiContext = new InitialContext();
                DataSource ds = (javax.sql.DataSource) jndiContext.lookup("OracleSemDS");
                conn = ds.getConnection();
                log.debug("init: get database connection");
                // With autocommit off, each method that writes must commit its own change.
                conn.setAutoCommit(false);
                // Only an OracleConnection is accepted; otherwise the exception reaches the outer
                // catch, which closes the connection and fails init.
                if (!(conn instanceof OracleConnection)) {
                    throw new JenaException("open: the connection from the datasource is not of OracleConnection type");
                }
                this.createTableIfAbsent(conn);
                // Creation time comes from the database clock (SYSDATE), so the later age checks
                // against SYSDATE do not depend on the servlet host's clock.
                this.addRequestStmt = conn.prepareStatement("INSERT INTO " + OracleQueryMgtServlet.getTableName() + "(QID, CREATION_TIME) VALUES(?,SYSDATE)");
                this.removeAllStmt = conn.prepareStatement("DELETE FROM " + OracleQueryMgtServlet.getTableName());
                m_conn = conn;
                log.debug("init: VALID_QID_THRESHOLD ", VALID_QID_THRESHOLD);
            }
            catch (NamingException ne)
            { log.error("open: init data source ", ne); throw ne; }
            catch (SQLException se)
            { log.error("open: init data source ", se); throw se; }
        }catch(Throwable t) {
            // Any failure, including the naming and SQL errors rethrown above, closes the
            // half-opened connection and is wrapped in a ServletException.
            t.printStackTrace();
            if (conn != null) {
                try { conn.close(); } catch (Throwable t2) { log.debug("init: close exception ", t2); }
            }
            throw new ServletException(t);
        }
    }

    static String getTableName()
    {
        return "oracle_orardf_query_mgt_tab";
    }

    private PreparedStatement addRequestStmt = null;
    private PreparedStatement removeAllStmt = null;

    /**
     * Can be called repeatedly: the "name in use" error from an existing table or index is
     * swallowed, while any other SQL error propagates. Table and index are created in separate
     * steps, so an existing table that lacks the index still gets it.
     */
    static void createTableIfAbsent(Connection conn) throws SQLException
    {
        try { 
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(OracleQueryMgtServlet.getTableName()).append(" (QID NUMBER, CREATION_TIME DATE) compress nologging");
            Oracle.executeUpdate(conn, sb.toString());
        } catch (SQLException e) { if (e.getErrorCode() != Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) { throw e; } }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE INDEX ").append(OracleQueryMgtServlet.getTableName()).append("_idx").append(" ON ").append(OracleQueryMgtServlet.getTableName()).append("(CREATION_TIME) nologging");
            Oracle.executeUpdate(conn, sb.toString());
        } catch (SQLException e) { if (e.getErrorCode() != Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) { throw e; } }
    }


    private synchronized boolean removeAllRequest() throws SQLException
    {
        log.debug("removeAllRequest: starts");
        // A two-second query timeout keeps a request thread from blocking on rows locked by
        // another session. Error code 1013 is treated as that timeout and reported as false
        // instead of being thrown.
        removeAllStmt.setQueryTimeout(2);
        try {
            removeAllStmt.executeUpdate();
        }catch(SQLException e) {
            //timeout if lock could not be obtained
            if(e.getErrorCode() == 1013) {
                log.debug("removeAllRequest: cannot be done");
                return false;
            }                 
            throw e;
        }
        // The commit runs only after a successful delete; on the timeout path nothing is
        // committed.
        m_conn.commit();
        log.debug("removeAllRequest: done");
        return true;
    }

    private synchronized void persistRequest(long qid) throws SQLException
    {
        log.debug("persistRequest: starts");
        addRequestStmt.setLong(1,qid);
        addRequestStmt.executeUpdate();
        m_conn.commit();
        log.debug("persistRequest: done");
    }

    /**
     * Built as SQL text "<interval>/1440". Oracle date arithmetic counts in days, so subtracting
     * this from SYSDATE treats the interval as minutes. Example: an interval of 60 gives SYSDATE -
     * 60/1440, one hour ago. The text is concatenated into SQL, so it must form a numeric
     * expression.
     */
    static final String VALID_QID_THRESHOLD = (Parameters.getInstance().getQueryMgtCleanupInterval()) + "/1440";

    private synchronized void cleanup() throws SQLException
    {
        log.debug("cleanup: starts");
 
        PreparedStatement st = null;

        try {
            StringBuilder sb = new StringBuilder();
            // Deletes rows older than the threshold, so abort requests that no monitor consumed
            // eventually expire.
            sb.append("DELETE FROM ").append(OracleQueryMgtServlet.getTableName()).append(" WHERE CREATION_TIME < SYSDATE - ").append(VALID_QID_THRESHOLD);
            st = m_conn.prepareStatement(sb.toString());
            st.setQueryTimeout(2); //rollback transaction and throw SQLException if timeout 

            st.executeUpdate();
            m_conn.commit();

        }catch(SQLException e) {
            // The timeout is only logged at debug level and other SQL errors as warnings; neither
            // reaches the caller, so a failed purge does not fail the request.
            if(e.getErrorCode() == 1013) {
                // no lock could be obtained, probably other JVM working on such work
                log.debug("cleanup: time out, probably lock held by other JVM");
        }
            else {
                log.warn("cleanup: ", e);
            }
        } finally {
            if (st != null) {
                st.close();
            } 
        }
        log.debug("cleanup: done");
    } 

    public void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException 
    {
        try {
            Writer w = resp.getWriter();
            resp.setContentType("text/xml; charset=utf-8");
            w.write("<?xml version='1.0'?>");

            String qidtoabort = req.getParameter("abortqid");
            String removeall = req.getParameter("removeall");

            // 0 doubles as "no valid QID": a missing, unparsable or literal 0 value all lead to
            // the error-message branch.
            long qid_to_abort = 0;

            if(qidtoabort != null) {
                try {
                    try {
                       // Parse failures are swallowed, which leaves qid_to_abort at 0.
                       qid_to_abort = Long.parseLong(qidtoabort);
                    }catch(Exception e) {
                        //ignore
                    }
                    if(qid_to_abort != 0) {
                        // The request is persisted and committed before the reply is written; the
                        // purge of old rows runs only after the response is flushed.
                        persistRequest(qid_to_abort);
                        w.write("<oraclesem xmlns='http://www.oracle.com/semtech#'>");
                        w.write("<command type='abort'><qid>");
                        w.write(Long.toString(qid_to_abort));
                        w.write("</qid><mesg>Request noted.</mesg></command>");
                        w.write("</oraclesem>");
                        w.flush();
                        cleanup();
                    }
                    else {
                        cleanup();
                        w.write("<oraclesem xmlns='http://www.oracle.com/semtech#'>");
                        w.write("<command type='abort'>");
                        w.write("<mesg>No valid query ID specified.</mesg></command>");
                        w.write("</oraclesem>");
                        w.flush();
                    }
                    // Every path of the abort branch ends here or throws, so removeall is ignored
                    // whenever abortqid is present.
                    return;
                } catch(Throwable t) { 
                    log.debug("doGet: exception ", t); 
                    // Rethrown to the outer catch, which wraps it in a ServletException.
                    throw t;
                }
            }
            
            try {
                // Only the exact value "1" deletes all rows; any other value, or no parameter at
                // all, falls through to the else branch.
                if("1".equals(removeall)){
                    boolean executed = removeAllRequest();
                    w.write("<oraclesem xmlns='http://www.oracle.com/semtech#'>");
                    w.write("<command type='removeall'>");
                    if(executed){
                        w.write("<mesg>Request performed.</mesg></command>");
                    }
                    else {
                        w.write("<mesg>Request cannot be performed.</mesg></command>");
                    }
                    w.write("</oraclesem>");
                    w.flush();
                    return;
                }
                else {
                    // Without removeall=1 the reply still says "Request noted", but the table is
                    // not touched.
                    w.write("<oraclesem xmlns='http://www.oracle.com/semtech#'>");
                    w.write("<command type='removeall'>");
                    w.write("<mesg>Request noted.</mesg></command>");
                    w.write("</oraclesem>");
                    w.flush();
                    return;
                }
            } catch(Throwable t) { 
                // Errors in the removeall branch are only logged, and the response ends without
                // any error status.
                log.debug("doGet: exception ",t); 
                return;
            }
        }catch(Throwable t) {
            throw new ServletException(t);
        }
    }        

    public void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        // POST is handled exactly like GET and reads the same parameters.
        this.doGet(req,resp);
    }


    public void destroy()
    {
            // Closes the shared connection; no commit is issued here.
            if (m_conn != null) {
                try { m_conn.close(); } catch (Throwable t) { log.debug("destroy exception: ", t); }
            }
    }
}
