/*
 * Tallies, per operator kind, the SPARQL algebra nodes passed to its visit methods.
 * isStructureSemMatchable then combines those tallies with the type of a root op to say whether
 * the query fits one SQL query. The visit methods only increment counters and log, so every node
 * of the tree must be visited before the check is asked. Counters are never reset, so each tree
 * needs its own instance from createInstance, the only way to construct one.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVisitorBase;
import com.hp.hpl.jena.sparql.algebra.op.OpAssign;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpConditional;
import com.hp.hpl.jena.sparql.algebra.op.OpDatasetNames;
import com.hp.hpl.jena.sparql.algebra.op.OpDiff;
import com.hp.hpl.jena.sparql.algebra.op.OpDistinct;
import com.hp.hpl.jena.sparql.algebra.op.OpExt;
import com.hp.hpl.jena.sparql.algebra.op.OpFilter;
import com.hp.hpl.jena.sparql.algebra.op.OpGraph;
import com.hp.hpl.jena.sparql.algebra.op.OpGroupAgg;
import com.hp.hpl.jena.sparql.algebra.op.OpJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpLabel;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpList;
import com.hp.hpl.jena.sparql.algebra.op.OpNull;
import com.hp.hpl.jena.sparql.algebra.op.OpOrder;
import com.hp.hpl.jena.sparql.algebra.op.OpPath;
import com.hp.hpl.jena.sparql.algebra.op.OpProcedure;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.algebra.op.OpPropFunc;
import com.hp.hpl.jena.sparql.algebra.op.OpQuadPattern;
import com.hp.hpl.jena.sparql.algebra.op.OpReduced;
import com.hp.hpl.jena.sparql.algebra.op.OpSequence;
import com.hp.hpl.jena.sparql.algebra.op.OpService;
import com.hp.hpl.jena.sparql.algebra.op.OpSlice;
import com.hp.hpl.jena.sparql.algebra.op.OpTable;
import com.hp.hpl.jena.sparql.algebra.op.OpTriple;
import com.hp.hpl.jena.sparql.algebra.op.OpUnion;

/*
 * OracleNestedOpCheckVisitor
 *
 * Determine if the op tree can be converted to 
 *  SQL query in one (or a single nested) query. 
 * The one condition for current phase is: op tree 
 * only group of UNION,OR,SEQ, JOIN (left or right)
 * followed by single Filter,Project, Distinct
 *.
 * Non supported operation:
 * GROUP, ORDER, ASSIGN, DIFF, etc 
 */

public class OracleNestedOpCheckVisitor extends OpVisitorBase {
	static SimpleLog log = SimpleLog.getLog(OracleNestedOpCheckVisitor.class);
	/**
	 * isStructureSemMatchable reads only the assign, order, other, slice, project and distinct
	 * counts; the BGP, triple, join, left join, union, sequence, conditional and filter counts
	 * never change its answer.
	 */
	private int m_iVBGPCount=0, m_iVAssign=0, m_iVOrder=0, m_iVCond=0, m_iVSeq=0, m_iVTriple=0, m_iVJoin=0, m_iVLeftJoin=0,
	  m_iVUnion=0, m_iVFilter=0, m_iVProject=0, m_iVSlice=0, m_iVDistinct=0, m_iVOther=0;

	/*
	 * isStructureSemMatchable - decide if the original query's structure
	 * allows it to be answered by one SQL query.
	 * A union, join, left join, sequence or conditional at the top is not matchable
	 * when assign, order, slice, project, distinct or other unsupported ops were visited.
	 */
	boolean isStructureSemMatchable(Op op) {
		// Example: a union root after one OpDistinct was visited sums to 1 here, so the answer is
		// false. The project test below counts the root itself when it was visited, so a single
		// project (count 1) passes and a project nested in another (count 2) fails.
		if ((op instanceof OpUnion) || (op instanceof OpLeftJoin) || (op instanceof OpConditional) 
				|| (op instanceof OpSequence) || (op instanceof OpJoin))
			if ((m_iVAssign + m_iVOrder + m_iVOther + m_iVSlice + m_iVProject + m_iVDistinct) > 0)
				return false;
		// project can't be nested as well
		if ((op instanceof OpProject) && (m_iVProject > 1))
			return false;
		// Roots of other types, such as a filter, distinct or BGP, reach here whatever was
		// counted.
		return true;
	}
	        
    /** Count a BasicGraphPattern */
    @Override
    public void visit(OpBGP opBGP)
    {
        m_iVBGPCount++;
        if (log.isDebugEnabled())
        	log.debug("visit: count = " + m_iVBGPCount + ", bgp = " + opBGP.toString());
    }
    
    @Override
    public void visit(OpTriple opTriple)
    {
        m_iVTriple ++; 
        if (log.isDebugEnabled())
        	log.debug("visit: opTriple " + opTriple.toString());
    }
  
    @Override
    public void visit(OpJoin opJoin)
    {
          m_iVJoin++;  
          if (log.isDebugEnabled())
          	log.debug("visit: opJoin " + opJoin.toString());
    }
    
    @Override
    public void visit(OpLeftJoin opLeft)
    {
          m_iVLeftJoin++;  
          if (log.isDebugEnabled())
         	log.debug("visit: opLeftJoin " + opLeft.toString());
    }
    @Override
    public void visit(OpUnion opUnion)
    {
          m_iVUnion++;   
          if (log.isDebugEnabled())
         	log.debug("visit: opUnion " + opUnion.toString());
    }
    
    /**
     * An assign anywhere in the tree rules out a combining root such as a union or join.
     */
    @Override
    public void visit(OpAssign opAssign)
    {
    	   m_iVAssign++;
    }

    /**
     * Grouping falls into the catch-all count, which also blocks a combining root.
     */
    @Override
    public void visit(OpGroupAgg opGroupAgg)
    {
    	  m_iVOther++; 
    } 
       
    @Override
    public void visit(OpFilter opFilter)
    {
    	   // Filters are tallied, but any number of them is allowed.
    	   m_iVFilter++;
    	   if (log.isDebugEnabled())
                log.debug("visit: opFilter " + opFilter.toString());
    	  
    }    
    
    @Override
    public void visit(OpProject opProject)
    {
    	      // The root project is counted here too when it is visited, which is why the check
    	      // tolerates a count of one.
    	      m_iVProject++; 
    	    if (log.isDebugEnabled())
                log.debug("visit: opProject " + opProject.toString());
    }
    
    @Override
    public void visit(OpSlice opSlice)
    {
    	   // A slice blocks a combining root but has no effect when the root is a project.
    	   m_iVSlice++;
    }
    
   
    // ===========  
    
    @Override
    public void visit(OpOrder opOrder)
    {
    	m_iVOrder++;
    }
    /**
     * The remaining unsupported operators all go to m_iVOther, so any one of them blocks a
     * combining root.
     */
    @Override // not supported
    public void visit(OpQuadPattern quadPattern)             { m_iVOther++; }
    @Override
    public void visit(OpPath opPath)                         { m_iVOther++; }
    @Override
    public void visit(OpProcedure opProc)                    { m_iVOther++; }
    @Override
    public void visit(OpPropFunc opPropFunc)                 { m_iVOther++; }
    @Override
    public void visit(OpSequence opSequence)
    { 
    	// Sequences and conditionals have counters apart from m_iVOther, so nested ones do not
    	// block a combining root.
    	m_iVSeq++; 
    }
      
    @Override
    public void visit(OpConditional opCond)
    {
    	m_iVCond++; 
    }
    @Override
    public void visit(OpDiff opDiff)                         {  
    	// A diff, like a graph, service or table op, is treated as unsupported.
    	m_iVOther++; 
    }
    @Override
    public void visit(OpGraph opGraph)                       { 
    	m_iVOther++; 
    }
    @Override
    public void visit(OpService opService)                   { m_iVOther++; }
    @Override
    public void visit(OpDatasetNames dsNames)                { m_iVOther++; }
    
    // Tables
    @Override
    public void visit(OpTable opTable)                       { m_iVOther++; }
    @Override
    public void visit(OpExt opExt)                           { m_iVOther++; }
    @Override
    public void visit(OpNull opNull)                         { m_iVOther++; }
    @Override
    public void visit(OpLabel opLabel)                       { m_iVOther++; }
    @Override
    public void visit(OpList opList)                         { m_iVOther++; }
    
    
    //=========
    @Override
    public void visit(OpDistinct opDistinct)                 { 
    	// DISTINCT has its own counter and blocks only a combining root.
    	m_iVDistinct++;
    }
    
    /**
     * REDUCED goes to the catch-all count instead of the distinct counter.
     */
    @Override
    public void visit(OpReduced opReduced)                   { m_iVOther++; }
	

	/**
	 * Private so instances come only from createInstance; the fields are already zero from their
	 * initializers, so these assignments repeat that.
	 */
	private OracleNestedOpCheckVisitor() {
		m_iVBGPCount =0;
		m_iVOrder = 0;
		m_iVAssign = 0;
		m_iVOther = 0;
	}
	
	public static OracleNestedOpCheckVisitor createInstance() {
		return new OracleNestedOpCheckVisitor();
	}
	
}
