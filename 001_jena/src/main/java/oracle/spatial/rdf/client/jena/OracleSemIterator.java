/*
 * Walks a JDBC result set from a semantic query and turns each row into an array of Jena nodes,
 * which by default is wrapped as a Domain. The cursor is kept one row ahead. hasNext advances it
 * once, and each next reads the current row and then advances again, so the iterator knows it is
 * exhausted as soon as the last row is consumed. A guide list, holding one column-count marker per
 * variable, tells row decoding how many columns each node spans, and the translator is passed to
 * node creation. When the rows run out, an SQL error occurs or close is called, the result set and
 * its statement are closed, through the progress monitor when a non-zero query id is set.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.query.Domain;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.util.iterator.NiceIterator;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import oracle.sql.CLOB;

public class OracleSemIterator extends NiceIterator {

  static SimpleLog log = SimpleLog.getLog(OracleSemIterator.class);
  ResultSet rs = null;
  /**
   * Read once in the constructor and left at 0 if the metadata call fails; with 0, row decoding
   * reads no columns and returns an array of nulls sized to the guide.
   */
  int numberOfColumns = 0;
  
  OracleTranslator translator=null;
  void setTranslator(OracleTranslator translator) {
    this.translator = translator;
  }
    
  Binding bindingInitial = null;
  void setInitialBinding(Binding bindingInitial) {
    this.bindingInitial = bindingInitial;
  }
  Binding getInitialBinding() {
    return this.bindingInitial;
  }
  
  
  /**
   * Query id from the execution context; 0 means the result set was not registered with the
   * progress monitor, so it is closed directly.
   */
  long lQID = 0;
  
  void setQID(long lQID) {
    this.lQID = lQID;
  }
  
  long getQID() {
   return lQID;
  }
  /**
   * Stored even before a result set exists; it reaches the driver only through setQueryFetchSize
   * while rs is non-null.
   */
  private int queryFetchSize = 1000;
  
  void setQueryFetchSize(int queryFetchSize) throws SQLException {
    this.queryFetchSize = queryFetchSize;
    
    if(rs!=null) {
      rs.setFetchSize(queryFetchSize);
      if (log.isDebugEnabled()) log.debug("setQueryFetchSize: size " + queryFetchSize);
    }
  }
  int getQueryFetchSize() {
    return this.queryFetchSize;
  }
  
  OracleTranslator getTranslator() {
    return this.translator;
  }

  /**
   * One marker per selected variable, OracleSemQueryPlan.CONST_FIVE_COL or CONST_TWO_COL, in
   * select-list order; getNodesFromResultSet sizes its node array from it.
   */
  List guide =null;
  void setGuide(List guide) {
    this.guide=guide;
    if (log.isDebugEnabled()) log.debug("setGuide: size of list " + guide.size());
  }
  List getGuide() {
    return this.guide;
  }
  
  /**
   * A null result set is accepted and gives an iterator that is empty from the start; an SQL error
   * while reading metadata is only logged.
   */
  public OracleSemIterator(ResultSet rs) {

	log.debug("OracleSemIterator: constructor");
	this.rs = rs;
	try {
	  if(rs!=null) {
	    numberOfColumns = rs.getMetaData().getColumnCount();
	    if (log.isDebugEnabled()) log.debug("OracleSemIterator: numberOfColumns " + numberOfColumns);
	  }
	} catch (SQLException e) {
      if (log.isFatalEnabled()) { 
    	log.fatal("OracleSemIterator: constructor ", e);
      }
	}
	
	bNextInovked = false;
	bNextExhausted = false;
  }

  
  public Object removeNext() {
    throw new UnsupportedOperationException("OracleSemIterator::removeNext");
  }
  
  /**
   * These closing helpers swallow every Throwable, so cleanup never replaces the exception or
   * result that led to it.
   */
  static void quietlyCloseResultSet(ResultSet rs) {
	  if(rs == null) { return; }
	  try { rs.close(); } catch (Throwable ignore) {}
  }
  
  static void quietlyCloseResultSetAndStmt(ResultSet rs) {
	  if(rs == null) { return; }
	  Statement stmt = null;
	  try {
		// The statement is fetched before the result set is closed, since JDBC calls on a closed
		// result set throw; the statement is closed in finally even when closing the result set
		// fails.
		stmt = rs.getStatement();
		rs.close();
	  }catch (Throwable ignore) {
	  }finally {
		  try {
			  if(stmt != null) { stmt.close(); }
		  }catch (Throwable ignore) {}
	  }
  }
  
  static void quietlyCloseStmt(Statement stmt) {
	  if(stmt == null) { return; }
	  try { stmt.close(); } catch (Throwable ignore) {}
  }
  
  /**
   * Close the specified resultset and its associated statement
   * and deregister if the query is active in progress monitor
   */
  private void safeCloseAndDeregisterIfNeeded(ResultSet closeme) {
	  if(closeme == null) { return; }
	  long qid = getQID();
	  // Query id 0 means nothing was registered, so the result set and statement are closed here
	  // instead of by the monitor.
	  if (qid != 0 ) {
		OracleQueryProgressMonitor.getInstance().deregisterAndCloseStatement(Long.toString(qid), closeme);
	  }else {
	    quietlyCloseResultSetAndStmt(closeme);
	  }
  }
  
  
  public void close() {    
    log.debug("close: start");
    try {
      safeCloseAndDeregisterIfNeeded(rs);
      // rs is cleared so later hasNext calls return false; calling close again does nothing more,
      // because the helper returns at once on null.
      rs=null;
	} catch (Throwable e) {
	  if (log.isDebugEnabled()) { 
	    log.debug("close: ", e);
	  }
	}
  }

  public void remove() {
    throw new UnsupportedOperationException("OracleSemIterator::remove");
  }

  
  /**
   * bNextInovked is set once hasNext has fetched the first row; bNextExhausted is set by
   * moveCursor when no row follows the one just consumed.
   */
  protected boolean bNextInovked = false;
  protected boolean bNextExhausted = false;
  
  
  public boolean hasNext() {
    if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
      log.debug("hasNext: start");
    }
    
    if(rs == null) {
      log.debug("hasNext: rs is null");
      return false;
    }
    
    try {
      // This advance happens only on the first call and positions the cursor on the first row; an
      // empty result closes everything at once.
      if(!bNextInovked) {
        if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
          log.debug("hasNext: move cursor");	  
        }
        boolean ret= rs.next();
        if(!ret) {
                  
          log.debug("hasNext: close statement");
          safeCloseAndDeregisterIfNeeded(rs);
          rs=null;
        }
        bNextInovked = true;
        return ret;
      }
      
      else {
        if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
          log.debug("hasNext: not move cursor");	  
        }
        // Later calls never move the cursor, because moveCursor already advanced past the consumed
        // row. Example: three rows give true, true, true, then false once the third next finds no
        // fourth row and clears rs.
        return !bNextExhausted;
      }
      
      
    } catch (SQLException e) {
      if (log.isFatalEnabled()) { 
    	log.fatal("hasNext: exception ", e);  
      }
      // The cursor is closed before rethrowing so the statement is not left open; the
      // JenaException carries only the SQL message.
      safeCloseAndDeregisterIfNeeded(rs);
      rs=null;
      throw new JenaException("Query execution aborted or database error. " + e.getMessage());
	}
  }
  
  /**
   * Subclasses override this to change what each row becomes; by default the node array is wrapped
   * in a Domain.
   */
  protected Object processNodes(Node[] n) {
    if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
      log.debug("processNodes: start");
    }
    Domain d = new Domain(n);
    if (log.isDebugEnabled()) { 
      log.debug(d);
    }
    return (d);
  }
  
  public Object next() {
	if(log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) {
	  log.debug("next: start");
	}
	Node[] n = null;
	try {
      // If hasNext was never called, this call fetches the first row; otherwise the cursor already
      // sits on the row to return.
      if (!bNextInovked && !hasNext()) { 
        throw new JenaException("No element in this iterator to be consumed");
      }
      n = getNodesFromResultSet();
      // The row is decoded before moveCursor, because advancing leaves the current row and may
      // close the result set.
      Object ret=processNodes(n);
            
      moveCursor();
            
      return ret;

    } catch (SQLException e) {
      if (log.isFatalEnabled()) { 
    	log.fatal("next: exception ", e);
      }
      throw new JenaException(e);
	}
  }
  
  /*
   * Move the cursor pass the current row.
   */
  protected void moveCursor() throws SQLException {
    try {
      // Advancing now lets the next hasNext answer from bNextExhausted without touching the
      // cursor.
      bNextExhausted = !rs.next();
    } catch (SQLException e) {
      // We were unable to move the cursor to the
      // next row.  The exception may indicate that
      // the query execution was terminated administratively
      // or some other database error has occurred.
      throw new JenaException("Query execution aborted or database error. " + e.getMessage());
    }
    
    try {
      // The result set is closed as soon as no row remains, without waiting for close.
      if(rs.isAfterLast() || bNextExhausted) {
          safeCloseAndDeregisterIfNeeded(rs);
          rs=null;
      }
    } catch (Throwable e) {
      if (log.isFatalEnabled()) { 
    	log.fatal("moveCursor: close  ", e);
      }
      throw new JenaException(e);
	}
  }

  /*
   * Returns a Node array corresponding to the result set.
   */
  protected Node [] getNodesFromResultSet() throws SQLException {
	if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
	  log.debug("getNodesFromResultSet: start");
	}
	
	// One slot per guide entry; type codes other than URI, BLN and LIT leave null in their slot.
	Node[] n = new Node[getGuide().size()];
	
    // i is the 1-based column index and nodeIndex the guide position. Each node spans a type
    // column, then, for five-column entries, literal type, language and CLOB columns, and finally
    // a value column. Example: guide [5, 2] over 7 columns reads columns 1-5 for node 0 and 6-7
    // for node 1, then i reaches 8 and the loop ends.
    for(int nodeIndex = 0, i = 0; ;) {
      ++i;
      if( i > numberOfColumns ) { break; } 
        
      String type = rs.getString(i);
      
      boolean fiveColumns = false;
      try {
        fiveColumns = OracleSemQueryPlan.CONST_FIVE_COL.equals(getGuide().get(nodeIndex));
      }catch (IndexOutOfBoundsException ie) {
        
        // Reached when columns remain but the guide has no entry, as when no variables were
        // selected and the query returns a single constant column; triple iterators, or a miss at
        // the first position, get an empty three-node array.
        if( this instanceof OracleTripleIterator ) {
          return new Node[3];
        }
        else {
          if( nodeIndex == 0 ) {
            return new Node[3];
          }
          else {
            throw ie;
          }
        }
      }
      
      String ltyp = null;
      String lang = null;
      Clob clob = null;
      //for complex nodes we need 5 columns
      if( fiveColumns ) {
        ltyp = rs.getString(++i);
        lang = rs.getString(++i);
        clob = rs.getClob(++i);
      }
      
      String val = rs.getString(++i);
            
      if ("URI".equals(type)) {
        n[nodeIndex++] = OracleUtils.createUriNode(val,getTranslator());
      }
      else if ("BLN".equals(type)) {
        n[nodeIndex++] = OracleUtils.createBNode(val,getTranslator());
      }
      else if ("LIT".equals(type)) {
        if(log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) {
          log.debug("next: LIT, lang =  ", lang);
        }
        
        try {
          n[nodeIndex++] = OracleUtils.createLiteralNode(val, ltyp, lang, clob,getTranslator());
        }
        finally {
          // The CLOB is closed in finally, even when node creation fails; the cast assumes the
          // Oracle driver's CLOB class.
          if(clob != null) {
            CLOB cl = (CLOB)clob;
            if(cl.isOpen()) {
              cl.close();
            }
          }
        }
      }
      else {
          n[nodeIndex++] = null;
      }
    }
	

	  
	return n;
  }
 
  /**
   * Both drain the remaining rows through NiceIterator's helpers, so the result set ends up
   * closed.
   */
  public Set toSet() {
      return asSet(this);
  }

  public List toList() {
      return asList(this);
  }
}
