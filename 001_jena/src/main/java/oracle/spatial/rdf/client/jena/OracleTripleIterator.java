/*
 * Turns each result row into a Triple. A position fixed when the iterator was built keeps its
 * node, and each unbound position takes the next node the superclass passes in, in subject,
 * predicate, object order.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.sql.ResultSet;

public class OracleTripleIterator extends OracleSemIterator
{
  // Logging
  static SimpleLog log = SimpleLog.getLog(OracleTripleIterator.class);

  Node subject, predicate, object;
  
  public OracleTripleIterator(
          ResultSet rset,
          Node subject, Node predicate, Node object)
  {
    super(rset);
    this.subject   = subject;
    this.predicate = predicate;
    this.object    = object;
  }
  
  @Override
  protected Object processNodes( Node[] nodes )
  {
    if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) {
      log.debug("processNodes: start");
    }
    // For example, with subject and object fixed and predicate null, nodes[0] becomes the
    // predicate and i ends at 1.
    int i = 0;
    Node s = (subject   == null)?nodes[i++]:subject;
    Node p = (predicate == null)?nodes[i++]:predicate;
    Node o = (object    == null)?nodes[i++]:object;
    Triple triple = Triple.create( s, p, o );
    if (log.isDebugEnabled() && Parameters.getInstance().isVerboseDebugOn()) {
      log.debug(triple);
    }
    return triple;
  }  
}
