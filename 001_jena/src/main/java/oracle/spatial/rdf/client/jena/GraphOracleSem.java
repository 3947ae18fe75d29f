package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.graph.Capabilities;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.graph.query.QueryHandler;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.engine.main.QC;
import com.hp.hpl.jena.sparql.engine.main.StageBuilder;
import com.hp.hpl.jena.sparql.engine.main.StageGenerator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.CLOB;

/** This class implements the organization and access of triples in the Oracle database and the
 * communication with the database.
 * <p>
 * The Graph class provides an internal interface that is used by the Model implementation
 * and other tools in Jena.  It is generally recommended (and safest) to use the Model
 * interface if possible.
 */
public class GraphOracleSem extends GraphBase implements Graph {
  static SimpleLog log = SimpleLog.getLog(GraphOracleSem.class);
  boolean bVersion11106 = false;

  public static final int VALID_ENTAILMENT      = 8988;
  public static final int INCOMPLETE_ENTAILMENT = 8989;
  public static final int INVALID_ENTAILMENT    = 8990;
  public static final int NO_SUCH_ENTAILMENT    = 8991; 
  public static final int NO_RULEBASE           = 8992;

  public static final int ADDREM = 0;
  public static final int LIMIT = 4000;

  static int gosCount = 0;
  
  /** The Oracle connection to be used for this graph.  Exposed to other inner classes  */
  private Oracle oracle;
  
  /** The prefix mapping associated with this graph */
  private OraclePrefixMapping prefixMapping;
  
  /** 
   * Keeps track of temporary CLOB's that are used during RDF add. 
   * These are released upon next flush (batch)
   */
  private List<CLOB> clobUsedForAdd = null;
  
  /** 
   * Keeps track of temporary CLOB's that are used during RDF delete. 
   * These are released upon next flush (batch)
   */
  private List<CLOB> clobUsedForRem = null;
  
  /** Represents virtual model name */
  private String VMName = null;
  
  /**
   * Return associated virtual model name
   * 
   * @return String
   */
  public String getVMName() {
    return VMName;
  }
  
  /**
   * Returns true, if a virtual model is being used in this application.  False if
   * only the "real" rdf model is being used.
   * 
   * @return boolean
   */
  public boolean hasVirtualModel() {
    return VMName != null;
  }
  
  // Prepared statement for add and remove methods
  private OraclePreparedStatement addStmtWithBNode = null;
  private OraclePreparedStatement removeStmt = null;

  // Prepared statements for the query processing: grant and plist gen
  private OracleCallableStatement grantStmt = null;
  private OracleCallableStatement refreStmt = null;
  private OracleCallableStatement getPListStmt = null;
  
  // batch size - default is 1 (off); if set to > 1, automatic batch is on
  private int batchSize;
  
  // determines if query causes "alter session" to happen
  private boolean useSessionParams = true;
  
  // determines if "wildcard" query should be perturbed at all times
  private boolean bPerturbQuery = true;
  
  /** The id of this model */
  private int modelID;
  
  /** The short name of this model */
  private String modelName;
  
  /** True if batch mode should be used.  batch mode => auto batch and size > 1 */
  private boolean useBatchMode;
  
  /** The name of the ruleset that will be created/used with this model */
  private String ruleIndexName;

  /** The name of the table in the Oracle database that stores this model */
  private String tableName;

  /** The name of the column in the Oracle database that stores this model */
  private String colName;
  
  /** The table that stores the prefix mapping */
  private String prefixMappingTableName;

  /** Translator object */
  private OracleTranslator translator = new OracleTranslator();
  
  /** nologging */
  boolean nologging = false;
  
  /** The rulebase and submodels that should be included in queries inference and queries */
  private Attachment attachment = null;
  
  /** True if blank nodes keep their original labels in query results. */
  private boolean keepBlankNodeFidel = true;
  
  /**
   * Returns true if blank nodes keep their original labels in query results.
   * True by default.
   * 
   * @return boolean
   */
  public boolean getKeepBlankNodeFidel() {
    return keepBlankNodeFidel;
  }
    
  //////////////////////////////
  // Getters and setters
  //////////////////////////////

  /**
   * Returns the batch size.
   * 
   * @return int
   */
  public int getBatchSize() {
      return batchSize;
  }

  /**
   * set the batch size.
   * 
   * @param batchSize
   */
  void setBatchSize(int batchSize) {
      this.batchSize = batchSize;
  }
  
  /**
   * Specifies whether alter sessions should be issued in certain methods, such
   * as performInference.  The default is true.
   * 
   * @param useSessionParams
   */
  public void setUseSessionParams(boolean useSessionParams) {
    this.useSessionParams = useSessionParams;
  }

  /**
   * Returns true if alter sessions should be issued in certain methods, such
   * as performInference.  The default is true.
   * 
   * @return boolean
   */
  public boolean getUseSessionParams() {
    return this.useSessionParams;
  }

  /**
   * Returns the translator used to encode nodes.
   * 
   * @return OracleTranslator
   */
  public OracleTranslator getTranslator() {
    return translator;
  }

    /**
     * Opens a new connects to an existing model
     *	 
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database. 
     */
    public GraphOracleSem ( Oracle oracle, String name )   
    	throws SQLException {
	this(oracle, name, false, true, true );
    }

    /**
     * Opens a new connects to an existing model
     *	 
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database. 
     * @param attachment
     *            The submodels and/or rulebases to attach to this model
     * @param useVirtual
     *            True if a virtual model should be used for this model/rulebases
     */
    public GraphOracleSem ( Oracle oracle, String name, Attachment attachment, boolean useVirtual )   
    	throws SQLException {
    this(oracle, name, false, true, true, attachment, useVirtual, null );
    }

    /**
     * Opens a new connects to an existing model
     *   
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database. 
     * @param attachment        
     *            The submodels and/or rulebases to attach to this model
     * @param virtualModelName       
     *            the virtual model to use (can later be used in performInference and queries)
     *            null if it's a single model (either no submodels/rulebases attached or rulebase model)       
     */
    public GraphOracleSem ( Oracle oracle, String name, Attachment attachment, String virtualModelName )   
      throws SQLException {
    this(oracle, name, false, true, true, attachment, true, virtualModelName );
    }

	/**
	 * Opens a new connects to an existing model
	 * 
	 * @param oracle
	 *            An opened existing Oracle database connections 
	 * @param name
	 *            The name of the model to create.  If this is the first
	 *            time the model has been accessed, this will also be
	 *            used to name the table in the database. 
	 * @param attachment        
	 *            The submodels and/or rulebases to attach to this model
	 */
	public GraphOracleSem ( Oracle oracle, String name, Attachment attachment )   
      throws SQLException {
   this(oracle, name, false, true, true, attachment );
	}
	
    /**
     * Opens a new connects to an existing model
     * 
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database.
     * @param dropExisting
     *            If true, any existing model with this name will be 
     *            cleared.  
     * @param useBatchMode
     *            The getAutoBatch and getBatchsize are set so that the defult 
     *            user experience is fast.  
     * @param keepBlankNodeFidel
     *            If true (default) blank nodes will keep their original labels.
     * @param attachment        
     *            The submodels and/or rulebases to attach to this model
     * @param useVirtual
     *            true if you want to use a virtual model 
     * @param virtualModelName       
     *            the virtual model to use (can later be used in performInference and queries)
     *            null if it's a single model (either no submodels/rulebases attached or rulebase model)       
     */
    public GraphOracleSem ( Oracle oracle, String name, boolean dropExisting, boolean useBatchMode, 
        boolean keepBlankNodeFidel, Attachment attachment, boolean useVirtual, String virtualModelName ) 
        throws SQLException {
    this( oracle, name, (name+"_TPL").toUpperCase(), (name+"_RI").toUpperCase(), 
        (name+"_NS").toUpperCase(), dropExisting, useBatchMode, true, keepBlankNodeFidel, attachment, useVirtual, virtualModelName );
    }
    
    /**
     * Returns the model name
     * 
     * @return String
     */
    public String getModelName() {
      return modelName;
    }

    /**
     * Returns the connection
     * 
     * @return Oracle
     */
    public Oracle getOracle() {
      return oracle;
    }
    
        
    boolean getPerturbQuery() {
      return bPerturbQuery;
    }
    
    /**
     * Opens a new connects to an existing model
     * 
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database.
     * @param dropExisting
     *            If true, any existing model with this name will be 
     *            cleared.
     */
    public GraphOracleSem ( Oracle oracle, String name, boolean dropExisting ) 
        throws SQLException {
      this( oracle, name, dropExisting, true, true );
    }
    
    /**
     * Opens a new connects to an existing model
     * 
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database.
     * @param dropExisting
     *            If true, any existing model with this name will be 
     *            cleared.
     * @param useBatchMode
     *            The getAutoBatch and getBatchsize are set so that the defult 
     *            user experience is fast.  
     * @param keepBlankNodeFidel
     *            If true (default) blank nodes will keep their original labels.
     */
    public GraphOracleSem ( Oracle oracle, String name, boolean dropExisting, boolean useBatchMode, boolean keepBlankNodeFidel ) 
        throws SQLException {
      this( oracle, name, (name+"_TPL").toUpperCase(), (name+"_RI").toUpperCase(),
            (name+"_NS").toUpperCase(), dropExisting, useBatchMode, true, keepBlankNodeFidel, Attachment.NO_ATTACHMENT, false, null );
    }
    
    /**
     * Opens a new connects to an existing model
     *   
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database.
     * @param dropExisting
     *            If true, any existing model with this name will be 
     *            cleared.
     * @param useBatchMode
     *            The getAutoBatch and getBatchsize are set so that the defult 
     *            user experience is fast.  
     * @param keepBlankNodeFidel
     *            If true (default) blank nodes will keep their original labels.
     * @param attachment        
     *            The submodels and/or rulebases to attach to this model
     */
    public GraphOracleSem ( Oracle oracle, String name, boolean dropExisting, boolean useBatchMode, 
                                boolean keepBlankNodeFidel, Attachment attachment ) throws SQLException {
      this( oracle, name, (name+"_TPL").toUpperCase(), (name+"_RI").toUpperCase(), 
          (name+"_NS").toUpperCase(), dropExisting, useBatchMode, true, keepBlankNodeFidel, attachment, false, null );
    }
    
    /**
     * Check that the names are ok (attachment rulebases, submodels, etc.)
     * @throws SQLException
     */
    private void sanityCheckNames() throws SQLException {
      ResultSet rs = null;
      String sql = "select dbms_assert.qualified_sql_name(?) from dual".intern();

      try {
        rs = oracle.executeQueryWithArg(sql, modelName );
        rs.getStatement().close();
        
        if (attachment != null) {
          String [] submodels = attachment.getModels();
          String [] rulebases = attachment.getRulebases();
        
          for (int i = 0; i < submodels.length; i++) { 
            rs = oracle.executeQueryWithArg(sql, submodels[ i ] );
            rs.getStatement().close();
          }
          
          for (int i = 0; i < rulebases.length; i++) {
            if ("RDFS++".equalsIgnoreCase(rulebases[i]))  
              continue;
            rs = oracle.executeQueryWithArg(sql, rulebases[ i ] );
            rs.getStatement().close();
          }  
        }
  
        rs = oracle.executeQueryWithArg( sql, tableName);
        rs.getStatement().close();
        rs = oracle.executeQueryWithArg( sql, prefixMappingTableName );
        rs.getStatement().close();
        rs = oracle.executeQueryWithArg( sql, ruleIndexName );
      } finally {
        if (rs != null) rs.getStatement().close();
      }
    }
    
    
    // In order to perform query after either batch add or delete, we need to know if add/delete was performed
    boolean addPerformed = false;
    private synchronized void setAddPerformed(boolean b) {
    	addPerformed = b;
    }
    synchronized boolean getAddPerformed() {
    	return addPerformed;
    }
    
    boolean deletePerformed = false;
    private synchronized void setDeletePerformed(boolean b) {
    	deletePerformed = b;
    }
    synchronized boolean getDeletePerformed() {
    	return deletePerformed;
    }
    
    /**
     * Returns the application table name, such as MYTABLE, being used in the graph
     * 
     * @return String
     */
    public String getApplicationTableName() {
      return tableName;
    }
    
    /**
     * Opens a new connects to an existing model
     * 
     * @param oracle
     *            An opened existing Oracle database connections 
     * @param name
     *            The name of the model to create.  If this is the first
     *            time the model has been accessed, this will also be
     *            used to name the table in the database.
     * @param defaultTableName
     *            The default table to use to hold the triples of this model. 
     *            If the model already exists in the database, this parameter
     *            is ignored.
     * @param ruleIndexName
     *            The default name of the rules index to create.  If this index already
     *            exists, this parameter is ignored.
     * @param prefixMappingTableName
     *            The default name of the table to hold the namespace-prefix mappings.
     *            If this table already exists, this parameter is ignored.
     * @param dropExisting
     *            If true, any existing model with this name will be 
     *            cleared.
     * @param useBatchMode
     *            The getAutoBatch and getBatchsize are set so that the defult 
     *            user experience is fast.  
     * @param nologging
     *            The newly created table, such as mytable, is using nologging
     *            nologging = false means that "create table" will not include "nologing"
     * @param keepBlankNodeFidel
     *            If true (default) blank nodes will keep their original labels.
     * @param attachment        
     *            The submodels and/or rulebases to attach to this model
     * @param useVirtual
     *            true if you want to use a virtual model 
     * @param virtualModelName       
     *            the virtual model to use (can later be used in performInference and queries)
     *            null if it's a single model (either no submodels/rulebases attached or rulebase model)       
     */
    public GraphOracleSem ( Oracle oracle, String name, String defaultTableName, String ruleIndexName,
            String prefixMappingTableName, boolean dropExisting, boolean useBatchMode, boolean nologging, boolean keepBlankNodeFidel, 
            Attachment attachment, boolean useVirtual, String virtualModelName ) throws SQLException {

      log.debug("GraphOracleSem: constructor");
      
      if (Parameters.getInstance().isSetFalseOn()) {
        // call this to initialize context and other classes and methods
        try {
          ARQ.getContext();
        } catch (NoSuchMethodError e) {
        }
      }

      this.nologging = nologging;
      this.oracle = oracle;
      this.keepBlankNodeFidel = keepBlankNodeFidel;
      this.attachment = attachment;
      
      this.useBatchMode = useBatchMode;
      
      // set autoBatch and batchSize (per sql statement) accordingly
      if (useBatchMode)
        this.batchSize = 80;
      else
        this.batchSize = 1;
        
      modelName = name.toUpperCase();

      String appTableName = getAppTableNameIfAvailable(oracle, defaultTableName);

      getDBVersion(oracle);

      this.tableName = appTableName;
      this.ruleIndexName = ruleIndexName;
      this.prefixMappingTableName = prefixMappingTableName;

      if (log.isDebugEnabled()) {
        log.debug("GraphOracleSem: ruleIndexName " + ruleIndexName );
        log.debug("GraphOracleSem: username " + oracle.getUsername() );
      }
      
      sanityCheckNames();
      
      this.clobUsedForAdd = new ArrayList();
      this.clobUsedForRem = new ArrayList();
      
      oracle.getConnection().setAutoCommit( false )
      ;
      // determine if to use different query approach - use bind instead of perturabation
      this.bPerturbQuery = true;
      if ( Parameters.getInstance().isPerturbOff() ) {
        this.bPerturbQuery = false;
      }

      if (oracle.isVer10gR2()) // 10g can't perturb
        this.bPerturbQuery = false;

      // verify that the model exists in the database
      // run the creation if it does not
      boolean modelExists = false;
      try {
          modelExists = isModel();
      } catch ( SQLException e ) {
          if ( 942 == e.getErrorCode() ) {
              throw new IllegalStateException( "This database is not provisioned for RDF.  " + 
                      "Oracle requires that a DBA provision the database for RDF support.  " );
          } else {
              throw e;
          }
      }

      this.prefixMapping = new OraclePrefixMapping( oracle, prefixMappingTableName );
      
      if ( dropExisting ) {
          modelExists = false;
          dropTables();
      }

      if ( !modelExists ) {
          createTables();
      }

      this.addStmtWithBNode = (OraclePreparedStatement) oracle.getConnection().prepareStatement(
              "INSERT INTO " + appTableName + " (" + this.colName + ")" +
              "VALUES(SDO_RDF_TRIPLE_S( ?, ?, ?, ?, ? ) )" );
      this.addStmtWithBNode.setExecuteBatch(batchSize);
      
      if (oracle.isVer10gR2()) {
        removeStmt = (OraclePreparedStatement) 
                        oracle.getConnection().prepareStatement(
                "DELETE FROM " + appTableName + " s\n" +
                " WHERE s." + this.colName + ".RDF_T_ID = SDO_RDF.GET_TRIPLE_ID( '" + name + "', ?, ?, ? )" );
        
      } else {
        removeStmt = (OraclePreparedStatement) 
                        oracle.getConnection().prepareStatement(
                "DELETE FROM " + appTableName + " s\n" +
                " WHERE " +
                "( to_char(s." + colName + ".rdf_m_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +  
                "  to_char(s." + colName + ".rdf_s_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +  
                "  to_char(s." + colName + ".rdf_p_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +  
                "  to_char(s." + colName + ".rdf_c_id, 'FMXXXXXXXXXXXXXXXX') ) " +
                " = SDO_RDF.GET_TRIPLE_ID( '" + name + "', ?, ?, ? )" );

        grantStmt = (OracleCallableStatement) oracle.getConnection().prepareCall(
            "begin oracle_orardf_grant(?); end;" );
        
        refreStmt = (OracleCallableStatement) oracle.getConnection().prepareCall(
            "begin sem_apis.REFRESH_QUERY_STATE; end;" );
        
        getPListStmt = (OracleCallableStatement) oracle.getConnection().prepareCall(
        "begin ? := oracle_orardf_getplist(?, ?); end;" );
        getPListStmt.registerOutParameter(1, Types.VARCHAR );  
        getPListStmt.registerOutParameter(3, Types.INTEGER );
        
      }
      removeStmt.setExecuteBatch(batchSize);  
      
      retrieveModelId();
      
      this.capabilities = OracleCapabilities.createInstance(this);
      
      gosCount++;
      if (log.isDebugEnabled()) log.debug("GraphOracleSem: constructor. running count ",
          Integer.toString(gosCount));
      
      if (useVirtual)
        useVirtualModel(virtualModelName);
      
      if (attachment != null && attachment.hasAnyRulebase() && Parameters.getInstance().performInfUponCreation()) {
          performInference();
      }
    }

    
    /**
     * Looks up the application table and column of the model.  Sets colName to the
     * existing column (or TRIPLE by default) and returns the existing table name,
     * or the given table name if the model does not exist yet.
     * @param tableName
     * @throws SQLException
     */
    private String getAppTableNameIfAvailable(Oracle oracle, String tableName) throws SQLException {
      ResultSet rs = null;
      colName = "TRIPLE"; // triple is the default
      
      try {
        rs = oracle.executeQueryWithArg( "SELECT TABLE_NAME, COLUMN_NAME FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME=?", modelName );
        
        if (rs.next())
        {
          tableName = "\"" + rs.getString(1) + "\"";
          colName = "\"" + rs.getString(2) + "\"";
          if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) {
            log.debug( "GraphOracleSem: application table exists. TableName " + tableName );
            log.debug( "GraphOracleSem: application table exists. ColName " + colName );
          }
        }
      } finally {
        if (rs != null) 
          rs.getStatement().close();
      }
      return(tableName);
    }
    
    // sets bVersion11106 when the database is 11.1.0.6; errors are only logged
    private void getDBVersion(Oracle oracle) throws SQLException {
      ResultSet rs = null;
      try {
        bVersion11106 = false;
        rs = oracle.executeQuery("select 1  from v$version where banner like '%11.1.0.6%'");
        if (rs.next()) {
          bVersion11106 = true;
          log.debug("GraphOracleSem: v11.1.0.6");
        } else {
          log.debug("GraphOracleSem: not v11.1.0.6");
        }
      } catch (SQLException e) {
        log.error("GraphOracleSem: get version ", e);
        return;
      } finally {
        if (rs != null) rs.getStatement().close();
      }
    }
    
    boolean bGetPListFailedBefore = false; // so don't try 

    private String getPList() throws SQLException {
      if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.debug("getPList: start");
      
      if (bGetPListFailedBefore) {
        throw new SQLException("getPList: failed before.");
      }
      
      StringBuilder sb = new StringBuilder();
      try {
          this.getPListStmt.setString(2, "M_" + getModelName() );
          this.getPListStmt.execute();
          
          String s = this.getPListStmt.getString(1);
          sb.append( s );
          int rval = this.getPListStmt.getInt(3);
          if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.debug("getPList: suc = " + rval + ", model = " + getModelName() + " = ", s );
          if (1 != rval) {
            bGetPListFailedBefore = true;
            throw new SQLException("getPList: failed"); // exception if can't build PruneList
          }
          
          // handle models attached
          if (attachment !=null) {
            String [] models = attachment.getModels();
            for (int i = 0; i < models.length; i++) {
              this.getPListStmt.setString(2, "M_" + models[ i ] );
              this.getPListStmt.execute();
              s = this.getPListStmt.getString(1);
              sb.append( ", " + s );

              rval = this.getPListStmt.getInt(3);
              if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.debug("getPList: suc = " + rval + ", model = " + models[ i ] + " = ", s );
              if (1 != rval) {
                throw new SQLException("getPList: failed"); // exception if can't build PruneList
              }
            }
          }
          
          // handle the rules index
          if (attachment !=null && attachment.hasAnyRulebase() ) { 
            this.getPListStmt.setString(2, "I_" + this.ruleIndexName);
            this.getPListStmt.execute();
            s = this.getPListStmt.getString(1);
            sb.append( "," + s );

            rval = this.getPListStmt.getInt(3);
            if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.debug("getPList: suc = " + rval + ", idx = " + this.ruleIndexName + " = ", s );
            if (1 != rval) {
              throw new SQLException("getPList: failed"); // failed still
            }
          }
          return( sb.toString() );
      } catch (Throwable e) {
        throw e;
      }
    }
    
    private OracleCapabilities capabilities = null;
    public Capabilities getCapabilities() {
        return this.capabilities;
    }

    /**
     * Removes all the triples from the graph by truncating the application table.
     */
    public synchronized void clearRepository() throws SQLException {

        log.debug("clearRepository: starts");
        this.removeAll();
    }

    /**
     * Drops the model being represented by this GraphOracleSem
     * and recreates it as empty rdf model. 
     * 
     * @throws SQLException
     */
    public synchronized void rebuildRepository() throws SQLException {

      log.debug("rebuildRepository: starts");

      dropTables();
      createTables();
    }
    
    
    /**
     * Flushes pending batches and closes the prepared statements without committing
     * the current transaction.
     */
    public void closeWithoutCommit() {
        super.close();
        log.debug("closeWithoutCommit: start");

        try {
        	if (addStmtWithBNode != null) {
        		log.debug("closeWithoutCommit: flush adds");
        		try { flushAdd(); } catch ( Exception e ) { log.error( "Could not flush adds", e ); }
        		addStmtWithBNode.close();
                addStmtWithBNode = null;
        	}
        	if (removeStmt != null) {
        		log.debug("closeWithoutCommit: flush deletes");
        		try { flushDelete(); } catch ( Exception e ) { log.error( "Could not flush deletes", e ); }
        		removeStmt.close();
                removeStmt = null;
        	}

        	if (grantStmt != null) {
        		log.debug("closeWithoutCommit: close grants");
        		grantStmt.close();
        		grantStmt = null;
        	}
        	if (refreStmt != null) {
        	  log.debug("closeWithoutCommit: close refreStmt");
        	  refreStmt.close();
        	  refreStmt = null;
        	}	  
        	if (getPListStmt != null) {
        	  log.debug("closeWithoutCommit: close plistStmt");
        	  getPListStmt.close();
        	  getPListStmt = null;
        	}	  
        } catch ( Exception e ) {
            log.error( "Could not close", e );
        }
        log.debug("closeWithoutCommit: done");
    }

    /**
     * Closes the prepared statements and commits the current transaction.
     */
    @Override
    public void close() {
        try {
            closeWithoutCommit();
            log.debug("close: commit transaction");
            oracle.commitTransaction();
        } catch ( Exception e ) {
            log.error( "Could not close Oracle connection", e );
        }
        log.debug("close: done");
    }

    /**
     * Rollback the Oracle transaction
     * 
     * @throws SQLException
     */
    public synchronized void rollbackTransaction() throws SQLException {
  
      log.debug("rollbackTransaction: invoked");
      oracle.rollbackTransaction();
      setDeletePerformed(false); 
      setAddPerformed(false);
    }
    
    /**
     * Sends the batched adds to the database and frees the temporary CLOBs used by them.
     * Usually called before a delete or a query.
     * @throws SQLException
     */
    public void flushAdd() throws SQLException {
      
      addStmtWithBNode.sendBatch();
      
      for (int i = 0; i < clobUsedForAdd.size(); i++) {
        CLOB clob = clobUsedForAdd.get(i);
        
        if (clob != null) {
          // temporary CLOBs must be released explicitly
          clob.freeTemporary();
        }
      }
      clobUsedForAdd.clear();
      
      setAddPerformed(false);
      if (!this.getPerturbQuery())
      	invalidateCursor();
    }

    public void flushDelete() throws SQLException {
      removeStmt.sendBatch();
      for (int i = 0; i < clobUsedForRem.size(); i++) {
        CLOB clob = clobUsedForRem.get(i);
        
        if (clob != null) {
          // temporary CLOBs must be released explicitly
          clob.freeTemporary();
        }
      }
      clobUsedForRem.clear();
    	setDeletePerformed(false);
    }
    
    
    /**
     * Commits all add/delete since last commitTransaction invoked.
     * 
     * @exception SQLException
     *                if the graph is closed or the commit fails.
     */
    public synchronized void commitTransaction() throws SQLException { 
      commitTransaction(true); // by default it's called by user
    }
   
    /**
     * Call this to perform commit. Can selectively perform inference upon commit,  
     * 
     * @param runInference
     * @throws SQLException
     */

    synchronized void commitTransaction(boolean runInference) throws SQLException { 
      log.debug("commitTransaction: start");
      addStmtWithBNode.sendBatch();
      removeStmt.sendBatch();
      oracle.commitTransaction();
      
      // if attachment says to update inf.graph upon commit, then update. 
      if (runInference && attachment!= null && attachment.updateEntailmentWhenCommit()) {
          performInference();
      }
      
      // regardless of update graph, this needs to be done
      if (!this.getPerturbQuery() && 
          Parameters.getInstance().isSmartGrantForQuery()) {
      	invalidateCursor();
      }
    }

    
    public Attachment getAttachment() {
      return this.attachment;
    }
    
    /**
     * Perform inference to create an inferred graph.   
     * The entailment will be named based on the SemanticModels
     * This builds an entailment with a rules index named 'modelName' + _RI
     * @throws SQLException
     */
    public synchronized void performInference() throws SQLException  {
      performInference(null);
    }
    /**
     * The overloaded method for performing inference with inferenceComponents
     * 
     * @param inferenceComponents
     * @throws SQLException
     */
    
    public synchronized void performInference(String inferenceComponents) throws SQLException  {
      
      log.debug("performInference: start");
      commitTransaction(false);  // do not perform inference
      
      try { 
      if ( attachment == null || !attachment.hasAnyRulebase() ) {
        log.debug("performInference: no rulebase specified");
      } else {
        if (oracle.isVer10gR2()) {
          String stmt = "BEGIN SDO_RDF_INFERENCE.CREATE_RULES_INDEX(?, "  +
            "SDO_RDF_MODELS(" + getModelNameListForQuery() + "), " + getRulebaseNameListForQuery() + "); END;";
          if (log.isDebugEnabled()) log.debug("performInference: stmt ", stmt );
          oracle.executeCall(stmt , ruleIndexName.toUpperCase());
        } else {          
          if (this.getUseSessionParams()) {
            oracle.executeSQL( "alter session set \"_with_subquery\"=INLINE" );
            oracle.executeSQL( "alter session set \"_optimizer_sortmerge_join_enabled\"=false" );
          }
                                 
          String stmt = "BEGIN SEM_APIS.CREATE_ENTAILMENT(?, "  +
            "SEM_MODELS(" + getModelNameListForQuery() + "), " + getRulebaseNameListForQuery() + ", " +
            "SEM_APIS.REACH_CLOSURE, INF_COMPONENTS_IN=>?, OPTIONS=>?); END;";
        
          String option = " ";
         if (getInferenceOption() != null)
           option = getInferenceOption(); 
          
          if (Parameters.getInstance().isDepOptOn()) {
            option += ",USER_RULES=T ";
          } else {
            option += ",USER_RULES=T,DEP_OPT=F ";
          }

         if (log.isDebugEnabled()) 
           log.debug("performInference: stmt ", stmt + ",  option = " + option);
                         
          oracle.executeCall( stmt, ruleIndexName.toUpperCase(), inferenceComponents, option);
        
          if (this.getUseSessionParams()) {
            oracle.executeSQL( "alter session set \"_with_subquery\"=OPTIMIZER" );
            oracle.executeSQL( "alter session set \"_optimizer_sortmerge_join_enabled\"=true" );
          }
        }
      }
      } catch (SQLException e) {
        log.debug("performInference: test status");
        if (VALID_ENTAILMENT == getStatusForEntailedGraph()) {
          log.info("performInference: has valid entailment already");
          // no-op -- will just return
        } else
          throw (e);
      } 
      log.debug("performInference: done");
    }

  /**
   * Removes all of the entailments for the current attachment's rulebases.
   * 
   * @throws SQLException
   */
  public synchronized void deleteInference() throws SQLException  {
    log.debug("deleteInference: start");
    commitTransaction(false); // do not perform inference
    try
    {
      if ( attachment == null || !attachment.hasAnyRulebase() )
      {
        log.debug("deleteInference: no rulebase specified");
      }
      else
      {
    	String stmt = "BEGIN SDO_RDF_INFERENCE.DROP_RULES_INDEX(?); END;";
        if (log.isDebugEnabled()) log.debug("deleteInference: stmt ", stmt );
        oracle.executeCall(stmt, ruleIndexName.toUpperCase());
      }
    }
    catch (Throwable e)
    {
      throw e;
    }
    log.debug("deleteInference: done");
  }
    
  private String inferenceOption = null;
  public String getInferenceOption() {
    return this.inferenceOption;
  }  
  public void setInferenceOption(String inferenceOption) {
    this.inferenceOption = inferenceOption;
  }
  
    /**
     * Returns the status of the entailment referenced by this GOS (if any).
     * 
     * @returns VALID, INCOMPLETE, NO_SUCH_ENTAILMENT (yet to be built), INVALID
     *          (values from sdo_rdf_inference), or NO_RULEBASE 
     * @throws SQLException
     */
    public int getStatusForEntailedGraph() throws SQLException {
        log.debug("getStatusForEntailedGraph: start");

        ResultSet rs = null;
        int r = NO_RULEBASE;
        try
        {

          if ( attachment == null || !attachment.hasAnyRulebase() ) {
             return(NO_RULEBASE);
          } else {
            // check status of rules index
            rs = oracle.executeQueryWithArg(
              "SELECT STATUS FROM MDSYS.rdf_rules_index_info  WHERE OWNER=? AND " +
              "INDEX_NAME=?",
              oracle.getUsername().toUpperCase(), ruleIndexName.toUpperCase() );
            if ( rs.next() ) {
              String status = rs.getString(1);
              if (log.isDebugEnabled()) log.debug("getStatusForEntailedGraph: status = ",status);
              if ("VALID".equalsIgnoreCase(status)) {
                r = VALID_ENTAILMENT;
              } else if ("INCOMPLETE".equalsIgnoreCase(status)) {
                r = INCOMPLETE_ENTAILMENT;
              } else if ("INVALID".equalsIgnoreCase(status)) {
                r = INVALID_ENTAILMENT;
              } else {
                r = INVALID_ENTAILMENT;
              }
            } else {
              // no such INDEX
              r = NO_SUCH_ENTAILMENT;
            }
          }
        }
        finally
        {
          if ( rs != null )
              rs.getStatement().close();
          log.debug("getStatusForEntailedGraph: done");
        }
        return r;
    }

    /**
     * Create the application table, the model and its index if required.  This method is
     * invoked by the constructor as appropriate.
     * @throws SQLException
     */
    public synchronized void createTables() throws SQLException {
      log.debug("createTables: start");

      try {
        log.debug("createTable: new table ", tableName);
        
        if (nologging) {
          log.debug("createTable: nologging is selected" );
          oracle.executeUpdate("CREATE TABLE " + tableName + "(triple SDO_RDF_TRIPLE_S) COMPRESS nologging" );
        } else {
          log.debug("createTable: nologging is not selected" );
          oracle.executeUpdate("CREATE TABLE " + tableName + "(triple SDO_RDF_TRIPLE_S) COMPRESS " );
        }
        log.debug("createTable: succeed in new table ", tableName);

      } catch ( SQLException e ) {
          if ( e.getErrorCode() != Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT ) {
            throw e;
          }
          log.debug( "createTable: exception", e);
      }

      try {
          oracle.executeCall( "BEGIN SDO_RDF.CREATE_RDF_MODEL(?,?,'triple'); END;", modelName, tableName );
          retrieveModelId();
      } catch ( SQLException e ) {
          if ( e.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT ) {
          }
          log.debug( "createModel: exception", e);
      }

      try {
    	if (oracle.isVer10gR2()) {
    		oracle.executeUpdate("CREATE INDEX " + modelName + "_triple_idx ON " + tableName + 
          		"(" + colName + ".rdf_t_id) NOLOGGING" );
    	}  else {
          oracle.executeUpdate("CREATE INDEX " + modelName + "_triple_idx ON " + tableName + "( " +
          		"to_char(" + colName + ".rdf_m_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +  
          		"  to_char(" + colName + ".rdf_s_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +
          		"  to_char(" + colName + ".rdf_p_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +
          		"  to_char(" + colName + ".rdf_c_id, 'FMXXXXXXXXXXXXXXXX') ) " +
          		"NOLOGGING" );
    	} 
          
      } catch ( SQLException e ) {
          if ( e.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT ) {
          }
          if ( e.getErrorCode() == Oracle.ORA_INVALID_ID ) {
          }
          log.debug( "create index: exception", e);
      }
      
      prefixMapping.createTable();
      prefixMapping.ensureInitialized();
    }

    /**
     * Drops the model, the application table and the prefix mapping table
     * associated with this GraphOracleSem.
     * 
     * @throws SQLException
     */
    public synchronized void dropTables() throws SQLException {
        log.debug("dropTables: start");
        
        try{
            rollbackTransaction();
            oracle.executeCall("BEGIN SDO_RDF.DROP_RDF_MODEL(?); END;", modelName);
        } catch ( SQLException e ) {
            if ( e.getErrorCode() != 13199 ) {
              throw e;
            }
        }
        
        try{
            oracle.executeUpdate("DROP TABLE " + tableName );
        } catch ( SQLException e ) {
            if ( e.getErrorCode() != 942 ) {
              throw e;
            }
        }
                
        prefixMapping.dropTable();
        modelID = 0;
    }

    /**
     * Reads the model id of this GraphOracleSem from the Oracle repository and passes it
     * to the translator.  Throws an SQLException if no such model exists.
     */
    public synchronized void retrieveModelId() throws SQLException {

    	log.debug("retrieveModelId: starts");
    	ResultSet rs = null;
        try {
            rs = oracle.executeQueryWithArg( "SELECT MODEL_ID FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME=?", modelName );
            if ( rs.next() ) {
                modelID = rs.getInt(1);
            } else {
                throw new SQLException( "No such RDF model: " + modelName );
            }
             
            translator.setModelID(modelID);
            translator.setOracle(oracle); 
            
        } finally {
            if ( rs != null )
                rs.getStatement().close();
        }
        if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.debug("retrieveModelId id= " + modelID);
    }


    /**
     * Returns the model id of the model being used in this GOS.
     * 
     * @return int
     */
    public int getModelID() {
      return modelID;
    }
    
    /**
     * True if no submodels are attached to this graph.
     * 
     * @return boolean
     */
    private boolean hasSingleModel() {
      if ((attachment != null) && (attachment.getModels().length > 0))
        return false;
      else
        return true;
    }

    /**
     * Returns an expression that strips the internal prefix from a blank node value
     * of the given column, without a column alias.
      */
    static String stripBNodePrefixNoAlias(String column) {  
      StringBuilder s = new StringBuilder(); 
      
      s.append("decode(").append(column).append("$RDFVTYP, 'BLN', ")
      .append("("              )
      .append("'_:'||substr(" ).append(column).append(",instr(" )
      .append(column          ).append(",'m',4)+1)")
      .append("), "            ).append(column).append(")  ");
    
      return(s.toString());
    }
    
    static String stripBNodePrefix(String column) { 
      StringBuilder s = new StringBuilder(); 
      s.append(stripBNodePrefixNoAlias(column)).append(column);
    	return(s.toString());
    }


    /**
     * The generic method for handling blank nodes.  When keeping the blank node fidelity
     * is set to true and no submodels are attached, the given column is decoded if it has
     * a blank node value: on 10gR2 it is replaced by the orig_name value, otherwise the
     * internal prefix is stripped.
     */
    String handleBlankNode(String column) {
      if (this.getKeepBlankNodeFidel() && hasSingleModel() && oracle.isVer10gR2()) {  
        StringBuilder sb = new StringBuilder("");
      
        sb.append("decode(").append(column).append("$RDFVTYP, 'BLN', ")
       .append("(select orig_name from mdsys.rdf_blank_node$ where node_value=").append(column).append(") ,")
       .append(column            ).append(")  ").append(column);

       return(sb.toString());
      } else if (this.getKeepBlankNodeFidel() && hasSingleModel() && !oracle.isVer10gR2()) {
      			return(stripBNodePrefix(column));	
      } else {
        return(column);
      }
    }
    
    String getModelNameListForQuery() {  
        StringBuilder sb = new StringBuilder("");
 
        sb.append("'").append(getModelName()).append("'");
        if (attachment !=null) {
          String [] models = attachment.getModels();
        for (int i = 0; i < models.length; i++) {
          sb.append("," ).append("'").append(models[ i ]).append("'");
        }
        }
        return(sb.toString());
    }
    
    String getRulebaseNameListForQuery() { 
        StringBuilder sb = new StringBuilder("");
        if (attachment != null && attachment.hasAnyRulebase()) {
          
          String [] rulebases = attachment.getRulebases();
          sb.append("sdo_rdf_rulebases(");
          for (int i = 0; i < rulebases.length; i++) {
            if (i > 0)
              sb.append(",");
            sb.append("'").append(rulebases[i]).append("'");
          }
          sb.append(")");
        } else
          sb.append("null");
        return(sb.toString());
    }
    
    String getOptionsForQuery() {
      return(getOptionsForQuery(" "));
    }

    String getOptionsForQuery(String ext_options) {  
      StringBuilder sb = new StringBuilder(" ");
      
      boolean bInfGraphOnly = 
              getQueryInferenceGraphOnly() && (attachment != null) && attachment.hasAnyRulebase();
 
      boolean allowDup = false;
      QueryOptions queryOptions = null;
      
      if ((attachment != null) && (attachment.getQueryOptions() != null)) {
    	  queryOptions = attachment.getQueryOptions();
    	  allowDup = queryOptions.allowDuplicate();
      }
      StringBuilder opt = new StringBuilder();
      if ((queryOptions != null) && queryOptions.allowQueryInvalid()) {
              sb.append(", 'INVALID'");          
              opt.append(allowDup ? " ALLOW_DUP=T USE_CID=T" : "");              
      } else if ((queryOptions != null) && queryOptions.allowQueryIncomplete()) {
              sb.append(", 'INCOMPLETE'");  
              opt.append(allowDup ? " ALLOW_DUP=T USE_CID=T" : "");
      } else {
              sb.append(", NULL"); 
              opt.append(allowDup ? " ALLOW_DUP=T USE_CID=T" : "");
      }

      if ( bInfGraphOnly ) {
              opt.append(" INF_ONLY=T ");
      }
      
      sb.append(",'").append(opt.toString()).append(" ").append(ext_options).append("' ");
      
      return(sb.toString().trim());
    }


/*
 *  (non-Javadoc)
 * @see com.hp.hpl.jena.graph.Graph#getPrefixMapping()
 */
    public PrefixMapping getPrefixMapping() {
        return prefixMapping;
    }
        
    /**
     * Gets the number of triples in this graph that match the specified triple
     * pattern.
     * 
     * @return the number of triples in this graph that match (s,p,o)
     */
    public long getCount(TripleMatch m) {
        if ( log.isDebugEnabled() )
            log.debug("graphBaseFind: starts with match ", m.toString() );
        return(Long)graphBaseFind( m, true );
    }
    
    /**
     * Returns an iterator over Triple, filtered by (s,p,o) triple. The
     * nodes used in the triple may include undiscriminated nodes ANY.
     * @param m the actual / wildcard pattern for the find
     */
    protected ExtendedIterator graphBaseFind(TripleMatch m) {
        return( (ExtendedIterator) graphBaseFind( m, false ));
    }
    
    /**
     * Returns an iterator over all the triples whose predicate is one of the given URIs.
     * "Inference" is not performed.
     * 
     * @param predicates the predicate URIs (fewer than 200, none null).
     * @return ExtendedIterator over Triple results
     */
    public ExtendedIterator graphBaseFindSubjectObject(Node[] predicates) {
      
      log.debug("graphBaseFindSubjectObject: start");
      
      // handle nulls
      if (predicates == null) {
        return(new OracleTripleIterator(null, null, null, null));
      }
      if (predicates.length >= 200) {
        throw new JenaException("graphBaseFindSubjectObject: too many predicates");
      }
      if (oracle.isVer10gR2()) {
        throw new JenaException("graphBaseFindSubjectObject: only supported by 11g");
      }
      
      for (int i = 0; i < predicates.length; i++) {
        
        if (predicates[i] == null) {
          throw new JenaException("graphBaseFindSubjectObject: input array element must not be null." 
              + " element [" + i + "]");
        } else if (!predicates[i].isURI()) {
          throw new JenaException("graphBaseFindSubjectObject: input array must be URIs only");
        }
      }
      
      StringBuilder sb = new StringBuilder();
      StringBuilder sbmain = new StringBuilder();
  
        sbmain.append("select /*+  NO_MERGE(inner)  LEADING(inner v0 v1 )  USE_NL(v0 v1 )  */ ")
        .append("  decode(v0.VALUE_TYPE,'UR','URI', 'BLN') S$RDFVTYP, ")
        .append("  decode(v0.VALUE_TYPE, 'BN', ('_:'||substr(v0.value_name,instr(v0.value_name,'m',4)+1)), v0.value_name) S ")
         .append(" , 'URI' p$RDFVTYP, oracle_orardf_vid2uri(p_value_id) p,  ")

         .append(" CASE WHEN v1.VALUE_TYPE = 'UR' THEN 'URI' ")
        .append(  "  WHEN v1.VALUE_TYPE = 'BN' THEN 'BLN' " )
        .append( "  ELSE 'LIT' " )
         .append(" END O$RDFVTYP, v1.LITERAL_TYPE O$RDFLTYP, v1.LANGUAGE_TYPE O$RDFLANG,v1.LONG_VALUE O$RDFCLOB,  ")                
        .append( "     decode(v1.VALUE_TYPE, 'BN', ('_:'||substr(v1.value_name,instr(v1.value_name,'m',4)+1)), v1.value_name) O ")
         .append("   from ( ")
         .append("select  /*+ index(m RDF_LNK_PVIDCENSNMID_IDX ) */ * from ( ");
        addModelsAndEntailment(sbmain);
        sbmain
          .append(" ) m ").append( " where m.P_VALUE_ID in(" );
      
      for (int i = 0; i < predicates.length; i++) {
        String pValueString = translator.encode(predicates[i], 1);
        if (i > 0)
          sbmain.append(", ");
        sbmain.append("oracle_orardf_res2vid('").append(pValueString.substring(1,pValueString.length()-1)).append("') ");
      }
      sbmain.append(")").append(" ) inner, mdsys.rdf_value$ v0, mdsys.rdf_value$ v1 ")
            .append(" where inner.START_NODE_ID = v0.value_id and inner.END_NODE_ID = v1.value_id ");

      if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn())      
        log.info("graphBaseFind: graphBaseFindSubjectObject: ",sbmain.toString());
      
      List guide = new ArrayList() ;

      guide.add(OracleSemQueryPlan.CONST_TWO_COL);
      guide.add(OracleSemQueryPlan.CONST_TWO_COL);
      guide.add(OracleSemQueryPlan.CONST_FIVE_COL);

      try {
        if ( getBatchSize() > 1 ) {
          if (getAddPerformed()) flushAdd();
          if (getDeletePerformed()) flushDelete();
        }
        
        return( (ExtendedIterator) executeFindQuery( sbmain.toString(), false,
            null, null, null, guide ) );
      } catch ( SQLException e ) {
        log.warn( "Could not perform query", e );
        throw new JenaException( e );
      }    
    }
    
    private Long longZeroMatch = 0L;
    private long   perturbationStamp = System.currentTimeMillis();
    
    // use this "comment" to perturb query (otherwise, grants need to happen)
    String getPerturbation() {
    	StringBuilder sb = new StringBuilder();
    	sb.append(" /* TS").append(perturbationStamp += 1).append(" */ ");
    	return(sb.toString());
    }

    private Object graphBaseFind( TripleMatch m, boolean countOnly ) {
        return(graphBaseFind(m, countOnly, false, false));
    }
    
    /**
     * Maps a query failure to a status exception when the entailment is incomplete,
     * invalid or missing; otherwise re-throws the given exception.
     */
    static void processSqlExceptionAfterQueryExecution(GraphOracleSem g, SQLException e) throws 
                    SQLException, IncompleteStatusException,
                  InvalidStatusException, NoEntailmentException {
      if (log.isDebugEnabled()) log.debug("processSqlExceptionAfterQueryExecution: ",e.getMessage() +" , "
          + " error code = " + e.getErrorCode() );
      int status = g.getStatusForEntailedGraph();

      if ( status  == INCOMPLETE_ENTAILMENT ) {
        throw new IncompleteStatusException( "processSqlException: " + e.getMessage() );
      } else if ( status  == INVALID_ENTAILMENT ) {
        throw new InvalidStatusException( "processSqlException: " + e.getMessage() );
      } else if ( status  == NO_SUCH_ENTAILMENT ) {
        throw new NoEntailmentException( "processSqlException: " + e.getMessage() );
      } else { // re-throw if not a status issue
        throw(e);
      }
    } 
    
    // check if pattern is illegal: literal subject or predicate, blank predicate, empty URIs and blank node labels
    static boolean isIllegalQueryPattern(Node subject, Node predicate, Node object) {
    
      if ((subject != null && subject.isLiteral()) 
          || (predicate != null && predicate.isLiteral())
          || (predicate != null && predicate.isBlank())
          // empty strings are illegal
          || (subject != null && subject.isURI() && subject.getURI().trim().length() == 0)
          || (subject != null && subject.isBlank() && subject.getBlankNodeLabel().trim().length() == 0)
          || (predicate != null && predicate.isURI() && predicate.getURI().trim().length() == 0)
          || (object != null && object.isURI() && object.getURI().trim().length() == 0)
          || (object != null && object.isBlank() && object.getBlankNodeLabel().trim().length() == 0))
          return(true);
      else
        return(false);
    }
    
    /**
     * 
     * The main method that queries against the graph However, result type depends on
     * parameters (i.e., countOnly, ListSub, and ListObj).
     * 
     * @param m
     * @param countOnly
     * @param listSubjectOnly
     * @param listObjectOnly
     * @return a Long count or an iterator over the results
     */
    private Object graphBaseFind( TripleMatch m, boolean countOnly, boolean listSubjectOnly, boolean listObjectOnly ) {
        if ( log.isDebugEnabled() ) {
            log.debug("graphBaseFind: starts with match ", m.toString() );
            if (m.getMatchPredicate() != null)
              log.debug("graphBaseFind: pred " + (m.getMatchPredicate().isVariable() ? "var": "not var") );
        }
        
        Node  subject = m.getMatchSubject();
        Node  predicate = m.getMatchPredicate();
        Node  object = m.getMatchObject();

        if (log.isDebugEnabled()&& (subject != null)) {
          log.debug("graphBaseFind: subject ", subject 
              + ", literal " + subject.isLiteral() 
              + ", uri " + subject.isURI() 
              + ", isBlank " + subject.isBlank());
        }
        
        // illegal queries due to choice of constraints
        if (isIllegalQueryPattern(subject, predicate, object)) {
          if (countOnly)
            return longZeroMatch;
          else
            return( new OracleTripleIterator( null, null, null, null ) );
        }

        if ( predicate != null && predicate.isVariable() ) { // ?p in query pattern should not matter
            predicate = null;
        } 

        try {
          if ( getBatchSize() > 1 ) {
            if (getAddPerformed()) flushAdd();
            if (getDeletePerformed()) flushDelete();
          }

          List guide = new ArrayList() ;
          StringBuilder fromClause = new StringBuilder();
          StringBuilder sb = new StringBuilder();
          String predicateString = predicate != null ? translator.encode(predicate, 1) : null;
          String subjectString =  subject != null ? translator.encode(subject,1) : null;
          String objectString =  object != null ? translator.encode(object,1) : null;

          sb.append( "SELECT " );
          if ( !listSubjectOnly && !listObjectOnly && getPerturbQuery() ) {
          	sb.append( getPerturbation()) ;
          }
            
          fromClause
            .append( " FROM TABLE( sdo_rdf_match( '(" ).append( subjectString== null ? "?s" : subjectString ).append( " " )
  			        .append( predicateString == null ? "?p" : predicateString )
  				      .append( " " ).append( objectString == null ? "?o" : objectString )
  				      .append( " " ).append( ")' " ).append( ", sdo_rdf_models(" ).append( getModelNameListForQuery() ).append( ") ");
  
            // the b*Bound flags are cleared when the position is a variable
            boolean wildcard = false;
            boolean bSubjectBound = true;
            boolean bPredicateBound = true;
            boolean bObjectBound = true;
            
            if ( subjectString == null ) {

                guide.add( OracleSemQueryPlan.CONST_TWO_COL );
                sb.append( "s$RDFVTYP, " + handleBlankNode("s"));
                wildcard = true;
                bSubjectBound = false;
            }
            
            if ( predicateString == null ) {
                guide.add( OracleSemQueryPlan.CONST_TWO_COL );
                sb.append( wildcard ? "," : " " );
                sb.append( "p$RDFVTYP, p" );
                wildcard = true;
                bPredicateBound = false;
            }
            
            if ( objectString == null ) {
                guide.add( OracleSemQueryPlan.CONST_FIVE_COL );
                sb.append( wildcard ? "," : " " );
                sb.append( "o$RDFVTYP, o$RDFLTYP, o$RDFLANG, o$RDFCLOB, " 
        		    + handleBlankNode("o") );
                bObjectBound = false;
            }
                
            // compute the from clause
            fromClause
            	.append(", ").append( getRulebaseNameListForQuery() )
        		  .append(" , null " )
        		  .append(", null " )
        		  .append(getOptionsForQuery());

            // disable query rewrite for patterns with at least one variable if requested
            if (((subjectString == null) || (predicateString == null) || (objectString == null)) && !oracle.isVer10gR2() && Parameters.getInstance().isRewriteOff()) {
            	log.debug("graphBaseFind: REWRITE=F");
            	fromClause.append(",null,'REWRITE=F'");
            }
            fromClause.append(  "  ) )" ); 
       
            // all positions are constants: select a dummy column
            if ( subjectString != null && predicateString != null && objectString != null) {
                sb.append( " 1 " );
            }
            
            if ( countOnly ) {
                sb = new StringBuilder("SELECT COUNT(1) ");
            }
            
            sb.append(fromClause.toString());

            if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.info("graphBaseFind: query= ", sb.toString());
            
            /////////////////////////////////////////////
            // optimizations first 

            // bound subject, unbound predicate and object
            if (bSubjectBound && !bPredicateBound && !bObjectBound
                && !oracle.isVer10gR2() && getSubjectOptFlag()) {
              String plist = null;
              
              try {
                plist = getPList();
              } catch (SQLException e) { // getPList can throw exception
                bGetPListFailedBefore = true;
                if (log.isDebugEnabled()) log.debug( "graphBaseFind: getPList failed ", e);
              }

              log.debug( "graphBaseFind: optimization plist = ", plist);
              
              StringBuilder sbOpt = new StringBuilder();
              StringBuilder sbOptQue = new StringBuilder();
              StringBuilder sbOptFrom = new StringBuilder();
              StringBuilder sbOptWhere = new StringBuilder();
    
              if (countOnly) { // Count query
                sbOptQue.append( " SELECT count(1) " );
                
                sbOptFrom.append( " FROM (" +
                            "SELECT unique t0.P_VALUE_ID t0_P_VALUE_ID, t0.END_NODE_ID t0_END_NODE_ID ");
                sbOptWhere.append( " WHERE t0.START_NODE_ID = oracle_orardf_res2vid('" )
                        .append(subjectString.substring(1,subjectString.length()-1)).append("') ")
                        .append(" and t0.P_VALUE_ID in (").append( plist ).append(") ) inner ");
              } 
              else { // normal query
                sbOptQue.append(" SELECT /*+  NO_MERGE(inner)  LEADING(inner v0 v1 )  USE_NL(v0 v1 )  */  ")
                .append("  CASE WHEN v0.VALUE_TYPE = 'UR' THEN 'URI' ")
                .append(  "  WHEN v0.VALUE_TYPE = 'BN' THEN 'BLN' " )
                .append( "  ELSE 'LIT' " )
                .append(" END P$RDFVTYP, v0.VALUE_NAME P, CASE WHEN v1.VALUE_TYPE = 'UR' THEN 'URI' ")
               .append(  "  WHEN v1.VALUE_TYPE = 'BN' THEN 'BLN' " )
                .append( "  ELSE 'LIT' " )
                .append(" END O$RDFVTYP, v1.LITERAL_TYPE O$RDFLTYP, v1.LANGUAGE_TYPE O$RDFLANG,v1.LONG_VALUE O$RDFCLOB,  ")                
               .append( "     decode(v1.VALUE_TYPE, 'BN', ('_:'||substr(v1.value_name,instr(v1.value_name,'m',4)+1)), v1.value_name) O ");
                
                sbOptFrom.append( " FROM (" +
                                        "SELECT  t0.P_VALUE_ID t0_P_VALUE_ID, t0.END_NODE_ID t0_END_NODE_ID ");
                sbOptWhere.append( " WHERE t0.START_NODE_ID = oracle_orardf_res2vid('" )
                        .append(subjectString.substring(1,subjectString.length()-1)).append("') ")
                        .append(" and t0.P_VALUE_ID in (").append( plist )     
                        .append(") ) inner, ").append( "       MDSYS.RDF_VALUE$ v0, MDSYS.RDF_VALUE$ v1 ")
                        .append(  " WHERE v0.VALUE_ID = inner.t0_P_VALUE_ID AND v1.VALUE_ID = inner.t0_END_NODE_ID ");
              }
              
              sbOpt.append(sbOptQue).append(sbOptFrom).append("  FROM (");
              addModelsAndEntailment(sbOpt);
              sbOpt.append(") t0 ").append(sbOptWhere);

              if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.info("graphBaseFind: sbOpt ",sbOpt.toString());
              if (plist != null) { // with no predicate list the general query below answers
                try {
                  return( this.executeFindQuery(sbOpt.toString(), countOnly, subject, predicate, object, guide ) );
                } catch ( SQLException e ) {
                  processSqlExceptionAfterQueryExecution(this, e);
                }
              }
            }
            
            // unbound subject and predicate, bound object
            if (!bSubjectBound && !bPredicateBound && bObjectBound
                && !oracle.isVer10gR2() && getObjectOptFlag()) {
              StringBuilder sbOpt = new StringBuilder();
              StringBuilder sbOptQue = new StringBuilder();
              StringBuilder sbOptFrom = new StringBuilder();
              StringBuilder sbOptWhere = new StringBuilder();
              
              if (countOnly) { // Count query
                sbOptQue.append( " SELECT count(1) " );
                sbOptFrom.append( " FROM (SELECT /*+ INDEX_SS(t0 RDF_LNK_PVIDCENSNMID_IDX) */ " +
                  " unique t0.START_NODE_ID t0_START_NODE_ID, t0.P_VALUE_ID t0_P_VALUE_ID ");
              } else { // normal query
                sbOptQue.append(" SELECT /*+  NO_MERGE(inner)  LEADING(inner v0 v1 )  USE_NL(v0 v1 )  */  ")
                .append("  CASE WHEN v0.VALUE_TYPE = 'UR' THEN 'URI' ")
                .append(  "  WHEN v0.VALUE_TYPE = 'BN' THEN 'BLN' " )
                .append( "  ELSE 'LIT' " )
                .append(" END S$RDFVTYP, ")
               .append(  "  decode(v0.VALUE_TYPE, 'BN', ('_:'||substr(v0.value_name,instr(v0.value_name,'m',4)+1)), v0.value_name) S, ")
                .append("  CASE WHEN v1.VALUE_TYPE = 'UR' THEN 'URI' ")
               .append(  "  WHEN v1.VALUE_TYPE = 'BN' THEN 'BLN' " )
                .append( "  ELSE 'LIT' " )
                .append(" END P$RDFVTYP, v1.VALUE_NAME P ");
                sbOptFrom.append( " FROM (SELECT  /*+ INDEX_SS(t0 RDF_LNK_PVIDCENSNMID_IDX ) */ " +
                  " t0.START_NODE_ID t0_START_NODE_ID, t0.P_VALUE_ID t0_P_VALUE_ID ");
              }
              
              if (countOnly) { // Count query
                sbOptWhere.append( " WHERE t0.CANON_END_NODE_ID = oracle_orardf_res2vid('" );
                if (!object.isURI() && !object.isBlank() ) { // literal 
                  sbOptWhere.append("\"").append(OracleTranslator.escapeLiteralObjectVal(object.getLiteralLexicalForm(),1)).append("\"");
                  if (object.getLiteralLanguage() != null && object.getLiteralLanguage().length() > 0) {
                    sbOptWhere.append("', null,'").append(OracleTranslator.escapeQuote(object.getLiteralLanguage(),1));
                  }
                  else if (object.getLiteralDatatype() != null) {
                    RDFDatatype dt = object.getLiteralDatatype();
                    sbOptWhere.append("','").append(OracleTranslator.escapeQuote(dt.getURI(),1)).append("', '");
                  } else {
                    sbOptWhere.append("',null,'"); 
                  }
                }
                else { // URI or blank node
                  sbOptWhere.append(objectString.substring(1,objectString.length()-1) );
                }
                sbOptWhere.append("') ").append(" ) inner ");
              }
              else {
                sbOptWhere.append( " WHERE t0.CANON_END_NODE_ID = oracle_orardf_res2vid('" );
                if (!object.isURI() && !object.isBlank() ) { // literal 
                  sbOptWhere.append("\"")
                  .append(OracleTranslator.escapeLiteralObjectVal(object.getLiteralLexicalForm(),1)).append("\"");

                  if (object.getLiteralLanguage() != null && object.getLiteralLanguage().length() > 0) {
                    sbOptWhere.append("', null,'").append(OracleTranslator.escapeQuote(object.getLiteralLanguage(),1));
                  }
                  else if (object.getLiteralDatatype() != null) {
                    RDFDatatype dt = object.getLiteralDatatype();
                    sbOptWhere.append("','").append(OracleTranslator.escapeQuote(dt.getURI(),1)).append("', '");
                  } else {
                    sbOptWhere.append("',null,'"); 
                  }
                }
                else { // URI or blank node
                  sbOptWhere.append(objectString.substring(1,objectString.length()-1) );
                }
                
                sbOptWhere.append("') ").append(" )")
                        .append( " inner, " ).append( "       MDSYS.RDF_VALUE$ v0, MDSYS.RDF_VALUE$ v1 ")
                        .append(  " WHERE v0.VALUE_ID = inner.t0_START_NODE_ID AND v1.VALUE_ID = inner.t0_P_VALUE_ID ");
              }
              
              sbOpt.append(sbOptQue).append(sbOptFrom).append("  FROM (");
              addModelsAndEntailment(sbOpt);
              sbOpt.append(") t0 ").append(sbOptWhere);
              
              if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.info("graphBaseFind: objOpt ",sbOpt.toString());
              try {
                return( this.executeFindQuery(sbOpt.toString(), countOnly, subject, predicate, object, guide ) );
              } catch ( SQLException e ) {
                processSqlExceptionAfterQueryExecution(this, e);
              } 
            }
            
            if (subjectString == null && predicateString == null && objectString == null && !oracle.isVer10gR2() && this.getSpoOptFlag()
                && !countOnly && !listSubjectOnly && !listObjectOnly) {
              log.debug("graphBaseFind: spo opt on");
              
              sb = new StringBuilder();
              
              sb.append( "select ").append("  CASE WHEN v0.VALUE_TYPE = 'UR' THEN 'URI' ")
              .append(  "  WHEN v0.VALUE_TYPE = 'BN' THEN 'BLN' " )
              .append( "  ELSE 'LIT' " )
              .append(" END S$RDFVTYP, ")
              .append(  "  decode(v0.VALUE_TYPE, 'BN', ('_:'||substr(v0.value_name,instr(v0.value_name,'m',4)+1)), v0.value_name) S ")
               .append(" , 'URI' p$RDFVTYP, oracle_orardf_vid2uri(p_value_id) p,  ")

               .append(" CASE WHEN v1.VALUE_TYPE = 'UR' THEN 'URI' ")
              .append(  "  WHEN v1.VALUE_TYPE = 'BN' THEN 'BLN' " )
              .append( "  ELSE 'LIT' " )
               .append(" END O$RDFVTYP, v1.LITERAL_TYPE O$RDFLTYP, v1.LANGUAGE_TYPE O$RDFLANG,v1.LONG_VALUE O$RDFCLOB,  ")                
              .append( "     decode(v1.VALUE_TYPE, 'BN', ('_:'||substr(v1.value_name,instr(v1.value_name,'m',4)+1)), v1.value_name) O ")
               .append("   from ( ");
              addModelsAndEntailment(sb);
              sb
                .append(" ) m, mdsys.rdf_value$ v0, mdsys.rdf_value$ v1 ")
                .append(" where m.START_NODE_ID = v0.value_id and m.END_NODE_ID = v1.value_id ");
          
              if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn()) 
            	  log.info("graphBaseFind: spoOpt ",sb.toString());

              try {
                return( this.executeFindQuery(sb.toString(), false, subject, predicate, object, guide ) );
              } catch ( SQLException e ) {
                processSqlExceptionAfterQueryExecution(this, e);
              }              
            }
            
            if (!this.getPerturbQuery() && !listSubjectOnly && !listObjectOnly)
              prepareRdfMatch();
            
            if (listSubjectOnly) {
              return( generateSubOnlyQueryAndExecute());
            } else if (listObjectOnly) { 
              return( generateObjOnlyQueryAndExecute());
            } else {
              return( this.executeFindQuery(sb.toString(), countOnly, subject, predicate, object, guide ) );
            }
        } catch ( SQLException e ) {
            log.warn( "Could not perform query", e );
            throw new JenaException( e );
        }
    }

    private Object generateObjOnlyQueryAndExecute() throws SQLException {      
      StringBuilder sb = new StringBuilder();
      sb.append("select /*+ NO_MERGE(inner) LEADING(inner v0) USE_NL(v0) */ ")
      
       .append("  CASE WHEN v0.VALUE_TYPE = 'UR' THEN 'URI' ")
      .append(  "  WHEN v0.VALUE_TYPE = 'BN' THEN 'BLN' " )
      .append( "  ELSE 'LIT' " )
       .append(" END O$RDFVTYP, v0.LITERAL_TYPE O$RDFLTYP, v0.LANGUAGE_TYPE O$RDFLANG,v0.LONG_VALUE O$RDFCLOB,  ")                
      .append( "     decode(v0.VALUE_TYPE, 'BN', ('_:'||substr(v0.value_name,instr(v0.value_name,'m',4)+1)), v0.value_name) O ")
        
        .append(" from (select distinct END_NODE_ID e from (");
      addModelsAndEntailment(sb);
      sb.append(") ) inner, MDSYS.RDF_VALUE$ v0 ")
        .append(  "where inner.e=v0.value_id");
      List guide = new ArrayList() ;
      guide.add(OracleSemQueryPlan.CONST_FIVE_COL);
      
      if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn()) 
      	log.info("graphBaseFind: listObjects opt= ",sb.toString());
      
      return( this.executeFindQuery(sb.toString(), false, Node.ANY, Node.ANY, null, guide ) );
    }

    private Object generateSubOnlyQueryAndExecute() throws SQLException {

      StringBuilder sb = new StringBuilder();
        sb.append("select /*+ NO_MERGE(inner) LEADING(inner v0) USE_NL(v0) */ ")
      
       .append("  CASE WHEN v0.VALUE_TYPE = 'UR' THEN 'URI' ")
      .append(  "  WHEN v0.VALUE_TYPE = 'BN' THEN 'BLN' " )
      .append( "  ELSE 'LIT' " )
       .append(" END S$RDFVTYP, ")
      .append(  "  decode(v0.VALUE_TYPE, 'BN', ('_:'||substr(v0.value_name,instr(v0.value_name,'m',4)+1)), v0.value_name) S ")
        .append(" from (select distinct start_node_id s from (");
      addModelsAndEntailment(sb);
      sb.append(") ) inner, MDSYS.RDF_VALUE$ v0 ")
        .append(  "where inner.s=v0.value_id");
      List guide = new ArrayList() ;
      guide.add(OracleSemQueryPlan.CONST_TWO_COL);
      
      if (log.isInfoEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.info("graphBaseFind: listSubjects opt= ",sb.toString());
      
      return( this.executeFindQuery(sb.toString(), false, null, Node.ANY, Node.ANY, guide ) );    
    }
    
    void addModelsAndEntailment(StringBuilder sb) {
      addModelsAndEntailment(sb, false, false);
    }
    
    /**
     * Add the entailment and model list to the given String builder
     * 
     * @param sb
     * @param ignoreInferredOnly to eliminate dependency on the inference graph only flag
     * @param unionAll To indicate that UNION ALL instead of UNION should be used within the staged subquery
     */
    void addModelsAndEntailment(StringBuilder sb, boolean ignoreInferredOnly, boolean unionAll) {
    	boolean inferredOnly = false;
    	
    	if (ignoreInferredOnly == false) {
    		// set flag to inf. graph only flag
    		if (getQueryInferenceGraphOnly() && (attachment != null) && attachment.hasAnyRulebase() && 
    				(attachment.getRulebases().length > 0))
    			inferredOnly = true;
    	}
    	else {
    		if ((attachment != null) && attachment.hasAnyRulebase() && (attachment.getRulebases().length > 0))
    			inferredOnly = true;
    	}
    	
  		if ((inferredOnly == false) && hasVirtualModel()) {
    		if (unionAll) {
          sb.append("select start_node_id, p_value_id, end_node_id, canon_end_node_id from \"MDSYS\".\"SEMV_").
          append(VMName.toUpperCase()).append("\" ");                
        } else {
          sb.append("select start_node_id, p_value_id, end_node_id,  canon_end_node_id from \"MDSYS\".\"SEMU_").
          append(VMName.toUpperCase()).append("\" ");  
        }
      } else {
    	if (inferredOnly) {
            sb.append(" select start_node_id, p_value_id, end_node_id, canon_end_node_id " +
            				"         FROM \"MDSYS\".\"RDFI_").append(this.ruleIndexName).append("\"  ");
        } else {
          sb.append("select start_node_id, p_value_id, end_node_id, canon_end_node_id from \"MDSYS\".\"RDFM_").
              append(getModelName()).append("\" ");
          
          if (attachment != null) {
            if (attachment.hasAnyRulebase() && (attachment.getRulebases().length > 0)) {
              if (unionAll) {
                sb.append(" union all ");
              } else {
                sb.append(" union  ");
              }
              sb.append(" select start_node_id, p_value_id, end_node_id, canon_end_node_id " +
                        "         FROM \"MDSYS\".\"RDFI_").append(this.ruleIndexName).append("\"  ");
            }
            
              for (String s : attachment.getModels()) {
                if (unionAll) {
                  sb.append(" union all ");
                } else {
                    sb.append(" union  ");
                  }                
                sb.append(" select start_node_id, p_value_id, end_node_id, canon_end_node_id  ")
                  .append("   FROM \"MDSYS\".\"RDFM_").append( s.toUpperCase().trim() ).append("\"  ");  
                }
            }
          }
        
        }

    }
    
    /**
     * Invalidates cached query cursors, either through the grant procedure (old style)
     * or by refreshing the query state.
     */
    void invalidateCursor() throws SQLException {
        
        if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) log.debug("invalidateCursor: executed");
        
        if ( Parameters.getInstance().useOldStyleRefresh()  ) {
          log.debug("invalidateCursor: old style refresh");
          if ( grantStmt != null ) {
            grantStmt.setString( 1, getModelName());
            grantStmt.execute();
          }
        } else {
          if (log.isDebugEnabled()) log.debug("invalidateCursor: exec refresh");
          if (refreStmt != null) {
            refreStmt.execute();
          }
        }
    }
    
    void prepareRdfMatch() throws SQLException {
    	
    	if (Parameters.getInstance().isSmartGrantForQuery() == false) { // if == true, no preparation needed
    		if (!oracle.isVer10gR2()) {
    			log.debug("prepareRdfMatch: add grant ");
    			invalidateCursor();
    		}
        }
    }

    
    /**
     * Return true if the rdf model with this name exists;
     * false otherwise.
     */
    private synchronized boolean isModel() throws SQLException {
    	if (log.isDebugEnabled()) log.debug("isModel: start");
        ResultSet rs = oracle.executeQueryWithArg( "SELECT 'X' FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME=:1", modelName );
        try {
          return rs.next();  
        }
        finally {
            if ( rs != null ) {
                rs.getStatement().close();
            }
        }
    }


    //////////////////////////////////////////
    // Methods concerning triples and updates
    //////////////////////////////////////////

    /**
     * Throw a JenaException if the triple is not suitable to be inserted
     */
    private void sanityCheckTriple( Triple triple ) {
        if ( triple.getSubject().isLiteral() ) {
            throw new JenaException( "Subject cannot be literal" );
        }
        if ( triple.getPredicate().isLiteral() || triple.getPredicate().isBlank() ) {
            throw new JenaException( "Predicate must be URI" );
        }
    }

    /**
     * Adds a single triple to Oracle.  If the object is longer than LIMIT characters, it automatically deals
     * with the object using a CLOB. 
     */
    public synchronized void performAdd(Triple t) 
    { 
        if ( log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
        	log.debug("performAdd: start with triple (modelID=" + getModelID() + ")" +
            (t.getSubject().isBlank()?"sub BNode=" + t.getSubject().getBlankNodeLabel():"sub not BNode,") +
            (t.getPredicate().isBlank()?"pred BNode,":"pred not BNode,") +
            (t.getPredicate().isLiteral()?"pred Literal,":"pred not Literal,") +
            (t.getObject().isBlank()?"obj BNode,":"obj not BNode,") +
            (t.getObject().isLiteral()?"obj Literal,":"obj not Literal,") 
            , t.toString());
        }
      sanityCheckTriple( t );    
        
      Node o = t.getObject();  
      
      try
      {
        CLOB clob = null;
        
      	addStmtWithBNode.setString(1, modelName);
        addStmtWithBNode.setString(2, translator.encode(t.getSubject(), 0) );
        addStmtWithBNode.setString(3, translator.encode(t.getPredicate(), 0) );
          
        String objStr = translator.encode(o, 0);     
        if (o.isLiteral() && (objStr.length() > LIMIT))  {
            clob = CLOB.createTemporary(getOracle().getConnection(), false, CLOB.DURATION_SESSION);
            clob.setString(1L, objStr);
            addStmtWithBNode.setClob(4, clob); 
        } else {
        	addStmtWithBNode.setString(4, objStr);
        }
        
        addStmtWithBNode.setInt(5, getModelID());
          
        setAddPerformed(true);
        if (getDeletePerformed()) flushDelete(); 
        
        addStmtWithBNode.executeUpdate();

        if (clob != null)  {
          clobUsedForAdd.add(clob);
        }
        
      } catch ( SQLException e ) {

          log.fatal( "Could not add triple", e );

          try {
          this.rollbackTransaction();
          } catch (Throwable e2) { 
        	  log.fatal( "Cannot rollback (in add): ", e2 );
          }
          throw new JenaException( e );
      }
    }

    /**
     * Removes a single triple from Oracle.
     */
    public synchronized void performDelete(Triple t) {
        if ( log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn())
            log.debug("performDelete: ", t.toString());

           sanityCheckTriple( t );
        
        CLOB clob = null;
        
        try {
            removeStmt.setString( 1, translator.encode(t.getSubject(), 0) );
            removeStmt.setString( 2, translator.encode(t.getPredicate(), 0) );
            
            Node o = t.getObject();
            String objStr = translator.encode(o, 0);
            
            if (o.isLiteral() && (objStr.length() > LIMIT))  {
              clob = CLOB.createTemporary(getOracle().getConnection(), false, CLOB.DURATION_SESSION);
              clob.setString(1L, objStr);
              removeStmt.setClob(3, clob);
            } else {
              removeStmt.setString( 3, objStr);
            }

            setDeletePerformed(true);
            if (getAddPerformed()) flushAdd();
          
            removeStmt.executeUpdate();
           
            if (clob != null) {
              clobUsedForRem.add(clob);
            }
        } catch ( SQLException e ) {
            log.error( "Could not delete triple", e );
            try {
              this.rollbackTransaction();
            } catch (Throwable e2) { // log only
                log.fatal( "Cannot rollback (in delete): ", e2 );
            }
            throw new JenaException( e );
        }
    }

    /**
     * Returns a QueryHandler for interacting with this graph.
     */
    public QueryHandler queryHandler() {
        if ( queryHandler == null ) {
            queryHandler = new OracleSemQueryHandler( this );
        }
        return queryHandler;
    }

    @Override
    public OracleTransactionHandler getTransactionHandler() 
    {
      if (log.isDebugEnabled()) 
        log.debug("getTransactionHandler: start");
        return new OracleTransactionHandler(oracle);    
    }

    @Override
    public OracleBulkUpdateHandler getBulkUpdateHandler() {
        if ( bulkHandler == null ) {
            bulkHandler = new OracleBulkUpdateHandler(this);
        }
        return(OracleBulkUpdateHandler) bulkHandler;
    }
       

  public void analyzeInferredGraph() throws SQLException {
    
    log.debug( "analyzeInferredGraph: start" );
    
    if ( Parameters.getInstance().isAnalyzeOff() )  {
      log.debug( "analyze: off" );
      return;
    }
    
    OraclePreparedStatement ps = null;
    try {
        ps = (OraclePreparedStatement)oracle.getConnection().prepareCall(
            "begin mdsys.sdo_rdf.analyze_rules_index(?,cascade=>true,no_invalidate=>false); end;" );

        ps.setString(1, ruleIndexName.toUpperCase() );
        
        ps.execute();
        
    } finally {
        if ( ps != null ) {
            ps.close();
        }
    }
    log.debug( "analyzeInferredGraph: done" );
  }

    /**
     * See Oracle Spatial documentation.  Same method for model.
     *
     */
    public void analyzeInferredGraph(float percent, String method) throws SQLException {
      analyzeInferredGraph(percent, method, 1);
    }
    
    public void analyzeInferredGraph(float percent, String method, int degree) throws SQLException {
      
      log.debug( "analyzeInferredGraph: start" );
      
      if ( Parameters.getInstance().isAnalyzeOff() )  {
        log.debug( "analyze: off" );
        return;
      }
      
      // set the parameters, which potentially can include the degree
      OraclePreparedStatement ps = null;
      try {
          if ( degree > 1 ) {
            ps = (OraclePreparedStatement)oracle.getConnection().prepareCall(
                  "begin mdsys.sdo_rdf.analyze_rules_index(?,?,?,cascade=>true,no_invalidate=>false, degree=>?); end;" );
          } else {
            ps = (OraclePreparedStatement)oracle.getConnection().prepareCall(
                "begin mdsys.sdo_rdf.analyze_rules_index(?,?,?,cascade=>true,no_invalidate=>false); end;" );
          }
          
          ps.setString(1, ruleIndexName.toUpperCase() );
          ps.setFloat(2, percent);
          ps.setString(3,method);
          if ( degree > 1 ) {
            ps.setInt(4,degree);
          }
          
          ps.execute();
      } finally {
          if ( ps != null ) {
            ps.close();
          }
      }
      log.debug( "analyzeInferredGraph: done" );
  }
    
    
  /**
   * See Oracle Spatial documentation.  Same method for inferred graph.
   *
   */
  public void analyze(float percent, String method) throws SQLException {
    analyze(percent, method, 1);
  }
  
  public void analyze(float percent, String method, int degree) throws SQLException {
    
    log.debug( "analyze: start" );
    
    if ( Parameters.getInstance().isAnalyzeOff() )  {
      log.debug( "analyze: off" );
      return;
    }
    
    // set the parameters, which potentially can include the degree
    OraclePreparedStatement ps = null;
    try {
        if ( degree > 1 ) {
          ps = (OraclePreparedStatement)oracle.getConnection().prepareCall(
                "begin mdsys.sdo_rdf.analyze_model(?,?,?,cascade=>true,no_invalidate=>false, degree=>?); end;" );
        } else {
          ps = (OraclePreparedStatement)oracle.getConnection().prepareCall(
              "begin mdsys.sdo_rdf.analyze_model(?,?,?,cascade=>true,no_invalidate=>false); end;" );
        }
        ps.setString(1, getModelName() );
        ps.setFloat(2, percent);
        ps.setString(3,method);
        if ( degree > 1 ) {
          ps.setInt(4,degree);
        }
        
        ps.execute();
    } finally {
        if ( ps != null ) {
          ps.close();
        }
    }
    log.debug( "analyze: done" );
}
    
    /**
     * Generates statistics for the current model.  This method should be run periodically 
     * to support good performance of queries.  The code used to generate the statistics is:
     * <p><code>
     * begin mdsys.sdo_rdf.analyze_model(gos.getModelName(),cascade=>true,no_invalidate=>false); end;
     * </code>
     * @throws SQLException
     */
    public void analyze() throws SQLException {
      
      log.debug( "analyze: start" );
      
      if ( Parameters.getInstance().isAnalyzeOff() )  {
        log.debug( "analyze: off" );
        return;
      }
      
      OraclePreparedStatement ps = null;
      try {
          ps = (OraclePreparedStatement)oracle.getConnection().prepareCall(
              "begin mdsys.sdo_rdf.analyze_model(?,cascade=>true,no_invalidate=>false); end;" );
          ps.setString(1, getModelName() );
          
          ps.execute();
      } finally {
          if ( ps != null ) {
              ps.close();
          }
      }
      log.debug( "analyze: done" );
    }


    public synchronized void rebuildApplicationTableIndex() throws SQLException {
      rebuildApplicationTableIndex(1);
    }

    public synchronized void rebuildApplicationTableIndex(int parallelDegree) throws SQLException {
    	log.debug("rebuildApplicationTableIndex: start");
        commitTransaction(false);
        
      	if (oracle.isVer10gR2()) {
      		oracle.executeUpdate("CREATE INDEX " + modelName + "_triple_idx ON " + tableName + 
      		"(" + colName + ".rdf_t_id) NOLOGGING" );
      	}  else {
      		if ( parallelDegree > 1 ) {
      			oracle.executeUpdate("CREATE INDEX " + modelName + "_triple_idx ON " + tableName + "( to_char(" + 
        		 colName + ".rdf_m_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +  
        		 "  to_char(" + colName + ".rdf_s_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +
        		 "  to_char(" + colName + ".rdf_p_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +
        		 "  to_char(" + colName + ".rdf_c_id, 'FMXXXXXXXXXXXXXXXX') ) " +
        		 "parallel " + parallelDegree + " NOLOGGING");
      		} else {
      			oracle.executeUpdate("CREATE INDEX " + modelName + "_triple_idx ON " + tableName + "( to_char(" + 
      	          colName + ".rdf_m_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +  
      	          "  to_char(" + colName + ".rdf_s_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +
      	          "  to_char(" + colName + ".rdf_p_id, 'FMXXXXXXXXXXXXXXXX') ||'_'|| " +
      	          "  to_char(" + colName + ".rdf_c_id, 'FMXXXXXXXXXXXXXXXX') ) " +
      	          "NOLOGGING");
      		}
		  }
      	log.debug("rebuildApplicationTableIndex: done");
    }
    
    /**
     * Invokes TRUNCATE TABLE on the application table that stores the model being used by this
     * GOS.  All the triples will be removed.
     * @throws SQLException
     */
    public void removeAll() throws SQLException {

        log.debug("removeAll: starts");

        oracle.executeUpdate("TRUNCATE TABLE " + tableName);
        
        log.debug("removeAll: done");
    }
    
    /**
     * Drop the index on the underlying table.
     * 
     * @throws SQLException
     */
  public synchronized void dropApplicationTableIndex() throws SQLException {
    log.debug("dropApplicationTableIndex: start");
        commitTransaction(false);
        
        oracle.executeUpdate("DROP INDEX " + modelName + "_triple_idx ");
        
        log.debug("dropApplicationTableIndex: done");
  }
  
    /**
     * Return the size of the inferred graph.  When the Oracle database is 
     * given a rule set, an inferred graph is computed.  getInferredGraphSize
     * returns the number of triples in the inferred graph.
     * 
     * @return int
     */
    public int getInferredGraphSize() {

      ResultSet rs = null;

      try {
          rs = oracle.executeQuery( "select count(1) from mdsys.rdfi_" + ruleIndexName );
          rs.next();
          return rs.getInt(1);
      } catch ( SQLException e ) {
          log.warn( "getInferredGraphSize: sqlexception ", e );
          throw new JenaException( e );
      } finally {
          try {
              if ( rs != null )
                  rs.getStatement().close();
          } catch ( SQLException e ) {}
      }
    }
    
    protected int graphBaseSize() { // contract return int
      return (int)getSize();
    }
 
    /**
     * Return the number of triples in the model associated with this graph.
     * 
     * @return long
     */
    public long getSize() {
        ResultSet rs = null;
        
        try {
          if ( getBatchSize() > 1 ) {
            if (getAddPerformed()) flushAdd();
            if (getDeletePerformed()) flushDelete();
          }
          rs = oracle.executeQuery( "select count(1) from mdsys.rdfm_" + getModelName().trim() );
          rs.next();
          return rs.getLong(1);
      } catch ( SQLException e ) {
          log.warn( "getSize: sqlexception ", e );
          throw new JenaException( e );
      } finally {
          try {
              if ( rs != null )
                  rs.getStatement().close();
          } catch ( SQLException e ) {}
      }
    }

    /**
     * Executes the find query and returns the count (Long) or an ExtendedIterator over Triple.
     */
    private Object executeFindQuery( String query, boolean countOnly, 
            Node subject, Node predicate, Node object, List guide ) throws SQLException {

        ResultSet rs;
        
        rs = oracle.executeQuery(query);
        if ( countOnly ) {
            try {
                rs.next();
                return rs.getLong(1);
            } finally {
                    if ( rs != null )
                        rs.getStatement().close();
            }
        }
        OracleTripleIterator oti = new OracleTripleIterator( rs, subject, predicate, object );
        oti.setGuide(guide);
        oti.setQueryFetchSize(getQueryFetchSize());
        oti.setTranslator(getTranslator());
        return oti;
    }
    
    Object listSubjects() {
        return(graphBaseFind(Triple.ANY, false, true, false));
    }
    
    Object listObjects() {
        return(graphBaseFind(Triple.ANY, false, false, true));
    }
    
    // fetch size for query result sets
    private int queryFetchSize = 1000;    

    public void setQueryFetchSize(int queryFetchSize) {
      this.queryFetchSize = queryFetchSize;
    }
    public int getQueryFetchSize() {
      return(this.queryFetchSize);
    }
    
    // flag to turn on/off the optimized query for a bound subject with unbound predicate and object
    boolean bSubOptFlag = true;
    public boolean getSubjectOptFlag() {
       return(this.bSubOptFlag);
    }
    public void setSubjectOptFlag(boolean b) {
        this.bSubOptFlag = b;
    }
    
    // flag to turn on/off the optimized query for a bound object with unbound subject and predicate
    boolean bObjOptFlag = true;
    public boolean getObjectOptFlag() {
       return(this.bObjOptFlag);
    }
    public void setObjectOptFlag(boolean b) {
        this.bObjOptFlag = b;
    }
    
    // flag to turn on/off the optimized query for a fully unbound pattern
    boolean bSpoOptFlag = true;
    public boolean getSpoOptFlag() {  // also requires the global parameter
       return(this.bSpoOptFlag && Parameters.getInstance().isSpoOptOn());
    }
    public void setSpoOptFlag(boolean b) {
        this.bSpoOptFlag = b;
    }
    
    public void useVirtualModel() throws SQLException {
      this.useVirtualModel(null);
    }
    
    /**
     * Uses the given virtual model after checking the select privilege on it, or,
     * when the name is null, gets or creates the virtual model for this graph.
     * 
     * @throws SQLException
     */
    public void useVirtualModel(String VMName) throws SQLException {
        if (VMName != null) {
            if (!hasReadPrivilegeOnVM(VMName))
              throw(new SQLException("Error while checking access privilege on given virtual model name: " + VMName));
      
            this.VMName = VMName;
        } else {
            this.VMName = getVirtualModel();
      }
    }
    
    /**
     * Gets or creates the virtual model for this gos's model/rulebase. <br>
     * Returns null if no submodels are attached. <br>
     * If the models cannot be owned or the combination already has a virtual model,
     * an existing readable virtual model for the combination is used. <br>
     * If the name is taken by another combination, a new sequence number is used. <br>
     * 
     * @throws SQLException
     */
    private String getVirtualModel() throws SQLException {
        String VMName = null;

        boolean singleModel = hasSingleModel();
        
        if (singleModel) {
                VMName = null;
        } else {
                VMName = modelName + "_VM_0";  // start from sequence 0            
                try {
                oracle.executeCall( "BEGIN SEM_APIS.CREATE_VIRTUAL_MODEL(?, "  +
                        "SEM_MODELS(" + getModelNameListForQuery() + "), " + 
                        getRulebaseNameListForQuery() + "); END;", VMName );
                } catch (SQLException e) {
                    
                    log.debug("getVirtualModel: exception thrown while creating a virtual model:", e.getMessage());
                    
                    if (e.getErrorCode() == 55336) {
                      
                      log.debug("getVirtualModel: user is not owner of models thus cannot create VM!" );
                        
                        VMName = getVMNameForModelRB(getAttachment().getModels(), getAttachment().getRulebases());
                        
                        if (VMName == null)
                          throw(new SQLException("No VM exists for this model/rb combination!"));
                        
                        // check if the one found has grants on it
                        if (!hasReadPrivilegeOnVM(VMName))
                          throw(new SQLException("No select privilege on the virtual model for the model/rb combination!"));
                        
                    } else if (e.getErrorCode() == 55339) { // model rule base set combination already used in a VM
                      
                      log.debug("getVirtualModel: virtual model exists for this model/RB combination");
                      
                      VMName = getVMNameForModelRB(getAttachment().getModels(), getAttachment().getRulebases());
                      
                      if ((VMName == null) || !hasReadPrivilegeOnVM(VMName))
                        throw(new SQLException("No virtual model found for this models/rulebases combination!"));
                    } else if (e.getErrorCode() == 55337) { // virtual model name is not unique
                      log.debug("getVirtualModel: virtual model exists with the same name" + VMName);
                        // first, look for a virtual model of the same models/RB combination
                        // if there is none, use the next free sequence number
                      String existingVMName = getVMNameForModelRB(getAttachment().getModels(), getAttachment().getRulebases());
                      
                      if (existingVMName != null) { 
                        log.debug("getVirtualModel: virtual model exists for this model/RB combination:" + existingVMName);
                        if (hasReadPrivilegeOnVM(existingVMName)) {
                          VMName = existingVMName;
                        } else {
                          throw(new SQLException("Virtual Model with the same name exists, but current user has no select privilege!"));
                        }
                      } else {
                        String stmt = 
                          "SELECT max(n)+1  " +  
                          "FROM (SELECT to_number(SUBSTR(virtual_model_name, INSTR(virtual_model_name,'_',-1,1)+1)) n  FROM mdsys.sem_vmodel_datasets " +
                          "WHERE virtual_model_name LIKE '" + this.modelName + "_VM" + "%') ";
                        if (log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) log.debug("getVirtualModel:" + stmt);
                        ResultSet rs = null;
                        try {
                            rs = oracle.executeQuery( stmt );
                            if (rs.next()) {
                              VMName = modelName + "_VM_" + rs.getInt(1);
                              if (log.isDebugEnabled()) log.debug("getVirtualModel: new VM Sequence ID = " + rs.getInt(1));
                            } else {
                              throw(new SQLException("No virtual models found : " + VMName));
                            }
                               
                        } finally {
                            if ( rs != null )
                                rs.getStatement().close();
                        }
                        oracle.executeCall( "BEGIN SEM_APIS.CREATE_VIRTUAL_MODEL(?, "  +
                            "SEM_MODELS(" + getModelNameListForQuery() + "), " + 
                            getRulebaseNameListForQuery() + "); END;", VMName );                      
                        
                      }
                    } else
                      throw(e); // allow caller to see the existing SQLException
                }
            }                
        
        return(VMName);
    }
    
    /**
     * Used to check if the current user has select grants on the virtual model name given.
     * 
     * @param vmName
     * @return
     * @throws SQLException
     */
    
    private boolean hasReadPrivilegeOnVM(String vmName) throws SQLException {
      ResultSet rs = null;
      try {
          rs = oracle.executeQueryWithArg(
            "select substr(table_name,6) from all_tab_privs where table_name like 'SEMV_' || ? || '%'" +
            " and PRIVILEGE='SELECT' "  +
            " and table_schema='MDSYS' order by table_name",
            vmName.toUpperCase());

          if (rs.next()) {                 
            log.debug("hasReadPrivilegeOnVM: true for " + vmName);
            return(true);
          }
          else {
            log.debug("hasReadPrivilegeOnVM: false for " + vmName);
            return(false);            
          }
      } finally {
          if ( rs != null )
              rs.getStatement().close();
      }
    }   
    
    /**
     * Used to get the virtual model for this gos's model/rulebase.
     * Does not filter on the grants, it just gets the VM name.
     * 
     * @throws SQLException
     */
    String getVMNameForModelRB(String [] submodels, String [] rulebases) throws SQLException {
        StringBuilder sb = new StringBuilder();
        String VMName = null;
        boolean hasRulebases = false;
        
        sb.append("select vm_name from ( select m.vm_name, count(mr.virtual_model_name) mr_count from ( " + 
            "SELECT m0.virtual_model_name vm_name FROM ");
  
        for (int i = 0; i < submodels.length + 1; i++) {
            if (i > 0) {
                sb.append(", ");
             }
            sb.append(" MDSYS.SEM_VMODEL_DATASETS m" + i);
         }
        for (int i = 0; i < rulebases.length; i++) {
            sb.append(", MDSYS.SEM_VMODEL_DATASETS r").append(i);
         }
        
        sb.append(" WHERE ");
        for (int i = 0; i < (submodels.length + 1); i++) {
            if (i > 0) {
            sb.append(" AND m" + i + ".virtual_model_name = m0.virtual_model_name ");
            sb.append(" AND ");
          }
            if (i == submodels.length) {
              sb.append(" m" + i + ".data_type = 'MODEL' and m" + i + ".data_name = '" + modelName.toUpperCase() + "'");
            } else {
              sb.append(" m" + i + ".data_type = 'MODEL' and m" + i + ".data_name = '" + submodels[i].toUpperCase() + "'");
            }
        }
        for (int i = 0; i < rulebases.length; i++) {              
            sb.append(" AND ");
            hasRulebases = true;
            sb.append(" r" + i + ".data_type = 'RULEBASE' and r" + i + ".data_name = '" + rulebases[i].toUpperCase() + "'");
            sb.append(" AND r" + i + ".virtual_model_name = m0.virtual_model_name ");
        }
        sb.append(" ) m, mdsys.sem_vmodel_datasets mr where mr.virtual_model_name = m.vm_name group by m.vm_name");
        sb.append(" ) where mr_count = " + (submodels.length + rulebases.length + 1 + ((hasRulebases) ? 1 : 0 ))); 
    
        log.debug("getVMNameForModelRB:  " + sb.toString());        
          
        ResultSet rs = null;
        try {
            rs = oracle.executeQuery( sb.toString() );
            if (rs.next()) {
                VMName = rs.getString(1);
                log.debug("getVMNameForModelRB: vmName: " + VMName);
            } else {
                log.debug("getVMNameForModelRB: no rows returned");
            }
            
            if (rs.next()) {
                log.debug("getVMNameForModelRB: more than one virtual model returned");
                throw(new SQLException("More than one virtual model found for this models/rulebases combination!"));
            }
        } finally {
            if ( rs != null )
                rs.getStatement().close();
        }
         
        return(VMName);
    }
    
    static
    {   
      StageGenerator orig = (StageGenerator)ARQ.getContext().get(ARQ.stageGenerator) ;
     
      // If using optimized query generator
      if (Parameters.getInstance().useOptimizedGenerator()) {
        OracleStageGenerator stageGenerator = new oracle.spatial.rdf.client.jena.OracleStageGenerator(orig) ;
        
        StageBuilder.setGenerator(ARQ.getContext(), stageGenerator) ;
      }
      
      // if using optimized query executor 
      if (Parameters.getInstance().useOptimizedExecutor()) {
          QC.setFactory(ARQ.getContext(), OracleOpExecutor.OracleOpExecFactory);
      }
      
      gosCount = 0;
    }
    
    private boolean queryInferenceGraphOnly = false;
    
    public synchronized void setQueryInferenceGraphOnly(boolean on) {
      log.debug("setQueryInferenceGraphOnly: starts with setting ", on ? "true" : "false");
      queryInferenceGraphOnly = on;
    }
    public synchronized boolean getQueryInferenceGraphOnly() {
      return(queryInferenceGraphOnly);
    }
}
