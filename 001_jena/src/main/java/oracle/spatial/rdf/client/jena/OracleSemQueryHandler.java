/*
 * Query handler that hands every binding query on its graph to a new OracleSemQueryPlan, which
 * translates it to SQL; the graph must be a GraphOracleSem, because the plan casts it.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.query.BindingQueryPlan;
import com.hp.hpl.jena.graph.query.Query;
import com.hp.hpl.jena.graph.query.SimpleQueryHandler;

public class OracleSemQueryHandler extends SimpleQueryHandler {

    static SimpleLog log = SimpleLog.getLog(OracleSemQueryHandler.class);   

    public OracleSemQueryHandler(Graph graph) { 
        super(graph); 
    }

    public BindingQueryPlan prepareBindings(Query q, Node [] var) {
    	log.debug("prepareBindings: create new OracleSemQueryPlan");
        return new OracleSemQueryPlan( graph, q, var ); 
    }
}
