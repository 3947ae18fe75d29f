/*
 * Turns a Jena graph query into one SQL SELECT over the sdo_rdf_match table function, runs it on
 * the graph's database connection and returns an OracleSemIterator over the rows. executeBindings
 * reads the timeout, parallelism, query id and hint flags from the execution context and derives
 * the variable names. It then builds the select list, a guide of per-variable column counts, and
 * the pattern, model, rulebase and option arguments. getVariables, formatVar and convert share one
 * naming scheme, which must stay consistent so select-list names match the sets built from the
 * pattern. Queries with constraints are evaluated by Jena's SimpleQueryEngine instead.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Node_Fluid;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.query.BindingQueryPlan;
import com.hp.hpl.jena.graph.query.Expression;
import com.hp.hpl.jena.graph.query.Query;
import com.hp.hpl.jena.graph.query.SimpleQueryEngine;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translates a graph query into an sdo_rdf_match SQL query.
 */
public class OracleSemQueryPlan implements BindingQueryPlan {

  static SimpleLog log = SimpleLog.getLog(OracleSemQueryPlan.class);
  
  /**
   * Guide markers handed to OracleSemIterator: five columns for a variable that may bind a
   * literal, two for any other variable.
   */
  public static final String CONST_FIVE_COL = "5".intern();
  public static final String CONST_TWO_COL = "2".intern();


  private GraphOracleSem graph;
  private Query query;
  private Node[] variables;
  private ExecutionContext context;
  private OracleQueryContextParameters oqcp;
  

  /**
   * Reflection handles on the head and tail fields of SimpleQueryEngine's Cons inner class, read
   * only by getStatementsOld; the translator encodes concrete nodes for all plans.
   */
  private static Class consClass;
  private static Field headField;
  private static Field tailField;
  private static OracleTranslator m_translator;

  static {
    // Any failure, including a missing Cons class, is only logged and leaves these fields null;
    // the translator is created outside the try, so it exists regardless.
    try {
      Class[] classes = SimpleQueryEngine.class.getDeclaredClasses();
      for (int i = 0; i < classes.length; i++) {
        if (classes[i].getName().endsWith("Cons")) {
          consClass = classes[i];
          break;
        }
      }
      headField = consClass.getDeclaredField("head");
      headField.setAccessible(true);
      tailField = consClass.getDeclaredField("tail");
      tailField.setAccessible(true);
    }
    catch (Exception e) {
      if(log!=null && log.isFatalEnabled()) {
        log.fatal("OracleSemQueryPlan: static block", e);
      }
    }
    m_translator = new OracleTranslator();
  }


  // construction of the query
  public OracleSemQueryPlan(Graph graph, Query query, Node[] var) {
    // The cast throws ClassCastException for any graph other than GraphOracleSem; the variable
    // array is copied so later changes by the caller do not reach this plan.
    this.graph = (GraphOracleSem) graph;
    this.query = query;
    this.variables = var.clone();
  }

  /*
   * Returns the variable name as a string. Blank node variables
   * starting with '%' or '??' get the prefix "?orabv_", with
   * '%' replaced by 'p' and '?' replaced by 'q'.
   */
  public static String convert(Node n) {
    Var v = (Var)n;
    String nn =n.toString().trim();
                
    if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
      if(v.isBlankNodeVar()) {
        log.debug("convert: (is b node var) ",nn);
      }
      else {
        log.debug("convert: (is not b node var) ",nn);
      }
    }
    
    // Example: blank-node variable ??0 becomes ?orabv_qq0 and %x becomes ?orabv_px; every other
    // variable keeps its trimmed string form.
    if(v.isBlankNodeVar() && nn.startsWith("\u0025")) {
      return "\u003Forabv_" +  nn.replace('\u0025','p').replace('\u003F','q');
    }
    else if(v.isBlankNodeVar() && nn.startsWith("\u003F\u003F")) {
      return "\u003Forabv_" +  nn.replace('\u0025','p').replace('\u003F','q');
    }
    else {
      return nn;
    }
  }
  
  /** Return the result variables */
  private String [] getVariables() {
    String [] var = new String[variables.length];
    
    // Names come out in the plan's variable order, which fixes the select-list and guide order;
    // they follow formatVar's rules so they can be looked up in the sets built from the pattern.
    for (int i = 0; i < variables.length; i++) {
      if (variables[i] instanceof Var) {
        var[i] = convert(variables[i]);
      } 
      else if (variables[i] instanceof Node_Fluid) {
        Node_Fluid fluid = (Node_Fluid)variables[i];
        if(log.isDebugEnabled()) {
          log.debug("getVariables: Node_Fluid " + fluid.getName());
        }
        var[i] = "\u003F" + fluid.getName();
      }
      else {
        //It's just a string. Add '?' to the head.
        var[i] = variables[i].toString();
        if(!var[i].startsWith("?")) {
           var[i] = "\u003F" + var[i];
        }
        if(log.isDebugEnabled()) {
          log.debug("getVariables: unexpected variable class =" + var[i].getClass().getName());
        }
      }
      if(log.isDebugEnabled()) {
        log.debug("getVariables: " + i + ": " + var[i]);
      }
    }
    return var;
  }

  /**
   * Adds the variables of a triple to the given sets, named as formatVar names their
   * columns: variables in subject or predicate position go to blockSet, variables in
   * object position go to blockAllowSetObjectValue.
   */
  static void maintainBlockAndAllow(Triple t, Set blockSet, Set blockAllowSetObjectValue) {
   
    // A position counts as a variable only when its string form starts with '?'; the sets drop a
    // variable that appears in several triples down to one entry.
    if (t.getSubject().toString().startsWith("?")) {
      blockSet.add(formatVar(t.getSubject()));
    }
    if (t.getPredicate().toString().startsWith("?")) {
      blockSet.add(formatVar(t.getPredicate()));
    }
    if (t.getObject().toString().startsWith("?")) {
      blockAllowSetObjectValue.add(formatVar(t.getObject()));
    }
  }
  
  public ExtendedIterator executeBindings()
  {	  
    return executeBindings( null);
  }
  
  /**
   * Each hint is space-padded so hints can be concatenated; with no flags set, or no context, the
   * result is empty.
   */
  String buildExtraHint(){
    StringBuilder sb = new StringBuilder();
    if(getAllowdup()) {
      sb.append(" ALLOW_DUP=T ");
    }
    if(getInfOnly()) {
      sb.append(" INF_ONLY=T ");
    }
    if(getDisableRewrite()) {
      sb.append(" REWRITE=F ");
    }
    if(log.isDebugEnabled()) {
      log.debug("buildExtraHint: ", sb.toString());
    }

    return sb.toString();
  }
  
  /*
   * Builds and executes the SQL query
   */
  public ExtendedIterator executeBindings(ExecutionContext ec)
  {
    // oqcp is replaced on every call, so the getters below reflect only the latest context and
    // fall back to defaults when it is null.
    if(ec != null) {
      oqcp = new OracleQueryContextParameters(ec.getContext());
    }
    else {
      oqcp = null;
    }
    
	log.debug("executeBindings: start");
	String[] var = getVariables();
	List pattern = getStatements();
	Expression[] constraints = getConstraints();

	// Generate SQL query.
	StringBuffer buffer = new StringBuffer(128);

	
    HashSet blockSet = new HashSet();
    HashSet blockAllowSetObjectValue = new HashSet();

	for (int i=0; i<pattern.size();i++) { //for every place holder
	  maintainBlockAndAllow((Triple)pattern.get(i), blockSet, blockAllowSetObjectValue);
	}
	
	// A variable also used as subject or predicate cannot bind a literal, so it drops to two
	// columns. Example: for (?x p ?y)(?y q ?z), ?y is in both sets and only ?z keeps five columns.
	blockAllowSetObjectValue.removeAll(blockSet);
	
	List cols =new ArrayList();  //holds the type of the columns 
	
	// select list
	buffer.append("SELECT ");
    if (graph.getPerturbQuery()) { 
      buffer.append(graph.getPerturbation());
    }     
	// With no variables, a constant column keeps the SQL valid; the iterator then finds an empty
	// guide and yields three-node arrays.
	if (var.length == 0) {
	  buffer.append(" 1 ");
	}
	
	for (int i = 0; i < var.length; i++) {

      // Column order per variable must match OracleSemIterator's decoding, type first and value
      // last. Example: object-only ?o then ?s gives o$RDFVTYP, o$RDFLTYP, o$RDFLANG, o$RDFCLOB,
      // handleBlankNode(o), s$RDFVTYP, handleBlankNode(s), with guide [5, 2].
      String s = var[i].substring(1); // discard the '?'
      
      // append additional columns to the select clause when necessary
      // so that a jena view of the nodes can be re-constructed
	  if (blockAllowSetObjectValue.contains(var[i])) {
        buffer.append(s).append("$RDFVTYP, "); //vtype
        buffer.append(s).append("$RDFLTYP, "); //ltype
        buffer.append(s).append("$RDFLANG, "); //lang
	    // When CLOBs are skipped, NULL under the same alias keeps the column count in step with
	    // the guide.
	    if(getSkipClob() || Parameters.getInstance().isSkipClob()) {
          buffer.append("NULL AS ").append(s).append("$RDFCLOB, "); //clob
	    }
        else {
          buffer.append(s).append("$RDFCLOB, "); //clob
	    }
	    cols.add(CONST_FIVE_COL);
	  }
      else {
        buffer.append(s).append("$RDFVTYP, "); //vtype for non literals
	    cols.add(CONST_TWO_COL);
      }
      buffer.append(graph.handleBlankNode(s));
      
	  if (i < var.length - 1) {
        buffer.append(", ");
      }
    }
	
	
	
	// specify the source data 

	// create the expression: 'subExpression1 subExpression2 subExpression3'
   
   
    buffer.append(" FROM table(sdo_rdf_match('");
    // Each triple goes in parentheses inside the quoted pattern argument; the model id is used
    // when encoding concrete nodes.
    int modelID = graph.getModelID();
    
    try {
      for (int i=0; i<pattern.size(); i++) {
        Triple t = (Triple)pattern.get(i);
        buffer.append("(").append(formatTriple(t, modelID)).append(") ");
      }
    }
    catch (IllegalQueryPatternException iqpe) {
      // An illegal pattern returns an iterator over a null result set, empty from the start, and
      // no SQL is run.
      return new OracleSemIterator(null); // empty result for an illegal pattern
    }    
    
    // specifies the models
    buffer.append("', sdo_rdf_models(").append(graph.getModelNameListForQuery()).append("), ");

    // specifies the rulebases
    buffer.append(graph.getRulebaseNameListForQuery()).append(", null, null");
    
    // specifies options and alias info
    String options = graph.getOptionsForQuery(buildExtraHint());
    // Blank options still need a placeholder argument; a non-blank options string is appended as
    // is, with no separator added here.
    if (options == null || options.trim().length() == 0) {
      buffer.append(", null");
    }
    else {
      buffer.append(options);
    }
    buffer.append("))");
    
    if(log.isInfoEnabled()) {
      log.info("Final clause = " + buffer.toString());
    }
    
    // With constraints present, the SQL built above is not run; Jena's SimpleQueryEngine evaluates
    // the whole query with this graph bound as <this>.
    if (constraints != null) {       
     return (new SimpleQueryEngine(query.getPattern(), query.getSorter(), query.getConstraints()))
                            .executeBindings(
                               new ArrayList(),
                               query.args().put("<this>", graph),
                               this.variables
                               );
    }
    
  
	try {
        // Changes held in the add and delete batches are flushed first so the query runs against
        // them.
        if (graph.getBatchSize() > 1) {
          if (graph.getAddPerformed()) {
            graph.flushAdd();
          }
          if (graph.getDeletePerformed()) {
            graph.flushDelete();
          }
        }   

      ResultSet rs=null;
      try {
        // A non-zero query id is passed to the database call, and the iterator receives the same
        // id below, so its close goes through the progress monitor.
        if(getQID() != 0) {
          rs=graph.getOracle().executeQuery(buffer.toString(), getTimeOut(), getDOP(), getQID());
        }
        else {
          rs=graph.getOracle().executeQuery(buffer.toString(), getTimeOut(), getDOP());
        }
                
      } catch (SQLException sqle) {
        if(log.isDebugEnabled()) {
          log.debug("executeBindings: sqle ", sqle.getMessage() + ", error code " + sqle.getErrorCode() );
        }
        log.debug("executeBindings: before exception handling");
        // If this handler returns instead of throwing, rs stays null and the iterator returned is
        // empty.
        GraphOracleSem.processSqlExceptionAfterQueryExecution(graph, sqle);
      }

      OracleSemIterator it=new OracleSemIterator(rs);
      // The fetch size reaches the driver only now that the iterator holds the result set; an
      // SQLException from it is wrapped in a JenaException below.
      it.setQueryFetchSize(graph.getQueryFetchSize());
      it.setGuide(cols);
      it.setTranslator(graph.getTranslator());
      it.setQID(getQID());

      return it;
    } catch (SQLException e) {
	  log.debug("executeBindings: catch all");
      throw new JenaException(e);
    }

  }
    
    /**
     * Without a context, these getters return timeout 0, degree of parallelism 1, query id 0 (no
     * progress-monitor registration) and false for every flag.
     */
    int getTimeOut() {
        if(oqcp != null) {
          return oqcp.getTimeOut();
        }
        return 0;
    }
    
    int getDOP() {
        if(oqcp != null) {
          return oqcp.getDOP();
        }
      return 1;
    }
    
    long getQID() {
        if(oqcp != null) {
          return oqcp.getQID();
        }
      return 0;
    }
    
    boolean getAllowdup() {
      if(oqcp != null) {
        return oqcp.getAllowdup();
      }
      return false;
    }
    
    boolean getSkipClob() {
        if(oqcp != null) {
          return oqcp.getSkipClob();
        }
        return false;
    }
    
    boolean getInfOnly() {
        if(oqcp != null) {
          return oqcp.getInfOnly();
        }
      return false;
    }
    
    boolean getDisableRewrite() {
        if(oqcp != null) {
          return oqcp.getDisableRewrite();
        }
      return false;
    }
    
  private List getStatements() {
	  // executeBindings casts each element of this list to Triple.
	  return query.getPattern();
  }
  
  // query pattern
  private List getStatementsOld() {

	Map.Entry ent = null;
	
    // Walks the linked Cons cells starting at the first map entry's value, taking each head triple
    // until tail is null; on any error it logs and returns the triples gathered so far.
    Iterator iter = query.getPattern().iterator(); 
    Object cell = null;
    if(iter.hasNext()) {
      ent = (Map.Entry)iter.next();
      cell = ent.getValue();
    }
    
	ArrayList tps = new ArrayList();

    // obtain the list of triples, those are the placeholders for the query 
    try {
      Triple tri;
      while (cell != null) {
        tri = (Triple)headField.get(cell);
		log.debug(tri);
		tps.add(tri);
        cell = tailField.get(cell);
      }
    } catch(Exception e) {
      log.error("getStatements: ", e);
    }

    return tps;
  }

  private Expression[] getConstraints() {
    ArrayList constraints = new ArrayList();
    for (Iterator iter = query.getConstraints().iterator(); iter.hasNext(); ) {
      Expression expr = (Expression)iter.next();
      constraints.add(expr);
    }
    // Returns null rather than an empty array when there are no constraints; executeBindings tests
    // for null to choose between SQL and SimpleQueryEngine.
    if (constraints.size() > 0) {
      return (Expression[])constraints.toArray(new Expression[1]);
    }
    else {
      return null;
    }
  }

  /*
   * Returns the string representation of a triple
   * The string is used by a Triple iterator.
   */
  static String formatTriple(Triple t, int modelID) throws IllegalQueryPatternException {
    StringBuffer buffer = new StringBuffer();
    Node s = t.getMatchSubject();
    Node p = t.getMatchPredicate();
    Node o = t.getMatchObject();
		
    // Checked before any encoding; the exception aborts the whole pattern, and executeBindings
    // turns it into an empty result.
    if(GraphOracleSem.isIllegalQueryPattern(s, p, o)){
    	if(log.isDebugEnabled()) {
    		if(s !=null) {
    			log.debug("formatTriple: subject ", s + ", literal " + s.isLiteral() + ", uri " + s.isURI() + ", isBlank " + s.isBlank());
    		}
    		
    		if(p !=null) {
    			log.debug("formatTriple: predicate ", p + ", literal " + p.isLiteral() + ", uri " + p.isURI() + ", isBlank " + p.isBlank());
    		}
    	}
    	
    	throw new IllegalQueryPatternException("formatTriple: illegal query pattern");
    }
    
    // The result is subject, predicate and object joined by single spaces, for example ?s, an
    // encoded predicate, then ?o.
    buffer.append(formatNode(s,modelID))
      .append(" ")
      .append(formatNode(p, modelID))
      .append(" ")
      .append(formatNode(o, modelID));
    return buffer.toString();
  }

  static boolean isVar(Node n) {
    // Null is not a variable; any other node that is not a URI, literal or blank node counts as
    // one.
    if(n == null) { return false; }
    if((n.isURI() ||  n.isLiteral() || n.isBlank())){
    	return false;
    }

    return true;
  }
    
  public static String formatNode(Node n, int modelID) {
	// Concrete nodes are encoded by the shared translator in SELECT mode for the given model;
	// anything else is written as a variable name.
	if ((n.isURI() ||  n.isLiteral() || n.isBlank())){
	  return m_translator.encode(n, OracleTranslator.SELECT,false,modelID);
	}

    return formatVar(n);
  }
  
  static String formatVar(Node n) {
    //get the local name and prefix it with '?'
    if (n instanceof Var) {
      return convert(n);
    }
    else if (n instanceof Node_Fluid){
      Node_Fluid fluid = (Node_Fluid)n;
      if(log.isDebugEnabled()) {
        log.debug("getVariables: Node_Fluid " + fluid.getName());
      }
      return "?" + fluid.getName();
    }
    else {
      //It's just a string. Add '?' to the head.
      String var = n.toString();
      if(!var.startsWith("?")) {
         return "?" + var;
      }
      else {
    	return var;
      }
    }
    
  }


}
