/*
 * Wraps a GraphOracleSem as a Jena model and returns that graph typed as GraphOracleSem.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

/**
 * A Jena model over a GraphOracleSem.
 */
public class ModelOracleSem extends ModelCom {

  public ModelOracleSem(GraphOracleSem g) {
    super(g);
  }

  @Override
  public GraphOracleSem getGraph() {
    // The cast holds because the only constructor hands ModelCom a GraphOracleSem.
    return (GraphOracleSem) super.getGraph();
  }
}
