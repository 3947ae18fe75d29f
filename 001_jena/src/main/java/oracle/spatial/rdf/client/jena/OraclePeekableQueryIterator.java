/*
 * Wraps a QueryIterator with a one-binding lookahead, so the next result can be inspected without
 * consuming it. hasNextBinding pulls a binding from the wrapped iterator into the buffer only when
 * the buffer is empty. peekNextBinding returns the buffered binding in place, and nextBinding
 * hands it out and empties the buffer.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.serializer.SerializationContext;
import com.hp.hpl.jena.sparql.util.IndentedWriter;
import com.hp.hpl.jena.sparql.util.PrintUtils;

/** A type of QueryIterator that can be peeked at.
 *
 */

public class OraclePeekableQueryIterator implements QueryIterator {
	
  static SimpleLog log = SimpleLog.getLog(OraclePeekableQueryIterator.class);
	
	private Binding binding = null;
	private boolean closed = false;
	private QueryIterator m_qi = null;
	
	private OraclePeekableQueryIterator(QueryIterator qi) {
		m_qi = qi;
	}
	
	@Override
	public void abort() {
		m_qi.abort();
	}
	
	@Override
	public void remove() {
		throw new JenaException("Not supported");
	}
	
	public static OraclePeekableQueryIterator create(QueryIterator qIter) {
		// An iterator that is already peekable is returned as is, so a binding never sits in two
		// stacked buffers.
		if (qIter instanceof OraclePeekableQueryIterator) {
			return (OraclePeekableQueryIterator)qIter;
		} else {
			return new OraclePeekableQueryIterator(qIter);
		}
	}
	
	Binding peekNextBinding(){
		if (closed){
			return null;
		} 
		if (!hasNextBinding()){
			return null;
		} 
		return binding;
	}
	
	protected boolean hasNextBinding(){
		// A buffered binding answers true without touching the wrapped iterator, so repeated peeks
		// or hasNext calls consume at most one binding.
		if (null != binding) {
			// still buffering Binding 
			return true;
		}
		if (m_qi.hasNext()) {
			binding = m_qi.nextBinding();
			return true;
		}
		return false;	
	}

	public boolean hasNext(){
		return hasNextBinding();
	}
	
	public Binding next(){
		return nextBinding();
	}
	
	public Binding nextBinding(){
		if (!hasNextBinding()){
			throw new JenaException("No more binding to serve. Iterator exhausted.");
		} 
		
		Binding reply = binding;
		// Without clearing, every later call would return the same binding again.
		binding=null;               // reset the buffer
		return reply;
	}

	public void close(){
		if (m_qi != null) 
			m_qi.close();
	}

	@Override
	public void output(IndentedWriter out, SerializationContext cxt) {
		output(out);
	}
	
	@Override
	public String toString(PrefixMapping pmap) {
		return PrintUtils.toString(this, pmap) ;
	}
	
	@Override
	final public String toString() {
		return PrintUtils.toString(this) ;
	}

	public void output(IndentedWriter out) {
		PrintUtils.output(this, out) ;
	}

}
