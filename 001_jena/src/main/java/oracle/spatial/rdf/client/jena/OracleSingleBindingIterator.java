/*
 * Wraps one Binding as a QueryIterator that hands it out exactly once. create builds the instance,
 * and hasNext reports whether the binding is still held. next and nextBinding return the binding
 * and then clear it, while close discards it unserved. The output and toString methods delegate to
 * PrintUtils.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.util.IndentedWriter;
import com.hp.hpl.jena.sparql.util.PrintUtils;

/**
 * Query iterator that serves a single binding once.
 * 
 */
public class OracleSingleBindingIterator implements QueryIterator
{
    static SimpleLog _log = SimpleLog.getLog(OracleSingleBindingIterator.class);

    private boolean                  closed    = false;
    /**
     * The binding doubles as the "not yet served" flag: null means it was already returned,
     * closed, or never given.
     */
    private Binding                  m_binding = null;

    /**
     * Private, so instances come only through create.
     */
    private OracleSingleBindingIterator(Binding binding)
    {
        m_binding = binding;
    }

    public void abort()
    {
    }

    public void remove()
    {
        throw new JenaException("Not supported");
    }

    public static OracleSingleBindingIterator create(Binding binding)
    {
        return new OracleSingleBindingIterator(binding);
    }
    
    /////////////////////////////////

    protected boolean hasNextBinding()
    {
        // A null binding passed to create yields an iterator that is empty from the start.
        if (m_binding != null)
            return true;
        
        return false;
    }

    public boolean hasNext() 
    {
        return hasNextBinding();
    }
    
    public Binding next()
    {
        return nextBinding();
    }
    
    public Binding nextBinding() 
    {
        Binding res = null;
        // A second call throws JenaException rather than returning null, so callers must check
        // hasNext first.
        if(m_binding == null)
        {
            throw new JenaException("No more binding to serve. Iterator exhausted.");
        }
        else
        {
            res = m_binding;
            // Clearing the field right after taking it is what makes hasNext false after one
            // successful call.
            m_binding = null;
        }
        
        return res;
    }
    
    ////////////////////////////////
    public void close()
    {
        // Later hasNext calls return false, and nextBinding then throws.
        m_binding = null;
    }

    public void output(IndentedWriter out, SerializationContext sCxt)
    {
        // The serialization context is ignored; output goes through the single-argument overload.
        output(out);
    }
    
    public String toString(PrefixMapping pmap)
    {
        return PrintUtils.toString(this, pmap) ;
    }
    
    @Override
    final public String toString()
    {
        return PrintUtils.toString(this) ;
    }

    public void output(IndentedWriter out)
    {
        PrintUtils.output(this, out) ;
    }
}
