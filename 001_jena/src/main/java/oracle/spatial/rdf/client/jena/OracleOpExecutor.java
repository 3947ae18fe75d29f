/*
 * Executes SPARQL algebra operators for ARQ and diverts work to Oracle SQL when the active graph
 * is a GraphOracleSem. On the first operator, executeOp tries to turn the whole tree into one
 * plain SQL query. It vets the tree with a translatability visitor and checks the entailment
 * status, and falls back to the dispatcher if any step fails. The per-operator execute overloads
 * first try a SEM_MATCH translation through buildQueryIterUsingSemMatchVisitor and otherwise build
 * the standard ARQ iterators. Query options are parsed once from special namespace prefixes of the
 * original query and kept here and in an OracleQueryContextParameters, which the package reads
 * through getters.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVisitorByType;
import com.hp.hpl.jena.sparql.algebra.OpWalker;
import com.hp.hpl.jena.sparql.algebra.op.Op0;
import com.hp.hpl.jena.sparql.algebra.op.Op1;
import com.hp.hpl.jena.sparql.algebra.op.Op2;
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
import com.hp.hpl.jena.sparql.algebra.op.OpN;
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
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterAssign;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterDiff;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterDistinct;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterFilterExpr;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterGroup;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterNullIterator;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterPath;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterPlainWrapper;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterProcedure;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterProject;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterReduced;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterRoot;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterSlice;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterSort;
import com.hp.hpl.jena.sparql.engine.main.OpExecutor;
import com.hp.hpl.jena.sparql.engine.main.OpExecutorFactory;
import com.hp.hpl.jena.sparql.engine.main.iterator.QueryIterGraph;
import com.hp.hpl.jena.sparql.engine.main.iterator.QueryIterJoin;
import com.hp.hpl.jena.sparql.engine.main.iterator.QueryIterOptionalIndex;
import com.hp.hpl.jena.sparql.engine.main.iterator.QueryIterService;
import com.hp.hpl.jena.sparql.engine.main.iterator.QueryIterUnion;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.lib.iterator.Iter;
import com.hp.hpl.jena.sparql.path.P_Alt;
import com.hp.hpl.jena.sparql.path.P_Link;
import com.hp.hpl.jena.sparql.path.P_Mod;
import com.hp.hpl.jena.sparql.path.P_Reverse;
import com.hp.hpl.jena.sparql.path.P_Seq;
import com.hp.hpl.jena.sparql.path.Path;
import com.hp.hpl.jena.sparql.path.PathVisitor;
import com.hp.hpl.jena.sparql.procedure.ProcEval;
import com.hp.hpl.jena.sparql.procedure.Procedure;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One executor is built per execution context, so the option state and the first-operator flag
 * belong to a single query execution.
 */
public class OracleOpExecutor extends OpExecutor
{
  static SimpleLog log = SimpleLog.getLog(OracleOpExecutor.class);
  /**
   * True when the active graph was a GraphOracleSem at construction. Every execute overload that
   * tries SEM_MATCH translation first tests this flag.
   */
  boolean bOracle = false;
  /**
   * Starts true and is cleared the first time executeOp runs on an Oracle graph. Nested executeOp
   * calls therefore skip the whole-query SQL attempt.
   */
  boolean isFirstOp;
  /**
   * Holds timeout, DOP, QID and the boolean option flags. Several setters and getters below only
   * delegate to it.
   */
  OracleQueryContextParameters oqcp;
  protected OracleExecutionDispatch dispatcher = null;
  /**
   * Same text as the prefix name that extractUserHint0 and buildExtraHint use literally for the
   * top-level hint.
   */
  static final String TOP_LEVEL_HINT = "ORACLE_SEM_HT_NS";
  /**
   * Same text as the key fragment that extractUserHint0 matches to collect per-BGP hints.
   */
  static final String NESTED_HINT_PREFIX = "ORACLE_SEM_HT_NS_BGP_";

  /**
   * The order matters: oqcp must exist before parseOrgQuery, because every option setter that it
   * calls writes into oqcp. The dispatcher is built last and is handed this executor.
   */
  public OracleOpExecutor(ExecutionContext execCxt)
  {
    super(execCxt);
    log.debug("executeOp: constructor");

    this.oqcp = new OracleQueryContextParameters(execCxt.getContext());
    // Options are parsed only for Oracle graphs. For other graphs the fields keep their initial
    // values.
    if ((execCxt.getActiveGraph() instanceof GraphOracleSem))
      parseOrgQuery();
    this.dispatcher = new OracleExecutionDispatch(this);
    this.isFirstOp = true;
    this.bOracle = (execCxt.getActiveGraph() instanceof GraphOracleSem);
  }

  /**
   * Factory that ARQ can use to create an OracleOpExecutor for each new execution context.
   */
  public static final OpExecutorFactory OracleOpExecFactory = new OpExecutorFactory()
  {
    public OpExecutor create(ExecutionContext execCxt)
    {
      return new OracleOpExecutor(execCxt);
    }
  };

  /**
   * Quad-pattern operators are rejected outright with a JenaException.
   */
  protected QueryIterator execute(OpQuadPattern opQuadPattern, QueryIterator input)
  {
    throw new JenaException("execute/OpQuadPattern");
  }

  /**
   * For Oracle graphs, a SEM_MATCH translation is tried first. A null result means it is not
   * translatable, and evaluation falls through to ARQ's own BGP matching.
   */
  protected QueryIterator execute(OpBGP opBGP, QueryIterator input)
  {
    log.debug("execute: opBGP: ", opBGP);
    if (this.bOracle)
    {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opBGP, input);
      if (semMatchIter != null)
        return semMatchIter;
    }
    else
      log.debug("execute: opBGP on GraphOracleSem");

    QueryIterator qi = super.execute(opBGP, input);
    log.debug("execute: opBGP done");
    return qi;
  }

  /**
   * Tries the SEM_MATCH route for the whole OPTIONAL on Oracle graphs before falling back to the
   * inherited left-join evaluation.
   */
  protected QueryIterator execute(OpLeftJoin opLeftJoin, QueryIterator input)
  {
    log.debug("execute: OpLeftJoin");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opLeftJoin, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    QueryIterator qi = super.execute(opLeftJoin, input);
    log.debug("execute: opLeftJoin done");
    return qi;
  }

    /*---- class CheckSqlTranslatableVisitor START -----------*/
  static class PathChecker
    implements PathVisitor
  {
    boolean isConvertible = true;

    public boolean isConvertible() {
      return this.isConvertible;
    }

    /**
     * A single link is always acceptable, so there is nothing to record.
     */
    public void visit(P_Link link)
    {
    }

    /**
     * An alternative is accepted only when the left side is a plain link and the right side is a
     * link or another alternative. Only a right-hand alternative is descended into, so nesting is
     * checked along the right spine only.
     */
    public void visit(P_Alt alt) {
      if (!(alt.getLeft() instanceof P_Link)) {
        this.isConvertible = false;
      }
      if (!(alt.getRight() instanceof P_Link))
        if (!(alt.getRight() instanceof P_Alt))
          this.isConvertible = false;
        else
          alt.getRight().visit(this);
    }

    /**
     * Same rule as for alternatives: a link on the left, and a link or a further sequence on the
     * right. Only the right-hand sequence is visited recursively.
     */
    public void visit(P_Seq seq)
    {
      if (!(seq.getLeft() instanceof P_Link)) {
        this.isConvertible = false;
      }
      if (!(seq.getRight() instanceof P_Link))
        if (!(seq.getRight() instanceof P_Seq)) {
          this.isConvertible = false;
        }
        else
          seq.getRight().visit(this);
    }

    /**
     * A modified path whose sub path is itself a modified path is refused. The sub path is still
     * visited so its own shape is checked too.
     */
    public void visit(P_Mod mod)
    {
      if ((mod.getSubPath() instanceof P_Mod)) {
        this.isConvertible = false;
      }
      mod.getSubPath().visit(this);
    }

    /**
     * Only a reversed single link is acceptable. The sub path is visited afterwards either way.
     */
    public void visit(P_Reverse reverse) {
      if (!(reverse.getSubPath() instanceof P_Link)) {
        this.isConvertible = false;
      }
      reverse.getSubPath().visit(this);
    }
  }

  /**
   * Walks an algebra tree by hand, since each visit method recurses into children itself, and
   * clears isConvertible on the first unsupported shape. visitCount counts visited operators other
   * than DISTINCT and SLICE and is used to detect a PROJECT that is not at the top.
   */
  private static class CheckSqlTranslatableVisitor extends OpVisitorByType
  {
    boolean isConvertible = true;
    int pathsCount = 0;
    int visitCount = 0;

    public boolean isConvertible()
    {
      return this.isConvertible;
    }

    /**
     * Leaf operators: any type outside the allowed list ends convertibility. A path leaf is also
     * counted and checked with a fresh PathChecker.
     */
    protected void visit0(Op0 op)
    {
      log.debug("visit0 ");
      this.visitCount += 1;

      if (!isAllowed(op)) {
        this.isConvertible = false;
      } else if ((op instanceof OpPath)) {
        this.pathsCount += 1;
        Path path = ((OpPath)op).getTriplePath().getPath();
        PathChecker pathChecker = new PathChecker();
        path.visit(pathChecker);
        if (!pathChecker.isConvertible())
          this.isConvertible = false;
      }
    }

    protected void visit1(Op1 op)
    {
      log.debug("visit1 ");

      // DISTINCT and SLICE are not counted, so they may wrap the top-level PROJECT. For example,
      // Slice(Project(BGP)) reaches PROJECT with visitCount 1 and passes, but Order(Project(BGP))
      // reaches it with visitCount 2 and is refused.
      if ((!(op instanceof OpDistinct)) && 
        (!(op instanceof OpSlice)))
      {
        this.visitCount += 1;
      }

      // visitCount has already been incremented for this PROJECT, so a value above 1 means another
      // counted operator lies above it.
      if (((op instanceof OpProject)) && (this.visitCount > 1)) {
        this.isConvertible = false;
        log.debug("CheckSqlTranslatable: nested PROJECT discovered, query not translatable");
        return;
      }
      if (!isAllowed(op))
        this.isConvertible = false;
      else
        op.getSubOp().visit(this);
    }

    /**
     * Binary operators: an OPTIONAL whose right side is itself an OPTIONAL, while its left side is
     * not, is refused before its children are visited. Otherwise both sides are checked in
     * left-then-right order.
     */
    protected void visit2(Op2 op)
    {
      log.debug("visit2 ");

      this.visitCount += 1;

      if (isLeftJoin(op)) {
        Op left = op.getLeft();

        if ((isLeftJoin(op.getRight())) && (!isLeftJoin(left))) {
          log.debug("CheckSqlTranslatable: nested OPTIONAL discovered, query not translatable");

          this.isConvertible = false;
          return;
        }
      }
      if (!isAllowed(op)) {
        this.isConvertible = false;
      } else {
        op.getLeft().visit(this);
        op.getRight().visit(this);
      }
    }

    private boolean isLeftJoin(Op op) {
      return ((op instanceof OpConditional)) || ((op instanceof OpLeftJoin));
    }

    /**
     * Extension operators are counted but never descended into. Since OpExt is not in the allowed
     * list, the flag is always cleared here.
     */
    protected void visitExt(OpExt opExt) {
      log.debug("visitExt: start");

      this.visitCount += 1;

      if (!isAllowed(opExt))
        this.isConvertible = false;
    }

    /**
     * N-ary operators such as sequences are refused unless allowed, and otherwise each element is
     * checked in turn.
     */
    protected void visitN(OpN opN)
    {
      this.visitCount += 1;

      if (!isAllowed(opN))
        this.isConvertible = false;
      else
        for (Op subOp : opN.getElements())
          subOp.visit(this);
    }

    public int getPathCount()
    {
      return this.pathsCount;
    }

    /**
     * The nine operator types the pure-SQL generator accepts. Any other type anywhere in the
     * visited tree makes the query untranslatable.
     */
    private boolean isAllowed(Op op)
    {
      return ((op instanceof OpProject)) || ((op instanceof OpBGP)) || ((op instanceof OpConditional)) || ((op instanceof OpLeftJoin)) || ((op instanceof OpPath)) || ((op instanceof OpSequence)) || ((op instanceof OpSlice)) || ((op instanceof OpOrder)) || ((op instanceof OpDistinct));
    }
  }
    /*---- class CheckSqlTranslatableVisitor END -----------*/


  public QueryIterator executeOp(Op op, QueryIterator input)
  {
    // Only the first call on an Oracle graph attempts whole-query SQL. Every other call, and every
    // fallback, goes to the dispatcher.
    log.debug("executeOp: Op");

    if (((this.execCxt.getActiveGraph() instanceof GraphOracleSem)) && (this.isFirstOp)) {
      // Cleared before any work is done, so that operators the dispatcher executes recursively do
      // not repeat this attempt.
      this.isFirstOp = false;
      if (log.isDebugEnabled()) {
        log.debug("executeOp: First Op: ", op.toString());
      }
      GraphOracleSem graph = (GraphOracleSem)this.execCxt.getActiveGraph();

      // When the global parameter enables it, a structural pre-check can reject the tree and send
      // it straight to the dispatcher.
      if (Parameters.getInstance().useNestedOpCheckVisitor()) {
        OracleNestedOpCheckVisitor nestedOpCheckVisitor = OracleNestedOpCheckVisitor.createInstance();
        OpWalker.walk(op, nestedOpCheckVisitor);
        if (!nestedOpCheckVisitor.isStructureSemMatchable(op)) {
          log.debug("executeOp: OracleNestedOpCheckVisitor says that it is not sem_matchable");
          return this.dispatcher.exec(op, input);
        }
      }

      // Pure SQL needs all of these: the plain-SQL option not disabled by the query, the Jena
      // executor not requested, the tree passing CheckSqlTranslatableVisitor, and the global
      // optimized-optional parameter on.
      if ((!getDisablePlainSqlOpt()) && (!getUseJenaExecutor()) && 
        (isPureSqlTranslatable(op)) && (Parameters.getInstance().useOptimizedOptional()))
      {
        log.debug("executeOp: query is translatable to pure sql!");
        Attachment attachment = graph.getAttachment();
        // Entailment status matters only when the attachment includes a rulebase. When the query
        // options allow invalid results, the check is skipped entirely.
        if ((attachment != null) && (attachment.hasAnyRulebase())) {
          log.debug("executeOp: check entailment status");

          if ((attachment.getQueryOptions() != null) && 
            (attachment.getQueryOptions().allowQueryInvalid()))
          {
            log.debug("executeOp: query invalid is allowed, skip checking");
          }
          else try {
              // With batching on, pending adds and deletes are flushed first, so the status query
              // sees the current data.
              if (graph.getBatchSize() > 1) {
                if (graph.getAddPerformed()) {
                  graph.flushAdd();
                }
                if (graph.getDeletePerformed()) {
                  graph.flushDelete();
                }
              }
              int status = graph.getStatusForEntailedGraph();
              // 8988 passes, 8989 is incomplete, 8990 is invalid, any other status means no entailment
              if (status != GraphOracleSem.VALID_ENTAILMENT) {
                // An incomplete status throws unless the query options allow incomplete results.
                // Any status that is neither valid, incomplete nor invalid throws
                // NoEntailmentException, whatever the options say.
                if (status == GraphOracleSem.INCOMPLETE_ENTAILMENT) {
                  if ((attachment.getQueryOptions() == null) || 
                    (!attachment.getQueryOptions().allowQueryIncomplete()))
                  {
                    log.debug("executeOp: incomplete status");
                    throw new JenaException(new IncompleteStatusException("Entailment status incomplete"));
                  }
                } else {
                  if (status != GraphOracleSem.INVALID_ENTAILMENT) {
                    log.debug("executeOp: no entailment");
                    throw new JenaException(new NoEntailmentException("No entailment found"));
                  }
                  if ((attachment.getQueryOptions() == null) || 
                    (!attachment.getQueryOptions().allowQueryInvalid())) {
                    log.debug("executeOp: invalid status");
                    throw new JenaException(new InvalidStatusException("Entailment status invalid"));
                  }
                }
              }
            } catch (SQLException sqle) {
              log.debug("executeOp: error checking status");
              throw new JenaException("Error in checking status ", sqle);
            }
        }

        // The generator produces the SQL text, the projected variables and the bind values for one
        // statement.
        OuterGenerator generator = new OuterGenerator(graph, this);
        try
        {
          StringBuilder sql = generator.generateSQL(op);
          Var[] projVars = generator.getProjVars().toArray(new Var[0]);

          // The guide needs one entry per projected variable. It must be set before
          // buildSemIterator, which copies getGuide() into the iterator.
          setGuide(buildGuide(projVars));
          // This overload drains and closes the input iterator, and keeps its last binding as the
          // iterator's initial binding.
          OracleSemIterator semIterator = buildSemIterator(graph, input, sql, getQID(), generator.getBinds());
          return new OracleLeanQueryIter(this.execCxt, semIterator, projVars);
        } catch (NoEntailmentException e) {
          log.debug("executeOp: hint NoEntailmentException");
          throw new JenaException(e);
        } catch (IncompleteStatusException e) {
          log.debug("executeOp: hint IncompleteStatusException");
          throw new JenaException(e);
        } catch (InvalidStatusException e) {
          log.debug("executeOp: hint InvalidStatusException");
          throw new JenaException(e);
        } catch (Exception e) {
          // An SQLException with error code 1013 is reported as "Query execution Time out". Any
          // other exception is only logged, and execution falls back to the dispatcher.
          if (((e instanceof SQLException)) && (
            ((SQLException)e).getErrorCode() == 1013))
          {
            log.debug("executeOp: SQL  time out", e);
            throw new JenaException("Query execution Time out");
          }
          log.debug("executeOp: plain SQL exception = ", e);
        }

        return this.dispatcher.exec(op, input);
      }

      log.debug("executeOp: do not translate query to pure sql! plain sql done ", Boolean.toString(this.oqcp.getPlainSqlHappened()));
    }

    return this.dispatcher.exec(op, input); }

  /**
   * Only the number of variables matters: each one gets the same CONST_FIVE_COL entry. For three
   * projected variables the guide is three identical entries.
   */
  private List<String> buildGuide(Var[] vars) {
    ArrayList guide = new ArrayList();
    for (Var var : vars) {
      guide.add(OracleSemQueryPlan.CONST_FIVE_COL);
    }
    return guide;
  }

  /**
   * A fresh visitor is needed per call, because its flag and counters only accumulate.
   */
  private boolean isPureSqlTranslatable(Op op)
  {
    CheckSqlTranslatableVisitor visitor = new CheckSqlTranslatableVisitor();
    op.visit(visitor);
    return visitor.isConvertible();
  }

  /**
   * A single triple is treated as a one-triple BGP, so it also gets the SEM_MATCH attempt in the
   * BGP overload.
   */
  protected QueryIterator execute(OpTriple opTriple, QueryIterator input)
  {
    log.debug("execute: OpTriple");
    return execute(opTriple.asBGP(), input);
  }

  /**
   * Paths are always evaluated by ARQ here, even on Oracle graphs.
   */
  protected QueryIterator execute(OpPath opPath, QueryIterator input)
  {
    log.debug("execute: OpPath");
    return new QueryIterPath(opPath.getTriplePath(), input, this.execCxt);
  }

  /**
   * The sub-operator is executed first, and the procedure is applied to each of its results.
   */
  protected QueryIterator execute(OpProcedure opProcedure, QueryIterator input)
  {
    log.debug("execute: OpProcedure");
    Procedure procedure = ProcEval.build(opProcedure, this.execCxt);
    QueryIterator qIter = executeOp(opProcedure.getSubOp(), input);
    return new QueryIterProcedure(qIter, procedure, this.execCxt);
  }

  protected QueryIterator execute(OpPropFunc opPropFunc, QueryIterator input)
  {
    log.debug("execute: OpPropFunc");
    Procedure procedure = ProcEval.build(opPropFunc.getProperty(), opPropFunc.getSubjectArgs(), opPropFunc.getObjectArgs(), this.execCxt);
    QueryIterator qIter = executeOp(opPropFunc.getSubOp(), input);
    return new QueryIterProcedure(qIter, procedure, this.execCxt);
  }

  /**
   * On fallback, the right side is evaluated against a fresh root rather than the incoming
   * bindings. The two streams are then joined.
   */
  protected QueryIterator execute(OpJoin opJoin, QueryIterator input)
  {
    log.debug("execute: OpJoin");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opJoin, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    QueryIterator left = executeOp(opJoin.getLeft(), input);
    QueryIterator right = executeOp(opJoin.getRight(), root());
    return new QueryIterJoin(left, right, this.execCxt);
  }

  protected QueryIterator execute(OpSequence opSequence, QueryIterator input)
  {
    log.debug("execute: OpSequence");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opSequence, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }

    // Each element is fed the output of the one before, so the bindings thread through the
    // sequence in order. An empty sequence returns the input unchanged.
    QueryIterator qIter = input;
    for (Iterator iter = opSequence.iterator(); iter.hasNext(); ) {
      Op subOp = (Op)iter.next();
      qIter = executeOp(subOp, qIter);
    }
    return qIter;
  }

  protected QueryIterator execute(OpConditional opConditional, QueryIterator input)
  {
    log.debug("execute: OpConditional");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opConditional, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    // The left side is evaluated normally, and QueryIterOptionalIndex evaluates the right operator
    // for each left row.
    QueryIterator qIter = executeOp(opConditional.getLeft(), input);
    return new QueryIterOptionalIndex(qIter, opConditional.getRight(), this.execCxt);
  }

    /*---- hint START -----------*/
  private boolean m_bUseHint = false;

  boolean getUseHint() {
    return this.m_bUseHint || Parameters.getInstance().getAlwaysOrdered();
  }

  void setUseHint(boolean useHint) {
    this.m_bUseHint = useHint;
  }

  /**
   * Set to true when a SEM_MATCH translation found DISTINCT. It is never reset to false, and
   * parseOrgQuery reads it when deciding skipClob.
   */
  private boolean m_bUseDistinct = false;

  boolean getUseDistinct() {
    return this.m_bUseDistinct;
  }

  void setUseDistinct(boolean useDistinct) {
    this.m_bUseDistinct = useDistinct;
  }

  /**
   * Additional-predicate text parsed from the query prefixes. getAP hides it, returning null, when
   * the global parameter disallows it.
   */
  private String m_szAP = null;

  void setAP(String ap) {
    this.m_szAP = ap;
  }

  String getAP() {
    if (!Parameters.getInstance().allowAP()) {
      log.debug("getAP: AP disallowed. return null instead");
      return null;
    }

    return this.m_szAP;
  }

  void setTimeOut(int timeOut)
  {
    this.oqcp.setTimeOut(timeOut);
  }

  int getTimeOut() {
    return this.oqcp.getTimeOut();
  }

  void setDOP(int dop)
  {
    this.oqcp.setDOP(dop);
  }

  int getDOP()
  {
    return this.oqcp.getDOP();
  }

  void setQID(long qid)
  {
    this.oqcp.setQID(qid);
  }

  long getQID()
  {
    return this.oqcp.getQID();
  }

  void setAllowdup(boolean allowdup)
  {
    this.oqcp.setAllowdup(allowdup);
  }

  boolean getAllowdup()
  {
    return this.oqcp.getAllowdup();
  }

  void setSkipClob(boolean skipClob)
  {
    this.oqcp.setSkipClob(skipClob);
  }

  boolean getSkipClob()
  {
    return this.oqcp.getSkipClob();
  }

  void setInfOnly(boolean infOnly)
  {
    this.oqcp.setInfOnly(infOnly);
  }

  boolean getInfOnly()
  {
    return this.oqcp.getInfOnly();
  }

  void setDisableRewrite(boolean disableRewrite)
  {
    this.oqcp.setDisableRewrite(disableRewrite);
  }

  boolean getDisableRewrite()
  {
    return this.oqcp.getDisableRewrite();
  }

  void setDisablePlainSqlOpt(boolean disablePlainSqlOpt)
  {
    this.oqcp.setDisablePlainSqlOpt(disablePlainSqlOpt);
  }

  boolean getDisablePlainSqlOpt()
  {
    return this.oqcp.getDisablePlainSqlOpt();
  }

  void setUseJenaExecutor(boolean useJenaExecutor)
  {
    this.oqcp.setUseJenaExecutor(useJenaExecutor);
  }

  boolean getUseJenaExecutor()
  {
    return this.oqcp.getUseJenaExecutor();
  }

  /**
   * Like the hint flag, getUseOrdered is also true whenever the global always-ordered parameter is
   * on.
   */
  boolean m_bOrderedHint = false;

  void setUseOrdered(boolean useOrdered) {
    this.m_bOrderedHint = useOrdered;
    if (log.isDebugEnabled())
      log.debug("setUseOrdered : ", Boolean.valueOf(useOrdered));
  }

  boolean getUseOrdered()
  {
    return this.m_bOrderedHint || Parameters.getInstance().getAlwaysOrdered();
  }

  /**
   * Replaces the whole map, so parseOrgQuery starts with an empty one and later swaps in the
   * extracted hints.
   */
  void setGeneralHint(Map<String, String> generalHint) {
    log.debug("setGeneralHint: hint = ", generalHint);
    this.m_mapGeneralHint = generalHint;
  }

  Map<String, String> m_mapGeneralHint = new HashMap();

  Map<String, String> getGeneralHint()
  {
    return this.m_mapGeneralHint;
  }

  /**
   * Builds the options text appended to generated queries. For example, with ordering on,
   * tableCount 3 and no other options, the result is " HINT0={ LEADING(t0 t1 t2 ) } ".
   */
  String buildExtraHint(int tableCount)
  {
    StringBuilder hint = new StringBuilder();

    // The HINT0 block is written only if ordering is requested or some user hint exists. Ordering
    // adds a LEADING list, and the top-level user hint is copied in afterwards.
    if ((getUseOrdered()) || (!getGeneralHint().isEmpty())) {
      hint.append(" HINT0={");

      if (getUseOrdered()) {
        // A count of zero or less gets a fixed LEADING list of t0 through t16 in place of a
        // computed one.
        if (tableCount <= 0)
          hint.append(" LEADING(t0 t1 t2 t3 t4 t5 t6 t7 t8 t9 t10 t11 t12 t13 t14 t15 t16) ");
        else {
          hint.append(" LEADING(");
          for (int i = 0; i < tableCount; i++) {
            hint.append("t").append(Integer.toString(i)).append(" ");
          }
          hint.append(") ");
        }

      }

      if (getGeneralHint().get("ORACLE_SEM_HT_NS") != null) {
        hint.append(" ").append(getGeneralHint().get("ORACLE_SEM_HT_NS")).append(" ");
      }

      hint.append("} ");
    }

    // These flags are added after the HINT0 block whether or not it was written.
    if (getAllowdup()) {
      hint.append(" ALLOW_DUP=T ");
    }
    if (getInfOnly())
      hint.append(" INF_ONLY=T ");
    if (getDisableRewrite()) {
      hint.append(" REWRITE=F ");
    }
    if (log.isDebugEnabled()) {
      log.debug("buildExtraHint: ", hint.toString());
    }
    return hint.toString();
  }

  /**
   * Guards parseOrgQuery, so later calls return at once and the options are parsed only once per
   * executor.
   */
  boolean bOriginalQueryParsed = false;

  /**
   * Reads options from reserved namespace prefixes of the query in the context. Every option is
   * first reset to its default, then overridden by what the prefixes contain.
   */
  private void parseOrgQuery()
  {
    if (this.bOriginalQueryParsed) {
      return;
    }

    this.bOriginalQueryParsed = true;

    // The current query is taken from the execution context, and its prefix mapping carries the
    // options.
    Query query = (Query)this.execCxt.getContext().get(ARQConstants.sysCurrentQuery);

    if (Parameters.getInstance().isVerboseDebugOn()) {
      log.debug("parseOrgQuery: original query ", query.toString());
    }

    PrefixMapping prefixMapping = query.getPrefixMapping();
    if (log.isDebugEnabled()) {
      log.debug("parseOrgQuery: pm = ", prefixMapping.toString());
    }

    setUseOrdered(false);
    setGeneralHint(new HashMap());
    setUseHint(false);
    setTimeOut(0);
    setDOP(1);
    setQID(0L);
    setAP(null);
    setAllowdup(false);
    setSkipClob(false);
    setUseJenaExecutor(false);
    setInfOnly(false);
    setDisableRewrite(false);
    setDisablePlainSqlOpt(false);

    String str = prefixMapping.getNsPrefixURI("ORACLE_SEM_FS_NS");

    if (str != null)
    {
      // Lower-cased so the keywords match in any case. Each test is a plain substring search, so,
      // for example, any text containing "ordered" turns ordering on.
      str = str.toLowerCase();
      log.debug("parseOrgQuery: content ", str);
      if (str.indexOf("ordered") >= 0) {
        setUseOrdered(true);
        setUseHint(true);
      }

      if (str.indexOf("result_cache") >= 0) {
        setUseResultCache(true);
        setUseHint(true);
      }

      if (str.indexOf("allow_dup=t") >= 0) {
        setAllowdup(true);
      }

      if (str.indexOf("skip_clob=t") >= 0) {
        setSkipClob(true);
      }

      if (str.indexOf("jena_executor") >= 0) {
        setUseJenaExecutor(true);
      }

      if (str.indexOf("inf_only") >= 0) {
        setInfOnly(true);
      }

      if (str.indexOf("rewrite=f") >= 0) {
        setDisableRewrite(true);
      }

      if (str.indexOf("plain_sql_opt=f") >= 0) {
        setDisablePlainSqlOpt(true);
      }

      int i = 0;
      // Reads the digits that follow "timeout=". For "timeout=30,dop=4" the digits are "30". If
      // none follow, the digits are empty, parseInt throws, the error is swallowed, and the
      // timeout stays 0.
      if ((i = str.indexOf("timeout=")) >= 0) {
        char[] chars = str.substring(i + 8).toCharArray();
        StringBuilder digits = new StringBuilder();
        int end = 0;
        while ((end < chars.length) && 
          (chars[end] >= '0') && (chars[end] <= '9')) {
          digits.append(chars[end]);
          end++;
        }

        if (log.isDebugEnabled()) {
          log.debug("parseOrgQuery: timeout ", digits.toString());
        }
        try
        {
          setTimeOut(Integer.parseInt(digits.toString()));
        }
        catch (Exception e)
        {
        }
      }

      int j = 0;
      // Same digit scan after "dop=". A missing or unparsable number leaves the DOP at the default
      // of 1.
      if ((j = str.indexOf("dop=")) >= 0) {
        char[] chars = str.substring(j + 4).toCharArray();
        StringBuilder digits = new StringBuilder();
        int end = 0;
        while ((end < chars.length) && 
          (chars[end] >= '0') && (chars[end] <= '9')) {
          digits.append(chars[end]);
          end++;
        }

        if (log.isDebugEnabled()) {
          log.debug("parseOrgQuery: DOP ", digits.toString());
        }
        try
        {
          setDOP(Integer.parseInt(digits.toString()));
        }
        catch (Exception e)
        {
        }
      }

      int k = 0;
      // Same digit scan after "qid=", parsed as a long. Without one the QID stays 0, which later
      // picks the executeQuery overload without a QID.
      if ((k = str.indexOf("qid=")) >= 0) {
        char[] chars = str.substring(k + 4).toCharArray();
        StringBuilder digits = new StringBuilder();
        int end = 0;
        while ((end < chars.length) && 
          (chars[end] >= '0') && (chars[end] <= '9')) {
          digits.append(chars[end]);
          end++;
        }

        if (log.isDebugEnabled()) {
          log.debug("parseOrgQuery: QID ", digits.toString());
        }
        try
        {
          setQID(Long.parseLong(digits.toString()));
        }
        catch (Exception e)
        {
        }
      }
    }

    // User hints replace the general hint map only when at least one was found, and then also turn
    // on the hint flag.
    Map userHints = extractUserHint0(prefixMapping);
    if (!userHints.isEmpty()) {
      setGeneralHint(userHints);
      setUseHint(true);
    }

    str = prefixMapping.getNsPrefixURI("ORACLE_SEM_AP_NS");

    if (str != null) {
      log.debug("parseOrgQuery: additional predicate content ", str);
      // Commas become spaces, and the text after the first '#' is kept. With no '#', indexOf gives
      // -1, so the whole string is kept. Any "%25" is then turned back into "%".
      String spaced = str.replaceAll(",", " ");

      str = spaced.substring(spaced.indexOf("#", 0) + 1);
      if (str.indexOf("%") >= 0)
        str = str.replaceAll("%25", "%");
      if (log.isDebugEnabled()) {
        log.debug("parseOrgQuery: content (after escape) ", str);
      }
      if (str.trim().length() > 0)
        setAP(str);
    }
    // A URL-encoded variant of the additional predicate. When both prefixes are present, this one
    // is read last and takes effect if its text is non-blank.
    str = prefixMapping.getNsPrefixURI("ORACLE_SEM_UEAP_NS");

    if (str != null) {
      try {
        str = URLDecoder.decode(str, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        log.debug("parseOrgQuery: exception when decoding", e);
        // If UTF-8 decoding is unsupported, the value becomes "#", which leaves empty text, so the
        // predicate is not set.
        str = "#";
      }
      str = str.substring(str.indexOf("#", 0) + 1);
      log.debug("parseOrgQuery: additional predicate content (URL decoded)", str);
      if (str.trim().length() > 0) {
        setAP(str);
      }
    }
    // CLOB fetching is skipped when distinct, hints, the query's own skip_clob option or the
    // global parameter call for it.
    boolean skipClob = (getUseDistinct()) || (getUseHint()) || 
      (getSkipClob()) || (Parameters.getInstance().isSkipClob());
    if (log.isDebugEnabled()) {
      log.debug("parseOrgQuery: pass on skip clob to the context ", Boolean.toString(skipClob));
    }
    setSkipClob(skipClob);
  }

  private boolean m_bResultCache = false;

  void setUseResultCache(boolean useResultCache) {
    this.m_bResultCache = useResultCache; } 
  boolean getUseResultCache() { return this.m_bResultCache; } 
    /*---- hint END -----------*/

  private QueryIterator buildQueryIterUsingSemMatchVisitor(Op op, QueryIterator input)
  {
    // Returns null whenever SEM_MATCH translation is not used, which tells the calling execute
    // overload to fall back to ARQ evaluation.
    if (log.isDebugEnabled()) {
      log.debug("buildQueryIterUsingSemMatchVisitor: input class ", input.getClass().getName());
    }

    // The query's jena_executor option, or the global optimized-executor parameter being off,
    // disables translation entirely.
    if ((getUseJenaExecutor()) || (!Parameters.getInstance().useOptimizedExecutor()))
    {
      log.debug("buildQueryIterUsingSemMatchVisitor: use jena logic");
      return null;
    }

    if (log.isDebugEnabled()) {
      log.debug("buildQueryIter: now trying visit OP for translation ", op.getClass().getName());
    }

    if (Parameters.getInstance().useNestedOpCheckVisitor()) {
      OracleNestedOpCheckVisitor nestedOpCheckVisitor = OracleNestedOpCheckVisitor.createInstance();
      OpWalker.walk(op, nestedOpCheckVisitor);
      if (!nestedOpCheckVisitor.isStructureSemMatchable(op)) {
        log.debug("buildQueryIter: OracleNestedOpCheckVisitor says that it is not sem_matchable");
        return null;
      }
    }

    GraphOracleSem graph = (GraphOracleSem)this.execCxt.getActiveGraph();

    // The visitor is built for the graph's model ID and records whether the tree is
    // SEM_MATCH-able.
    OpToSemMatchVisitor semMatchVisitor = OpToSemMatchVisitor.createInstance(graph.getModelID());
    try {
      // An IllegalQueryPatternException inside a JenaException means the pattern can match
      // nothing, so the input is closed and an empty result iterator is returned. Any other
      // JenaException is caught here without action, and isSemMatchable then decides.
      op.visit(semMatchVisitor); } catch (JenaException e) {
      if (e.getCause() != null) {
        if ((e.getCause() instanceof IllegalQueryPatternException)) {
          if (log.isDebugEnabled()) {
            log.debug("buildQueryIter: return empty iterator due to IllegalQueryPatternException");
          }
          input.close();
          return new OracleLeanQueryIter(this.execCxt, null, null);
        }
      }
    }

    if (semMatchVisitor.isSemMatchable()) {
      // DISTINCT found by the visitor is recorded on the executor and stays set for later
      // operators in this execution.
      if (semMatchVisitor.hasDistinct()) {
        log.debug("buildQueryIter: has distinct ");
        setUseDistinct(true);
      } else {
        log.debug("buildQueryIter: no distinct ");
      }

      return buildQueryIter(op, input, semMatchVisitor, graph);
    }

    if ((log.isInfoEnabled()) && 
      (Parameters.getInstance().isVerboseDebugOn())) {
      log.info("buildQueryIter:" + op.getName() + " is not semmatchable!");
    }

    return null;
  }

  /**
   * OracleRepeatApply is handed this executor, so it can read the parsed options and hints through
   * the getters.
   */
  private QueryIterator buildQueryIter(Op op, QueryIterator input, OpToSemMatchVisitor semMatchVisitor, GraphOracleSem graph)
  {
    if (log.isDebugEnabled()) {
      log.debug("buildQueryIter: iterator ", input.getClass().getName());
    }
    return new OracleRepeatApply(input, 
      op, 
      this.execCxt, 
      semMatchVisitor, 
      graph, 
      this);
  }

  /**
   * Collects the top-level hint under ORACLE_SEM_HT_NS, plus every prefix whose name contains
   * ORACLE_SEM_HT_NS_BGP_ under its own name. Each value has commas turned into spaces and keeps
   * the text after the first '#'. Blank values are left out.
   */
  private Map<String, String> extractUserHint0(PrefixMapping prefixMapping)
  {
    Map hints = new HashMap();

    String str = prefixMapping.getNsPrefixURI("ORACLE_SEM_HT_NS");

    if (str != null) {
      log.debug("extractUserHint0: hint0 content ", str);
      str = str.replaceAll(",", " ");
      str = str.substring(str.indexOf("#", 0) + 1);
      if (str.trim().length() > 0) {
        // The top-level value is stored untrimmed, unlike nested values.
        hints.put("ORACLE_SEM_HT_NS", str);
      }

      log.debug("extractUserHint0: top level hint: ", str);
    }

    // The top-level prefix name does not contain the BGP marker, so it is not picked up a second
    // time by this loop.
    for (Map.Entry entry : prefixMapping.getNsPrefixMap().entrySet()) {
      if (((String)entry.getKey()).indexOf("ORACLE_SEM_HT_NS_BGP_") > -1) {
        str = (String)entry.getValue();
        if (str != null) {
          log.debug("extractUserHint0: nested hint0 content ", str);
          str = str.replaceAll(",", " ");
          str = str.substring(str.indexOf("#", 0) + 1);
          if (str.trim().length() > 0) {
            hints.put(entry.getKey(), str.trim());
          }

          log.debug("extractUserHint0: nested  hint: ", str);
        }
      }
    }

    return hints;
  }

  protected QueryIterator execute(OpDiff opDiff, QueryIterator input)
  {
    log.debug("execute: OpDiff");

    // As with joins, the right side runs against a fresh root, and QueryIterDiff compares the two
    // streams.
    QueryIterator left = executeOp(opDiff.getLeft(), input);

    QueryIterator right = executeOp(opDiff.getRight(), root());
    return new QueryIterDiff(left, right, this.execCxt);
  }

  protected QueryIterator execute(OpUnion opUnion, QueryIterator input)
  {
    log.debug("execute: OpUnion");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opUnion, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    // Nested unions are flattened, so QueryIterUnion gets all branches in one list.
    return new QueryIterUnion(input, flattenUnion(opUnion), this.execCxt);
  }

  protected QueryIterator execute(OpDisjunction opDisjunction, QueryIterator input)
  {
    log.debug("execute: OpDisjunction");
    return new QueryIterUnion(input, opDisjunction.getElements(), this.execCxt);
  }

  /**
   * Collects branches in left-to-right order. For example, Union(Union(A,B),C) becomes [A, B, C].
   */
  protected List<Op> flattenUnion(OpUnion opUnion)
  {
    ArrayList ops = new ArrayList();
    flattenUnion(ops, opUnion);
    return ops;
  }

  protected void flattenUnion(List<Op> ops, OpUnion opUnion)
  {
    if ((opUnion.getLeft() instanceof OpUnion))
      flattenUnion(ops, (OpUnion)opUnion.getLeft());
    else {
      ops.add(opUnion.getLeft());
    }
    if ((opUnion.getRight() instanceof OpUnion))
      flattenUnion(ops, (OpUnion)opUnion.getRight());
    else
      ops.add(opUnion.getRight());
  }

  /**
   * The SEM_MATCH attempt covers the filter together with its sub-operator. On fallback, each
   * expression is applied as its own filter stage, in list order.
   */
  protected QueryIterator execute(OpFilter opFilter, QueryIterator input)
  {
    log.debug("execute: OpFilter");
    ExprList exprs = opFilter.getExprs();
    Op subOp = opFilter.getSubOp();
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opFilter, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }

    QueryIterator qIter = executeOp(subOp, input);
    for (Expr expr : exprs)
      qIter = new QueryIterFilterExpr(qIter, expr, this.execCxt);
    return qIter;
  }

  protected QueryIterator execute(OpGraph opGraph, QueryIterator input)
  {
    log.debug("execute: OpGraph");
    return new QueryIterGraph(input, opGraph, this.execCxt);
  }

  protected QueryIterator execute(OpService opService, QueryIterator input)
  {
    log.debug("execute: OpService");
    return new QueryIterService(input, opService, this.execCxt);
  }

  protected QueryIterator execute(OpDatasetNames opDatasetNames, QueryIterator input)
  {
    log.debug("execute: OpDatasetNames");
    throw new JenaException("OpDatasetNames not implemented");
  }

  /**
   * The join identity table passes input through unchanged. A table against a root input needs no
   * join, so the root is closed and the table's rows are returned directly. Otherwise the input is
   * joined with the table.
   */
  protected QueryIterator execute(OpTable opTable, QueryIterator input)
  {
    log.debug("execute: OpTable");
    if (opTable.isJoinIdentity())
      return input;
    if ((input instanceof QueryIterRoot)) {
      input.close();
      return opTable.getTable().iterator(this.execCxt);
    }
    QueryIterator qIter = opTable.getTable().iterator(this.execCxt);
    return new QueryIterJoin(input, qIter, this.execCxt);
  }

  /**
   * Extensions must evaluate themselves. A null result or an UnsupportedOperationException ends in
   * a JenaException naming the extension.
   */
  protected QueryIterator execute(OpExt opExt, QueryIterator input)
  {
    log.debug("execute: OpExt");
    QueryIterator qIter = null;
    try {
      qIter = opExt.eval(input, this.execCxt);
    }
    catch (UnsupportedOperationException e) {
      qIter = null;
    }

    if (qIter != null) {
      return qIter;
    }

    throw new JenaException("Encountered unsupported OpExt: " + opExt.getName());
  }

  /**
   * Labels carry no semantics here. A label without a sub-operator passes the input through.
   */
  protected QueryIterator execute(OpLabel opLabel, QueryIterator input)
  {
    log.debug("execute: OpLabel");
    if (!opLabel.hasSubOp()) {
      return input;
    }
    return executeOp(opLabel.getSubOp(), input);
  }

  /**
   * The input is closed before the empty iterator is returned.
   */
  protected QueryIterator execute(OpNull opNull, QueryIterator input)
  {
    log.debug("execute: OpNull");
    input.close();
    return new QueryIterNullIterator(this.execCxt);
  }

  protected QueryIterator execute(OpList opList, QueryIterator input)
  {
    log.debug("execute: OpList");
    return executeOp(opList.getSubOp(), input);
  }

  /**
   * Sorting is never sent to SEM_MATCH here. The sub-operator runs, and ARQ sorts its output.
   */
  protected QueryIterator execute(OpOrder opOrder, QueryIterator input)
  {
    if (log.isDebugEnabled()) {
      log.debug("execute: OpOrder = ", opOrder.toString());
    }
    QueryIterator qIter = executeOp(opOrder.getSubOp(), input);
    return new QueryIterSort(qIter, opOrder.getConditions(), this.execCxt);
  }

  protected QueryIterator execute(OpProject opProject, QueryIterator input)
  {
    log.debug("execute: OpProject");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opProject, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    // On fallback, projection is applied by ARQ over the evaluated sub-operator.
    QueryIterator qIter = executeOp(opProject.getSubOp(), input);
    return new QueryIterProject(qIter, opProject.getVars(), this.execCxt);
  }

  protected QueryIterator execute(OpSlice opSlice, QueryIterator input)
  {
    log.debug("execute: OpSlice");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opSlice, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    QueryIterator qIter = executeOp(opSlice.getSubOp(), input);
    // Offset and limit come straight from the slice operator.
    return new QueryIterSlice(qIter, opSlice.getStart(), opSlice.getLength(), this.execCxt);
  }

  /**
   * Grouping and aggregation are always done by ARQ over the sub-operator's output.
   */
  protected QueryIterator execute(OpGroupAgg opGroupAgg, QueryIterator input)
  {
    log.debug("execute: OpGroupAgg");
    QueryIterator qIter = executeOp(opGroupAgg.getSubOp(), input);
    return new QueryIterGroup(qIter, opGroupAgg.getGroupVars(), opGroupAgg.getAggregators(), this.execCxt);
  }

  protected QueryIterator execute(OpDistinct opDistinct, QueryIterator input)
  {
    log.debug("execute: OpDistinct");
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opDistinct, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    // On fallback, duplicates are removed in ARQ rather than in the database.
    QueryIterator qIter = executeOp(opDistinct.getSubOp(), input);
    return new QueryIterDistinct(qIter, this.execCxt);
  }

  protected QueryIterator execute(OpReduced opReduced, QueryIterator input)
  {
    log.debug("execute: OpReduced");
    QueryIterator qIter = executeOp(opReduced.getSubOp(), input);
    return new QueryIterReduced(qIter, this.execCxt);
  }

  protected QueryIterator execute(OpAssign opAssign, QueryIterator input)
  {
    if (log.isDebugEnabled()) {
      log.debug("execute: OpAssign");
      if (Parameters.getInstance().isVerboseDebugOn()) {
        log.debug("execute: OpAssign = ", opAssign.toString());
      }
    }
    if (this.bOracle) {
      QueryIterator semMatchIter = buildQueryIterUsingSemMatchVisitor(opAssign, input);
      if (semMatchIter != null) {
        return semMatchIter;
      }
    }
    // On fallback, ARQ evaluates the assignment expressions over each binding from the
    // sub-operator.
    QueryIterator qIter = executeOp(opAssign.getSubOp(), input);
    return new QueryIterAssign(qIter, opAssign.getVarExprList(), this.execCxt);
  }

  public static QueryIterator createRootQueryIterator(ExecutionContext execCxt) {
    log.debug("execute: createRootQueryIterator");
    return QueryIterRoot.create(execCxt);
  }

  /**
   * A fresh root iterator on each call. Join and diff use it so their right side is evaluated
   * independently of the incoming bindings.
   */
  protected QueryIterator root() {
    return createRootQueryIterator(this.execCxt);
  }

  /**
   * Reads the entire input into memory, prints each binding with the label, and returns an
   * iterator over the same bindings, since the original has been consumed.
   */
  private QueryIterator debug(String label, QueryIterator input)
  {
    List bindings = all(input);

    Iterator iter = bindings.iterator();
    while (iter.hasNext()) {
      Binding binding = (Binding)iter.next();
      System.out.print(label);
      System.out.print(": ");
      System.out.println(binding);
    }

    return new QueryIterPlainWrapper(bindings.iterator(), this.execCxt);
  }

  private static List<Binding> all(QueryIterator input)
  {
    return Iter.toList(input);
  }

  /**
   * Set by executeOp before a SEM iterator is built, and copied into each iterator that
   * buildSemIterator creates.
   */
  List<String> listGuide = null;

  List<String> getGuide()
  {
    return this.listGuide;
  }

  void setGuide(List<String> guide)
  {
    if (log.isDebugEnabled()) {
      log.debug("setGuide: starts");
      if (guide != null)
        log.debug("setGuide: size =", Integer.valueOf(guide.size()));
    }
    this.listGuide = guide;
  }

  /**
   * Runs the SQL and wraps the result set in an OracleSemIterator configured from the graph and
   * this executor. Pending batched changes are flushed first so the query sees them. A QID of 0
   * selects the executeQuery overload without a QID.
   */
  OracleSemIterator buildSemIterator(GraphOracleSem graph, StringBuilder sql, long qid, List binds)
    throws Exception
  {
    ResultSet rs = null;

    if (graph.getBatchSize() > 1) {
      if (graph.getAddPerformed()) {
        graph.flushAdd();
      }
      if (graph.getDeletePerformed()) {
        graph.flushDelete();
      }
    }
    try
    {
      if (qid != 0L)
        rs = graph.getOracle().executeQuery(sql.toString(), getTimeOut(), getDOP(), qid, binds);
      else
        rs = graph.getOracle().executeQuery(sql.toString(), getTimeOut(), getDOP(), binds);
    } catch (SQLException sqle) {
      if (log.isDebugEnabled()) {
        log.debug("buildSemIterator: sqle ", sqle.getMessage() + ", error code " + sqle.getErrorCode());
      }

      // SQL errors go to the graph's shared handler. If it returns, rs is still null when the
      // iterator is built.
      GraphOracleSem.processSqlExceptionAfterQueryExecution(graph, sqle);
    }

    OracleSemIterator semIterator = new OracleSemIterator(rs);
    semIterator.setQueryFetchSize(graph.getQueryFetchSize());
    semIterator.setGuide(getGuide());
    semIterator.setTranslator(graph.getTranslator());
    semIterator.setQID(getQID());
    return semIterator;
  }

  /**
   * Like the overload above, but it also drains and closes the input iterator after running the
   * query. The last binding read becomes the iterator's initial binding, and it is null when the
   * input is empty.
   */
  OracleSemIterator buildSemIterator(GraphOracleSem graph, QueryIterator input, StringBuilder sql, long qid, List binds)
    throws Exception
  {
    ResultSet rs = null;

    if (graph.getBatchSize() > 1) {
      if (graph.getAddPerformed()) {
        graph.flushAdd();
      }
      if (graph.getDeletePerformed()) {
        graph.flushDelete();
      }
    }
    Binding binding = null;
    try
    {
      if (qid != 0L)
        rs = graph.getOracle().executeQuery(sql.toString(), getTimeOut(), getDOP(), qid, binds);
      else {
        rs = graph.getOracle().executeQuery(sql.toString(), getTimeOut(), getDOP(), binds);
      }
      while (input.hasNext()) {
        binding = input.next();
        if (log.isDebugEnabled()) {
          log.debug("buildSemIterator: old input ", binding);
        }
      }
      input.close();
    } catch (SQLException sqle) {
      GraphOracleSem.processSqlExceptionAfterQueryExecution(graph, sqle);
    }

    OracleSemIterator semIterator = new OracleSemIterator(rs);
    semIterator.setQueryFetchSize(graph.getQueryFetchSize());
    semIterator.setGuide(getGuide());
    semIterator.setTranslator(graph.getTranslator());
    semIterator.setInitialBinding(binding);
    semIterator.setQID(getQID());
    return semIterator;
  }

  /**
   * Copies the set into an array in the set's iteration order, casting each element to Var.
   */
  Var[] convertToVarArray(Set<Var> vars)
  {
    log.debug("convertToVarArray: start");
    Object[] elements = vars.toArray();
    Var[] varArray = new Var[elements.length];
    for (int i = 0; i < elements.length; i++) {
      varArray[i] = ((Var)elements[i]);
      if ((log.isDebugEnabled()) && (Parameters.getInstance().isSuperVerboseOn())) {
        log.debug("convertToVarArray: var = ", elements[i].toString());
      }
    }
    return varArray;
  }
}
