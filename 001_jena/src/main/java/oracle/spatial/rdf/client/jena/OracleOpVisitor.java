/*
 * Tallies the algebra operators passed to its visit methods into five buckets, so that
 * isProjOptApplicable can tell whether the tree holds exactly one counted operator. The visit
 * methods only count and log, so the whole tree must be visited before the check is asked.
 * Counters are never reset, so each tree needs a fresh instance from createInstance, the only way
 * to build one.
 */
package oracle.spatial.rdf.client.jena;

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

public class OracleOpVisitor extends OpVisitorBase {
	static SimpleLog log = SimpleLog.getLog(OracleOpVisitor.class);
	/**
	 * Only these five counters are kept. Join, left join, union, project and triple are only
	 * logged and never affect isProjOptApplicable; a filter counts as other.
	 */
	private int m_iVisitBGPCount=0, m_iVisitAssign=0, m_iVisitOrder = 0, m_iVisitGroup = 0, 
	  m_iVisitOther;
	        
    /** Count a BasicGraphPattern */
    @Override
    public void visit(OpBGP opBGP)
    {  
        // Each BGP adds one, so two BGPs anywhere already make the check false.
        m_iVisitBGPCount ++;
        if (log.isDebugEnabled())
        	log.debug("visit: count = " + m_iVisitBGPCount + ", bgp = " + opBGP.toString());
    }
    
    /**
     * Sums all five buckets; join, left join, union, project and triple add nothing. Examples: a
     * project over one BGP gives 1, true; a BGP with a filter gives 2, false; a join of two BGPs
     * gives 2, false; a tree of only uncounted ops gives 0, false.
     */
    public boolean isProjOptApplicable() {
    	// exactly one counted op in total
    	return 1 == (m_iVisitBGPCount + m_iVisitOther + m_iVisitOrder + m_iVisitAssign + m_iVisitGroup);
    }
    
    @Override
    public void visit(OpTriple opTriple)
    {
        if (log.isDebugEnabled())
        	log.debug("visit: opTriple " + opTriple.toString());
    }
    
    @Override
    public void visit(OpJoin opJoin)
    {
          // Joins add nothing, yet the BGPs under them still do.
          if (log.isDebugEnabled())
          	log.debug("visit: opJoin " + opJoin.toString());
    }
    
    @Override
    public void visit(OpLeftJoin opLeft)
    {
          if (log.isDebugEnabled())
         	log.debug("visit: opLeftJoin " + opLeft.toString());
    }
    @Override
    public void visit(OpUnion opUnion)
    {
          if (log.isDebugEnabled())
         	log.debug("visit: opUnion " + opUnion.toString());
    }
    
    @Override
    public void visit(OpAssign opAssign)
    {
    	// Assign, group and order each keep their own counter but weigh the same as any other op
    	// in the sum.
    	m_iVisitAssign++;
    }
    
    @Override
    public void visit(OpGroupAgg opGroupAgg)
    {
    	m_iVisitGroup++;
    }
    
    @Override
    public void visit(OpFilter opFilter)
    {
    	m_iVisitOther++;
    	if (log.isDebugEnabled())
                log.debug("visit: opFilter " + opFilter.toString());
    }    
    
    
    @Override
    public void visit(OpProject opProject)
    {
    	// Projection adds nothing, so a projected single pattern can still pass.
    	if (log.isDebugEnabled())
                log.debug("visit: opProject " + opProject.toString());
    }
    
    @Override
    public void visit(OpOrder opOrder)
    {
    	m_iVisitOrder++;
    }
    /**
     * Every remaining operator type adds one to the catch-all count.
     */
    @Override
    public void visit(OpQuadPattern quadPattern)             { m_iVisitOther++; }
    @Override
    public void visit(OpPath opPath)                         { m_iVisitOther++; }
    @Override
    public void visit(OpProcedure opProc)                    { m_iVisitOther++; }
    @Override
    public void visit(OpPropFunc opPropFunc)                 { m_iVisitOther++; }
    @Override
    public void visit(OpSequence opSequence)
    { 
    	
    	// Sequence, conditional, distinct and slice all count as other here, unlike in
    	// OracleNestedOpCheckVisitor, where they have separate counters.
    	m_iVisitOther++; 
    }
      
    @Override
    public void visit(OpConditional opCond)                   {  
    	m_iVisitOther++; 
    }
    @Override
    public void visit(OpDiff opDiff)                         {  
    	m_iVisitOther++; 
    }
    @Override
    public void visit(OpGraph opGraph)                       { 
    	m_iVisitOther++; 
    }
    @Override
    public void visit(OpService opService)                   { m_iVisitOther++; }
    @Override
    public void visit(OpDatasetNames dsNames)                { m_iVisitOther++; }
    
    // Tables
    @Override
    public void visit(OpTable opTable)                       { m_iVisitOther++; }
    @Override
    public void visit(OpExt opExt)                           { m_iVisitOther++; }
    @Override
    public void visit(OpNull opNull)                         { m_iVisitOther++; }
    @Override
    public void visit(OpLabel opLabel)                       { m_iVisitOther++; }
    @Override
    public void visit(OpList opList)                         { m_iVisitOther++; }
    
    
    //=========
    @Override
    public void visit(OpDistinct opDistinct)                 { 
    	m_iVisitOther++;
    }
    
    @Override
    public void visit(OpReduced opReduced)                   { m_iVisitOther++; }

    /**
     * A slice counts as one op, so a slice over a BGP sums to 2 and fails the check.
     */
    @Override
    public void visit(OpSlice opSlice)                       { m_iVisitOther++; }
	

	/**
	 * Private so createInstance is the only way to build an instance; it sets all five counters to
	 * zero.
	 */
	private OracleOpVisitor() {
		m_iVisitBGPCount =0;
		m_iVisitOrder = 0;
		m_iVisitAssign = 0;
		m_iVisitGroup =0;
		m_iVisitOther = 0;
	}
	
	/**
	 * Each call returns a new instance with all counts at zero.
	 */
	public static OracleOpVisitor createInstance() {
		return new OracleOpVisitor();
	}
	
}
