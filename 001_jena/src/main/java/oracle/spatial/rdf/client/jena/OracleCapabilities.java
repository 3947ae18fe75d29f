/*
 * Reports what a GraphOracleSem supports: adds and deletes are allowed, iterator removal is not,
 * and size is accurate only while the graph has no attachment.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Capabilities;

public class OracleCapabilities implements Capabilities {
   
  static SimpleLog log = SimpleLog.getLog(OracleCapabilities.class);
  
  private GraphOracleSem graph = null;
  
  public static OracleCapabilities createInstance(final GraphOracleSem graph)
  {
    return new OracleCapabilities(graph);
  }
  
  private OracleCapabilities(final GraphOracleSem graph)
  {
    this.graph = graph;
  }
  
  public boolean sizeAccurate()
  {
    // With an attachment present, the reported size is declared inexact.
    if ( graph.getAttachment() != null)
      return false;
    else
      return true;
  }
  
  public boolean addAllowed()
  {
    return addAllowed(false);
  }
  
  public boolean addAllowed(final boolean everyTriple)
  {
    return true;
  }
  
  public boolean deleteAllowed()
  {
    return deleteAllowed(false);
  }
  
  public boolean deleteAllowed(final boolean everyTriple)
  {
    return true;
  }
  
  public boolean canBeEmpty()
  {
    return true;
  }
  
  public boolean iteratorRemoveAllowed()
  {
    return false;
  }
  
  public boolean findContractSafe()
  {
    return true;
  }
  
  public boolean handlesLiteralTyping()
  {
    return true;
  }
}
