/*
 * Static helpers for an RDF store kept in an Oracle database. They turn value strings read from
 * query results into Jena nodes, run model-management calls on the sem_apis package through an
 * Oracle wrapper, and install helper PL/SQL routines in the user's schema. URI and blank-node
 * building is handed to an OracleTranslator, while literals are built here, with a CLOB taking
 * precedence over the short string. addHelperFunctions first asks user_procedures which of its
 * four routines already exist, then creates only the missing ones from the SQL text held in the
 * constants. The list, merge, rename, swap and duplicate-removal methods return (null or nothing)
 * when the Oracle argument is null.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Node_Fluid;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OracleUtils {
	static SimpleLog log = SimpleLog.getLog(OracleUtils.class);
	
    /**
     * PL/SQL function mapping a value id to its name in MDSYS.RDF_VALUE$, matching only rows of
     * type UR; when no row matches it returns null instead of raising. It is deterministic with a
     * result cache tied to that table, and it is a plain create, so a second install fails with
     * name-in-use, which addHelperFunctions tolerates.
     */
    final static String GET_URI  =
    " create function oracle_orardf_vid2uri(" +
    		"vid number) return varchar2 " +
    "   deterministic result_cache relies_on (mdsys.rdf_value$) " + 
    " as " +
    "    valueuri varchar2(4000); " + 
    " begin " +
    "   execute immediate '"+
      "   select value_name from mdsys.rdf_value$ "+
      "     where value_id =:1 and VALUE_TYPE=''UR''"+
      "' into valueuri using vid; " +
    "  return valueuri; "+
    "exception "+
    "  when no_data_found then "+
    "    return null; "+ 		
    "end;"; 
    
    /**
     * Reverse lookup from a value string to its id, chosen by the leading characters. "_:" means a
     * blank node matched on VNAME_PREFIX. A leading double quote means a literal: the outer quotes
     * are cut off (for the 5-character '"abc"', substr from 2 for 3 gives abc) and the text is
     * resolved with lt and lang by sem_apis.lookup_literal. Anything else is a URI split by
     * sem_apis.value_name_prefix, with a null suffix when the prefix is the whole string.
     */
    final static String GET_VID =
    
    "create or replace function oracle_orardf_res2vid(uri in varchar2, lt in varchar2 default null, "+  
     " lang in varchar2  default null) return number "+ 
     " deterministic " +
      "  result_cache relies_on (mdsys.rdf_value$) "+ 
     "as "+
     " vid number; oid number; pre varchar2(4000); suf varchar2(512); "+
     "begin "+
     "if (substr(uri,1,2)='_:') then "+
     " SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_ID into vid "+
     "     FROM MDSYS.RDF_VALUE$ v "+
     "     WHERE VALUE_TYPE='BN' "+
     "       AND VNAME_PREFIX=uri; "+
     "elsif (substr(uri,1,1)='\"') then "+
     " sem_apis.lookup_literal(substr(uri,2, length(uri)-2), lt, lang, vid, oid); "+
     "else "+
     " pre := sem_apis.value_name_prefix(uri,'UR'); "+
     " if (pre = uri) then "+
     " suf := null; "+
     " else "+
     "  suf := substr(uri, length(pre) + 1); "+
     " end if; "+
     " if (suf is null) then "+
     "  SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_ID into vid "+
     "   FROM MDSYS.RDF_VALUE$ v "+
     "   WHERE VALUE_TYPE='UR' "+  
     "     AND VNAME_PREFIX= pre and VNAME_SUFFIX is null; "+
     " else  SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_ID into vid "+
     "   FROM MDSYS.RDF_VALUE$ v " +
     "   WHERE VALUE_TYPE='UR' "+
     "     AND (VNAME_PREFIX,VNAME_SUFFIX) IN ((pre,suf)); " +
     " end if; " +
     "end if; " +
     "return vid; " +
     "end; ";

	/**
	 * Returns the distinct p_value_id values of MDSYS."RDF"||name as a comma list, the name
	 * trimmed, upper-cased and checked by dbms_assert.qualified_sql_name first. It walks upward by
	 * asking each time for the smallest id above the last one, so ids 5, 5, 9 give '5,9'. Any
	 * error returns null with suc left 0. On success suc is 1, and an empty table yields the
	 * string 'null'.
	 */
	final static String GET_PLIST = 
	    "create function oracle_orardf_getplist(name VARCHAR2, suc out int) return varchar2 " +
	    "as " +
	    "  val varchar2(32767); " +
	    "  mn  varchar2(4000); " +
	    "  minv number;   v    number; " +
	    "begin " +
		"  val := '';   suc := 0; "+
	    "   begin "+
	    "     mn := dbms_assert.qualified_sql_name(trim(upper(name))); " +
	    "    execute immediate 'select min(p_value_id) from \"MDSYS\".\"RDF' || mn || '\" ' into minv; "+
	    "    val := minv; " +
	    "    while true loop "+
	    "      execute immediate "+
	    "       'select min(p_value_id) from \"MDSYS\".\"RDF' || mn || '\" where p_value_id > :1' "+
	    "         into v using minv; "+
	    "      if (v is null) then " +
	    "        exit; "+
	    "      end if;"+
	    "       minv := v; "+
	    "      begin "+
	    "        val := val ||','|| v; "+
	    "      exception "+
	    "        when others then " +
		"           return null; " +
		"       end; " +
		"    end loop; " +
		"  exception " +
		"    when others then " +
		"       return null; " +
		"  end; " +
		"   suc := 1; " +
		"  return nvl(val,'null'); " +
		"end; ";

	
	
	/**
	 * URI decoding is left entirely to the translator, so the node form matches whatever encoding
	 * it applies.
	 */
	public static Node createUriNode(String uri, OracleTranslator transl) {
		return transl.decodeURI(uri);
	}

	public static Node createBNode(String label, OracleTranslator transl) {
		return transl.decodeBNode(label);
	}

	/**
	 * Builds a Jena literal from result columns. A non-null clob replaces str, and a datatype
	 * takes precedence over a language tag.
	 */
	public static Node createLiteralNode(String str, String ltype, String llang,
			Clob clob,OracleTranslator transl) throws SQLException {
		String lexicalForm;

		if (log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
			log
					.debug("createLiteralNode: str = " + str + ", ltype = "
							+ ltype + ", llang = " + llang);

		if (clob != null) {
			log.debug("createLiteralNode: hit long literal");
			
		  long len = clob.length();
          // getSubString takes an int length and a 1-based start, so longer CLOBs cannot be read
          // into one String and are refused.
          if (len > Integer.MAX_VALUE) {
                throw new UnsupportedOperationException("Lexical form is larger than maximum String length.");
		  }
		  str=clob.getSubString(1,(int)len);
		  
		}
		
		// A null or empty value becomes the empty lexical form without going through
		// unescapeLiteral.
		if ((str) == null||(str.length() == 0))
			lexicalForm= "";
		else
			lexicalForm = OracleTranslator.unescapeLiteral(str);

		if (log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
			log.debug("createLiteralNode:  str = ", lexicalForm);

		// A typed literal drops llang even when it is set; the datatype URI is resolved to an
		// RDFDatatype by the translator.
		if (ltype != null)
			return Node.createLiteral(lexicalForm, null, transl.getRDFDatatype(ltype));
		else if (llang != null)
			return Node.createLiteral(lexicalForm, llang, null);
		else
			return Node.createLiteral(lexicalForm);
	}


	private OracleUtils() {
		super();
	}
	
	/**
	 * Drops the model, then the caller-named application table, then modelName_NS. A failure
	 * throws and leaves the later drops undone.
	 */
	public static void dropSemanticModel(Oracle oracle, String modelName, String tableName)
	throws SQLException {
		oracle.executeCall("begin sem_apis.DROP_RDF_MODEL(?); end;", modelName);
		oracle.executeSQL("drop table " + tableName);
		oracle.executeSQL("drop table " + modelName + "_NS");		
	
	}
	
	/**
	 * Same sequence, assuming the application table is named modelName_TPL.
	 */
	public static void dropSemanticModel(Oracle oracle, String modelName)
			throws SQLException {
			oracle.executeCall("begin sem_apis.DROP_RDF_MODEL(?); end;", modelName);
			oracle.executeSQL("drop table " + modelName + "_TPL");
			oracle.executeSQL("drop table " + modelName + "_NS");		
		
		}
	/**
	 * Finds MDSYS tables named RDFM_* on which the user holds SELECT; substr(...,6) strips the
	 * five-character RDFM_ prefix, so RDFM_FAMILY yields FAMILY.
	 */
	private final static String STMT_GET_ALL_SELECTABLE_MODELS = 
		"select substr(table_name,6) from all_tab_privs where table_name like 'RDFM_%' "+
		" and PRIVILEGE='SELECT' " +
		" and table_schema='MDSYS' order by table_name";
	
	/**
	 * Returns null for a null Oracle, otherwise a list, possibly empty, of model names ordered by
	 * table name.
	 */
	public static List getAllReadableModels(Oracle oracle)
	throws SQLException {
		if (oracle == null)		
			return null;
	
		ResultSet rs = null;
		List models = new ArrayList();

		try {
			rs = oracle.executeQuery(STMT_GET_ALL_SELECTABLE_MODELS);
			while (rs.next()) {
			  models.add(rs.getString(1));
		}
		} finally {
			if (rs != null) {
				// Closing the owning statement also closes the result set under JDBC, even when
				// reading failed part way.
				rs.getStatement().close();
			}
		}
		return models;
	}
	
	public static void mergeModels(
			Oracle oracle,
			String model1Name,
			String model2Name,
			boolean catFlag,
			boolean constraintsFlag,
			String rulebase)
	throws SQLException {
		if (oracle == null)		
			return;
	
		// The two flags travel as the strings '1'/'0' and become PL/SQL booleans through (?<>'0'),
		// so true is '1' and false is '0'.
		oracle.executeCall(
			"begin sem_apis.merge_models(?,?,(?<>'0'),(?<>'0'),?); " +
			"end;",model1Name,
			model2Name,
			(catFlag ? "1" : "0"),	
			(constraintsFlag ? "1" : "0"),
			rulebase
		);			
	}
		
	public static void renameModel(Oracle oracle, String oldName, String newName)
	throws SQLException {	
		if (oracle == null)		
			return ;
	
		oracle.executeCall("begin sem_apis.rename_model(?,?); end;",
			oldName, 
			newName);
	}
	public static void swapNames(Oracle oracle, String model1, String model2)
	throws SQLException {
		if (oracle == null)		
			return ;
	
		oracle.executeCall("begin sem_apis.swap_names(?,?); end;",							 
			model1, 
			model2);
	}
	
	public static void removeDuplicates(Oracle oracle, String name, boolean rebuildIdx)
	throws SQLException {
		if (oracle == null)		
			return ;
	
		// Named-parameter call using the same '1'/'0' encoding to pass the index-rebuild boolean.
		oracle.executeCall(
			"begin sem_apis.remove_duplicates("+
			"MODEL_NAME =>?, "+
			"REBUILD_APPTAB_INDEX=> (?<>'0')); end;", 
			name,
			(rebuildIdx ? "1" : "0"));			
	}
	
  
   	
	/**
	 * Decides by class, so any Node_Fluid subclass counts as a variable.
	 */
	final static boolean isVariable(Node n) {		
		return (n instanceof Node_Fluid);
	}
	
	/**
	 * Each routine is created in its own try block, so an existing one does not stop the rest.
	 * Only the name-in-use error is swallowed; any other error propagates and skips the routines
	 * that follow.
	 */
	final static void addHelperFunctions(Oracle orcl)
	throws SQLException {
	  boolean hasGrant=false,hasGetPlist=false,hasRes2vid=false,hasVid2uri=false;
	  
	  
	  ResultSet resSet = null;
	  
	  try {
	    // A routine counts as present only if its DETERMINISTIC flag also matches (NO for getplist
	    // and grant, YES for res2vid and vid2uri). A same-named routine with another flag is
	    // therefore recreated and hits the name-in-use path.
	    resSet = orcl.executeQuery(
	        " select OBJECT_NAME, DETERMINISTIC from user_procedures where " +
	        "(object_name, DETERMINISTIC) in (('ORACLE_ORARDF_GETPLIST','NO'), ('ORACLE_ORARDF_GRANT','NO'), "+
	        "('ORACLE_ORARDF_RES2VID','YES'), ('ORACLE_ORARDF_VID2URI','YES'))");
	    while (resSet.next()) {
	      String objName = resSet.getString(1);
	      hasGrant |= "ORACLE_ORARDF_GRANT".equals(objName);
	      hasGetPlist |= "ORACLE_ORARDF_GETPLIST".equals(objName);
	      hasRes2vid |= "ORACLE_ORARDF_RES2VID".equals(objName);
	      hasVid2uri |= "ORACLE_ORARDF_VID2URI".equals(objName);
	    }
	  } finally {
	    if (resSet != null)
	      resSet.getStatement().close();
	  }
	  try {				
	    // The grant procedure runs as an autonomous transaction, so its grant DDL commits
	    // independently of the caller's transaction. It grants SELECT on MDSYS."RDFM_<name>" to
	    // SYS, after checking the name with dbms_assert.
	    if (!hasGrant) 
	      orcl.executeCall(
	        " create procedure oracle_orardf_grant(i varchar2) " +		
	        " as pragma autonomous_transaction;" +
	        " begin "+
	  	          "  execute immediate 'grant select on \"MDSYS\".\"RDFM_' || trim(dbms_assert.qualified_sql_name(i)) "+					
	  	          " || '\" to SYS'; "  +
	  	          "end; "
	  	       );					
	    else
	      log.debug("constructor: skip grant");
	  } 
	  catch (SQLException e) {
	    // The empty else binds the inner if, so the outer else pairs with the error-code test and
	    // rethrows every other SQLException.
	    if (e.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT)  // ORA-00955: name is already used by an existing object 
	      if (Parameters.getInstance().isVerboseDebugOn())
	        log.debug("constructor: no need to create procedure");
	      else
	        ;
	    else
	      throw e;
	  }
	  
	  try {				
	    if (!hasGetPlist)
	      orcl.executeCall(OracleUtils.GET_PLIST);
	    else						
	      log.debug("constructor: skip plist");
	  } 
	  catch (SQLException e) {
	    if (e.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) // ORA-00955: name is already used by an existing object 
	      if (Parameters.getInstance().isVerboseDebugOn())
	        log.debug("constructor: no need to create oracle_orardf_getplist procedure");
	      else
	        ;
	    else 
	      throw e;				
	  }
	  
	  try {				
	    if (!hasRes2vid)
	      orcl.executeCall(OracleUtils.GET_VID);
	    else						
	      log.debug("constructor: skip res2id");
	  } 
	  catch (SQLException e) {
	    if (e.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) // ORA-00955: name is already used by an existing object 
	      if (Parameters.getInstance().isVerboseDebugOn())
	        log.debug("constructor: no need to create oracle_orardf_res2vid procedure");
	      else
	        ;
	    else 
	      throw e;				
	  }
	  
	  try {				
	    if (!hasVid2uri)
	      orcl.executeCall(GET_URI);
	    else						
	      log.debug("constructor: skip vid2uri");
	  } 
	  catch (SQLException e) {
	    if (e.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) // ORA-00955: name is already used by an existing object 
	      if (Parameters.getInstance().isVerboseDebugOn())
	        log.debug("constructor: no need to create oracle_orardf_vid2uri procedure");
	      else
	        ;
	    else 
	      throw e;				
	  }
	}

}
