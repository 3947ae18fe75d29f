// Stand-in for the database server's PL/SQL layer: the anonymous blocks and calls the
// client sends (`begin NAME(args); end;`, `begin ? := NAME(args); end;`, `{?= call NAME(args)}`,
// `{ call NAME(args) }`) and the `create function|procedure` texts, dispatched by name to the
// Java routines in Routines.
package oracle.jdbc.standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;

public final class Plsql {
  private static final Pattern CREATE = Pattern.compile(
      "(?is)\\s*create\\s+(or\\s+replace\\s+)?(function|procedure)\\s+([\\w$#.]+).*");
  private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+(.*?);?\\s*end\\s*;?\\s*");
  private static final Pattern ESCAPE = Pattern.compile("(?is)\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*?)\\s*}\\s*");
  private static final Pattern CALL = Pattern.compile("(?is)(\\?\\s*:=\\s*)?([\\w$#.]+)\\s*(\\((.*)\\))?\\s*");

  private Plsql() {
  }

  static boolean isPlsql(String sql) {
    return BLOCK.matcher(sql).matches() || ESCAPE.matcher(sql).matches()
        || CREATE.matcher(sql).matches() && sql.toLowerCase(Locale.ROOT).matches("(?s).*\\bbegin\\b.*");
  }

  /** One argument of a call: its name (for name=>value), its text and, when bound, its index. */
  public static final class Arg {
    public final String name;
    final String text;
    final int bind;
    final List<Arg> list;

    Arg(String name, String text, int bind, List<Arg> list) {
      this.name = name;
      this.text = text;
      this.bind = bind;
      this.list = list;
    }
  }

  /** A call under way: its arguments resolved against the binds, and its OUT values. */
  public static final class Call {
    final List<Arg> args;
    final Map<Integer, Object> binds;
    final Map<Integer, Object> outs;
    final int returnBind;

    Call(List<Arg> args, Map<Integer, Object> binds, Map<Integer, Object> outs, int returnBind) {
      this.args = args;
      this.binds = binds;
      this.outs = outs;
      this.returnBind = returnBind;
    }

    public int size() {
      return args.size();
    }

    /** The i-th argument (0-based), positional or named; null when absent. */
    public Object get(int i) throws SQLException {
      return i < args.size() ? value(args.get(i)) : null;
    }

    /** The argument given as name=>value, or else the i-th positional one. */
    public Object get(String name, int i) throws SQLException {
      for (Arg a : args)
        if (name.equalsIgnoreCase(a.name))
          return value(a);
      if (i < args.size() && args.get(i).name == null)
        return value(args.get(i));
      return null;
    }

    public String string(int i) throws SQLException {
      Object v = get(i);
      return v == null ? null : v.toString();
    }

    public String[] strings(int i) throws SQLException {
      Object v = get(i);
      return v == null ? null : v instanceof String[] ? (String[]) v : new String[] {v.toString()};
    }

    /** Sets the OUT argument at position i (0-based). */
    public void out(int i, Object value) throws SQLException {
      Arg a = args.get(i);
      if (a.bind < 0)
        throw Errors.ora(6550, "argument " + (i + 1) + " is not an OUT bind");
      outs.put(a.bind, value);
    }

    void setReturn(Object value) {
      if (returnBind > 0)
        outs.put(returnBind, value);
    }

    private Object value(Arg a) throws SQLException {
      if (a.list != null) {
        String[] out = new String[a.list.size()];
        for (int i = 0; i < out.length; i++) {
          Object v = value(a.list.get(i));
          out[i] = v == null ? null : v.toString();
        }
        return out;
      }
      String t = a.text;
      if (a.bind > 0) {
        Object v = binds.get(a.bind);
        return t.contains("<>") ? (Object) !"0".equals(String.valueOf(v)) : v;
      }
      if (t.startsWith("'"))
        return t.substring(1, t.length() - 1).replace("''", "'");
      if (t.equalsIgnoreCase("null"))
        return null;
      if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
        return Boolean.valueOf(t);
      if (t.matches("-?\\d+"))
        return Long.valueOf(t);
      // The server evaluates an expression or package constant, but here its upper-cased text is
      // passed on as the value.
      return t.toUpperCase(Locale.ROOT); // a named constant such as SEM_APIS.REACH_CLOSURE
    }
  }

  static OracleCallableStatement prepare(OracleConnection conn, String sql) throws SQLException {
    Matcher cm = CREATE.matcher(sql);
    if (cm.matches()) {
      String name = cm.group(3).toUpperCase(Locale.ROOT);
      boolean replace = cm.group(1) != null;
      boolean function = cm.group(2).equalsIgnoreCase("function");
      // The server compiles the given text when it runs; here that text is ignored, and executing
      // the statement binds the name to a Java equivalent in Routines.
      return callable(conn, (binds, outs) -> Routines.define(conn, name, function, replace));
    }
    String body;
    int[] next = {1};
    int returnBind = 0;
    Matcher em = ESCAPE.matcher(sql);
    if (em.matches()) {
      if (em.group(1) != null)
        returnBind = next[0]++;
      body = em.group(2);
    } else {
      Matcher bm = BLOCK.matcher(sql);
      if (!bm.matches())
        throw Errors.ora(6550, "PLS-00103: not a block the stand-in knows: " + sql);
      body = bm.group(1);
    }
    List<String> names = new ArrayList<>();
    List<List<Arg>> argLists = new ArrayList<>();
    List<Integer> returns = new ArrayList<>();
    for (String one : split(body, ';')) {
      if (one.trim().isEmpty())
        continue;
      Matcher m = CALL.matcher(one.trim());
      if (!m.matches())
        throw Errors.ora(6550, "PLS-00103: not a call the stand-in knows: " + one);
      if (m.group(1) != null)
        returnBind = next[0]++;
      returns.add(returnBind);
      names.add(normalize(m.group(2)));
      argLists.add(m.group(4) == null ? new ArrayList<>() : args(m.group(4), next));
    }
    return callable(conn, (binds, outs) -> {
      for (int i = 0; i < names.size(); i++) {
        Call c = new Call(argLists.get(i), binds, outs, returns.get(i));
        c.setReturn(Routines.call(conn, names.get(i), c));
      }
    });
  }

  /** NAME or MDSYS.PKG.NAME as the routine table knows it: upper case, without MDSYS. */
  static String normalize(String name) {
    String n = name.toUpperCase(Locale.ROOT);
    return n.startsWith("MDSYS.") ? n.substring(6) : n;
  }

  private static List<Arg> args(String text, int[] next) {
    List<Arg> out = new ArrayList<>();
    for (String raw : split(text, ',')) {
      String t = raw.trim();
      if (t.isEmpty())
        continue;
      String name = null;
      int arrow = indexOutsideQuotes(t, "=>");
      if (arrow > 0) {
        name = t.substring(0, arrow).trim().toUpperCase(Locale.ROOT);
        t = t.substring(arrow + 2).trim();
      }
      Matcher lm = Pattern.compile("(?is)(sem_models|sdo_rdf_models|sdo_rdf_rulebases|sem_rulebases)\\s*\\((.*)\\)").matcher(t);
      if (lm.matches()) {
        out.add(new Arg(name, t, -1, args(lm.group(2), next)));
        continue;
      }
      int bind = -1;
      if (t.contains("?") && !t.startsWith("'"))
        bind = next[0]++;
      out.add(new Arg(name, t, bind, null));
    }
    return out;
  }

  private static int indexOutsideQuotes(String s, String what) {
    boolean q = false;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\'')
        q = !q;
      else if (!q && s.startsWith(what, i))
        return i;
    }
    return -1;
  }

  /** Splits at top-level separators, outside quotes and parentheses. */
  static List<String> split(String s, char sep) {
    List<String> out = new ArrayList<>();
    int depth = 0;
    boolean q = false;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch == '\'')
        q = !q;
      else if (!q && ch == '(')
        depth++;
      else if (!q && ch == ')')
        depth--;
      else if (!q && depth == 0 && ch == sep) {
        out.add(s.substring(start, i));
        start = i + 1;
      }
    }
    out.add(s.substring(start));
    return out;
  }

  /** What a callable statement runs, given its binds and the map its OUT values go to. */
  interface Body {
    void run(Map<Integer, Object> binds, Map<Integer, Object> outs) throws SQLException;
  }

  /** A callable statement whose execute runs the body; binds and OUT values by index. */
  private static OracleCallableStatement callable(OracleConnection conn, Body body) {
    Map<Integer, Object> binds = new HashMap<>();
    Map<Integer, Object> outs = new HashMap<>();
    boolean[] closed = {false};
    return Wrappers.proxy(OracleCallableStatement.class, (p, m, a) -> {
      String n = m.getName();
      if (n.startsWith("execute")) {
        outs.clear();
        Database.enter(conn);
        try {
          body.run(binds, outs);
        } catch (RuntimeException e) {
          throw Errors.map(e);
        } finally {
          Database.leave();
        }
        return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
      }
      if (n.startsWith("set") && a != null && a.length == 2 && a[0] instanceof Integer) {
        Object v = a[1];
        if (v instanceof java.sql.Clob && !(v instanceof oracle.sql.CLOB))
          v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
        else if (v instanceof oracle.sql.CLOB)
          v = ((oracle.sql.CLOB) v).stringValue();
        binds.put((Integer) a[0], v);
        return null;
      }
      if (n.startsWith("set") && a != null && a.length == 3 && n.equals("setNull")) {
        binds.put((Integer) a[0], null);
        return null;
      }
      if (n.startsWith("get") && a != null && a.length == 1 && a[0] instanceof Integer) {
        Object v = outs.get(a[0]);
        switch (n) {
          case "getString": return v == null ? null : v.toString();
          case "getInt": return v == null ? 0 : ((Number) v).intValue();
          case "getLong": return v == null ? 0L : ((Number) v).longValue();
          // Only a Boolean true reads as true here, whereas the driver also reads the number 1 as
          // true.
          case "getBoolean": return Boolean.TRUE.equals(v);
          default: return v;
        }
      }
      switch (n) {
        // registerOutParameter is ignored, so OUT values keep whatever Java type the routine
        // stored. setQueryTimeout also has no effect here, unlike in the driver.
        case "registerOutParameter":
        case "setQueryTimeout":
        case "setExecuteBatch":
        case "clearParameters":
        case "setEscapeProcessing":
          return null;
        case "close":
          closed[0] = true;
          return null;
        case "isClosed":
          return closed[0];
        case "sendBatch":
        case "getUpdateCount":
          return 0;
        // This always gives false, while the driver reports whether the last get read an SQL NULL.
        case "wasNull":
          return false;
        case "getConnection":
          return conn;
        case "equals":
          return p == a[0];
        case "hashCode":
          return System.identityHashCode(p);
        case "toString":
          return "OracleCallableStatement(stand-in)";
        // Any method not handled above raises SQLException, whereas the driver's statement
        // implements it.
        default:
          throw new SQLException("stand-in callable statement: " + n + " is not supported");
      }
    });
  }
}
