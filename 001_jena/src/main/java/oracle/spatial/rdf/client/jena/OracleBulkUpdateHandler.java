package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.BulkUpdateHandler;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphEventManager;
import com.hp.hpl.jena.graph.GraphEvents;
import com.hp.hpl.jena.graph.GraphUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Reifier;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.IteratorCollection;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.CLOB;

/**
 * This class implements bulk updates of graph. 
 * 
 * @see com.hp.hpl.jena.graph.BulkUpdateHandler
 */
public class OracleBulkUpdateHandler implements BulkUpdateHandler {

  static SimpleLog log = SimpleLog.getLog(OracleBulkUpdateHandler.class);

  public final static int ADDREM = 0;

  private GraphOracleSem graph;

  private GraphEventManager manager;

  public OracleBulkUpdateHandler(GraphOracleSem g) {
    graph = g;
    manager = graph.getEventManager();
  }

  /**
   * Add the triples of an array using bulk load.
   * 
   * @see #LOAD_HINT_USE_BULK
   * @see #LOAD_HINT_USE_INC
   * @see #LOAD_HINT_USE_BATCH
   * @see #setLoadHint
   * @see #getLoadHint
   */
  public static final int LOAD_HINT_USE_BULK = 1;

  /**
   * Ask this graph to add each triple (one triple at a time) 
   * of the triple array.
   * 
   * @see #LOAD_HINT_USE_BULK
   * @see #LOAD_HINT_USE_INC
   * @see #LOAD_HINT_USE_BATCH
   * @see #setLoadHint
   * @see #getLoadHint
   */
  public static final int LOAD_HINT_USE_INC = 2;
  
  /**
   * Ask this graph to add the triples of the array
   * using JDBC batch insert.
   * 
   * @see #LOAD_HINT_USE_BULK
   * @see #LOAD_HINT_USE_INC
   * @see #LOAD_HINT_USE_BATCH
   * @see #setLoadHint
   * @see #getLoadHint
   */
  public static final int LOAD_HINT_USE_BATCH = 3;

  private int loadHint = LOAD_HINT_USE_INC;

  /**
   * Set a load hint. Any value other than the known hints
   * falls back to LOAD_HINT_USE_INC.
   * 
   * @param loadHint 
   *    It must be one of the values in 
   *    (LOAD_HINT_USE_BULK, LOAD_HINT_USE_INC, LOAD_HINT_USE_BATCH}.
   * 
   * @see #LOAD_HINT_USE_BULK
   * @see #LOAD_HINT_USE_INC
   * @see #LOAD_HINT_USE_BATCH
   * @see #getLoadHint
   */
  public synchronized void setLoadHint(int loadHint) {
    this.loadHint = loadHint;
    // Unknown values fall back to LOAD_HINT_USE_INC. For example, 0 or 4 becomes
    // LOAD_HINT_USE_INC.
    if (this.loadHint != LOAD_HINT_USE_BULK &&
        this.loadHint != LOAD_HINT_USE_INC &&
        this.loadHint != LOAD_HINT_USE_BATCH ) {
      this.loadHint = LOAD_HINT_USE_INC;
    }
  }

  /**
   * Get the current load hint.
   * @return 
   *    the load hint, LOAD_HINT_USE_INC by default.
   * 
   * @see #LOAD_HINT_USE_BULK
   * @see #LOAD_HINT_USE_INC
   * @see #LOAD_HINT_USE_BATCH
   * @see #setLoadHint
   */
  public synchronized int getLoadHint() { return loadHint; }

  /**
   * tablespace name used when adding triple arrays. defaults to "SYSAUX".
   */
  private String tablespace = "SYSAUX";

  /**
   * set the tablespace name.
   */
  public void setTablespace(String tablespace) {
    this.tablespace = tablespace;
  }

  /**
   * get the tablespace name.
   */
  public String getTablespace() {
    return tablespace;
  }

  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#add(com.hp.hpl.jena.graph.Triple[])
   */
  public void add(Triple[] triples){
    int loadHint = getLoadHint();
    try {
      if( loadHint == LOAD_HINT_USE_BATCH) {
        // The TripleSource overload of addInBatch passes the tablespace through unchanged. Only
        // addInBulk replaces a null or blank tablespace with the default.
        addInBatch(TripleSource.createInstance(triples), getTablespace());
      } else if( loadHint == LOAD_HINT_USE_BULK) {
        addInBulk(TripleSource.createInstance(triples), getTablespace());
      } else {
        for (int i = 0; i < triples.length; i++) {
          graph.performAdd(triples[i]);
        }
      }
    }catch(SQLException e) {
      log.error("add: ", e);
      throw new JenaException(e);
    }

    // The listeners are notified only after every triple was added. A SQLException is logged and
    // rethrown as JenaException before any notification.
    manager.notifyAddArray(graph, triples);
  }

  private void quietlyClose(Statement s) {
    try {
      if( s != null) s.close();
    } catch (Throwable e) {
      log.debug("quietlyClose: exception ",e);
    }
    
  }

  private int batchSize = 25;
  
  /**
   * get the batch size. This applies to both 
   * regular batch insertion and batch insertion with bulk load.
   * @see #setBatchSize
   */
  public int getBatchSize() {
    return batchSize;
  }
  
  /**
   * set the batch size, limited to the range 1 to 200.
   * @see #getBatchSize
   */
  public void setBatchSize(int size) {
    // The size is clamped to the range 1 to 200. For example, 0 becomes 1, 500 becomes 200, and 50
    // stays 50.
    batchSize = size <= 1 ? 1 : size;
    batchSize = batchSize >= 200 ? 200 : batchSize;
  }

  private String defaultTablespace = null;

  private synchronized String getDefaultTablespace() throws SQLException {
    ResultSet rs=null;
    // The lookup runs at most once per handler, and the cached value is returned afterwards.
    // Closing the result set's statement also closes the result set.
    if( defaultTablespace != null ) return defaultTablespace;
    String tablespaceName = null;

    try {
      rs=graph.getOracle().executeQuery(
          "select tablespace_name "
          + " from all_tables where table_name='RDF_VALUE$' and " 
          + "  owner='MDSYS' ");
      rs.next();
      tablespaceName = rs.getString(1);
      
      if( log.isDebugEnabled()){
        log.debug("getDefaultTablespace: = ", tablespaceName);
      }
     
    } finally {
      if( rs != null ) rs.getStatement().close();
    }

    defaultTablespace = tablespaceName;
    return tablespaceName;
  }
  
  /**
   * Add triples using the batch insert.
   * If the tablespace is null or empty, the tablespace of MDSYS.RDF_VALUE$ is used.
   * <p>
   * The following will result in exception.
   * <ul>
   * <li>the triple array has  non {@link com.hp.hpl.jena.graph.Triple} objects
   * <li>A triple's object URI is more than 4000 characters.
   * <li>Oracle errors.
   * </ul>
   * @exception JenaException
   */
  public synchronized void addInBatch(Triple[] triples, String tablespace)
      throws SQLException {
    log.debug("addInBatch: start");
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    addInBatch(TripleSource.createInstance(triples), tablespace);
  }

  /**
   * Add triples of the array into graph using RDF bulk load.
   * If the tablespace is null or empty, the tablespace of MDSYS.RDF_VALUE$ is used.
   * <p>
   * The following will result in exception.
   * <ul>
   * <li>the triple array has  non {@link com.hp.hpl.jena.graph.Triple} objects
   * <li>A triple's object URI is more than 4000 characters.
   * <li>Oracle errors.
   * </ul>
   * @exception JenaException
   */
  public synchronized void addInBulk(Triple[] triples, String tablespace)  throws SQLException {
    log.debug("addInBulk: start");
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    addInBulk(TripleSource.createInstance(triples), tablespace);
  }

  /**
   * Similar to {@link #addInBatch(Triple[], String)}, except
   * the given triple source is a java.util.List.
   */
  public synchronized void addInBatch(List triples, String tablespace)
      throws SQLException {
    log.debug("addInBatch: start");
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    addInBatch(TripleSource.createInstance(triples), tablespace);
  }

  /**
   * Similar to {@link #addInBulk(Triple[], String)}, except
   * the given triple source is a java.util.List.
   */
  public synchronized void addInBulk(List triples, String tablespace)
      throws SQLException {
    log.debug("addInBulk: start");
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    addInBulk(TripleSource.createInstance(triples), tablespace);
  }

  /**
   * Similar to {@link #addInBatch(List, String)}, except
   * the given triple source is a java.util.Iterator.
   *  @exception JenaException
   */
  public synchronized void addInBatch(Iterator source, String tablespace)
      throws SQLException {
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    
    addInBatch(TripleSource.createInstance(source), tablespace);
  }

  /**
   * Similar to addInBulk( list..) but the given triple source is a {@link java.util.Iterator}.
   * 
   * @param source the iterator. It is only traversed ONCE.
   * @exception JenaException
   */
  public synchronized void addInBulk(Iterator source, String tablespace)
      throws SQLException {
    addInBulk(source, tablespace, null);
  }

  /**
   * Similar to addInBulk( list..) but the given triple source is a {@link java.util.Iterator}.
   * and takes extra parameter flags for bulk load.
   * No verification for flags settings, caller should make sure the flags are correct.
   * 
   * @param source the iterator. It is only traversed ONCE.
   * @exception JenaException
   */
  public synchronized void addInBulk(final Iterator source, String tablespace, String flags)
      throws SQLException {
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    
    addInBulk(TripleSource.createInstance(source), tablespace, null, flags);
  }

  /**
   * Get the JDBC connection of the graph's Oracle connection.
   */
  private Connection getConn() throws SQLException {
    return graph.getOracle().getConnection();
  }

  /**
   * Add triples from source into graph. 
   * Uses the JDBC connection of the graph's Oracle connection.
   *  
   * @see #addInBulk(TripleSource, String, StatusListener, String)
   * @see #addInBulk(List, String)
   */
  public synchronized long addInBulk(TripleSource source, String tablespace)
      throws SQLException {
    return addInBulk(source, tablespace, null);
  }

  /**
   * Add triples from source into graph. Uses the JDBC connection of the graph's Oracle connection.
   * 
   * @param sl specify a implementation of Listener callback. This callback is called 
   * for each triple read. 
   * @see #addInBulk(TripleSource, String, StatusListener, String)
   * @see #addInBulk(List, String)
   */
  public synchronized long addInBulk(TripleSource source, String tablespace,
      StatusListener sl) throws SQLException {
    return addInBulk(source, tablespace, sl, null);
  }
  
  /**
   * Internal bulk add implementation.
   * <p>On a 10gR2 database the triples are added with {@link #addInBatch(TripleSource, String)}.
   * Otherwise they are written to a staging table and loaded with
   * <code>SEM_APIS.bulk_load_from_staging_table</code>; literals longer than 4000
   * characters go through a separate CLOB table and are inserted directly into
   * the application table.
   * </p>  
   * @param source the triple source.
   * @param tablespace if null or empty, the tablespace of MDSYS.RDF_VALUE$ is used.
   * @param sl specify a implementation of Listener callback. This callback is called 
   * for each triple read. 
   * @param flags additional flags for the bulk load.
   * SKIP_RDF_MODEL_STATS is always passed.
   * @return the number of triples read from the source.
   * 
   * @see #addInBulk(List, String)
   */
  public synchronized long addInBulk(TripleSource source, String tablespace,
      StatusListener sl, String flags) throws SQLException {
    log.debug("addInBulk: start");
    long lineno=0;
    long rowsum = 0;
    
    if( tablespace == null || tablespace.trim().length() == 0)
      tablespace = getDefaultTablespace();
    
    // On 10gR2 the triples go through addInBatch instead, and no staging or CLOB table is created.
    if( graph.getOracle().isVer10gR2() ) {
        return addInBatch(source, tablespace);
    }

    OraclePreparedStatement pstmt = null;
    OraclePreparedStatement pstmtc = null;

    try {
      // Oracle DDL commits implicitly. Pending graph changes are committed here, before the CREATE
      // and TRUNCATE statements below commit them anyway.
      graph.commitTransaction();
      graph.invalidateCursor();
      
      final String btabName = "RDFB_" + graph.getModelName();
      final String ctabName = "RDFC_" + graph.getModelName();
      
      String sql;
      // staging table for the bulk loader
      sql = "CREATE GLOBAL TEMPORARY TABLE " + btabName + "( "
        + "  RDF$STC_sub varchar2(4000) not null, "
        + "  RDF$STC_pred varchar2(4000) not null, "
        + "  RDF$STC_obj varchar2(4000) not null, "
        + "  RDF$STC_sub_ext varchar2(64), "
        + "  RDF$STC_pred_ext varchar2(64), "
        + "  RDF$STC_obj_ext varchar2(64), "
        + "  RDF$STC_canon_ext varchar2(64) "
        + ") ON COMMIT PRESERVE ROWS";
      // the table may already exist
      try {
        graph.getOracle().executeSQL(sql);
      } catch(SQLException ignore) {};
      
      // table for literals that need a CLOB
      sql = "CREATE GLOBAL TEMPORARY TABLE " + ctabName + "( "
      + "  s varchar2(4000), "
      + "  p varchar2(4000), "
      + "  o clob) ON COMMIT PRESERVE ROWS ";
      try {
        graph.getOracle().executeSQL(sql);
      } catch(SQLException ignore) {};
      
      // The temporary tables are session-scoped and keep their rows across commits. Truncating
      // them first clears rows left over from an earlier call in this session.
      graph.getOracle().executeSQL("TRUNCATE TABLE " + btabName);
      graph.getOracle().executeSQL("TRUNCATE TABLE " + ctabName);
      
      log.debug("addInBulk: create tmp tab ", btabName);

      pstmt = (OraclePreparedStatement) getConn().prepareStatement(
          "INSERT INTO " + btabName + " (RDF$STC_sub,RDF$STC_pred,RDF$STC_obj) VALUES (?, ?, ?) ");
 
      // With Oracle update batching, executeUpdate may only queue the row until getBatchSize()
      // rows are pending. Each commit sends whatever is still queued.
      pstmt.setExecuteBatch(getBatchSize());
      
      // Used for literals longer than 4000 characters.
      pstmtc = (OraclePreparedStatement) getConn().prepareStatement(
          "INSERT INTO " + ctabName + " (s,p,o) VALUES (?, ?, ?) ");
 
      
      final long mark = System.currentTimeMillis();
      
      OracleTranslator ot = graph.getTranslator();
      for(;source.hasNext();) {
        Triple triple = (Triple) source.next();
        lineno++;
        if( sl != null ) sl.statusChanged(lineno);
        Node obj = triple.getObject();
        
        // The object is encoded once. Its length decides the path: a literal over 4000 characters
        // goes to the CLOB table. Any other value over 4000 characters fails with JenaException,
        // because the staging columns are varchar2(4000).
        String objAttStr = ot.encode(obj, 0, false);
        if( obj.isLiteral() && objAttStr.length() > GraphOracleSem.LIMIT) {
          pstmtc.setString(1, ot.encode(triple.getSubject(), 0, false));
          pstmtc.setString(2, ot.encode(triple.getPredicate(), 0, false) );
        
          CLOB objClob = CLOB.createTemporary(getConn(), false, CLOB.DURATION_SESSION);
          objClob.setString(1, objAttStr);
          pstmtc.setClob(3, objClob);
          
          // The CLOB insert is not batched, so the row is written before the temporary CLOB is
          // freed on the next line.
          rowsum += pstmtc.executeUpdate();
          objClob.freeTemporary();
          continue;
        } else {
          pstmt.setString(1, ot.encode(triple.getSubject(), 0, false));
          pstmt.setString(2, ot.encode(triple.getPredicate(), 0, false));
          if( objAttStr.length() > 4000) 
            throw new JenaException("addInBulk: URI too long ["  + objAttStr + "].length = " + objAttStr.length());
          pstmt.setString(3, objAttStr);
          
          rowsum += pstmt.executeUpdate();
        }

        // Commits every 100,000 triples read, counting those routed to the CLOB table. The staging
        // rows survive because the tables preserve rows on commit.
        if( lineno % 100000 == 0) {
          if( log.isDebugEnabled()){
          log.debug("addInBulk: intermediate commit. lineno = " + lineno );
          log.debug("addInBulk: elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
          }
          getConn().commit(); 
        }
      }
      // Flushes the last partial batch so the staging table is complete before the loader reads
      // it.
      getConn().commit();
      if( log.isDebugEnabled()){
        log.debug("addInBulk: commit done. elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
      }
      pstmt.close();
      pstmt = null;
      
      // mdsys needs access to the staging table and the application table
      graph.getOracle().executeSQL(
        "grant ALL on " + btabName + " to mdsys with grant option");
      graph.getOracle().executeSQL(
      "grant INSERT on " + graph.getApplicationTableName() + " to mdsys with grant option");
      
      if( log.isDebugEnabled()){
        log.debug("addInBulk: done grant. start bulk_load_from_staging_table");
      }
      
      // The exclusive lock is taken only after the staging data is committed and the grants are
      // done, because those GRANT statements also commit.
      lockApplicationTable();

      final String bulkSql = "BEGIN SEM_APIS.bulk_load_from_staging_table(?,?,?,flags=>?); END;";

      // SKIP_RDF_MODEL_STATS is always sent first, and non-blank caller flags are appended after a
      // space. A null or blank flags sends only SKIP_RDF_MODEL_STATS.
      if( flags != null && flags.trim().length() > 0) 
        graph.getOracle().executeCall(
                        bulkSql, graph.getModelName(), graph.getOracle().getUsername(), 
            btabName, "SKIP_RDF_MODEL_STATS " + flags);
      else
        graph.getOracle().executeCall(
                        bulkSql, graph.getModelName(), graph.getOracle().getUsername(), 
            btabName, "SKIP_RDF_MODEL_STATS");
      
      graph.commitTransaction();
      
      if( log.isDebugEnabled()){
     
        log.debug("addInBulk: done. elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
      }
      
      // insert the long literals directly into the application table
      sql = "insert /*+ append */ into " + graph.getApplicationTableName() + " (triple) "
        + "select sdo_rdf_triple_s('" + graph.getModelName().trim() + "', s, p, o," + graph.getModelID() + ")"
        + " from " + ctabName ;
   
      // Long literals are added only after the bulk load from the staging table has run and been
      // committed. The model name is trimmed before it is embedded in the SQL text.
      graph.getOracle().executeSQL(sql); 
      if( log.isDebugEnabled()){
        log.debug("addInBulk: clob done. elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
      }
      
      graph.getOracle().executeSQL("TRUNCATE TABLE " + btabName);
      graph.getOracle().executeSQL("TRUNCATE TABLE " + ctabName);
      
      if( log.isDebugEnabled()){
        log.debug("addInBulk: elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
      }
    } catch( SQLException sqle) {
      if( log.isWarnEnabled()){
      log.warn("addInBulk: [" + lineno + " ] sqle ", sqle);
      }
      throw sqle;
    } catch( ClassCastException cce) {
      throw new JenaException("The given TripleSource (List or Iterator) contains object(s) that are not instance of Triple.",cce);
    } finally {
      quietlyClose(pstmt);
      quietlyClose(pstmtc);
      // Runs on every exit, so work left uncommitted by a failure is discarded.
      try { graph.rollbackTransaction(); } catch(Throwable ignore) {} 

    }
    log.debug("addInBulk: done");
    // Returns the number of triples read from the source, not the number of rows inserted.
    return lineno;
  }

  /**
   * Lock the application table in exclusive mode without waiting.
   * @throws SQLException if the lock cannot be acquired
   */
  private void lockApplicationTable() throws SQLException {
    try {
      // With nowait the statement fails immediately if another session holds a conflicting lock.
      // Error code 0x36 is logged at info level and any other code at error level. Both are
      // rethrown.
      graph.getOracle().executeSQL("lock table " + graph.getApplicationTableName() + " in exclusive mode nowait");
    } catch(SQLException sqle) {
      if (sqle.getErrorCode() == 0x36)
        log.info("addInBulk: cannot lock application table in exclusive mode. Please try later.");
      else
        log.error("SQLE errorCode = " + sqle.getErrorCode(), sqle);
      throw sqle;
    }
  }

  /**
   * Add triples from source into graph. Uses the JDBC connection of the graph's Oracle connection.
   * 
   * @param source a special object for TRIPLE LIST or TRIPLE ITERATOR. 
   * @see #addInBatch(TripleSource, String, StatusListener)
   * @see #addInBatch(List, String)
   */
  public synchronized long addInBatch(TripleSource source, String tablespace)
      throws SQLException {
    return addInBatch(source, tablespace, null);
  }

  /**
   * Internal batch add implementation.
   * 
   * @param source the triple source.
   * @param tablespace tablespace passed to the batch load procedures.
   * @param sl specify a implementation of Listener callback. This callback is called 
   * for each triple read.
   * @return the number of triples read from the source.
   * @throws SQLException
   * @see #addInBatch(List, String)
   */
  public synchronized long addInBatch(TripleSource source, String tablespace, StatusListener sl)
      throws SQLException {
    log.debug("addInBatch: start");
    long lineno=0, rowsum = 0;

    OraclePreparedStatement pstmt = null;
    // temporary CLOBs to free after the load
    List lobList = new ArrayList();  
    
    try {
      graph.commitTransaction();
      graph.invalidateCursor();
      
      ResultSet rs=null;
      String sid=null, userid=null;
      try {
        // The session id and user id are read here to build the name of the temporary table for
        // START_BATCH$.
        rs=graph.getOracle().executeQuery(
          "select sys_context('userenv','sid') sid,"
            + "       sys_context('userenv','session_userid') userid "
            + "  from dual");
      
        rs.next();
        sid = rs.getString("sid");
        userid = rs.getString("userid");
      
        if( log.isDebugEnabled()){
         log.debug("addInBatch: sid = " + sid + ", userid = " + userid);
        }
      } finally {
        if( rs != null )rs.getStatement().close();
      }
    
      // The table is locked before START_BATCH$ runs, and locked again after every commit, because
      // a commit releases the table lock.
      lockApplicationTable();
    
      prepareLoad(tablespace, sid, userid);
      
      // Parameters 1, 5 and 6 are set once and reused for every row. Only the subject, predicate
      // and object (2 to 4) change per triple.
      pstmt = (OraclePreparedStatement) getConn().prepareStatement(
          "INSERT INTO "  + graph.getApplicationTableName() + " (triple) VALUES (SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?, ?)) ");
      pstmt.setExecuteBatch(getBatchSize());

      pstmt.setInt(1,graph.getModelID());
     
      pstmt.setString(5,"BATCH");
      
      pstmt.setInt(6, graph.getModelID());
       
      final long mark = System.currentTimeMillis();
      
      OracleTranslator ot = graph.getTranslator();
      
      for(;source.hasNext();) {
        Triple t = (Triple) source.next();
        lineno++;
          
        if( sl != null ) sl.statusChanged(lineno);
        
        pstmt.setString(2, ot.encode(t.getSubject(), 0));
        pstmt.setString(3, ot.encode(t.getPredicate(), 0));
        Node obj = t.getObject();
        String objstr =  ot.encode(obj, 0);
        
        if(  obj.isLiteral() && objstr.length() > GraphOracleSem.LIMIT ) {
          CLOB objClob = CLOB.createTemporary(getConn(), false, CLOB.DURATION_SESSION);
          objClob.setString(1, objstr);
          pstmt.setClob(4, objClob);
          // Each temporary CLOB is kept until the statement is closed, so no row still queued in a
          // batch refers to a freed CLOB.
          lobList.add(objClob); 
        } else {
          // A non-literal object over 4000 characters cannot use a CLOB and fails with
          // JenaException.
          if( objstr.length() > 4000) 
            throw new JenaException("addInBatch: URI too long ["  + objstr + "].length = " + objstr.length());
          pstmt.setString(4, objstr);
        }
     
        rowsum += pstmt.executeUpdate();
    
        if( lineno % 100000 == 0) {
          if( log.isDebugEnabled()){
            log.debug("addInBatch: intermediate commit. lineno = " + lineno);
            log.debug("addInBatch: elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
          }
          getConn().commit();
          lockApplicationTable();
        }
      }
      pstmt.close();
      pstmt = null;
      
      // The final commit releases the lock, so it is taken again before wrapupLoad runs
      // EXCHANGE_MODEL_PART$ with the same tablespace.
      graph.commitTransaction();
      lockApplicationTable();
      
      if( log.isDebugEnabled()){
        log.debug("addInBatch: elapsed time (sec): " + (System.currentTimeMillis() - mark)/1000);
      }
    
      wrapupLoad(tablespace);
    
      if( log.isDebugEnabled()){
        log.debug("addInBatch: total time (sec): " + (System.currentTimeMillis() - mark)/1000 + ", tripleCount " + lineno);
      }
    } catch( SQLException sqle) {
      if( log.isWarnEnabled()){
        log.warn("addInBatch: [" + lineno + " ] sqle ", sqle);
      }
      throw sqle;
    } catch( ClassCastException cce) {
      throw new JenaException("The given TripleSource (List or Iterator) contains object(s) that are not instance of Triple.",cce);
    } finally {
      // Rolls back first and then closes the statement. A failure in the rollback is ignored so
      // the close still happens.
      try { graph.rollbackTransaction(); } catch(Throwable ignore) {} 
      quietlyClose(pstmt);
      if( log.isDebugEnabled()){
        log.debug("addInBatch: free up lobs " + lobList.size());
      }
      // The CLOBs are freed on every exit, only after pstmt is closed, once every queued row has
      // been handled.
      for(int k=0; k< lobList.size();k++) {
        CLOB lob = (CLOB)lobList.get(k);
        if( lob != null) lob.freeTemporary();
      }
    }
    log.debug("addInBatch: done");
    return lineno;
  }
 
  private void wrapupLoad(String tablespace) throws SQLException {
    CallableStatement stmt = null;
    try {
      stmt = getConn().prepareCall(
        "{ call MDSYS.RDF_APIS.EXCHANGE_MODEL_PART$(?, ?) }");
      
      stmt.setInt(1, graph.getModelID());
      stmt.setString(2, tablespace);
      stmt.execute();
      stmt.close();
      stmt=null;
    } finally {
      quietlyClose(stmt);
    }
  }

  private boolean useExchange = true;
  
  /**
   * Set whether the batch load uses the exchange option of START_BATCH$.
   */
  public void setUseExchange(boolean useExchange) {
    this.useExchange = useExchange;
  }
  
  /**
   * @see #setUseExchange
   */
  public boolean getUseExchange() {
    return useExchange;
  }
  
  private void prepareLoad(String tablespace, String sid, String userid) throws SQLException {
    final String startBatchSql = " { call MDSYS.RDF_APIS.START_BATCH$( "
      + " tempTblName=> ?, model_id=> ?, model_name=> ?, "
      + " rdf_tablespace=>?, exchange=>?) } ";
     
    int attempt=0;
    boolean succeeded=false;
    String suffix="";
    CallableStatement cstmt = null;
    SQLException err = null;
    
    try {
      cstmt = getConn().prepareCall(startBatchSql);
   
      // retry with a new table name suffix when the name is already in use
      for(; attempt<6; attempt++ ) {
        String tmpTabName = constructTmpTabName(sid, userid, suffix);
      
        if( log.isDebugEnabled()){
          log.debug("prepareLoad: tmpTabName = " + tmpTabName);
        }
      
        try {
          int q=0; //JDBC param index start with 1.
          cstmt.setString(++q, tmpTabName);
          cstmt.setInt(++q, graph.getModelID());
          cstmt.setString(++q, graph.getModelName());
          cstmt.setString(++q, tablespace);
          // The exchange option is passed as 1 or 0, depending on getUseExchange().
          cstmt.setInt(++q, getUseExchange() ? 1 : 0); 
          cstmt.execute();
          cstmt.close();
          cstmt=null;
          succeeded=true;
          break;
        } catch(SQLException sqle) {
          err = sqle;
          if( sqle.getErrorCode() == 13199 && graph.getOracle().isVer10gR2() ) {
            suffix = Long.toHexString( System.currentTimeMillis() & 0xFFFF);
          }
  
          // Only error 955, and only on a database that is not 10gR2, leads to another attempt
          // with a fresh suffix. The suffix is the low 16 bits of the current time in hex, at most
          // 4 characters. Every other error is rethrown at once.
          if( sqle.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT && !graph.getOracle().isVer10gR2()) {
            suffix = Long.toHexString( System.currentTimeMillis() & 0xFFFF);
            continue;
          }
          throw sqle;
        }
       }
        
     // This is reached only after all 6 attempts failed on error 955, and it rethrows the last
     // error.
     if( !succeeded ) throw err;
    
    } finally {
      quietlyClose(cstmt);
    }
  }

  private String constructTmpTabName(String sid, String userid, String suffix) {
    // The name is "RDF_LINK$_" followed by the session user id and the session id, each in hex,
    // then the retry suffix. Example: userid "91" and sid "123" give "RDF_LINK$_5b7b", plus a
    // suffix such as "1a2f" on a retry. The result is cut to at most 30 characters. Long.parseLong
    // throws NumberFormatException if either value is not a decimal number.
    String tmpTabName = "RDF_LINK$_" + Long.toHexString( Long.parseLong(userid)) + Long.toHexString(Long.parseLong(sid)) + suffix;
   
    // limit to 30 characters
    tmpTabName = tmpTabName.substring(0, Math.min(30, tmpTabName.length()));
    return tmpTabName;
  }
    
  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#add(java.util.List)
   */
  public void add(List triples) {
    add(triples, true);
  }
  
  protected void add(List triples, boolean withReifications){
    try {
      for (int i = 0; i < triples.size(); i++)
        graph.performAdd((Triple)triples.get(i));

      if (withReifications) manager.notifyAddList(graph, triples);

    } catch( ClassCastException cce) {
      throw new JenaException("The given list contains object(s) that are not instance of Triple.",cce);
    }
  }

  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#add(java.util.Iterator)
   */
  public void add(Iterator it){
    addIterator( it, true );
  }

  /**
   * Add all triples in the iterator to the graph.
   * 
   * @param it contains the triples to add
   * @param notify true if the bulk handler should send the normal triple added notifications
   */
  public void addIterator(Iterator it, boolean notify) {
    // The iterator is copied into a list so the same triples can be passed to the notification
    // after the iterator is used up. add(triples, false) keeps a list notification from being sent as
    // well.
    List triples = IteratorCollection.iteratorToList( it );
    add( triples, false );
    if (notify) manager.notifyAddIterator(graph, triples );
  }
  
  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#add(com.hp.hpl.jena.graph.Graph)
   */
  public void add( Graph g) {
    add( g, false );
  }
  
  public void add(Graph g, boolean withReifications) {
    // The iterator notification is suppressed so that only the single graph notification below is
    // sent.
    addIterator( GraphUtil.findAll( g ), false );
    if (withReifications) addReifications( graph, g );
    manager.notifyAddGraph(graph, g);
  }
  
  static public void addReifications(Graph target, Graph source) {
    Reifier sourceReifier = source.getReifier();
    for (Iterator it = sourceReifier.allNodes(); it.hasNext();) {
      Node nt = (Node) it.next();
      target.getReifier().reifyAs(nt, sourceReifier.getTriple(nt));
    }
  }
  
  static public void deleteReifications(Graph target, Graph source) {
    Reifier sourceReifier = source.getReifier();
    for (Iterator it = sourceReifier.allNodes(); it.hasNext();) {
      Node nt = (Node) it.next();
      target.getReifier().remove(nt, sourceReifier.getTriple(nt));
    }
  }

  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#delete(Triple[])
   */
  public void delete(Triple [] triples){
    for (int i = 0; i < triples.length; i++)
      graph.performDelete(triples[i]);
    manager.notifyDeleteArray(graph, triples);
  }

  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#delete(List)
   */
  public void delete(List triples) {
    delete( triples, true );
  }
  
  protected void delete(List triples, boolean withReifications) {
    try {
      for (int i = 0; i < triples.size(); i++)
        graph.performDelete((Triple)triples.get(i));
      if (withReifications) manager.notifyDeleteList(graph, triples);
    } catch( ClassCastException cce) {
      throw new JenaException("The given list contains object(s) that are not instance of Triple.",cce);
    }
  }

  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#delete(Iterator)
   */
  public void delete(Iterator it){
    deleteIterator( it, true );
  }

  public void deleteIterator(Iterator triples, boolean notify) {
    try {
      if (notify) {
        List withList = IteratorCollection.iteratorToList( triples );
        delete( withList, notify );
        manager.notifyDeleteIterator(graph, withList);
      }
      else {
        // Without notification, triples are deleted as the iterator yields them, and no list is
        // built.
        for (Iterator it = triples; it.hasNext();)
          graph.performDelete ((Triple)it.next());      
      }
    } catch( ClassCastException cce) {
      throw new JenaException("The given list contains object(s) that are not instance of Triple.",cce);
    }
  }

  private List triplesOf(Graph g) {
    ArrayList triples = new ArrayList();
    for (Iterator it = g.find(Triple.ANY); it.hasNext();) triples.add(it.next());
    return triples;
  }
  
  /**
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#delete(com.hp.hpl.jena.graph.Graph)
   */
  public void delete( Graph g) {
    delete( g, false);
  }
  
  public void delete(Graph g, boolean withReifications) {
    // When g depends on this graph, all of g's triples are copied into a list before anything is
    // deleted, because g's contents can change while this graph is changing.
    if (g.dependsOn(graph)) 
      delete(triplesOf(g));
    else 
      deleteIterator(GraphUtil.findAll(g), false);
    if (withReifications) deleteReifications(graph, g);
    manager.notifyDeleteGraph(graph, g);
  }

  private void notifyRemoveAll() {
    manager.notifyEvent(graph, GraphEvents.removeAll);
  }
    
  /**
   * Delete the triples that the graph finds for the given pattern.
   */
  public void remove(Node subject, Node predicate, Node object) {
    // All matches are collected and the iterator is closed before any triple is deleted, so no
    // deletion happens while the find iterator is open.
    ExtendedIterator it = graph.find(subject,predicate, object);
    List list = new ArrayList();
    try {
      while( it.hasNext() ) {
        list.add( it.next() );
      }
    } finally {
      it.close();
    }

    for(int i=0; i < list.size();i++) {
      graph.performDelete((Triple)list.get(i));
    }

    log.debug("remove: done");

    manager.notifyEvent(graph, GraphEvents.remove(subject, predicate, object));
  }

  /**
   * Clear the repository of the graph.
   * @see com.hp.hpl.jena.graph.BulkUpdateHandler#removeAll()
   */
  public void removeAll() {
    log.debug("removeAll: start");
    try {
      graph.clearRepository();
    } catch (SQLException e) {
      throw new JenaException(e);
    }
    notifyRemoveAll();
  }

  synchronized void flexibleAdd(TripleSource source, 
      String tablespace, long numTriples) throws SQLException {
    log.debug("flexibleAdd: start");
    graph.commitTransaction(false);
    
    boolean tryIncremental = false;
    
    // Loads of at most 1000 triples are always added one triple at a time.
    if( numTriples <= 1000 ) tryIncremental = true;
    
    if( !tryIncremental ) {
      log.debug("flexibleAdd: test if have relative small number ");
      // The incremental path is also used when the graph holds at least 1000 times as many triples
      // as are being added. With 5,000,000 triples in the graph, adding 4,000 goes incremental
      // (5,000 >= 4,000), while adding 6,000 goes to bulk load.
      tryIncremental = !(((graph.getSize()/1000) < numTriples));
    }
    
    if( tryIncremental ) {
      log.debug("flexibleAdd: go with incremental");
      while(source.hasNext()) {
        graph.performAdd((Triple)source.next());
      }
      log.debug("flexibleAdd: go with incremental. done");
    } else {
      if( tablespace == null || tablespace.trim().length() == 0)
        tablespace = getDefaultTablespace();
        
      // for large loads, drop the application table index and rebuild it afterwards
      boolean dropIndex = numTriples > 100000 ;
      try {
        if( dropIndex ) {
          log.debug("flexibleAdd: try dropping app tab index");
          graph.dropApplicationTableIndex();
          log.debug("flexibleAdd: dropping app tab index. done");
        }
      } catch(SQLException e) {
        // The index is rebuilt only if it was actually dropped. A failed drop is logged and the
        // load continues with the index in place.
        dropIndex = false;
        log.debug("flexibleAdd: dropping app tab index. failed");
      }

      log.debug("flexibleAdd: add in bulk");
      try {
        addInBulk(source, tablespace);
        log.debug("flexibleAdd: add in bulk done");
      } finally {
        // The dropped index is rebuilt even when the bulk load fails.
        if( dropIndex ) {
          log.debug("flexibleAdd: rebuild app tab index.");
          graph.rebuildApplicationTableIndex();
          log.debug("flexibleAdd: rebuild app tab index. done.");
        }
      }
    }
    // Commits whatever the chosen path left pending.
    graph.commitTransaction(false);
    log.debug("flexibleAdd: done");
  }

  public synchronized void flexibleAdd(List triples, String tablespace) throws SQLException {
    
    flexibleAdd(TripleSource.createInstance(triples), tablespace, triples.size());
  }

  public synchronized void flexibleAdd(Iterator source, String tablespace, long numTriples) throws SQLException {
    
    flexibleAdd(TripleSource.createInstance(source), tablespace, numTriples);
  }
  
  public synchronized void flexibleAdd(Triple[] triples, String tablespace) throws SQLException {
    
    flexibleAdd(TripleSource.createInstance(triples), tablespace, triples.length);
  }

  public synchronized void flexibleAdd(Graph g, String tablespace) throws SQLException {
    
    flexibleAdd(GraphUtil.findAll(g), tablespace, g.size());
  }
  
}
