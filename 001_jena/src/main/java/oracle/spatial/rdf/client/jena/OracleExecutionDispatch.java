/*
 * Runs one SPARQL algebra operator against an input binding iterator by double dispatch. exec
 * pushes the input and calls op.visit. The matching visit pops that input, passes the operator and
 * input to the OracleOpExecutor given at construction, and pushes the iterator it returns. The
 * visits do not descend into child operators themselves, so whatever lies below the visited
 * operator is left to the executor. Every visit pops one iterator and pushes one, so after
 * op.visit the stack has the size it had right after the push, and exec returns the top iterator.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVisitor;
import com.hp.hpl.jena.sparql.algebra.op.OpAssign;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpConditional;
import com.hp.hpl.jena.sparql.algebra.op.OpDatasetNames;
import com.hp.hpl.jena.sparql.algebra.op.OpDiff;
import com.hp.hpl.jena.sparql.algebra.op.OpDisjunction;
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
import com.hp.hpl.jena.sparql.engine.QueryIterator;

import java.util.Stack;

class OracleExecutionDispatch implements OpVisitor
{
  
  static SimpleLog log = SimpleLog.getLog(OracleExecutionDispatch.class);

  // Execution chain: each visit pops its input iterator from the stack,
  // executes its operator on it and pushes the result back.
  
  private Stack<QueryIterator> stack = new Stack<QueryIterator>();
  /**
   * The executor receives every operator this visitor sees; it is fixed when the dispatcher is
   * created.
   */
  private OracleOpExecutor  opExecutor           = null;

  OracleExecutionDispatch(final OracleOpExecutor opExecutor) {
    this.opExecutor = opExecutor;
  }

  /**
   * Operator executor dispatcher
   * @param op
   * @param input
   * @return
   */
  QueryIterator exec(Op op, QueryIterator input) {
    log.debug("exec: op");
    // Initial input
    push(input) ;
    int depth = stack.size() ;
    
    // Run it
    op.visit(this) ;
    
    // A size mismatch is only logged: exec still pops and returns whatever is on top.
    if ( depth != stack.size() )
      log.error("exec: Possible stack misalignment") ;
        
    return pop() ;
  }

  @Override
  public void visit(OpBGP opBGP) {
    log.debug("exec: OpBGP");
    // Each visit below follows the same pattern: pop the input, execute that operator type, push
    // the output. The overload chosen depends on the operator's static type.
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opBGP, input);
    push(output) ;
  }

  @Override
  public void visit(OpQuadPattern opQuadPattern) {
    log.debug("exec: OpQuadPattern");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opQuadPattern,
        input);
    push(output) ;
  }

  @Override
  public void visit(OpTriple opTriple)
  {
    log.debug("exec: OpTriple");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opTriple,
        input);
    push(output) ;
  }

  @Override
  public void visit(OpPath opPath)
  {
    log.debug("exec: OpPath");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opPath, input);
    push(output) ;
  }

  @Override
  public void visit(OpProcedure opProcedure)
  {
    log.debug("exec: OpProcedure");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opProcedure, input);
    push(output) ;
  }

  @Override
  public void visit(OpPropFunc opPropFunc)
  {
    log.debug("exec: OpPropFunc");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opPropFunc, input);
    push(output) ;
  }

  @Override
  public void visit(OpJoin opJoin)
  {
    log.debug("exec: OpJoin");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opJoin, input);
    push(output) ;
  }

  @Override
  public void visit(OpSequence opSequence)
  {
    log.debug("exec: OpSequence");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opSequence, input);
    push(output) ;
  }

  @Override
  public void visit(OpLeftJoin opLeftJoin)
  {
    log.debug("exec: OpLeftJoin");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opLeftJoin, input);
    push(output) ;
  }

  @Override
  public void visit(OpDiff opDiff)
  {
    log.debug("exec: OpDiff");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opDiff, input);
    push(output) ;
  }

  @Override
  public void visit(OpUnion opUnion)
  {
    log.debug("exec: OpUnion");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opUnion, input);
    push(output) ;
  }

  @Override
  public void visit(OpConditional opConditional)
  {
    log.debug("exec: OpConditional");
    // The operator's full text is built only when debug logging is on, so building the string
    // costs nothing otherwise.
    if (log.isDebugEnabled())
      log.debug("exec: OpConditional = ", opConditional.toString());
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opConditional, input);
    push(output) ;
  }

  @Override
  public void visit(OpFilter opFilter)
  {
    log.debug("exec: OpFilter");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opFilter, input);
    push(output) ;
  }

  @Override
  public void visit(OpGraph opGraph)
  {
    log.debug("exec: OpGraph");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opGraph, input);
    push(output) ;
  }

  @Override
  public void visit(OpService opService)
  {
    log.debug("exec: OpService");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opService, input);
    push(output) ;
  }

  @Override
  public void visit(OpDatasetNames opDatasetNames)
  {
    log.debug("exec: OpDatasetNames");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opDatasetNames, input);
    push(output) ;
  }

  @Override
  public void visit(OpTable opTable)
  {
    log.debug("exec: OpTable");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opTable, input);
    push(output) ;
  }

  @Override
  public void visit(OpExt opExt)
  {
    log.debug("exec: OpExt");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opExt, input);
    push(output) ;
  }

  @Override
  public void visit(OpNull opNull)
  {
    log.debug("exec: OpNull");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opNull, input);
    push(output) ;
  }
  
  @Override
  public void visit(OpLabel opLabel)
  {
    log.debug("exec: OpLabel");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opLabel, input);
    push(output) ;
  }

  @Override
  public void visit(OpList opList)
  {
    log.debug("exec: OpList");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opList, input);
    push(output) ;
  }

  @Override
  public void visit(OpOrder opOrder)
  {
    log.debug("exec: OpOrder");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opOrder, input);
    push(output) ;
  }

  @Override
  public void visit(OpProject opProject)
  {
    // Unlike the other visits, projection logs only the detailed operator text and only under
    // debug.
    if (log.isDebugEnabled())
      log.debug("exec: OpProject = ", opProject.toString());
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opProject, input);
    push(output) ;
  }

  @Override
  public void visit(OpDistinct opDistinct)
  {
    log.debug("exec: OpDistinct");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opDistinct, input);
    push(output) ;
  }

  @Override
  public void visit(OpReduced opReduced)
  {
    log.debug("exec: OpReduced");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opReduced, input);
    push(output) ;
  }

  @Override
  public void visit(OpAssign opAssign)
  {
    log.debug("exec: OpAssign");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opAssign, input);
    push(output) ;
  }

  @Override
  public void visit(OpSlice opSlice) {
    log.debug("exec: OpSlice");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opSlice, input);
    push(output) ;
  }

  @Override
  public void visit(OpGroupAgg opGroupAgg) {
    log.debug("exec: OpGroupAgg");
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opGroupAgg, input);
    push(output) ;
  }

  private void push(QueryIterator it) {
    log.debug("push: starts");
    stack.push(it) ;
  }

  private QueryIterator pop() {
    // An empty stack is logged before Stack.pop is called, and Stack.pop then throws
    // EmptyStackException.
    if (stack.size() == 0)
      log.error("pop: empty stack") ;
    return stack.pop() ;
  }

  @Override
  public void visit(OpDisjunction opDisjunction) {
    log.debug("execute: OpDisjunction");
    // Disjunction uses the same pop, execute and push pattern as the other visits, even though it
    // is declared after the stack helpers.
    QueryIterator input = pop() ;
    QueryIterator output = opExecutor.execute(opDisjunction, input);
    push(output) ;
  }

}
