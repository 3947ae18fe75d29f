/*
 * Builds the outer Oracle SQL for a SPARQL algebra tree. generateSQL peels DISTINCT, projection,
 * ORDER BY and slice operators off the top and hands the remaining pattern to an InnerGenerator,
 * whose query becomes the derived table t0. Each bound variable's id column in t0 is then joined
 * to its own MDSYS.RDF_VALUE$ alias to fetch the term's type, literal type, language, long value
 * and text, while variables in projNullVars are selected as NULL columns instead. The alias map
 * built first is shared by the select list, the hint rewriting, the FROM list and the WHERE joins,
 * which all walk projVars in the same order. The result may then be wrapped for an AP filter,
 * ORDER BY and rownum slicing, and getBinds is usable only after generateSQL.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.algebra.OpVisitorBase;
import com.hp.hpl.jena.sparql.algebra.OpWalker;
import com.hp.hpl.jena.sparql.algebra.op.OpConditional;
import com.hp.hpl.jena.sparql.algebra.op.OpDistinct;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpOrder;
import com.hp.hpl.jena.sparql.algebra.op.OpProject;
import com.hp.hpl.jena.sparql.algebra.op.OpSlice;
import com.hp.hpl.jena.sparql.core.Var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OuterGenerator {
  static SimpleLog log = SimpleLog
      .getLog(OuterGenerator.class);

  // here projVars is a set of vars appears in a query
  // used to check which vars need to run RDF_VALUE$ join
  private Set<Var> projVars = new HashSet<Var>();
  // vars not bound below the projection; they are selected as NULL
  private Set<Var> projNullVars = new HashSet<Var>();

  /**
   * Gives each var not in projNullVars the number n of its RDF_VALUE$ alias vn, counting from 0 in
   * projVars iteration order; generateRDFValueFromClause counts in the same order, so vn in the
   * FROM list and in the select list name the same row.
   */
  private Map<Var, Integer> varToValue$AliasMap = new HashMap<Var, Integer>();

  // outer clauses used to join RDF_VALUEs
  private List<String> outerWhereClauses = new ArrayList<String>();

  // RDF_VALUE$ entries of the outer FROM clause
  private List<String> fromClauses = new ArrayList<String>();

  // query shape
  private boolean useDistinct = false;

  // parent gos
  private GraphOracleSem gos;

  /**
   * Executor whose settings are read here: general hints, QID, AP filter text, result cache,
   * ordered join and CLOB skipping.
   */
  private OracleOpExecutor ooe;

  // the pattern part, whose SQL takes its constants as binds
  private InnerGenerator inner;

  public OuterGenerator(GraphOracleSem gos, OracleOpExecutor ooe) {
    this.gos = gos;
    this.ooe = ooe;
  }

  /**
   * Returns the complete SQL text; the modifiers found on top of op decide which wrappers and
   * clauses surround the inner query.
   */
  public StringBuilder generateSQL(Op op) {

    log.debug("generateSQL: Op to be translated:", op);

    Set<Var> vars = OpVars.patternVars(op);
    // get all vars from the query, including projected and filtered only
    projVars = new HashSet<Var>();
    // Blank-node variables are skipped, so they get no column and no RDF_VALUE$ join.
    for (Var var : vars) {
      if (var.isBlank() || var.isBlankNodeVar())
        continue;
      projVars.add(var);
    }

    // store intermediate info while we handle outer operators
    OpOrder opOrder = null;
    OpToSemMatchVisitor smv = null;
    OpSlice opSlice = null;

    // Each pass handles at most one of each modifier in the fixed order DISTINCT, project, ORDER
    // BY, slice, and the loop repeats until the top op is none of them; e.g.
    // Slice(Project(Order(BGP))) takes two passes: the first strips the slice, the second strips
    // the project and then the order.
    while (op instanceof OpDistinct || op instanceof OpOrder
        || op instanceof OpProject || op instanceof OpSlice) {
      if (op instanceof OpDistinct) {
        useDistinct = true;
        op = ((OpDistinct) op).getSubOp();
      }
      if (op instanceof OpProject) {
        // not vars = allVars - projected vars
        Set<Var> projectedVars = OpVars.patternVars(((OpProject) op)
            .getSubOp());
        // get all vars from the query, including projected and filtered only
        for (Var var : projVars) {
          // A var not found below the projection cannot be bound there, so it is emitted as NULL
          // columns with no value join.
          if (!projectedVars.contains(var))
            projNullVars.add(var);
        }
        op = ((OpProject) op).getSubOp();
      }
      if (op instanceof OpOrder) {
        try {
          log.debug("outergenerator: running sem_match visitor ");
          // The visitor walks the ORDER BY subtree and later renders the ORDER BY clause; smv
          // stays null when there is no OpOrder and is read only when opOrder is set.
          smv = OpToSemMatchVisitor.createInstance(gos.getModelID());
          op.visit(smv);
        } catch (JenaException jex) {
          throw jex;
        }

        opOrder = (OpOrder) op;
        op = ((OpOrder) op).getSubOp();
      }
      if (op instanceof OpSlice) {
        opSlice = ((OpSlice) op);
        op = ((OpSlice) op).getSubOp();
      }
    }

    // Figure out FROM clause and WHERE clause
    // first build a map from var to rdf_value join alias
    int count = 0;
    // E.g. projVars {x, y, z} with projNullVars {z} maps x to 0 and y to 1, in iteration order,
    // giving aliases v0 and v1.
    for (Var var : projVars) {
      if (!projNullVars.contains(var)) {
        // don't need to add these vars into RDF_VALUE$
        varToValue$AliasMap.put(var, count++);
      }
    }

    log.debug("outerGen projvars: " + projVars.toString());
    log.debug("outerGen projNullvars: " + projNullVars.toString());

    StringBuilder sb = new StringBuilder();

    // The select list is written after the alias map is built, since it and the hint it builds
    // look up aliases; with a slice it also opens the wrapping subqueries that are closed below.
    generateProjectList(sb, op, opSlice);
    sb.append(" FROM (");
    // The inner query is given the same var sets used here, so that the t0.<col> references in the
    // joins line up with its columns.
    inner = new InnerGenerator(gos, ooe, projVars, projNullVars, 1);
    sb.append(inner.generateSQL(op));
    sb.append(") t0 ");

    // Adds one RDF_VALUE$ alias per non-null var after t0, e.g. ") t0 , MDSYS.RDF_VALUE$ v0,
    // MDSYS.RDF_VALUE$ v1".
    generateRDFValueFromClause();
    for (int i = 0; i < fromClauses.size(); i++) {
      sb.append(",").append(fromClauses.get(i));
    }
    // join conditions with RDF_VALUE$
    generateRDFValueWhereClause(sb, op);

    // Check ap: the query's own rows are filtered by it before they are ordered and sliced
    String ap = ooe.getAP();
    if ((ap != null) && (ap.trim().length() > 0)) {
      sb.insert(sb.indexOf(" SELECT /*+ "), " SELECT * FROM (").append(") WHERE (").append(ap).append(" ) ");
    }
    if (opSlice != null) {
      if (log.isDebugEnabled()) {
        log.debug("OuterGenerator: len " + opSlice.getLength() + ", start "
            + opSlice.getStart());
      }
      // Oracle rownum counts from 1, so the upper bound is offset plus length; e.g. OFFSET 5 LIMIT
      // 10 gives rowLimit 15, and the $RDFROWNUM > 5 filter below then keeps rows 6 to 15.
      long rowLimit = opSlice.getLength();

      // A negative start means no OFFSET, so the bound is the length alone.
      if (opSlice.getStart() >= 0) {
        rowLimit += opSlice.getStart();
      }

      // ORDER BY is placed inside the "inner" subquery so that rownum is applied to rows that are
      // already ordered.
      if (opOrder != null) {
        sb.append(smv.generateOrderByClause());
      }

      // with no LIMIT the length is Query.NOLIMIT and nothing bounds the rows
      sb.append(" ) inner ").append(opSlice.getLength() == Query.NOLIMIT ? "" : "where rownum <= " + rowLimit).append(" ) ");

      // The project list adds the $RDFROWNUM column this filter reads only when start is positive,
      // matching this test.
      if (opSlice.getStart() > 0) {
        sb.append(" where \"$RDFROWNUM\" > ").append(opSlice.getStart());
      }
    } else {
      // add order by into SQL
      if (opOrder != null) {
        sb.append(smv.generateOrderByClause());
      }
    }

    return sb;
  }

  /**
   * Must iterate projVars and skip null vars exactly as the alias loop in generateSQL does, so the
   * vn made here is the alias that the map assigns.
   */
  private void generateRDFValueFromClause() {
    int count = 0;
    // create from clause with RDF_VALUE$ for vars on projection
    for (Var var : projVars) {
      if (!projNullVars.contains(var)) {
        // don't need to add these vars into RDF_VALUE$
        fromClauses.add(" MDSYS.RDF_VALUE$ v" + count++);
      }
    }
  }

  /**
   * Each var yields five columns named from col: $RDFVTYP, $RDFLTYP, $RDFLANG, $RDFCLOB and col
   * itself, either as NULLs or as values from its RDF_VALUE$ alias.
   */
  private void generateProjectList(StringBuilder sb, Op op, OpSlice opSlice) {
    boolean first = true;
    if (opSlice != null) {
      sb.append(" SELECT ").append(getVarsWithoutDecode()).append(" FROM ( ");
      sb.append(" SELECT ");
      // rownum is taken over the ordered enclosed query, so it numbers the ordered rows for the
      // OFFSET filter.
      if (opSlice.getStart() > 0) {
        sb.append(" rownum as \"$RDFROWNUM\", ");
      }
      sb.append(" inner.* from ( ");
    }

    sb.append(" SELECT /*+ " + buildHint() + " */ ");
    // add QID if it's a top level query
    if (ooe.getQID() > 0l && Parameters.getInstance().addQID()) {
      sb.append(" /* ORASEM_QID_").append(ooe.getQID()).append(" */ ");
    }

    sb.append(useDistinct ? "DISTINCT " : "");

    if (projVars != null && !projVars.isEmpty()) {
      for (Var var : projVars) {
        if (!first) {
          sb.append(", \n");
        } else {
          first = false;
        }

        // The column base name is the formatted var without its first character.
        String col = OracleSemQueryPlan.formatVar(var).substring(1);
        if (projNullVars.contains(var)) {
          sb.append(" NULL as ").append(col).append("$RDFVTYP, ");
          sb.append(" NULL as ").append(col).append("$RDFLTYP, ");
          sb.append(" NULL as ").append(col).append("$RDFLANG, ");
          sb.append(" NULL as ").append(col).append("$RDFCLOB, ");
          sb.append(" NULL as ").append(col).append(" ");

          continue;
        }

        int id = varToValue$AliasMap.get(var);

        // VALUE_TYPE is mapped to URI, BLN or LIT; a null VALUE_TYPE, as from an outer join with
        // no match, stays null.
        sb.append(" ( CASE WHEN v").append(id).append(".VALUE_TYPE = 'UR' THEN 'URI' ");
        sb.append("  WHEN v").append(id).append(".VALUE_TYPE = 'BN' THEN 'BLN' ");
        sb.append("  WHEN v").append(id).append(".VALUE_TYPE IS NULL THEN NULL ");
        sb.append("  ELSE 'LIT' END ) ").append(col).append("$RDFVTYP, ");

        sb.append("v").append(id).append(".literal_type ").append(col).append("$RDFLTYP, ");

        sb.append("v").append(id).append(".language_type ").append(col).append("$RDFLANG, ");

        // The CLOB column becomes null under DISTINCT, a hint, or either skip-CLOB setting;
        // getVarsWithoutDecode tests the same four conditions.
        if (useDistinct || ooe.getUseHint() || ooe.getSkipClob() || Parameters.getInstance().isSkipClob()) {
          // no clob column in this case
          sb.append("null as ").append(col).append("$RDFCLOB, ");
        } else {
          sb.append("v").append(id).append(".long_value ").append(col).append("$RDFCLOB, ");
        }

        // For blank nodes the text is '_:' plus the part of value_name after the first 'm' found
        // from the fourth character on; all other values are returned as stored.
        sb.append("  decode(").append("v").append(id).append(".VALUE_TYPE, 'BN',");
        sb.append("('_:'||substr(").append("v").append(id).append(".value_name, ");
        sb.append("instr(").append("v").append(id).append(".value_name,'m',4)+1)), ");
        sb.append("v").append(id).append(".value_name)  ");
        sb.append(" ").append(col).append("  ");
      }
    }
    else {
      // empty projection
      sb.append(" 1 ");
    }
  }

  /**
   * Column list for the outermost select of the sliced form; it names the columns the inner select
   * defines for every var, null vars included, and selects $RDFCLOB as NULL under the same
   * conditions that make the inner select emit null for it.
   */
  private String getVarsWithoutDecode() {
    StringBuffer sb = new StringBuffer();
    boolean first = true;
    for (Var var : projVars) {
      if (!first) {
        sb.append(", \n");
      } else {
        first = false;
      }
      String col = OracleSemQueryPlan.formatVar(var).substring(1);
      if (useDistinct || ooe.getUseHint() || ooe.getSkipClob() || Parameters.getInstance().isSkipClob()) {
        sb.append(" ").append(col).append("$RDFVTYP,").append(col).append("$RDFLTYP,")
            .append(col).append("$RDFLANG").append(", NULL AS ")
            .append(col).append("$RDFCLOB,").append(col).append(" ");
      } else {
        sb.append(" ").append(col).append("$RDFVTYP,").append(col).append("$RDFLTYP,")
            .append(col).append("$RDFLANG").append(",").append(col).append("$RDFCLOB,")
            .append(col).append(" ");
      }

    }

    return sb.toString();

  }

  /**
   * Returns the hint body: the ORACLE_SEM_HT_NS entry of the executor's general hints with ?var
   * names rewritten to aliases, then RESULT_CACHE and LEADING(t0) when the executor asks for them,
   * or an empty string if nothing applies.
   */
  private String buildHint() {
    StringBuilder hints = new StringBuilder();

    String queryHint = "";
    if (!ooe.getGeneralHint().isEmpty()) {
      queryHint = ooe.getGeneralHint().get("ORACLE_SEM_HT_NS");
      log.debug("buildHint: top level ", queryHint);
    }

    // queryHint is null when the general hint map lacks the key.
    if (queryHint != null) {
      queryHint = queryHint.trim();
      if (queryHint.length() > 0) {
        // Matches '?' followed by one or more word characters.
        Pattern p = Pattern.compile("\\?[\\w]+");
        Matcher m = p.matcher(queryHint);
        boolean matchFound = false;
        while (m.find()) {
          matchFound = true;
          // Matching runs over the original text while replacements build a new string; the quoted
          // token plus the no-word-character lookahead keeps ?x from rewriting the front of ?xy,
          // which is replaced on its own match.
          String s = m.group();
          if (log.isDebugEnabled()) {
            log.debug("found the text \"" + s
                + "\" starting at " + "index " + m.start()
                + "  and ending at index " + m.end());
            log.debug("variable found:"
                + s.substring(1));
          }
          // replace each ?var with its RDF_VALUE$ alias, e.g. "?x" becomes "v0"
          queryHint = queryHint.replaceAll(Pattern.quote(s) + "(?!\\w)", "v"
              + varToValue$AliasMap.get(Var.alloc(s.substring(1))));
        }
        if (!matchFound) {
          log.debug("No match found.%n");
        }
      }
    }

    if (queryHint != null && queryHint.trim().length() > 0) {

      hints.append(" ").append(queryHint).append(" ");
    }

    if (ooe.getUseResultCache()) {
      hints.append(" RESULT_CACHE ");
    }
    if (ooe.getUseOrdered()) {
      hints.append(" LEADING(t0) ");
    }

    return hints.toString();
  }

  /**
   * Walked over the whole pattern tree; any OpLeftJoin or OpConditional node sets hasOptional.
   */
  static private class CheckOptionalVisitor extends OpVisitorBase {
    // check whether there is any OPTIONAL
    boolean hasOptional = false;

    @Override
    public void visit(OpLeftJoin op) {
      log.debug(" has OPTIONAL, don't use outer join with values");
      hasOptional = true;
    }

    @Override
    public void visit(OpConditional op) {
      log.debug(" has OPTIONAL, don't use outer join with values");
      hasOptional = true;
    }
  }

  /**
   * Adds one equality per non-null var, v<n>.value_id = t0.<col>, joined by WHERE and AND; if the
   * pattern has any OPTIONAL, every join gets Oracle's (+) outer-join marker so rows with a null
   * t0 id are kept with null value columns, and with no non-null vars no WHERE is written.
   */
  private void generateRDFValueWhereClause(StringBuilder sb, Op op) {
    CheckOptionalVisitor v = new CheckOptionalVisitor();
    OpWalker.walk(op, v);

    // join each projected var with its RDF_VALUE$ alias
    for (Var var : projVars) {
      if (projNullVars.contains(var))
        continue;

      StringBuilder outerWhereClause = new StringBuilder();
      outerWhereClause.append(" v").append(varToValue$AliasMap.get(var))
          .append(".value_id")
          .append(v.hasOptional ? "(+)" : "")
          .append(" = ")
          .append("t0.")
          .append(OracleSemQueryPlan.formatVar(var).substring(1));

      outerWhereClauses.add(outerWhereClause.toString());
    }

    // now generate outer where clause
    for (int i = 0; i < outerWhereClauses.size(); i++) {
      if (i == 0) {
        sb.append(" \n WHERE ");
      } else {
        sb.append(" \n AND ");
      }
      sb.append(outerWhereClauses.get(i));
    }
  }

  /**
   * Reassigned by each generateSQL call and empty before the first one.
   */
  public Set<Var> getProjVars() {
    return projVars;
  }

  // values for the ? of the generated SQL, in order
  List<String> getBinds() {
    // Valid only after generateSQL has created inner.
    return inner.getBinds();
  }

}
