/*
 * Adapts an OracleSemIterator of result rows to Jena's QueryIteratorBase, which drives it through
 * hasNextBinding, moveToNextBinding and closeIterator. Checking for more rows and closing go
 * straight to the wrapped iterator. Each row, a Domain, becomes a BindingMap whose positions line
 * up with projVars.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.query.Domain;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIteratorBase;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.util.IndentedWriter;

/**
 * OracleLeanQueryIter - output 1 row from Oracle to Jena Iterator
 */
public class OracleLeanQueryIter extends QueryIteratorBase {
    static SimpleLog log = SimpleLog.getLog(OracleLeanQueryIter.class);
    OracleSemIterator osi = null;
    ExecutionContext ec = null;
    Var[] projVars = null;
    
    public OracleLeanQueryIter(ExecutionContext ec, OracleSemIterator osi, Var[] projVars) {
    	this.osi = osi;
    	this.ec = ec;
    	this.projVars = projVars;
    }

	@Override
	protected boolean hasNextBinding() {
		return (osi != null) && osi.hasNext();	
	}
	
	@Override
	protected void closeIterator() {
		if (osi != null)
		  osi.close();	
	}
	
	@Override
	protected Binding moveToNextBinding() {
		if (log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
		 	log.debug("moveToNextBinding: starts");
		// With no wrapped iterator there is no row to convert, which matches hasNextBinding
		// returning false in that case.
		if (osi == null)
			return null;
		
		Domain domain = (Domain) osi.next();
		Binding binding = null;
		// Starting from the iterator's initial binding carries its variables into every row;
		// otherwise each binding starts empty.
		if (osi.getInitialBinding() == null)
           binding = new BindingMap();
		else
		   binding = new BindingMap(osi.getInitialBinding());

        // Column jj of the row belongs to projVars[jj], so a row needs at least projVars.length
        // entries. Example: vars [?s, ?o] with row [x, null] give {?s=x} and leave ?o unbound.
        for (int jj=0; jj < projVars.length; jj++) {
            Var var = projVars[jj];            
            Node node = domain.get(jj);       
            if (node == null) {
          	   if (log.isDebugEnabled())
          		   log.debug("moveToNextBinding: map to null for var ", var.toString());
            } else {
        	   binding.add(var, node);
            }
        } //for
		return binding;
	}

	@Override
	public void output(IndentedWriter writer, SerializationContext context) {
      throw new JenaException("output: not implemented yet");		
	}
}
