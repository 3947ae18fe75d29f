/*
 * Evaluates one basic pattern for a single input binding through the active graph's query handler.
 * The constructor compiles the pattern, with the binding's values substituted, into a graph Query
 * and collects the pattern's variables as projection variables. When Parameters enables it and
 * OracleOpVisitor reports it applicable, the variables are narrowed to those in the query's result
 * variables. It then prepares and executes a BindingQueryPlan. Each Domain row from the plan is
 * turned into a binding that extends the input binding, position i of the row going to
 * projectionVars[i].
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.query.BindingQueryPlan;
import com.hp.hpl.jena.graph.query.Domain;
import com.hp.hpl.jena.graph.query.Query;
import com.hp.hpl.jena.graph.query.QueryHandler;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpWalker;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecUtils;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIter;
import com.hp.hpl.jena.util.iterator.ClosableIterator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Evaluates a basic pattern through the active graph's query handler,
 * similar to Jena's StagePattern.
 * 
 */
class OracleStagePattern extends QueryIter
{
    static SimpleLog   _log  = SimpleLog.getLog(OracleStagePattern.class);
    
    /**
     * Iterator of Domain rows from the executed plan; a null value here makes hasNextBinding
     * throw.
     */
    ClosableIterator graphIter;
    /**
     * Input binding that every produced binding is layered on.
     */
    Binding binding;
    /**
     * Order matters: the plan is prepared with this array, so its positions match the columns of
     * each Domain row.
     */
    Var[] projectionVars;

    OracleStagePattern(Binding binding, BasicPattern p, ExecutionContext context) 
    {
        super(context) ;
        
        this.binding = binding;
        if(_log.isDebugEnabled())
        {
            _log.debug("OracleStagePattern: constructor");
            _log.debug("OracleStagePattern: binding = " , binding.toString()); 
        }
        
        QueryHandler qh = context.getActiveGraph().queryHandler() ;
        
        Query q = new Query() ;

        Set<Var> pVars = new HashSet<Var>() ;
        // Fills q with the pattern's triples, replacing variables already bound in binding with
        // their values, and adds the remaining variables to pVars.
        ExecUtils.compilePattern(q, p.getList(),  binding, pVars) ;

        projectionVars = ExecUtils.projectionVars(pVars) ;
        
        // Optimization: restrict projection vars to the query's result vars
        Op cOp = (Op) context.getContext().get(ARQConstants.sysCurrentAlgebra);
        // Narrowing happens only when the parameter is on and the visitor accepts the algebra;
        // otherwise every pattern variable stays projected.
        if(Parameters.getInstance().useProjVarOpt())
        {
            if(_log.isDebugEnabled())
            {
                _log.debug("OracleStagePattern: current op = ", cOp.toString());
            }
            OracleOpVisitor visitor = OracleOpVisitor.createInstance();
            OpWalker.walk(cOp, visitor);
            if(visitor.isProjOptApplicable())
            {
                com.hp.hpl.jena.query.Query current = (com.hp.hpl.jena.query.Query) context.getContext().get(ARQConstants.sysCurrentQuery);
                
                List<?> resultVars = current.getResultVars();

                Var[] patternVars = this.projectionVars;
                // Sized to the result-variable count as an upper bound; n counts the slots
                // actually filled.
                this.projectionVars = new Var[resultVars.size()];
                
                int n = 0;
                for(int i = 0; i < resultVars.size(); i++)
                {
                    Object resultVar = resultVars.get(i);
                    // Result variables arrive either as Var objects or as names, and both are
                    // matched against the pattern variables by equals. Example: result vars [?s,
                    // ?o] with pattern vars [?s, ?p] give projectionVars [?s], so ?p is no longer
                    // fetched and ?o is skipped.
                    if(resultVar instanceof Var)
                    {
                        Var var = (Var)resultVar;
                        boolean isPartOf = false;
                        for(int k = 0; k < patternVars.length; k++)
                        {
                            if(patternVars[k].equals(var))
                            {
                                isPartOf = true;
                                break;
                            }
                        }
                        if (!isPartOf)
                        {
                            _log.debug("OracleStagePattern: skip due to projection does not have it");
                            continue;
                        }
                        this.projectionVars[n++] = var;
                    }
                    else if(resultVar instanceof String)
                    {
                        // Var.alloc turns the name into a Var so that equals can compare it with
                        // the pattern's variables.
                        Var var = Var.alloc((String) resultVars.get(i));
                        
                        boolean isPartOf = false;
                        for(int k = 0; k < patternVars.length; k++)
                        {
                            if(patternVars[k].equals(var))
                            {
                                isPartOf = true;
                                break;
                            }
                        }
                        
                        if (!isPartOf)
                        {
                            _log.debug("OracleStagePattern: skip due to projection does not have it");
                            continue;
                        }
                        
                        this.projectionVars[n++] = var;
                    }
                    else
                    {
                        // Entries of any other type are logged and dropped, leaving n unchanged.
                        _log.fatal("OracleStagePattern: incorrect obj type");
                    }
                }
                _log.debug("OracleStagePattern: reset project Vars");
                
                Var[] keptVars = this.projectionVars;
                
                // Trims the array to the n kept variables so no null entries reach prepareBindings
                // or convert.
                this.projectionVars = new Var[n];
                
                for(int j = 0; j < this.projectionVars.length; j++)
                {
                    this.projectionVars[j] = keptVars[j];
                }
                
                keptVars = null;
                patternVars = null;
            }
            else
            {
                if(_log.isDebugEnabled())
                {
                    _log.debug("OracleStagePattern: proj opt not applicable");
                }
            }
        }
        // end Optimization
        
        BindingQueryPlan plan = qh.prepareBindings(q, projectionVars) ;

        _log.debug("OracleStagePattern: before executeBindings");
        try
        {
            // An OracleSemQueryPlan receives the execution context; any other plan uses the plain
            // executeBindings.
            if (plan instanceof OracleSemQueryPlan)
                graphIter = ((OracleSemQueryPlan) plan).executeBindings(context);
            else
                graphIter = plan.executeBindings() ; 
        } catch (JenaException ex)
        {
            // On a JenaException the iterator is closed first and any error from closing is
            // swallowed, so the original exception is the one that propagates.
            try { super.close() ; } catch (Throwable th) {}
            throw ex ;
        }

        _log.debug("OracleStagePattern: after executeBindings");
        
        // A null iterator is only logged; the later hasNextBinding call would then fail.
        if(graphIter == null)
            _log.warn("OracleStagePattern: Graph Iterator is null");
    }

    @Override
    protected boolean hasNextBinding()
    {
        // Per-row tracing needs both debug logging and the super-verbose parameter.
        if(_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
        {
            _log.debug("OracleStagePattern: hasNextBinding");
        }
        
        return graphIter.hasNext() ; 
    }
    
    @Override
    protected Binding moveToNextBinding()
    {
        _log.debug("OracleStagePattern: moveToNextBinding");

        // Each row from the plan is expected to be a Domain.
        Domain d = (Domain)graphIter.next() ;
        return convert(binding, d, projectionVars) ;
    }

    @Override
    protected void closeIterator()
    {
        _log.debug("StagePattern: closeIterator");
        
        // The graph iterator is closed and released only when iteration has not already finished.
        if ( ! isFinished()  )
        {
            if(graphIter != null)
            {
                try
                {
                    graphIter.close();
                } catch (Throwable t)
                {
                    _log.debug("closeIterator: exception happens. Ignore");
                }
            }
            
            graphIter = null;
        }
    }
    
    /*
     * Package-visible counterpart of ExecUtils.convert: extends the binding
     * with the non-null domain values of the projection vars.
     */
    static Binding convert(Binding binding, Domain dom, Var[] projectionVars)
    {
        Binding r = new BindingMap(binding) ;
        // Unbound columns are skipped. Example: binding {?x=a}, projectionVars [?s, ?o] and row
        // [b, null] give {?x=a, ?s=b}, leaving ?o unbound in a new BindingMap layered on the
        // input.
        for ( int i = 0 ; i < projectionVars.length ; i++ )
        {
            Var v = projectionVars[i] ;
            Node n = dom.get(i) ;
            if ( n != null )
            {
                r.add( v, n) ;
            }
        }
        return r ;
    }


}
