/*
 * Jena block-triples iterator that evaluates the basic pattern through OracleStagePattern for each
 * binding from the input iterator. The superclass drives the iteration and chains the resulting
 * stages.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterBlockTriplesQH;

/**
 * Block triples iterator whose stages are evaluated by OracleStagePattern
 *
 */

public class OracleQueryIterBlockTriplesQH extends QueryIterBlockTriplesQH {

    static SimpleLog log = SimpleLog.getLog(OracleQueryIterBlockTriplesQH.class);

  protected OracleQueryIterBlockTriplesQH(QueryIterator cIter, BasicPattern pattern, ExecutionContext context)
  {
      super(cIter, pattern, context);
  }

  /**
   * Called once per incoming binding; hands it to OracleStagePattern together with the inherited
   * pattern and execution context.
   */
  public QueryIterator nextStage(Binding binding)
  {
      log.debug("nextStage: starts");
      return new OracleStagePattern(binding, pattern, getExecContext());
  }
}
