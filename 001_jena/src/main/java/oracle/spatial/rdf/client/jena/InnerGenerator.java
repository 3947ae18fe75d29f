package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.algebra.op.OpConditional;
import com.hp.hpl.jena.sparql.algebra.op.OpLeftJoin;
import com.hp.hpl.jena.sparql.algebra.op.OpPath;
import com.hp.hpl.jena.sparql.algebra.op.OpSequence;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.expr.E_Bound;
import com.hp.hpl.jena.sparql.expr.E_Equals;
import com.hp.hpl.jena.sparql.expr.E_LogicalAnd;
import com.hp.hpl.jena.sparql.expr.E_LogicalNot;
import com.hp.hpl.jena.sparql.expr.E_LogicalOr;
import com.hp.hpl.jena.sparql.expr.E_NotEquals;
import com.hp.hpl.jena.sparql.expr.E_SameTerm;
import com.hp.hpl.jena.sparql.expr.Expr;
import com.hp.hpl.jena.sparql.expr.ExprFunction1;
import com.hp.hpl.jena.sparql.expr.ExprFunction2;
import com.hp.hpl.jena.sparql.expr.ExprList;
import com.hp.hpl.jena.sparql.path.P_Alt;
import com.hp.hpl.jena.sparql.path.P_Link;
import com.hp.hpl.jena.sparql.path.P_Mod;
import com.hp.hpl.jena.sparql.path.P_Reverse;
import com.hp.hpl.jena.sparql.path.P_Seq;
import com.hp.hpl.jena.sparql.path.Path;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain SQL for the pattern part of a query (BGP, property path, sequence, OPTIONAL), used by
 * OuterGenerator as FROM ( ... ) t0. It has one MDSYS.RDF_VALUE$ VALUE_ID column per projected
 * variable, NULL where an OPTIONAL leaves the variable unbound. Rows are a bag.
 * A variable carries the exact id of its value (END_NODE_ID at the object position) and is
 * joined on it; constants are compared through oracle_orardf_res2vid as GraphOracleSem does
 * (CANON_END_NODE_ID at the object position), their values bound (getBinds).
 */
class InnerGenerator {
  static SimpleLog log = SimpleLog.getLog(InnerGenerator.class);

  // column of a row that has no variable
  private static final String NO_VAR = "one$";

  private GraphOracleSem gos;
  private OracleOpExecutor ooe;
  private Set<Var> projVars;
  private Set<Var> projNullVars;

  // number of the next BGP, for its ORACLE_SEM_HT_NS_BGP_<n> hint
  private int bgpNo;
  // suffix of the next subquery alias
  private int aliasNo = 0;
  private final List<String> values = new ArrayList<String>();
  private final List<String> binds = new ArrayList<String>();
  private static final String MARK = "\u0001";
  // the triples in scope
  private String source;

  // SQL of one op, and its variables with whether each may be NULL
  private static class Frag {
    String sql;
    Map<Var, Boolean> vars = new LinkedHashMap<Var, Boolean>();
  }

  InnerGenerator(GraphOracleSem gos, OracleOpExecutor ooe, Set<Var> projVars,
      Set<Var> projNullVars, int firstBgpNo) {
    this.gos = gos;
    this.ooe = ooe;
    this.projVars = projVars;
    this.projNullVars = projNullVars;
    this.bgpNo = firstBgpNo;
  }

  StringBuilder generateSQL(Op op) {
    ooe.oqcp.setPlainSqlHappened(true);
    Frag f = translate(op);

    String a = alias("q");
    Map<Var, String> cols = new LinkedHashMap<Var, String>();
    for (Var var : projVars) {
      if (!projNullVars.contains(var)) {
        cols.put(var, f.vars.containsKey(var) ? a + "." + col(var) : "NULL");
      }
    }
    StringBuilder sb = new StringBuilder(" SELECT ").append(selectList(cols)).append(" FROM (");
    String[] parts = f.sql.split(MARK, -1);
    for (int i = 0; i < parts.length; i++) {
      if (i % 2 == 0) {
        sb.append(parts[i]);
      } else {
        sb.append('?');
        binds.add(values.get(Integer.parseInt(parts[i])));
      }
    }
    sb.append(") ").append(a).append(" ");

    log.debug("generateSQL: ", sb);
    return sb;
  }

  private Frag translate(Op op) {
    if (op instanceof OpBGP) {
      return bgp(((OpBGP) op).getPattern().getList());
    }
    if (op instanceof OpPath) {
      return path(((OpPath) op).getTriplePath());
    }
    if (op instanceof OpSequence) {
      Frag f = null;
      for (Op sub : ((OpSequence) op).getElements()) {
        f = (f == null) ? translate(sub) : join(f, translate(sub), false, null);
      }
      return (f == null) ? bgp(new ArrayList<Triple>()) : f;
    }
    if (op instanceof OpLeftJoin) {
      OpLeftJoin lj = (OpLeftJoin) op;
      return join(translate(lj.getLeft()), translate(lj.getRight()), true, lj.getExprs());
    }
    if (op instanceof OpConditional) {
      OpConditional c = (OpConditional) op;
      return join(translate(c.getLeft()), translate(c.getRight()), true, null);
    }
    throw new JenaException("InnerGenerator: cannot translate " + op.getName());
  }

  /*---- BGP: one row source per triple, aliased t0, t1, ... -----------*/
  private Frag bgp(List<Triple> triples) {
    Frag f = new Frag();
    Map<Var, String> cols = new LinkedHashMap<Var, String>();
    List<String> where = new ArrayList<String>();
    StringBuilder from = new StringBuilder();

    for (int i = 0; i < triples.size(); i++) {
      Triple t = triples.get(i);
      String ti = "t" + i;
      from.append(i == 0 ? "" : ", ").append("(").append(source()).append(") ").append(ti);
      term(t.getSubject(), ti + ".START_NODE_ID", ti + ".START_NODE_ID", cols, where);
      term(t.getPredicate(), ti + ".P_VALUE_ID", ti + ".P_VALUE_ID", cols, where);
      term(t.getObject(), ti + ".END_NODE_ID", ti + ".CANON_END_NODE_ID", cols, where);
    }
    for (Var var : cols.keySet()) {
      f.vars.put(var, false);
    }

    StringBuilder sb = new StringBuilder(" SELECT ");
    String hint = ooe.getGeneralHint().get(OracleOpExecutor.NESTED_HINT_PREFIX + bgpNo++);
    if (hint != null) {
      sb.append("/*+ ").append(hint).append(" */ ");
    }
    sb.append(selectList(cols)).append(" FROM ").append(triples.isEmpty() ? "dual" : from);
    where(sb, where);
    f.sql = sb.toString();
    return f;
  }

  // a variable takes its first column and later ones must equal it; a constant is compared by id
  private void term(Node n, String col, String constCol, Map<Var, String> cols, List<String> where) {
    if (!n.isVariable()) {
      where.add(constCol + " = " + valueId(n));
    } else if (cols.containsKey(Var.alloc(n))) {
      where.add(col + " = " + cols.get(Var.alloc(n)));
    } else {
      cols.put(Var.alloc(n), col);
    }
  }

  /*---- property paths: every path relation has columns s, o, c (canonical id of o) -----------*/
  private Frag path(TriplePath tp) {
    Frag f = new Frag();
    Node s = tp.getSubject();
    Node o = tp.getObject();
    String sId = s.isVariable() ? null : valueId(s);
    String oId = o.isVariable() ? null : valueId(o);
    Path p = tp.getPath();

    // with only a URI or blank node object bound, walk the path backwards from it
    boolean back = (sId == null) && (oId != null) && !o.isLiteral() && (p instanceof P_Mod);
    if (back) {
      P_Mod m = (P_Mod) p;
      p = new P_Mod(new P_Reverse(m.getSubPath()), m.getMin(), m.getMax());
    }

    String a = alias("q");
    Map<Var, String> cols = new LinkedHashMap<Var, String>();
    List<String> where = new ArrayList<String>();
    term(s, a + (back ? ".o" : ".s"), a + (back ? ".o" : ".s"), cols, where);
    term(o, a + (back ? ".s" : ".o"), a + (back ? ".s" : ".c"), cols, where);
    for (Var var : cols.keySet()) {
      f.vars.put(var, false);
    }

    // the nodes reached from a start node are a set
    StringBuilder sb = new StringBuilder(" SELECT DISTINCT ").append(selectList(cols))
        .append(" FROM (").append(back ? rows(p, oId, null) : rows(p, sId, oId)).append(") ")
        .append(a);
    where(sb, where);
    f.sql = sb.toString();
    return f;
  }

  // sId / oId: ids of constant ends (or null), to start from
  private String rows(Path p, String sId, String oId) {
    if (p instanceof P_Link) {
      return " SELECT START_NODE_ID s, END_NODE_ID o, CANON_END_NODE_ID c FROM (" + source()
          + ") l WHERE P_VALUE_ID = " + valueId(((P_Link) p).getNode());
    }
    if (p instanceof P_Reverse) {
      return " SELECT x.o s, x.s o, x.s c FROM (" + rows(((P_Reverse) p).getSubPath(), null, null)
          + ") x";
    }
    if (p instanceof P_Alt) {
      return rows(((P_Alt) p).getLeft(), null, null) + " UNION ALL "
          + rows(((P_Alt) p).getRight(), null, null);
    }
    if (p instanceof P_Seq) {
      return " SELECT x.s s, y.o o, y.c c FROM (" + rows(((P_Seq) p).getLeft(), null, null)
          + ") x, (" + rows(((P_Seq) p).getRight(), null, null) + ") y WHERE y.s = x.o";
    }
    if (p instanceof P_Mod) {
      P_Mod m = (P_Mod) p;
      String step = rows(m.getSubPath(), null, null);
      StringBuilder sb = new StringBuilder();
      if (m.getMin() <= 0) {
        sb.append(zeroLength(sId, oId));
      }
      if (m.getMax() < 0) {
        // no upper bound
        sb.append(sb.length() > 0 ? " UNION ALL " : "")
            .append(closure(step, Math.max(m.getMin(), 1), sId));
      } else {
        for (long k = Math.max(m.getMin(), 1); k <= m.getMax(); k++) {
          sb.append(sb.length() > 0 ? " UNION ALL " : "").append(steps(step, k));
        }
      }
      return sb.toString();
    }
    throw new JenaException("InnerGenerator: cannot translate path " + p);
  }

  // paths of length 0: the constant end, else every node of the data
  private String zeroLength(String sId, String oId) {
    String id = (sId != null) ? sId : oId;
    if (id != null) {
      return " SELECT " + id + " s, " + id + " o, " + id + " c FROM dual";
    }
    return " SELECT START_NODE_ID s, START_NODE_ID o, START_NODE_ID c FROM (" + source()
        + ") z UNION SELECT END_NODE_ID, END_NODE_ID, CANON_END_NODE_ID FROM (" + source() + ") z";
  }

  // k steps in a row
  private String steps(String step, long k) {
    StringBuilder sb = new StringBuilder(" SELECT x1.s s, x").append(k).append(".o o, x")
        .append(k).append(".c c FROM ");
    List<String> where = new ArrayList<String>();
    for (int i = 1; i <= k; i++) {
      sb.append(i == 1 ? "" : ", ").append("(").append(step).append(") x").append(i);
      if (i > 1) {
        where.add("x" + i + ".s = x" + (i - 1) + ".o");
      }
    }
    where(sb, where);
    return sb.toString();
  }

  // k or more steps: recursive subquery factoring from the rows of k steps. p lists the nodes
  // reached after those k steps; a row that steps to a listed node is kept but not extended
  private String closure(String step, long k, String sId) {
    String r = alias("r");
    return " SELECT s, o, c FROM ( WITH " + r + " (s, o, c, p, cyc) AS ("
        + " SELECT x.s, x.o, x.c, CAST('/' || x.o || '/' AS VARCHAR2(4000)), 0 FROM ("
        + steps(step, k) + ") x" + (sId == null ? "" : " WHERE x.s = " + sId)
        + " UNION ALL SELECT r.s, e.o, e.c, r.p || e.o || '/',"
        + " CASE WHEN instr(r.p, '/' || e.o || '/') > 0 THEN 1 ELSE 0 END"
        + " FROM " + r + " r, (" + step + ") e WHERE e.s = r.o AND r.cyc = 0 )"
        + " SELECT s, o, c FROM " + r + " ) " + alias("q");
  }

  /*---- sequence and OPTIONAL: join on shared variables, an unbound one matches anything -----------*/
  private Frag join(Frag l, Frag r, boolean optional, ExprList exprs) {
    Frag f = new Frag();
    String la = alias("q");
    String ra = alias("q");
    Map<Var, String> cols = new LinkedHashMap<Var, String>();
    List<String> on = new ArrayList<String>();

    for (Map.Entry<Var, Boolean> e : l.vars.entrySet()) {
      Var var = e.getKey();
      boolean lNull = e.getValue();
      String lc = la + "." + col(var);
      Boolean rNull = r.vars.get(var);
      if (rNull == null) {
        cols.put(var, lc);
        f.vars.put(var, lNull);
        continue;
      }
      String rc = ra + "." + col(var);
      if (lNull || rNull) {
        on.add("(" + lc + " = " + rc + (lNull ? " OR " + lc + " IS NULL" : "")
            + (rNull ? " OR " + rc + " IS NULL" : "") + ")");
      } else {
        on.add(lc + " = " + rc);
      }
      cols.put(var, lNull ? "NVL(" + lc + ", " + rc + ")" : lc);
      f.vars.put(var, lNull && (optional || rNull));
    }
    for (Map.Entry<Var, Boolean> e : r.vars.entrySet()) {
      if (!l.vars.containsKey(e.getKey())) {
        cols.put(e.getKey(), ra + "." + col(e.getKey()));
        f.vars.put(e.getKey(), optional || e.getValue());
      }
    }
    if (exprs != null) {
      // FILTER inside OPTIONAL: part of the join condition
      for (Expr e : exprs) {
        on.add(condition(e, cols));
      }
    }

    StringBuilder sb = new StringBuilder(" SELECT ").append(selectList(cols))
        .append(" FROM (").append(l.sql).append(") ").append(la);
    if (optional) {
      sb.append(" LEFT OUTER JOIN (").append(r.sql).append(") ").append(ra).append(" ON ");
      sb.append(on.isEmpty() ? "1 = 1" : join(on, " AND "));
    } else {
      sb.append(", (").append(r.sql).append(") ").append(ra);
      where(sb, on);
    }
    f.sql = sb.toString();
    return f;
  }

  // the filters that compare terms; an unbound variable is NULL, so the SQL truth value
  // UNKNOWN stands for a SPARQL error
  private String condition(Expr e, Map<Var, String> cols) {
    if (e instanceof E_LogicalAnd || e instanceof E_LogicalOr) {
      return "(" + condition(((ExprFunction2) e).getArg1(), cols)
          + (e instanceof E_LogicalAnd ? " AND " : " OR ")
          + condition(((ExprFunction2) e).getArg2(), cols) + ")";
    }
    if (e instanceof E_LogicalNot) {
      return "(NOT " + condition(((ExprFunction1) e).getArg(), cols) + ")";
    }
    if (e instanceof E_Bound) {
      return "(" + operand(((ExprFunction1) e).getArg(), cols) + " IS NOT NULL)";
    }
    if (e instanceof E_Equals || e instanceof E_SameTerm || e instanceof E_NotEquals) {
      // ids decide = and != against a URI only: literals of other forms may be equal
      // ("35"^^xsd:int = 35)
      if (!(e instanceof E_SameTerm) && !isUri(((ExprFunction2) e).getArg1())
          && !isUri(((ExprFunction2) e).getArg2())) {
        throw new JenaException("InnerGenerator: cannot translate filter " + e);
      }
      return "(" + operand(((ExprFunction2) e).getArg1(), cols)
          + (e instanceof E_NotEquals ? " <> " : " = ")
          + operand(((ExprFunction2) e).getArg2(), cols) + ")";
    }
    throw new JenaException("InnerGenerator: cannot translate filter " + e);
  }

  private String operand(Expr e, Map<Var, String> cols) {
    if (e.isVariable()) {
      String c = cols.get(e.asVar());
      return (c == null) ? "NULL" : c;
    }
    if (e.isConstant() && !e.getConstant().asNode().isLiteral()) {
      // a value that is not stored equals nothing; a literal's id is that of its canonical form
      return "NVL(" + valueId(e.getConstant().asNode()) + ", 0)";
    }
    throw new JenaException("InnerGenerator: cannot translate filter operand " + e);
  }

  /*---- helpers -----------*/

  private static boolean isUri(Expr e) {
    return e.isConstant() && e.getConstant().asNode().isURI();
  }

  // VALUE_ID of a constant (canonical for a literal); its parts are bound, in order, from binds
  private String valueId(Node n) {
    if (!n.isLiteral()) {
      // a URI, or a blank node as the graph's select form names it, without its <>
      String s = n.isURI() ? n.getURI() : gos.getTranslator().encode(n, OracleTranslator.SELECT);
      return "oracle_orardf_res2vid(" + bind(n.isURI() ? s : s.substring(1, s.length() - 1)) + ")";
    }
    String lang = n.getLiteralLanguage();
    String type = n.getLiteralDatatype() == null ? null : n.getLiteralDatatype().getURI();
    return "oracle_orardf_res2vid(" + bind("\"" + OracleTranslator.escapeLiteralObjectVal(
        n.getLiteralLexicalForm(), OracleTranslator.ADD_REMOVE) + "\"") + ", " + bind(type) + ", "
        + bind(lang != null && lang.length() > 0 ? lang : null) + ")";
  }

  // a mark for a bound value; generateSQL turns each mark into ? (a fragment may appear twice)
  private String bind(String value) {
    if (value == null) {
      return "NULL";
    }
    values.add(value);
    return MARK + (values.size() - 1) + MARK;
  }

  // values for the ? of the SQL, in order
  List<String> getBinds() {
    return binds;
  }

  // the triples in scope: models, entailment, virtual model
  private String source() {
    if (source == null) {
      StringBuilder sb = new StringBuilder();
      gos.addModelsAndEntailment(sb, ooe.getInfOnly(), ooe.getAllowdup());
      source = sb.toString();
    }
    return source;
  }

  private static String col(Var var) {
    return OracleSemQueryPlan.formatVar(var).substring(1);
  }

  private String alias(String prefix) {
    return prefix + (aliasNo++);
  }

  private static String selectList(Map<Var, String> cols) {
    if (cols.isEmpty()) {
      return "1 " + NO_VAR;
    }
    List<String> items = new ArrayList<String>();
    for (Map.Entry<Var, String> e : cols.entrySet()) {
      items.add(e.getValue() + " " + col(e.getKey()));
    }
    return join(items, ", ");
  }

  private static void where(StringBuilder sb, List<String> conditions) {
    if (!conditions.isEmpty()) {
      sb.append(" WHERE ").append(join(conditions, " AND "));
    }
  }

  private static String join(List<String> items, String sep) {
    StringBuilder sb = new StringBuilder();
    for (String s : items) {
      sb.append(sb.length() == 0 ? "" : sep).append(s);
    }
    return sb.toString();
  }
}
