/*
 * Wraps one Oracle JDBC connection with auto-commit turned off, and runs every query, statement,
 * call and transaction step for the caller. One constructor takes a ready connection. The other
 * keeps the URL and credentials and opens the connection through getConnection. Either way, the
 * dictionary query STMT_GET_T_ID_TYPE sets bHasNumTripleID, and then
 * OracleUtils.addHelperFunctions runs on the finished instance. The instance methods are
 * synchronized on this object, so calls from different threads that share the connection run one
 * at a time. executeQuery variants return an open ResultSet whose statement the caller must close,
 * while the executeSQL, executeCall and executeUpdate helpers close their own statements.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.shared.JenaException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

public class Oracle  {

  static SimpleLog         log                                 = SimpleLog.getLog(Oracle.class);
  /**
   * The single connection used by all instance helpers; it is set by the first constructor or, in
   * the URL path, by getConnection, and stays null until then.
   */
  private OracleConnection conn;
  /**
   * pass and url are read only when getConnection has to open a connection; user comes from
   * connection metadata in the first constructor.
   */
  private String           pass;
  private String           url;
  private String           user;

  public static final int ORA_NAME_IN_USE_BY_EXISTING_OBJECT = 955;
  public static final int ORA_INVALID_ID                      = 904;
  public static final String DEFAULT_SEM_DS_NAME              = "OracleSemDS";
  /**
   * True when STMT_GET_T_ID_TYPE returned at least one row; it is set again each time a connection
   * is opened and is read by hasNumTripleID and isVer10gR2.
   */
  boolean                  bHasNumTripleID;

  /**
   * Only whether a row exists matters: a row means the RDF_T_ID attribute of SDO_RDF_TRIPLE_S is
   * typed NUMBER.
   */
  private static final String STMT_GET_T_ID_TYPE =
      "select 'x' " +
      "from all_type_attrs " +
      " where type_name='SDO_RDF_TRIPLE_S' and attr_name='RDF_T_ID'" +
      "    and ATTR_TYPE_NAME='NUMBER' ";
  
  String getUsername(){
	  return this.user;
  } 

  /**
   * The caller keeps ownership of the supplied connection; it is not closed here even when helper
   * setup fails.
   */
  public Oracle(OracleConnection conn) {
    if (conn == null)
      throw new RuntimeException("Connection must not be null.");
    ResultSet rs = null;
    Statement stmt = null;
    try {
      this.conn = conn;
      // Auto-commit is off so that work stays pending until commitTransaction, rollbackTransaction
      // or dispose decides its fate.
      this.conn.setAutoCommit(false);
      this.user = this.conn.getMetaData().getUserName();
      
      log.debug("Oracle constructor. username = ", this.user);
      try {
        stmt = this.conn.createStatement();
        rs = stmt.executeQuery(STMT_GET_T_ID_TYPE);
        bHasNumTripleID = rs.next();
      }
      finally {
        // The result set is closed before its statement, and both are closed even if the probe
        // query throws.
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
      if (log.isDebugEnabled())
        log.debug("Oracle constructor: bHasNumTripleID "
            + (bHasNumTripleID ? "true" : "false"));
    }
    catch (SQLException e) {
      throw new RuntimeException("Oracle constructor: ", e);
    }
    try {
      // Runs only after the connection and flag are set; any failure, checked or not, surfaces as
      // a JenaException.
      OracleUtils.addHelperFunctions(this);
    }
    catch (Throwable t) {
      log.debug("Oracle: constructor ", t);
      throw new JenaException(t);
    }
  }

  /**
   * Creates an instance that connects with the given URL, user name and
   * password.
   */

  public Oracle(String url, String usr, String pwd) {
    // A blank URL such as "   " is rejected before any state is stored; user and password are not
    // checked.
    if (url == null || url.trim().length() == 0)
      throw new RuntimeException("url is null or an empty string.");
    this.url = url;
    this.user = usr;
    this.pass = pwd;
    
    try {
      // The connection is opened eagerly, so a bad URL or bad credentials fail here as a
      // JenaException instead of on first use.
      getConnection();
    }
    catch (Throwable t) {
      log.debug("Oracle: constructor ", t);
      throw new JenaException(t);
    }
    try {
      OracleUtils.addHelperFunctions(this);
    }
    catch (Throwable t) {
      log.debug("Oracle: constructor ", t);
      // The connection opened above is closed, because the caller never gets this instance.
      try {
        dispose();
      }
      catch (Throwable th) {
      }
      throw new JenaException(t);
    }
  }

  /**
   * Adds a JVM shutdown hook that rolls back and closes the connection if it
   * is still open.
   */
  private void addShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          Connection conn = getConnection();
          if (conn != null && !conn.isClosed()) {
            log.debug("Shutdown: rollback and close in case of interruption");
            conn.rollback();
            try {
              conn.close();
            }
            catch (SQLException sqle) {
              if (sqle.getErrorCode() == 17008) { // closed connection
                log.debug("dispose: connection already closed. done.");
              }
              else {
                throw sqle;
              }
            }
          }
        }
        catch (SQLException e) {
          if (log != null)
            log.debug("Shutdown: ", e);
        }
      }
    });
  }

  /**
   * Calls the rollback function of the connection.
   */
  public synchronized void rollbackTransaction() throws SQLException {
    // Synchronized on the same monitor as the execute helpers, so a commit or rollback cannot
    // interleave with a statement running on this object.
    getConnection().rollback();
  } // rollbackTransaction

  /**
   * Calls the commit function of the connection.
   */
  public synchronized void commitTransaction() throws SQLException {
    getConnection().commit();
  } // commitTransaction

  /**
   * Methods to release resource gracefully.
   */
  public synchronized void dispose() throws SQLException {
    // Rolls back uncommitted work and then closes. A second call finds isClosed true and does
    // nothing. A close error with a code other than 17008 is rethrown to the caller.
    log.debug("dispose: start");
    if (this.conn != null && !conn.isClosed()) {
      log.debug("dispose: rollback and then close connection");
      this.conn.rollback();
      try {
        conn.close();
      }
      catch (SQLException sqle) {
        if (sqle.getErrorCode() == 17008) { // closed connection
          log.debug("dispose: connection already closed. done.");
        }
        else {
          throw sqle;
        }
      }

    }
  }

  public synchronized ResultSet executeQuery(String qry)
      throws SQLException {
    // A timeout of 0 sets no query timeout, and a degree of 1 leaves the session's parallel
    // setting untouched.
    return executeQuery(qry, 0, 1);
  }

  /**
   * @param qry
   * @param timeout
   * @param dopOverride
   * @return
   * @throws SQLException
   */
  public synchronized ResultSet executeQuery(
    String qry,
    int timeout,
    int dopOverride)
    throws SQLException {
    return executeQuery(qry, timeout, dopOverride, null);
  }
  
  /**
   * @param qry
   * @param timeout
   * @param dopOverride
   * @param queryOptions
   * @return
   * @throws SQLException
   */
  public synchronized ResultSet executeQuery(
    String qry,
    int timeout,
    int dopOverride,
    List queryOptions) throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeQuery: in [" + timeout + "] seconds, dop ["
          + dopOverride + "]", qry);

    PreparedStatement pStmt = null;
    ResultSet rset = null;
    try {
        // Forces the session's parallel degree before preparing; for example, dopOverride 4 runs
        // "...PARALLEL 4" here, and the finally block later runs "...PARALLEL 1".
        if ( dopOverride > 1)
          executeSQL("ALTER SESSION FORCE PARALLEL QUERY PARALLEL "+ dopOverride);
      pStmt = this.conn.prepareStatement(qry);

      if (timeout > 0) {
    	pStmt.setQueryTimeout(timeout);
      }
      
      // Options are bound by position as strings: element i goes to placeholder i+1, so ["a", 5]
      // becomes setString(1,"a") and setString(2,"5"); the query must have at least that many
      // placeholders.
      if ( queryOptions != null && queryOptions.size() > 0 ) {
    	for (int i=0; i < queryOptions.size();i++) {
    		pStmt.setString(i+1, queryOptions.get(i).toString());
    	}
      }

      rset = pStmt.executeQuery();

    }
    catch (SQLException e) {
      // On failure the statement is closed before rethrowing; on success it stays open because the
      // returned ResultSet depends on it.
      if (pStmt != null)
        try {
          pStmt.close();
        }
        catch (Throwable th) {
        } 
      throw e;
    }
    finally {
      // The reset runs on success and failure alike, and it always sets the degree to 1 rather
      // than restoring an earlier value.
      if ( dopOverride > 1)
        executeSQL("ALTER SESSION FORCE PARALLEL QUERY PARALLEL 1");
    }
    return rset;
  }
  
  /**
   * @param qry
   * @param timeout
   * @param dopOverride
   * @param queryId
   * @return
   * @throws SQLException
   */
  synchronized ResultSet executeQuery(
          String qry,
          int timeout,
          int dopOverride,
          long queryId) throws SQLException {
	  return executeQuery(qry, timeout, dopOverride, queryId, null);
  }
  
  /**
   * @param qry
   * @param timeout
   * @param dopOverride
   * @param queryId
   * @param queryOptions
   * @return
   * @throws SQLException
   */
  synchronized ResultSet executeQuery(
          String qry,
          int timeout,
          int dopOverride,
          long queryId, 
          List queryOptions) throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeQuery: in [" + timeout +
    		  "] seconds, qid " + queryId +
    		  ", dop [" + dopOverride + "]", qry);

    PreparedStatement pStmt = null;
    ResultSet rset = null;
    try {
        if ( dopOverride > 1)
          executeSQL("ALTER SESSION FORCE PARALLEL QUERY PARALLEL "+ dopOverride);
      pStmt = this.conn.prepareStatement(qry);
      final OracleQueryProgressMonitor monitor = OracleQueryProgressMonitor.getInstance();
      // The statement is registered under the decimal string of queryId before execution starts,
      // so the monitor can reach it while executeQuery is still blocking.
      if (monitor != null) {
    	// put the statement to query monitor so that we can actually
    	// track the status from OracleQueryMonitor and cancel the query if
    	// the connection is idle and still waiting for the result set.
          monitor.registerStatement(Long.toString(queryId), pStmt);
      }

      if (timeout > 0) {
    	pStmt.setQueryTimeout(timeout);
      }
      
      if ( queryOptions != null && queryOptions.size() > 0 ) {
    	for (int i=0; i < queryOptions.size();i++) {
    		pStmt.setString(i+1, queryOptions.get(i).toString());
    	}
      }

      rset = pStmt.executeQuery();
    }
    
    catch (SQLException e) {
      if (pStmt != null)
        try {
          pStmt.close();
        }
        catch (Throwable th) {
        } 
      throw e;
    }
    finally {
      if ( dopOverride > 1)
        executeSQL("ALTER SESSION FORCE PARALLEL QUERY PARALLEL 1");
    }
    return rset;
  }

  /**
   * @param qry
   * @param bindVarValue
   * @return
   * @throws SQLException
   */
  public synchronized ResultSet executeQueryWithArg(String qry, String bindVarValue)
      throws SQLException {
    // Both overloads funnel into executeQueryWithArgs, which binds each value as a string at
    // positions 1, 2 and so on.
    return executeQueryWithArgs(qry, bindVarValue);
  }
  
  public synchronized ResultSet executeQueryWithArg(String qry, String bv1, String bv2)
  throws SQLException {
    return executeQueryWithArgs(qry, bv1, bv2);
  }

  // Binds the values in order. On success the prepared statement is not closed here because the
  // returned ResultSet needs it; the caller closes it via the result set. On failure it is closed here.
  private ResultSet executeQueryWithArgs(String qry, String... bindVarValues) throws SQLException {
    PreparedStatement pStmt = getConnection().prepareStatement(qry);
    try {
      // With no values given, nothing is bound and the query runs as written.
      for (int i = 0; i < bindVarValues.length; i++) {
        pStmt.setString(i + 1, bindVarValues[i]);
      }
      return pStmt.executeQuery();
    }
    catch (SQLException e) {
      try {
        pStmt.close();
      }
      catch (Throwable th) {
      }
      throw e;
    }
  }
  
  public synchronized void executeSQL(String str)
      throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeSQL: stmt = ", str);
    Statement stmt = null;
    // The statement is created outside the try, so a creation failure propagates with nothing to
    // close; once created, it is always closed.
    stmt = this.getConnection().createStatement();
    try {
      stmt.execute(str);
    }
    finally {
      stmt.close();
    }

  }
  
  public synchronized void executeSQL(String str, String bindVarValue)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeSQL: stmt = ", str + "  bindVarValue = " + bindVarValue);
    PreparedStatement stmt = null;
    try {
      stmt = this.getConnection().prepareStatement(str);
      // Exactly one placeholder is expected, bound as a string at position 1; the two-value
      // overload below binds positions 1 and 2.
      stmt.setString(1, bindVarValue);
      stmt.execute();
    }
    finally {
      if ( stmt != null) stmt.close();
    }
  }
  
  public synchronized void executeSQL(String str, String bv1, String bv2)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeSQL: stmt = ", str + "  bv1 = " + bv1+", bv2 = "+bv2);
    PreparedStatement stmt = null;
    try {
      stmt = this.getConnection().prepareStatement(str);
      stmt.setString(1, bv1);
      stmt.setString(2, bv2);
      stmt.execute();
    }
    finally {
      if ( stmt != null) stmt.close();
    }
  }

  synchronized void executeCall(String str)
      throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeCall: stmt = ", str);
    CallableStatement stmt = null;
    try {
    	// Uses prepareCall so that call syntax and PL/SQL blocks run; no result is returned and
    	// the statement is closed in every case.
    	stmt = this.getConnection().prepareCall(str);
    	stmt.execute();
    } finally {
      if (stmt != null)
        stmt.close();
    }
  } 
  
  synchronized void executeCall(String str, String bv1)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeCall: stmt = ", str + "  bv1 = " + bv1);
    CallableStatement stmt = null;
    try {
    	stmt = this.getConnection().prepareCall(str);
        stmt.setString(1, bv1);
        stmt.execute();
    } finally {
      if (stmt != null)
        stmt.close();
    }
  }

  synchronized void executeCall(String str, String bv1, String bv2)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeCall: stmt = ", str + "  bv1 = " + bv1+", bv2 = "+bv2);
    PreparedStatement stmt = null;
    try {
      stmt = this.getConnection().prepareCall(str);
      stmt.setString(1, bv1);
      stmt.setString(2, bv2);
      stmt.execute();
      // Closing explicitly and nulling the variable makes the finally block skip a second close;
      // an exception from this close reaches the caller.
      stmt.close();
      stmt = null;
    }
    finally {
      if (stmt != null)
        stmt.close();
    }
  }

  synchronized void executeCall(String str, String bv1, String bv2, String bv3)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeCall: stmt = ", str + "  bv1 = " + bv1+", bv2 = "+bv2+", bv3 = "+bv3);
    PreparedStatement stmt = null;
    try {
      stmt = this.getConnection().prepareCall(str);
      stmt.setString(1, bv1);
      stmt.setString(2, bv2);
      stmt.setString(3, bv3);
      stmt.execute();
      stmt.close();
      stmt = null;
    }
    finally {
      if (stmt != null)
        stmt.close();
    }
  }

  synchronized void executeCall(String str, String bv1, String bv2, String bv3, String bv4)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeCall: stmt = ", str + "  bv1 = " + bv1+", bv2 = "+bv2+", bv3 = "+bv3+", bv4 = "+bv4);
    PreparedStatement stmt = null;
    try {
      stmt = this.getConnection().prepareCall(str);
      stmt.setString(1, bv1);
      stmt.setString(2, bv2);
      stmt.setString(3, bv3);
      stmt.setString(4, bv4);
      stmt.execute();
      stmt.close();
      stmt = null;
    }
    finally {
      if (stmt != null)
        stmt.close();
    }
  }

  synchronized void executeCall(
        String str, 
        String bv1, 
        String bv2, 
        String bv3, 
        String bv4,
        String bv5)
  throws SQLException {
    if (log.isDebugEnabled())
      log.debug("executeCall: stmt = ", str + 
        "  bv1 = " + bv1+
         ", bv2 = "+bv2+
         ", bv3 = "+bv3+
         ", bv4 = "+bv4+
         ", bv5 = "+bv5);
    PreparedStatement stmt = null;
    try {
      stmt = this.getConnection().prepareCall(str);
      stmt.setString(1, bv1);
      stmt.setString(2, bv2);
      stmt.setString(3, bv3);
      stmt.setString(4, bv4);
      stmt.setString(5, bv5);
      stmt.execute();
      stmt.close();
      stmt = null;
    }
    finally {
      if (stmt != null)
        stmt.close();
    }
  }

  /**
   * Works on any supplied connection and returns the update count; being static, it locks on the
   * class rather than on an instance.
   */
  static synchronized int executeUpdate(Connection conn, String str) throws SQLException {

    if (log.isDebugEnabled())
      log.debug("executeUpdate: stmt = ", str);
    Statement stmt = null;
    stmt = conn.createStatement();
    try {
      return stmt.executeUpdate(str);
    }
    finally {
      stmt.close();
    }
  }
  
  /**
   * Same as the static version, but runs on this instance's connection and locks this instance.
   */
  protected synchronized int executeUpdate(String str) throws SQLException {

    if (log.isDebugEnabled())
      log.debug("executeUpdate: stmt = ", str);
    java.sql.Statement stmt = null;
    stmt = this.getConnection().createStatement();
    try {
      return stmt.executeUpdate(str);
    }
    finally {
      stmt.close();
    }
  }

  
  boolean hasNumTripleID() {
    return bHasNumTripleID;
  }

  /**
   * Reports the same flag as hasNumTripleID.
   */
  boolean isVer10gR2() {
    return bHasNumTripleID;
  }

  public synchronized OracleConnection getConnection() throws SQLException {
    // A connection is opened only when none exists; once one is stored, later calls return it
    // unchanged without probing again.
    if (this.conn == null) {
      setLocale();

      // register the jdbc driver, if necessary
      try {
        // A failure to register the driver is only logged, and the attempt to connect still goes
        // ahead.
        java.sql.DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
      }
      catch (Throwable t) {
        if (log.isFatalEnabled()) {
          log.fatal("getConnection: ", t);
        }
      }
      ResultSet rs = null;
      Statement stmt = null;
      try {
        {
          log.debug("getConnection: create new connection");
          OracleDataSource ds = new OracleDataSource();
          ds.setURL(this.url);
          this.conn = (OracleConnection) ds.getConnection(this.user, this.pass);
          // Connections opened here also run with auto-commit off, matching the connections that
          // constructor callers supply.
          this.conn.setAutoCommit(false);
          stmt = this.conn.createStatement();
          rs = stmt.executeQuery(STMT_GET_T_ID_TYPE);
          bHasNumTripleID = rs.next();

          if (log.isDebugEnabled())
          {
            log.debug("getConnection: bHasNumTripleID "
                + (bHasNumTripleID ? "true" : "false"));

          }
        }
      }
      finally {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      }
    }
    return this.conn;
  }

  /**
   * Sets the default locale from the configured language and country
   * parameters, if a language is set.
   */
  public static void setLocale() {

    String lang = Parameters.getInstance().getLocaleLanguage();
    String country = Parameters.getInstance().getLocaleCountry();

    // Nothing changes unless a non-blank language is configured; a null country makes the Locale
    // constructor throw, and that is caught and only logged.
    if ( lang != null && lang.trim().length() > 0) {
      try {
        Locale.setDefault(new Locale(lang, country));
        log.debug("setLocale: use the vm property setting ...");
      }
      catch (Throwable th) {
        log.debug("setLocale: ", th);
      }
    }
  }
}
