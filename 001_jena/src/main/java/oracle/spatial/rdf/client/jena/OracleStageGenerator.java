/*
 * Routes basic graph pattern evaluation by the type of the active graph. A pattern over a
 * GraphOracleSem is handed to a new OracleQueryIterBlockTriplesQH together with the incoming
 * bindings. A pattern over any other graph goes to the wrapped generator supplied at construction.
 * When debug logging is on, it also logs the current query, its result and projected variables,
 * and the algebra read from the execution context.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.VarExprList;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.main.StageGenerator;

import java.util.List;

/**
 * OracleStageGenerator evaluates basic patterns against a GraphOracleSem by
 * handing them to OracleQueryIterBlockTriplesQH. Patterns over any other
 * graph are passed on to the wrapped stage generator.
 * 
 */
public class OracleStageGenerator implements StageGenerator
{
    static SimpleLog   _log  = SimpleLog.getLog(OracleStageGenerator.class);

    /**
     * Receives every pattern whose graph is not a GraphOracleSem; if null was passed in, execute
     * throws NullPointerException for such graphs.
     */
    StageGenerator other = null;
    
    public OracleStageGenerator(StageGenerator otherGen)
    {
        other = otherGen;
    }
    
    public QueryIterator execute(BasicPattern pattern, QueryIterator input,
            ExecutionContext execCxt)
    {
        /*
         * execCxt.getActiveGraph() is the active graph of the query.
         */
        Graph g = execCxt.getActiveGraph();
        // The instanceof test is the only routing rule, so subclasses of GraphOracleSem also take
        // the Oracle path.
        if(!(g instanceof GraphOracleSem))
        {
            return other.execute(pattern, input, execCxt);
        }
        
        if(_log.isDebugEnabled())
        {
            _log.debug("execute: # triple patterns " + pattern.size());
        }
        // Read from the execution context under sysCurrentQuery; here it only feeds the debug
        // messages below.
        Query query = (Query)execCxt.getContext().get(ARQConstants.sysCurrentQuery);
        if(_log.isDebugEnabled())
        {
            _log.debug("execute: query = " + query.toString());
            
            List vars = query.getResultVars();
            VarExprList pvars = query.getProject();
            _log.debug("execute: query result vars = " + vars);
            _log.debug("execute: query proj vars = " + pvars);
            
            // The algebra is fetched only inside the debug guard, so it costs nothing when debug
            // is off.
            Op op = (Op)execCxt.getContext().get(ARQConstants.sysCurrentAlgebra);
            _log.debug("execute: algebra op = " + op.toString());
        }
        
        _log.debug("execute: create OracleQueryIterBlockTriplesQH");
        
        // The input iterator and pattern are passed on unchanged; the returned iterator performs
        // the actual evaluation.
        return new OracleQueryIterBlockTriplesQH(input, pattern, execCxt);
    }
}
