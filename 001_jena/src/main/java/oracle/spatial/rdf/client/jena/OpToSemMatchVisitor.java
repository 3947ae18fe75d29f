package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.SortCondition;
import com.hp.hpl.jena.shared.JenaException;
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
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.core.VarExprList;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprFunction;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.expr.ExprVar;
import com.hp.hpl.jena.sparql.expr.nodevalue.NodeValueString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class generates the SPARQL string. Visitor pattern used to traverse the
 * SPARQL OpNode to generate matching sparql query.
 */
class OpToSemMatchVisitor extends OpVisitorBase {
  /**
   * A single-use visitor: sb, the flags, the maps and the var sets only accumulate, so each query
   * needs a new instance from createInstance(). m_bIsSemMatchable starts true and the shown code
   * only ever sets it to false.
   */
  static SimpleLog log = SimpleLog.getLog(OpToSemMatchVisitor.class);

  private boolean m_bIsSemMatchable;
  private StringBuilder sb;

  private Hashtable<OpProject, HashSet<String>> m_htProjectVars;
  private int m_iVisitCount = 0;
  /**
   * Never decremented, so this is a running count of every visited operator that increments it,
   * not the current tree depth. OpProject, OpOrder and OpSlice pass their "depth > 1" checks only
   * when they are reached before any counting operator other than the top project. For example, a
   * project inside the right side of a join sees at least 2.
   */
  private int m_iVisitDepth = 0;
  private int m_iBgpPatternCount = 0;

  @Override
  public void visit(OpBGP bgp) {
    m_iVisitCount++;
    log.debug("visit: opBGP");
    if (log.isDebugEnabled())
      log.debug("semMatchVisit: bgp = " + bgp.toString());
    try {
      appendTripleList(sb, bgp.getPattern().getList());
    }
    catch (IllegalQueryPatternException e) {
      throw new JenaException(e);
    }
    catch (Exception e) {
      log.debug("execute: OpBGP: ", e);
      throw new JenaException(e); // We'll just send Jena exception for now.
    }
  }

  @Override
  public void visit(OpTriple triple) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opTriple");
    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opTriple " + triple.toString());
  }

  @Override
  public void visit(OpJoin join) {
    m_iVisitCount++;
    m_iVisitDepth++;

    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opJoin " + join.toString());
    Op opleft = join.getLeft();
    Op opright = join.getRight();
    // Each side goes in its own group. A join-identity table side writes nothing, leaving an empty
    // " {  }".
    sb.append(" { ");
    opleft.visit(this);
    sb.append(" }");
    // enclose right child with {}.
    sb.append(" { ");
    opright.visit(this);
    sb.append(" } ");
  }

  /**
   * Not one of the OpVisitorBase overrides. Double dispatch through Op.visit(this) never lands
   * here, and it writes nothing to sb.
   */
  public void visit(Op op) {
    if (log.isDebugEnabled())
      log.debug("semMatchVisit: op " + op.toString());
  }

  @Override
  public void visit(OpLeftJoin join) {
    m_iVisitCount++;
    m_iVisitDepth++;

    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opLeftJoin " + join.toString());
    Op opleft = join.getLeft();
    Op opright = join.getRight();
    // The left side is not wrapped in braces, so its patterns share the enclosing group with the
    // OPTIONAL block that follows.
    opleft.visit(this);
    sb.append(" OPTIONAL { ");
    opright.visit(this);
    if (join.getExprs() != null) // the join's condition, a FILTER of the OPTIONAL block
      OpFilter.filter(join.getExprs(), OpTable.unit()).visit(this);
    sb.append(" } ");
  }

  @Override
  public void visit(OpUnion union) {
    m_iVisitCount++;
    m_iVisitDepth++;

    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opUnion " + union.toString());
    Op opleft = union.getLeft();
    Op opright = union.getRight();

    sb.append(" { ");
    opleft.visit(this);
    sb.append(" } UNION { ");
    opright.visit(this);
    sb.append(" } ");
  }

  @Override
  public void visit(OpFilter filter) {
    m_iVisitCount++;

    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opFilter " + filter.toString());
    filter.getSubOp().visit(this);
    // The FILTER text follows the sub op's pattern inside the same group, so it constrains that
    // whole group.
    sb.append(" FILTER (");
    ExprList el = filter.getExprs();
    if (log.isDebugEnabled())
      log.debug("semMatchVisit: OpFilter: el = ", el.toString());
    int i = 0;
    for (Iterator it = el.iterator(); it.hasNext();) {
      Expr exp = (Expr) it.next();
      if (++i > 1) {
        // we have multiple expressions, join them with the logical
        // and operator.
        sb.append(" && ");
      }
      if (log.isDebugEnabled())
        log.debug("semMatchVisit: OpFilter: expr type is ",
            exp.getClass().getName());
      // The following line replaces xsd: some numeric formats with
      // quoted format to make it work in SPARQL
      String szReplacedExpr = exp
          .toString()
          .replaceAll("xsd:float\\(([^)]*)\\)", "\"$1\"^^xsd:float")
          .replaceAll("xsd:long\\(([^)]*)\\)", "\"$1\"^^xsd:long")
          .replaceAll("xsd:short\\(([^)]*)\\)", "\"$1\"^^xsd:short")
          .replaceAll("xsd:int\\(([^)]*)\\)", "\"$1\"^^xsd:int")
          .replaceAll("xsd:boolean\\(([^)]*)\\)", "$1^^xsd:boolean")
          .replaceAll("xsd:string\\(([^)]*)\\)", "$1^^xsd:string")
          .replaceAll("xsd:negativeInteger\\(([^)]*)\\)",
              "\"$1\"^^xsd:negativeInteger")
          .replaceAll("xsd:positiveInteger\\(([^)]*)\\)",
              "\"$1\"^^xsd:positiveInteger")
          .replaceAll("xsd:unsignedByte\\(([^)]*)\\)",
              "\"$1\"^^xsd:unsignedByte")
          .replaceAll("xsd:unsignedShort\\(([^)]*)\\)",
              "\"$1\"^^xsd:unsignedShort")
          .replaceAll("xsd:byte\\(([^)]*)\\)", "\"$1\"^^xsd:byte")
          .replaceAll("xsd:unsignedInt\\(([^)]*)\\)",
              "\"$1\"^^xsd:unsignedInt")
          .replaceAll("xsd:nonNegativeInteger\\(([^)]*)\\)",
              "\"$1\"^^xsd:nonNegativeInteger")
          .replaceAll("xsd:nonPositiveInteger\\(([^)]*)\\)",
              "\"$1\"^^xsd:nonPositiveInteger")
          .replaceAll("xsd:decimal\\(([^)]*)\\)", "\"$1\"^^xsd:decimal")
          .replaceAll("xsd:double\\(([^)]*)\\)", "\"$1\"^^xsd:double")
          .replaceAll("xsd:integer\\(([^)]*)\\)", "\"$1\"^^xsd:integer")
          .replaceAll("xsd:dateTime\\(([^)]*)\\)", "$1^^xsd:dateTime");
      // Each xsd:T(v) cast is now rewritten as a typed literal. For example, xsd:int(5) becomes
      // "5"^^xsd:int. For boolean, string and dateTime the value is not re-quoted, so
      // xsd:boolean(true) becomes true^^xsd:boolean. The captured value stops at the first ')'.
      // Every pattern requires '(' right after the type name, so xsd:int never matches inside
      // xsd:integer, and the order of replacements does not matter.
      if (log.isDebugEnabled())
        log.debug("visit: szReplacedExpr ", szReplacedExpr);
      sb.append(szReplacedExpr);
    }
    sb.append(" ) ");
  }

  @Override
  public void visit(OpProject project) {
    m_iVisitCount++;
    m_iVisitDepth++;
    // The top-level project reaches here with depth 1, because the filter, distinct, order and
    // slice nodes above it do not increment the count. A project reached after any other counting
    // operator is treated as a sub-select. Returning here leaves sb incomplete, so callers must
    // check isSemMatchable() before using getSPARQLString().
    if (m_iVisitDepth > 1) {
      m_bIsSemMatchable = false;
      log.debug("visit: opProject visit count > 1. short cut");
      return; // so we don't walk the whole tree.
    }
    if (log.isDebugEnabled())
      log.debug("visit: opProject " + project.toString());
    List vars = project.getVars();
    // add to collection.
    HashSet var_names = new HashSet();
    for (Iterator it = vars.iterator(); it.hasNext();) {
      Var var = (Var) it.next();
      if (log.isDebugEnabled())
        log.debug("visit: opProject var ", var.getName());
      var_names.add(var.getName());
    }
    // Keyed by the OpProject instance, so each project node keeps its own set of names.
    m_htProjectVars.put(project, var_names);
    project.getSubOp().visit(this);
  }

  @Override
  public void visit(OpQuadPattern quadPattern) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: quadPattern");
    // Setting the flag without walking the sub op stops the descent here. The same holds for every
    // visit below that only clears the flag.
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpPath opPath) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opPath");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpProcedure opProc) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opProc");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpPropFunc opPropFunc) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opPropFunc");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpSequence opSequence) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opSequence");
    // Each element gets its own group. An empty sequence appends nothing.
    for (Iterator it = opSequence.getElements().iterator(); it.hasNext();) {
      Op elem = (Op) it.next();
      sb.append(" { ");
      elem.visit(this);
      sb.append(" } ");
    }
  }

  @Override
  public void visit(OpConditional opCond) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opCond");
    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opConditional " + opCond.toString());
    Op opleft = opCond.getLeft();
    Op opright = opCond.getRight();
    // Written exactly like OpLeftJoin: the left side is emitted unwrapped, then the right side in
    // OPTIONAL.
    opleft.visit(this);
    sb.append(" OPTIONAL { ");
    opright.visit(this);
    sb.append(" } ");
  }

  @Override
  public void visit(OpDiff opDiff) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opDiff");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpGraph opGraph) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opGraph");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpService opService) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opService");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpDatasetNames dsNames) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: dsNames");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpTable opTable) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opUnit");
    if (log.isDebugEnabled())
      log.debug("semMatchVisit: opTable " + opTable.toString());
    // This is the table unit, from {} queries. We cannot treat {} as a
    // triple.
    if (opTable.isJoinIdentity()) {
      if (log.isDebugEnabled())
        log.debug("semMatchVisit: opTableUnit");
      // so we ignore this; any other table is not sem matchable.
    } else {
      m_bIsSemMatchable = false;
    }
  }

  @Override
  public void visit(OpExt opExt) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: OpExt");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpNull opNull) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opNull");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpLabel opLabel) {
    m_iVisitCount++;

    log.debug("visit: opLabel");
    m_bIsSemMatchable = false;
  }

  /*
   * If have a funct like tb.objVal1=str(tb.objVal2), we need to separate
   * tb.objVal2 out and determine if it is a literal var or resource var, if it
   * is a literal var, we have to short cut.
   */
  private Map supportedOneArgExtFunc = new HashMap();
  private Map supportedTwoArgExtFunc = new HashMap();
  private Map supportedSimpleMap = new HashMap();

  Map getMapForOneArgFunc() {
    return supportedOneArgExtFunc;
  }

  Map getMapForTwoArgFunc() {
    return supportedTwoArgExtFunc;
  }

  Map getMapForSimpleVar() {
    return supportedSimpleMap;
  }

  /**
   * Looking at a sparql text like : <code>
   * 
   * PREFIX orcl:<http://oracle.com/semtech/jena-adaptor/function#>
   * PREFIX usr:<http://oracle.com/semtech/jena-adaptor/ext/user-def-function#>
   * 
   * SELECT ?x ?x1 ?xx3 ?x3 
   *  { 
   *      ?f51238971 <http://example.org/row> "object1" . 
   *      ?f51238971 <http://example.org/column5> ?b_5 . 
   *      ?f51238971 <http://example.org/column6> ?x . 
   *      BIND (usr:func6(?x, 123, "789", "just for fun"^^rdf:XMLLiteral)  as ?x1) .  
   *      ?f51238971 <http://example.org/column8> ?y . 
   *      ?f51238971 <http://example.org/column7> ?z . 
   *      BIND (usr:func(?z, 123)  as ?x3) . 
   *  } 
   * ORDER BY DESC(?x1) ASC(?x3) 
   * </code>
   * 
   */

  /*
   * Getting user def func like 
   *  ((<http://oracle.com/semtech/jena-adaptor/ext/user-def-function#func6> ?x "a" ))
   */
  @Override
  public void visit(OpAssign opAssign) {
    m_iVisitCount++;
    m_iVisitDepth++;

    if (log.isDebugEnabled())
      log.debug("visit: opAssign  depth", Integer.toString(m_iVisitDepth));

    // The sub op is walked first so the pattern feeding the BIND is already in sb. Once it is not
    // sem matchable, no assignment is recorded.
    opAssign.getSubOp().visit(this);
    if (!m_bIsSemMatchable) {
      log.debug("visit: opAssign sub op is not sem matchable");
      return;
    }
    VarExprList vel = opAssign.getVarExprList();
    if (vel != null) {
      if (log.isDebugEnabled())
        log.debug("visit: opAssign getVarExprList = ",
            opAssign.getVarExprList().toString());
      for (Iterator it = vel.getVars().iterator(); it.hasNext();) {
        Var var = (Var) it.next();
        Expr exp = vel.getExpr(var);
        if (log.isDebugEnabled()) {
          log.debug("visit: opAssign: var ", var.toString() + " => "
              + exp.toString());
          log.debug("visit: opAssign: var ", var.toString() + " => "
              + exp.getClass().getName());
        }
        // The key is var.toString() (e.g. "?n"), while the value is the bare name from
        // getVarName() (e.g. "n").
        if (exp instanceof ExprVar) {
          // some statements:
          // (assign (?n ?/e ) (table unit))
          // (assign (?n ~/e ) (table unit))
          // (assign (?n ?n ) (table unit))
          supportedSimpleMap.put(var.toString(), exp.getVarName());
        } else if (exp.isFunction()) {
          ExprFunction ef = exp.getFunction();
          String uri = ef.getFunctionIRI();
          if (log.isDebugEnabled())
            log.debug("visit: opAssign: exp is function, uri = ", uri);
          if (uri != null
              && OracleRepeatApply.m_hsSupportedOneArgExtFunc.contains(uri)) {
            // A wrong argument count throws, failing the whole query instead of falling back to
            // ARQ the way an unknown function does.
            if (ef.numArgs() != 1) {
              throw new JenaException(
                  "Incorrect number of arguments (should be a single plain variable) send to function "
                      + ef.getFunctionIRI());
              // "BIND(func?(tb.col1) as ?value)"
              // we only accept function with at most 1 arguments
            }
            // the argument must be a simple variable (ExprVar),
            // otherwise an error is thrown and the function won't execute
            Expr expParam = ef.getArg(1);
            if (log.isDebugEnabled())
              log.debug("visit: opAssign: supported one arg uri, arg = ",
                  expParam.toString());
            if (expParam instanceof ExprVar) {
              supportedOneArgExtFunc.put(var.toString(), ef);
            } else {
              throw new JenaException(
                  "Incorrect number of arguments (should be a single plain variable) send to function "
                      + ef.getFunctionIRI());
            }
          } else if (uri != null
              && OracleRepeatApply.m_hsSupportedTwoArgExtFunc.contains(uri)) {
            log.debug("visit: opAssign: supported two arg uri");
            if (ef.numArgs() != 2) {
              throw new JenaException(
                  "Incorrect number of arguments (should be two plain variables) send to function "
                      + ef.getFunctionIRI());
              // "BIND(func?(tb.col1, tb2.col3) as ?value)"
              // we only accept function with at most 2 arguments
            }
            // SEM_MATCH's projection reads no two-argument function: leave it to ARQ to solve
            m_bIsSemMatchable = false;
            break; // break from for loop
          } else if (uri != null
              && uri
                  .startsWith("http://oracle.com/semtech/jena-adaptor/ext/user-def-function#")) {
            log.debug("visit: opAssign: user defined func");
            if (ef.numArgs() == 1) {
              supportedOneArgExtFunc.put(var.toString(), ef);
            } else if (ef.numArgs() == 2) {
              // Index 2 is the second argument. Only a string constant there keeps a two-argument
              // user function in the one-arg map.
              Expr expParam2 = ef.getArg(2);
              if (log.isDebugEnabled()) {
                log.debug("visit: opAssign: arg2 = ", expParam2.toString());
                log.debug("visit: opAssign: arg2 class = ", expParam2
                    .getClass().getName());
              }
              if (expParam2 instanceof NodeValueString) {
                // a string second argument is a parameter of a single
                // arg function
                supportedOneArgExtFunc.put(var.toString(), ef);
              } else
                throw new JenaException("Not supported for this usage of "
                    + ef.getFunctionIRI());
            } else {
              throw new JenaException("Not supported for this usage of "
                  + ef.getFunctionIRI());
            }
          } else {
            log.debug("visit: opAssign: non supported uri");
            // we don't support any other functions at the moment.
            // leave everything to ARQ to solve
            m_bIsSemMatchable = false;
            // Leaving the loop skips the remaining assignments, but entries already put in the
            // maps for earlier vars stay.
            break; // break from for loop
          }
        } else {
          m_bIsSemMatchable = false;
          break; // break from for loop
        }
      }
    }
    // only single variable assignments and supported func:(vars) remain
    // sem matchable
    if (log.isDebugEnabled())
      log.debug("visit: opAssign sem_matchable ",
          (m_bIsSemMatchable ? "true" : "false"));
  }

  @Override
  public void visit(OpList opList) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opList");
    m_bIsSemMatchable = false;
  }

  List<SortCondition> orderByExpr = new ArrayList<SortCondition>();

  @Override
  public void visit(OpOrder opOrder) {
    m_iVisitCount++;
    if (log.isDebugEnabled()) {
      log.debug("visit: opOrder");
      log.debug("visit: opOrder depth ", Integer.toString(m_iVisitDepth));
    }
    // OpOrder does not increment the depth itself, so an order above the top project sees 0, and
    // one just below it sees 1. Either passes this check.
    if (m_iVisitDepth > 1) {
      // order by can be at very first once. In the inner selects, we will
      // not support order by
      //
      m_bIsSemMatchable = false;
      return; // so we don't walk the whole tree.
    }
    // The flag is set before the sub op is walked, so it stays true even if the walk below clears
    // m_bIsSemMatchable. Sort conditions are collected only after the sub op returns.
    bHasOrderBy = true;
    opOrder.getSubOp().visit(this);
    List<SortCondition> conditions = opOrder.getConditions();
    for (int i = 0; i < conditions.size(); i++) {
      orderByExpr.add(conditions.get(i));
    }
  }

  private boolean m_bDistinct = false;

  boolean hasDistinct() {
    return m_bDistinct;
  }

  @Override
  public void visit(OpDistinct opDistinct) {
    m_iVisitCount++;

    // distinct can be at multiple levels.
    log.debug("visit: opDistinct");
    if (log.isDebugEnabled())
      log.debug("visit: opDistinct ", opDistinct.toString());
    opDistinct.getSubOp().visit(this);
    // Set after the sub op is walked and at any level, so a DISTINCT in a nested part marks the
    // whole query as distinct.
    m_bDistinct = true;
  }

  @Override
  public void visit(OpReduced opReduced) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opReduced");
    m_bIsSemMatchable = false;
  }

  @Override
  public void visit(OpSlice opSlice) {
    m_iVisitCount++;

    if (log.isDebugEnabled()) {
      log.debug("visit: opSlice ", opSlice.toString());
      log.debug("visit: opSlice depth ", Integer.toString(m_iVisitDepth));
    }
    // Only the nesting is checked here; no LIMIT or OFFSET text is appended to sb.
    if (m_iVisitDepth > 1) {
      // limit/offset is only supported at the top level, not in inner
      // selects like
      // select x
      // where { { select x where { ?x ?y ?z } limit 2 } }.
      m_bIsSemMatchable = false;
      return; // so we don't walk the whole tree.
    }
    opSlice.getSubOp().visit(this);

  }

  @Override
  public void visit(OpGroupAgg opGroupAgg) {
    m_iVisitCount++;
    m_iVisitDepth++;

    log.debug("visit: opGroupAgg");
    m_bIsSemMatchable = false;
  }

  int m_iModelID = 0;

  /**
   * Constructor: Constructor of OpToSemMatchVisitor
   */
  private OpToSemMatchVisitor(int iModelID) {
    log.debug("visit: constructor. new visit...............................");
    m_iModelID = iModelID;
    m_bIsSemMatchable = true;
    sb = new StringBuilder();
    m_htProjectVars = new Hashtable<OpProject, HashSet<String>>();
  }

  public boolean isSemMatchable() {
    return m_bIsSemMatchable;
  }

  /**
   * createInstance: factory method of OpToSemMatchVisitor
   * 
   * @param iModelID
   *          : int
   * @return OpToSemMatchVisitor
   */

  public static OpToSemMatchVisitor createInstance(int iModelID) {
    return new OpToSemMatchVisitor(iModelID);
  }

  /**
   * getSPARQLString: getSPARQLString
   * 
   * @return Object
   */

  public Object getSPARQLString() {
    // This holds only the graph pattern text. ORDER BY comes from generateOrderByClause(), and
    // distinct state comes from hasDistinct().
    return sb.toString();
  }

  HashSet setBlock = new HashSet();
  HashSet setAllowLit = new HashSet();
  HashSet<String> setVarsUsedInTriple = new HashSet<String>();

  private boolean bHasOrderBy = false;

  /**
   * getBgpPatternCount: getBgpPatternCount
   * 
   * @return int
   */

  int getBgpPatternCount() {
    return m_iBgpPatternCount;
  }

  /**
   * appendTripleList: appendTripleList
   * 
   * @param sb
   *          : StringBuilder
   * @param alTriples
   *          : List<Triple>
   * @exception IllegalQueryPatternException
   */
  private void appendTripleList(StringBuilder sb, List<Triple> alTriples)
      throws IllegalQueryPatternException {
    for (int i = 0; i < alTriples.size(); i++) {
      // Counts every triple across all BGPs visited, not the number of BGPs.
      m_iBgpPatternCount++;
      Triple t = alTriples.get(i);
      // Every triple is terminated with " . ", including the last one in the list.
      sb.append(OracleSemQueryPlan.formatTriple(t, m_iModelID)).append(" . ");
      OracleSemQueryPlan.maintainBlockAndAllow(t, setBlock, setAllowLit);
      // collect all vars
      Node subject = t.getSubject();
      Node predicate = t.getPredicate();
      Node object = t.getObject();
      if (OracleSemQueryPlan.isVar(subject)) {
        // Vars are stored in the form formatVar() produces, and repeated vars are kept once
        // because this is a set.
        setVarsUsedInTriple.add(OracleSemQueryPlan.formatVar(subject));
      }
      if (OracleSemQueryPlan.isVar(predicate)) {
        setVarsUsedInTriple.add(OracleSemQueryPlan.formatVar(predicate));
      }
      if (OracleSemQueryPlan.isVar(object)) {
        setVarsUsedInTriple.add(OracleSemQueryPlan.formatVar(object));
      }
    }
  }

  /**
   * getVarsThatCanBeLiterals: getVarsThatCanBeLiterals
   * 
   * @return Set
   */

  Set getVarsThatCanBeLiterals() {
    // This permanently removes the blocked vars from setAllowLit, which generateOrderByClause()
    // also reads. The ORDER BY result therefore depends on whether this method was called first.
    setAllowLit.removeAll(setBlock);
    return setAllowLit;
  }

  /**
   * getVarsUsedInTriples: getVarsUsedInTriples
   * 
   * @return Set
   */

  Set getVarsUsedInTriples() {
    return setVarsUsedInTriple;
  }

  /**
   * hasOrderBy: hasOrderBy
   * 
   * @return boolean
   */

  boolean hasOrderBy() {
    return bHasOrderBy;
  }

  /**
   * generateOrderByClause: generateOrderByClause
   * 
   * @return String
   */

  public String generateOrderByClause() {
    // Uses setAllowLit as it currently stands; see getVarsThatCanBeLiterals() for when blocked
    // vars are removed from it.
    return new OrderByGenerator(setAllowLit, orderByExpr).generateOrderByClause();
  }

}
