// Stand-in for the database server: the SEM_MATCH table function, evaluated by ARQ over the triples of the named models.
package oracle.jdbc.standin;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;
import org.h2.command.Command;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.message.DbException;
import org.h2.tools.SimpleResultSet;

import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.algebra.Algebra;
import com.hp.hpl.jena.sparql.algebra.Op;
import com.hp.hpl.jena.sparql.algebra.OpVars;
import com.hp.hpl.jena.sparql.core.DataSourceGraphImpl;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingRoot;
import com.hp.hpl.jena.sparql.engine.main.OpExecutor;
import com.hp.hpl.jena.sparql.engine.main.OpExecutorFactory;
import com.hp.hpl.jena.sparql.engine.main.QC;
import com.hp.hpl.jena.sparql.engine.main.StageGeneratorGeneric;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.WrappedIterator;

/**
 * sem_match(query, models, rulebases, aliases, filter, index_status, options): the pattern
 * (a SPARQL group in the client's select form) evaluated by ARQ over the triples of the models
 * (a virtual model's SEMU_/SEMV_ view for a virtual model) and, with rulebases, of their
 * entailment, read on the calling connection. Per pattern variable V, in order of first
 * appearance: V, V$RDFVTYP, V$RDFLTYP, V$RDFLANG, V$RDFCLOB, V$RDFVID, as the value is stored.
 * Options read: ALLOW_DUP=T (one solution per stored copy of a triple across the sources),
 * INF_ONLY=T (the entailment alone); others are ignored. The aliases and filter arguments are
 * ignored.
 */
public final class SemMatch {
  /** A blank-node constant {@code <_:m..m..>} of the pattern, as a URI ARQ parses. */
  private static final String BLANK = "urn:x-standin-blank:";
  private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> "
      + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> PREFIX xsd: <" + Values.XSD + "> ";
  /** Strings, IRIs and variables of the pattern text, in order. */
  private static final Pattern TOKEN = Pattern.compile(
      "\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|<[^\\s<>\"{}]*>|[?$][\\w]+");
  private static final String[] SUFFIX = {"", "$RDFVTYP", "$RDFLTYP", "$RDFLANG", "$RDFCLOB", "$RDFVID"};
  private static final int[] TYPES = {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
      Types.CLOB, Types.BIGINT};

  private SemMatch() {
  }

  /** Makes this part's SQL functions known to H2 (once per database). */
  static void aliases(Connection h2) throws SQLException {
    Routines.alias(h2, "SEM_MATCH", SemMatch.class, "semMatch");
  }

  public static ResultSet semMatch(Connection c, String query, String[] models, String[] rulebases,
      String aliases, String filter, String indexStatus, String options) throws SQLException {
    List<String> vars = new ArrayList<>();
    Op op = parse(query, vars);
    models = models == null ? new String[0] : models;
    SimpleResultSet out = new SimpleResultSet();
    for (String v : vars)
      for (int k = 0; k < SUFFIX.length; k++)
        out.addColumn(v.toUpperCase(Locale.ROOT) + SUFFIX[k], TYPES[k], k == 5 ? 38 : 4000, 0);
    if (c.getMetaData().getURL().startsWith("jdbc:columnlist:"))
      return out;
    Store g = new Store(c); // before any read, which changes the session's current command
    String opts = options == null ? "" : options.replaceAll("(?s)HINT0=\\{.*?}", "").toUpperCase(Locale.ROOT);
    boolean dup = opts.matches("(?s).*\\bALLOW_DUP=T\\b.*");
    List<String> sources = new ArrayList<>();
    boolean inferred = rulebases != null && rulebases.length > 0;
    if (inferred)
      sources.add("\"MDSYS\".\"RDFI_" + name(Inference.usable(c, models, rulebases, indexStatus)[0]) + "\"");
    if (!(inferred && opts.matches("(?s).*\\bINF_ONLY=T\\b.*")))
      for (String m : models)
        sources.add(isVirtual(c, name(m)) ? "\"MDSYS\".\"SEM" + (dup ? "V_" : "U_") + name(m) + "\""
            : "\"MDSYS\".\"RDFM_" + name(m) + "\"");
    try {
      load(g, c, sources, dup);
      Context cxt = ARQ.getContext().copy(); // without the client's stage generator and executor
      cxt.set(ARQ.stageGenerator, new StageGeneratorGeneric());
      OpExecutorFactory std = ec -> new OpExecutor(ec) {
      };
      cxt.set(ARQConstants.sysOpExecutorFactory, std);
      QueryIterator it = QC.execute(Algebra.optimize(op, cxt), BindingRoot.create(),
          new ExecutionContext(cxt, g, new DataSourceGraphImpl(g), std));
      try {
        while (it.hasNext()) {
          g.check();
          Binding b = it.nextBinding();
          Object[] row = new Object[vars.size() * SUFFIX.length];
          for (int i = 0; i < vars.size(); i++) {
            Node n = b.get(Var.alloc(vars.get(i)));
            Object[] v = n == null ? null : g.values.get(n);
            if (v != null)
              System.arraycopy(v, 0, row, i * SUFFIX.length, SUFFIX.length);
          }
          out.addRow(row);
        }
      } finally {
        it.close();
      }
    } catch (Cancelled e) {
      throw Errors.ora(1013, "user requested cancel of current operation");
    } catch (DbException e) {
      if (e.getErrorCode() == ErrorCode.STATEMENT_WAS_CANCELED)
        throw Errors.ora(1013, "user requested cancel of current operation");
      throw e;
    } catch (RuntimeException e) {
      throw Errors.ora(29532, "Java call terminated by uncaught Java exception: " + e);
    }
    return out;
  }

  /** The pattern as ARQ algebra; vars gets its pattern variables in order of first appearance. */
  private static Op parse(String pattern, List<String> vars) throws SQLException {
    StringBuilder text = new StringBuilder();
    Set<String> named = new LinkedHashSet<>();
    Matcher m = TOKEN.matcher(pattern == null ? "" : pattern);
    int last = 0;
    while (m.find()) {
      String t = m.group();
      text.append(pattern, last, m.start()).append(t.startsWith("<_:") ? "<" + BLANK + t.substring(1) : t);
      if (t.charAt(0) == '?' || t.charAt(0) == '$')
        named.add(t.substring(1));
      last = m.end();
    }
    text.append(pattern == null ? "" : pattern.substring(last));
    Op op;
    try {
      Query q = QueryFactory.create(PREFIXES + "SELECT * WHERE " + text, Syntax.syntaxARQ);
      op = Algebra.compile(q.getQueryPattern());
    } catch (RuntimeException e) {
      throw Errors.ora(29532, "sem_match: cannot parse the pattern: " + e.getMessage());
    }
    Set<Var> used = OpVars.patternVars(op);
    for (String v : named)
      if (used.contains(Var.alloc(v)))
        vars.add(v);
    return op;
  }

  private static String name(String model) throws SQLException {
    if (model == null || !model.trim().matches("[\\w$#]+"))
      throw Errors.ora(13199, "invalid model name " + model);
    return model.trim().toUpperCase(Locale.ROOT);
  }

  private static boolean isVirtual(Connection c, String name) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT 1 FROM MDSYS.SEM_VMODEL_DATASETS WHERE VIRTUAL_MODEL_NAME=?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /** Reads the triples of the sources and their values into a graph; copies kept when dup. */
  private static void load(Store g, Connection c, List<String> sources, boolean dup) throws SQLException {
    List<long[]> links = new ArrayList<>();
    StringBuilder used = new StringBuilder();
    for (String src : sources) {
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(
          "SELECT START_NODE_ID, P_VALUE_ID, END_NODE_ID FROM " + src)) {
        while (rs.next())
          links.add(new long[] {rs.getLong(1), rs.getLong(2), rs.getLong(3)});
      }
      for (String col : new String[] {"START_NODE_ID", "P_VALUE_ID", "END_NODE_ID"})
        used.append(used.length() == 0 ? "" : " UNION ").append("SELECT ").append(col).append(" FROM ").append(src);
    }
    if (links.isEmpty())
      return;
    Map<Long, Node> nodes = new HashMap<>();
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT VALUE_ID, VALUE_NAME,"
        + " VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE, LONG_VALUE FROM MDSYS.RDF_VALUE$ WHERE VALUE_ID IN (" + used + ")")) {
      while (rs.next()) {
        String name = rs.getString(2), type = rs.getString(3), lt = rs.getString(4), lang = rs.getString(5);
        String longValue = rs.getString(6);
        Node n;
        if ("UR".equals(type))
          n = Node.createURI(name);
        else if ("BN".equals(type))
          n = Node.createAnon(new AnonId(name));
        else {
          String lex = unescape(name != null ? name : longValue);
          n = lt != null ? Node.createLiteral(lex, null, TypeMapper.getInstance().getSafeTypeByName(lt))
              : Node.createLiteral(lex, lang, false);
        }
        nodes.put(rs.getLong(1), n);
        g.values.putIfAbsent(n, new Object[] {name, "UR".equals(type) ? "URI" : "BN".equals(type) ? "BLN" : "LIT",
            lt, lang, name == null ? longValue : null, rs.getLong(1)});
      }
    }
    Collection<Triple> triples = dup ? new ArrayList<>() : new LinkedHashSet<>();
    for (long[] l : links)
      if (nodes.containsKey(l[0]) && nodes.containsKey(l[1]) && nodes.containsKey(l[2]))
        triples.add(Triple.create(nodes.get(l[0]), nodes.get(l[1]), nodes.get(l[2])));
    for (Triple t : triples)
      g.put(t);
  }

  /** Undoes the client's escapes of a lexical form: \n \r \t \b \f \\ \' \". */
  static String unescape(String s) {
    if (s == null || s.indexOf('\\') < 0)
      return s;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      int k = i + 1 < s.length() && ch == '\\' ? "nrtbf\\'\"".indexOf(s.charAt(i + 1)) : -1;
      if (k < 0)
        sb.append(ch);
      else {
        sb.append("\n\r\t\b\f\\'\"".charAt(k));
        i++;
      }
    }
    return sb.toString();
  }

  private static final class Cancelled extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * The triples as a Jena graph, a triple once per copy. A literal object is matched by its
   * canonical form (as the server matches on CANON_END_NODE_ID); a blank-node constant of the
   * pattern finds the stored blank node of that name.
   */
  private static final class Store extends GraphBase {
    final SessionLocal session;
    /** The statement that called the function (Statement.cancel marks it), and its cancel flag. */
    final Command statement;
    final Field cancelled;
    /** Node -> its columns {name, type, literal type, language, long value, id}. */
    final Map<Node, Object[]> values = new HashMap<>();
    final List<Triple> all = new ArrayList<>();
    final List<Node> keys = new ArrayList<>();
    final Map<Node, List<Integer>> bySubject = new HashMap<>(), byPredicate = new HashMap<>(),
        byObject = new HashMap<>();

    Store(Connection conn) {
      session = conn instanceof JdbcConnection && ((JdbcConnection) conn).getSession() instanceof SessionLocal
          ? (SessionLocal) ((JdbcConnection) conn).getSession() : null;
      statement = session == null ? null : session.getCurrentCommand();
      Field f;
      try {
        f = Command.class.getDeclaredField("cancel");
        f.setAccessible(true);
      } catch (ReflectiveOperationException | RuntimeException e) {
        f = null; // H2 without that field: only timeouts and Thread.interrupt end the evaluation
      }
      cancelled = f;
    }

    void put(Triple t) {
      int i = all.size();
      all.add(t);
      keys.add(key(t.getObject()));
      bySubject.computeIfAbsent(t.getSubject(), x -> new ArrayList<>()).add(i);
      byPredicate.computeIfAbsent(t.getPredicate(), x -> new ArrayList<>()).add(i);
      byObject.computeIfAbsent(keys.get(i), x -> new ArrayList<>()).add(i);
    }

    /** Ends the evaluation when the statement is cancelled or timed out, or the thread interrupted. */
    void check() {
      if (Thread.currentThread().isInterrupted())
        throw new Cancelled();
      if (session != null)
        session.checkCanceled(); // timeout, or Connection-level cancel
      try {
        if (statement != null && cancelled != null && cancelled.getBoolean(statement)) {
          cancelled.setBoolean(statement, false); // as H2 does when it raises the cancel itself
          throw new Cancelled();
        }
      } catch (IllegalAccessException e) {
        // unreadable: only timeouts and Thread.interrupt end the evaluation
      }
    }

    @Override
    protected ExtendedIterator<Triple> graphBaseFind(TripleMatch m) {
      check();
      Node s = concrete(m.getMatchSubject()), p = concrete(m.getMatchPredicate()), o = concrete(m.getMatchObject());
      Node ok = o == null ? null : key(o);
      List<Integer> from = null;
      for (List<Integer> l : Arrays.asList(s == null ? null : ids(bySubject, s), p == null ? null : ids(byPredicate, p),
          ok == null ? null : ids(byObject, ok)))
        if (l != null && (from == null || l.size() < from.size()))
          from = l;
      List<Triple> hits = new ArrayList<>();
      for (int i = 0; i < (from == null ? all.size() : from.size()); i++) {
        int k = from == null ? i : from.get(i);
        Triple t = all.get(k);
        if ((s == null || s.equals(t.getSubject())) && (p == null || p.equals(t.getPredicate()))
            && (ok == null || ok.equals(keys.get(k))))
          hits.add(t);
      }
      return WrappedIterator.create(hits.iterator());
    }

    private static List<Integer> ids(Map<Node, List<Integer>> index, Node n) {
      List<Integer> l = index.get(n);
      return l == null ? Collections.emptyList() : l;
    }

    private static Node concrete(Node n) {
      if (n == null || !n.isConcrete())
        return null;
      return n.isURI() && n.getURI().startsWith(BLANK) ? Node.createAnon(new AnonId(n.getURI().substring(BLANK.length()))) : n;
    }

    /** A literal's canonical form (Values.canonical); any other node itself. */
    private static Node key(Node n) {
      if (!n.isLiteral())
        return n;
      String dt = n.getLiteralDatatypeURI();
      String lang = n.getLiteralLanguage();
      String[] c = Values.canonical(n.getLiteralLexicalForm(), dt, lang == null || lang.isEmpty() ? null : lang);
      return c[2] != null ? Node.createLiteral(c[0], null, TypeMapper.getInstance().getSafeTypeByName(c[2]))
          : Node.createLiteral(c[0], c[1], false);
    }
  }
}
