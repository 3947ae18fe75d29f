// Stand-in for the database server: its SQL dialect, rewritten statement by statement into SQL
// that H2 (MODE=Oracle) accepts with the same meaning.
package oracle.jdbc.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rewrites one plain SQL statement (not a PL/SQL block) written for the real server into one
 * that H2 accepts, or into "" for a statement the stand-in accepts and ignores. Only tokens
 * outside string literals, quoted identifiers and comments are looked at; the text of every
 * token that is not rewritten is kept as it is.
 * <ul>
 * <li>ignored: {@code ALTER SESSION}, {@code GRANT}, {@code LOCK TABLE}, {@code CREATE INDEX} with
 * an expression in its column list, {@code DROP INDEX <x>_triple_idx};
 * <li>{@code :1} binds become {@code ?}; {@code SELECT unique} becomes {@code SELECT DISTINCT};
 * {@code rowid} becomes {@code _ROWID_}; 4-argument {@code instr} becomes {@code ORA_INSTR};
 * {@code 10/1440} (integer literals) divides exactly as on the server;
 * <li>{@code a.col.rdf_m_id} / {@code col.rdf_m_id} (triple attributes) become
 * {@code (a.col).rdf_m_id} / {@code (col).rdf_m_id};
 * <li>{@code TABLE(fn(...))} becomes {@code fn(...)}; the model and rulebase list constructors
 * become {@code ARRAY[...]};
 * <li>{@code (+)} outer joins of a query block become {@code LEFT OUTER JOIN ... ON};
 * <li>COMPRESS, NOLOGGING, PARALLEL n and ON COMMIT PRESERVE ROWS of CREATE TABLE/INDEX are
 * dropped;
 * <li>a query block ordered by expressions over its select-list aliases is ordered outside
 * ({@code SELECT * FROM (...) ORDER BY ...});
 * <li>{@code to_timestamp_tz} becomes {@code ORA_TO_TIMESTAMP_TZ}; a {@code WITH} whose query
 * refers to its own name becomes {@code WITH RECURSIVE}, the only form of it H2 reads.
 * </ul>
 * TO_NUMBER, ORA_INSTR, ORA_TO_TIMESTAMP_TZ and SYS_CONTEXT are Java functions ({@link SqlFunctions}).
 */
public final class Dialect {
  private Dialect() {
  }

  private static final int WS = 0, COMMENT = 1, STR = 2, QID = 3, WORD = 4, NUM = 5, PUNCT = 6,
      GROUP = 7, OTHER = 8;

  /** Attributes of the triple object type, read as {@code alias.col.attr}. */
  private static final Set<String> TRIPLE_ATTRS = new HashSet<>(Arrays.asList(
      "RDF_M_ID", "RDF_S_ID", "RDF_P_ID", "RDF_C_ID", "RDF_O_ID", "RDF_T_ID"));
  /** List constructors, passed to the stand-in's routines as arrays. */
  private static final Set<String> LISTS = new HashSet<>(Arrays.asList(
      "SDO_RDF_MODELS", "SEM_MODELS", "SDO_RDF_RULEBASES", "SEM_RULEBASES"));
  /** Words that end the WHERE clause of a query block. */
  private static final Set<String> CLAUSE_END = new HashSet<>(Arrays.asList(
      "GROUP", "ORDER", "HAVING", "CONNECT", "START", "FOR", "FETCH", "OFFSET", "LIMIT",
      "WINDOW", "MODEL", "QUALIFY"));

  /** Statements already rewritten: the client sends the same texts again and again. */
  private static final Map<String, String> DONE = new java.util.concurrent.ConcurrentHashMap<>();

  public static String rewrite(String sql) {
    if (sql == null)
      return null;
    String done = DONE.get(sql);
    if (done != null)
      return done;
    if (DONE.size() > 10000)
      DONE.clear();
    done = rewriteOnce(sql);
    DONE.put(sql, done);
    return done;
  }

  private static String rewriteOnce(String sql) {
    List<Node> top = parse(lex(sql));
    if (ignored(sig(top)))
      return "";
    List<U> units = level(top);
    dropStorageClauses(units);
    return text(units);
  }

  /**
   * A multi-table insert {@code INSERT ALL WHEN c THEN INTO t (cols) VALUES (v) ... <subquery>}
   * as one {@code INSERT INTO t (cols) SELECT v FROM (<subquery>) WHERE c} per branch, each
   * rewritten; null for any other statement.
   */
  public static List<String> insertAll(String sql) {
    if (!sql.trim().matches("(?is)insert\\s+all\\b.*"))
      return null;
    List<Node> top = parse(lex(sql));
    int sub = 0;
    while (sub < top.size() && !is(top.get(sub), "WITH") && !is(top.get(sub), "SELECT"))
      sub++;
    String query = raw(top.subList(sub, top.size()));
    List<String> out = new ArrayList<>();
    for (int when = 0; when < sub; when++) {
      if (!is(top.get(when), "WHEN"))
        continue;
      int then = when, values = when;
      while (!is(top.get(then), "THEN"))
        then++;
      while (!is(top.get(values), "VALUES"))
        values++;
      out.add(rewrite("INSERT " + raw(top.subList(then + 1, values)) + " SELECT "
          + raw(top.get(nextSig(top, values)).kids) + " FROM (" + query + ") q WHERE "
          + raw(top.subList(when + 1, then))));
    }
    return out;
  }

  /** Nodes as they were written. */
  private static String raw(List<Node> nodes) {
    StringBuilder sb = new StringBuilder();
    for (Node n : nodes)
      sb.append(n.group() ? "(" + raw(n.kids) + (n.close == null ? "" : ")") : n.tok.text);
    return sb.toString();
  }

  // ---------------------------------------------------------------- tokens and tree

  private static final class Tok {
    final int type;
    final String text;

    Tok(int type, String text) {
      this.type = type;
      this.text = text;
    }
  }

  /** A token, or a parenthesised group (open token, children, close token or null). */
  private static final class Node {
    final Tok tok;
    final List<Node> kids;
    final Tok close;

    Node(Tok tok, List<Node> kids, Tok close) {
      this.tok = tok;
      this.kids = kids;
      this.close = close;
    }

    boolean group() {
      return kids != null;
    }

    int type() {
      return kids != null ? GROUP : tok.type;
    }
  }

  private static List<Tok> lex(String s) {
    List<Tok> out = new ArrayList<>();
    int n = s.length();
    int i = 0;
    while (i < n) {
      char c = s.charAt(i);
      int j = i + 1;
      int type;
      if (Character.isWhitespace(c)) {
        while (j < n && Character.isWhitespace(s.charAt(j)))
          j++;
        type = WS;
      } else if (c == '/' && j < n && s.charAt(j) == '*') {
        int e = s.indexOf("*/", i + 2);
        j = e < 0 ? n : e + 2;
        type = COMMENT;
      } else if (c == '-' && j < n && s.charAt(j) == '-') {
        int e = s.indexOf('\n', i);
        j = e < 0 ? n : e;
        type = COMMENT;
      } else if (c == '\'' || c == '"') {
        while (j < n) {
          if (s.charAt(j) == c) {
            if (j + 1 < n && s.charAt(j + 1) == c)
              j += 2;
            else
              break;
          } else
            j++;
        }
        j = Math.min(j + 1, n);
        type = c == '\'' ? STR : QID;
      } else if (Character.isLetter(c) || c == '_') {
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_$#".indexOf(s.charAt(j)) >= 0))
          j++;
        type = WORD;
      } else if (Character.isDigit(c)) {
        while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))
          j++;
        type = NUM;
      } else
        type = PUNCT;
      out.add(new Tok(type, s.substring(i, j)));
      i = j;
    }
    return out;
  }

  private static List<Node> parse(List<Tok> toks) {
    List<List<Node>> stack = new ArrayList<>();
    List<Tok> opens = new ArrayList<>();
    List<Node> cur = new ArrayList<>();
    for (Tok t : toks) {
      if (t.type == PUNCT && t.text.equals("(")) {
        stack.add(cur);
        opens.add(t);
        cur = new ArrayList<>();
      } else if (t.type == PUNCT && t.text.equals(")") && !stack.isEmpty()) {
        Node g = new Node(opens.remove(opens.size() - 1), cur, t);
        cur = stack.remove(stack.size() - 1);
        cur.add(g);
      } else
        cur.add(new Node(t, null, null));
    }
    while (!stack.isEmpty()) { // unclosed groups
      Node g = new Node(opens.remove(opens.size() - 1), cur, null);
      cur = stack.remove(stack.size() - 1);
      cur.add(g);
    }
    return cur;
  }

  private static boolean significant(int type) {
    return type != WS && type != COMMENT;
  }

  private static List<Node> sig(List<Node> nodes) {
    List<Node> out = new ArrayList<>();
    for (Node n : nodes)
      if (significant(n.type()))
        out.add(n);
    return out;
  }

  private static boolean isName(int type) {
    return type == WORD || type == QID;
  }

  private static boolean is(Node n, String word) {
    return n != null && !n.group() && n.tok.type == WORD && n.tok.text.equalsIgnoreCase(word);
  }

  private static boolean isPunct(Node n, String p) {
    return n != null && !n.group() && n.tok.type == PUNCT && n.tok.text.equals(p);
  }

  /** Name as the database sees it: unquoted upper-cased, quoted as written. */
  private static String key(int type, String text) {
    return type == QID ? text.substring(1, Math.max(1, text.length() - 1)).replace("\"\"", "\"")
        : text.toUpperCase();
  }

  private static int nextSig(List<Node> nodes, int i) {
    for (int j = i + 1; j < nodes.size(); j++)
      if (significant(nodes.get(j).type()))
        return j;
    return -1;
  }

  // ---------------------------------------------------------------- statements ignored

  private static boolean ignored(List<Node> s) {
    if (s.isEmpty())
      return false;
    Node w0 = s.get(0), w1 = s.size() > 1 ? s.get(1) : null;
    if (is(w0, "ALTER") && is(w1, "SESSION") || is(w0, "GRANT") || is(w0, "LOCK") && is(w1, "TABLE"))
      return true;
    if (is(w0, "DROP") && is(w1, "INDEX")) {
      String name = null;
      for (int i = 2; i < s.size() && (isName(s.get(i).type()) || isPunct(s.get(i), ".")); i++)
        if (isName(s.get(i).type()))
          name = key(s.get(i).type(), s.get(i).tok.text);
      return name != null && name.endsWith("_TRIPLE_IDX");
    }
    if (is(w0, "CREATE")) {
      int i = 1;
      while (i < s.size() && (is(s.get(i), "UNIQUE") || is(s.get(i), "BITMAP")))
        i++;
      if (i >= s.size() || !is(s.get(i), "INDEX"))
        return false;
      while (i < s.size() && !s.get(i).group())
        i++;
      if (i < s.size()) // the column list: ignored when one entry is an expression
        for (List<Node> col : split(sig(s.get(i).kids), ","))
          if (!(col.size() == 1 && isName(col.get(0).type())
              || col.size() == 2 && isName(col.get(0).type())
              && (is(col.get(1), "ASC") || is(col.get(1), "DESC"))))
            return true;
    }
    return false;
  }

  private static List<List<Node>> split(List<Node> nodes, String punct) {
    List<List<Node>> out = new ArrayList<>();
    List<Node> cur = new ArrayList<>();
    for (Node n : nodes) {
      if (isPunct(n, punct)) {
        out.add(cur);
        cur = new ArrayList<>();
      } else
        cur.add(n);
    }
    out.add(cur);
    return out;
  }

  // ---------------------------------------------------------------- rewrites per level

  /** A rewritten piece of one nesting level: a token, a rendered group, or a (+) marker. */
  private static final class U {
    final int type;
    final String text;
    final boolean plus;

    U(int type, String text, boolean plus) {
      this.type = type;
      this.text = text;
      this.plus = plus;
    }

    boolean is(String word) {
      return type == WORD && text.equalsIgnoreCase(word);
    }

    boolean isPunct(String p) {
      return type == PUNCT && text.equals(p);
    }
  }

  private static String text(List<U> units) {
    StringBuilder sb = new StringBuilder();
    for (U u : units)
      if (u != null)
        sb.append(u.text);
    return sb.toString();
  }

  private static String render(Node group) {
    return "(" + text(level(group.kids)) + (group.close == null ? "" : ")");
  }

  /** Rewrites the nodes of one nesting level (groups recursively) into units. */
  private static List<U> level(List<Node> nodes) {
    List<U> out = new ArrayList<>();
    for (int i = 0; i < nodes.size(); i++) {
      Node n = nodes.get(i);
      Node prev = null;
      for (int j = i - 1; j >= 0 && prev == null; j--)
        if (significant(nodes.get(j).type()))
          prev = nodes.get(j);
      int nx = nextSig(nodes, i);
      Node next = nx < 0 ? null : nodes.get(nx);
      if (n.group()) {
        List<Node> k = sig(n.kids);
        boolean plus = k.size() == 1 && isPunct(k.get(0), "+");
        out.add(new U(GROUP, render(n), plus));
        continue;
      }
      String t = n.tok.text;
      String up = t.toUpperCase();
      int type = n.tok.type;
      if (isName(type) && !isPunct(prev, ".")) { // col.attr or alias.col.attr on the triple column
        int parts = 0;
        if (i + 4 < nodes.size() && isPunct(nodes.get(i + 1), ".") && isName(nodes.get(i + 2).type())
            && isPunct(nodes.get(i + 3), ".") && isAttr(nodes.get(i + 4)))
          parts = 3;
        else if (i + 2 < nodes.size() && isPunct(nodes.get(i + 1), ".") && isAttr(nodes.get(i + 2)))
          parts = 2;
        if (parts > 0) {
          String obj = parts == 3 ? t + "." + nodes.get(i + 2).tok.text : t;
          i += 2 * parts - 2;
          out.add(new U(OTHER, "(" + obj + ")." + nodes.get(i).tok.text, false));
          continue;
        }
      }
      if (type == WORD) {
        if (up.equals("ROWID")) {
          out.add(new U(WORD, "_ROWID_", false));
          continue;
        }
        if (up.equals("UNIQUE") && is(prev, "SELECT")) {
          out.add(new U(WORD, "DISTINCT", false));
          continue;
        }
        if (up.equals("INSTR") && !isPunct(prev, ".") && next != null && next.group()
            && split(sig(next.kids), ",").size() == 4) {
          out.add(new U(WORD, "ORA_INSTR", false));
          continue;
        }
        if (up.equals("TO_TIMESTAMP_TZ") && !isPunct(prev, ".") && next != null && next.group()) {
          out.add(new U(WORD, "ORA_TO_TIMESTAMP_TZ", false));
          continue;
        }
        if (LISTS.contains(up) && !isPunct(prev, ".") && next != null && next.group()) {
          out.add(new U(OTHER, "ARRAY[" + text(level(next.kids)) + "]", false));
          i = nx;
          continue;
        }
        if (up.equals("WITH") && nx >= 0 && recursive(sig(nodes.subList(nx, nodes.size())))) {
          out.add(new U(WORD, t + " RECURSIVE", false));
          continue;
        }
        if (up.equals("TABLE") && next != null && next.group() && isCall(sig(next.kids))) {
          out.add(new U(OTHER, text(level(next.kids)), false));
          i = nx;
          continue;
        }
      }
      if (type == NUM && t.matches("[0-9]+") && isPunct(next, "/")) { // integer literal division is exact
        int d = nextSig(nodes, nx);
        if (d >= 0 && nodes.get(d).type() == NUM && nodes.get(d).tok.text.matches("[0-9]+")) {
          out.add(new U(OTHER, "CAST(" + t + " AS NUMBER)", false));
          continue;
        }
      }
      if (type == PUNCT && t.equals(":") && i + 1 < nodes.size()
          && nodes.get(i + 1).type() == NUM && nodes.get(i + 1).tok.text.matches("[0-9]+")
          && !(i > 0 && isPunct(nodes.get(i - 1), ":"))) {
        out.add(new U(PUNCT, "?", false));
        i++;
        continue;
      }
      out.add(new U(type, t, false));
    }
    return orderByAliases(outerJoins(out));
  }

  private static boolean isAttr(Node n) {
    return !n.group() && n.tok.type == WORD && TRIPLE_ATTRS.contains(n.tok.text.toUpperCase());
  }

  /** {@code name [(cols)] AS (query)} where the query refers to the name. */
  private static boolean recursive(List<Node> s) {
    int as = s.size() > 1 && s.get(1).group() ? 2 : 1;
    return s.size() > as + 1 && isName(s.get(0).type()) && is(s.get(as), "AS") && s.get(as + 1).group()
        && refers(s.get(as + 1).kids, key(s.get(0).type(), s.get(0).tok.text));
  }

  private static boolean refers(List<Node> nodes, String name) {
    for (Node n : nodes)
      if (n.group() ? refers(n.kids, name) : isName(n.tok.type) && key(n.tok.type, n.tok.text).equals(name))
        return true;
    return false;
  }

  /** {@code name(...)} or {@code a.b.name(...)} and nothing else. */
  private static boolean isCall(List<Node> k) {
    if (k.size() < 2 || !k.get(k.size() - 1).group())
      return false;
    for (int i = 0; i < k.size() - 1; i++)
      if (i % 2 == 0 ? !isName(k.get(i).type()) : !isPunct(k.get(i), "."))
        return false;
    return k.size() % 2 == 0;
  }

  // ---------------------------------------------------------------- (+) outer joins

  private static List<U> outerJoins(List<U> us) {
    boolean any = false;
    for (U u : us)
      any |= u.plus;
    if (!any)
      return us;
    List<U> out = new ArrayList<>();
    int start = 0;
    for (int i = 0; i <= us.size(); i++) {
      if (i == us.size() || us.get(i).is("UNION") || us.get(i).is("INTERSECT")
          || us.get(i).is("MINUS") || us.get(i).is("EXCEPT")) {
        out.addAll(block(us.subList(start, i)));
        if (i < us.size())
          out.add(us.get(i));
        start = i + 1;
      }
    }
    return out;
  }

  private static int find(List<U> b, int from, String word) {
    for (int i = from; i < b.size(); i++)
      if (b.get(i).is(word))
        return i;
    return -1;
  }

  /**
   * One query block {@code SELECT ... FROM a, b, c WHERE c.x(+) = a.x AND ...}: each table with
   * (+) conditions becomes {@code LEFT OUTER JOIN c ON c.x = a.x AND ...}, after the others
   * (joined by CROSS JOIN; their conditions stay in WHERE). Left as it is when not of this shape.
   */
  private static List<U> block(List<U> b) {
    int sel = find(b, 0, "SELECT");
    int from = sel < 0 ? -1 : find(b, sel + 1, "FROM");
    if (from < 0)
      return b;
    int where = -1, end = b.size();
    for (int i = from + 1; i < b.size(); i++) {
      if (b.get(i).type == WORD && CLAUSE_END.contains(b.get(i).text.toUpperCase())) {
        end = i;
        break;
      }
      if (where < 0 && b.get(i).is("WHERE"))
        where = i;
    }
    if (where < 0)
      return b;
    // the WHERE clause as AND-ed conditions
    List<List<U>> conds = new ArrayList<>();
    List<U> cur = new ArrayList<>();
    boolean between = false;
    for (U u : b.subList(where + 1, end)) {
      if (u.is("OR"))
        return b;
      if (u.is("BETWEEN"))
        between = true;
      if (u.is("AND") && !between) {
        conds.add(cur);
        cur = new ArrayList<>();
        continue;
      }
      if (u.is("AND"))
        between = false;
      cur.add(u);
    }
    conds.add(cur);
    // the FROM items and their aliases
    List<List<U>> items = new ArrayList<>();
    cur = new ArrayList<>();
    for (U u : b.subList(from + 1, where)) {
      if (u.is("JOIN") || u.is("ON") || u.plus)
        return b;
      if (u.isPunct(",")) {
        items.add(cur);
        cur = new ArrayList<>();
      } else
        cur.add(u);
    }
    items.add(cur);
    Map<String, Integer> aliases = new HashMap<>();
    for (int i = 0; i < items.size(); i++) {
      List<U> s = sigU(items.get(i));
      if (s.isEmpty())
        return b;
      U last = s.get(s.size() - 1);
      if (isName(last.type))
        aliases.put(key(last.type, last.text), i);
    }
    // conditions with (+) go to the ON clause of the marked table
    Map<Integer, List<List<U>>> on = new LinkedHashMap<>();
    Map<Integer, Set<String>> refs = new HashMap<>();
    List<List<U>> rest = new ArrayList<>();
    for (List<U> c : conds) {
      List<U> s = sigU(c);
      if (s.isEmpty())
        continue;
      Integer item = null;
      Set<String> r = new HashSet<>();
      for (int k = 0; k < s.size(); k++) {
        U u = s.get(k);
        if (u.plus) {
          if (k < 3 || !isName(s.get(k - 1).type) || !s.get(k - 2).isPunct(".") || !isName(s.get(k - 3).type))
            return b;
          Integer it = aliases.get(key(s.get(k - 3).type, s.get(k - 3).text));
          if (it == null || item != null && !item.equals(it))
            return b;
          item = it;
        } else if (isName(u.type) && k + 1 < s.size() && s.get(k + 1).isPunct(".")
            && (k == 0 || !s.get(k - 1).isPunct(".")))
          r.add(key(u.type, u.text));
      }
      if (item == null) {
        rest.add(c);
        continue;
      }
      on.computeIfAbsent(item, x -> new ArrayList<>()).add(c);
      refs.computeIfAbsent(item, x -> new HashSet<>()).addAll(r);
    }
    if (on.size() == items.size())
      return b;
    // required items first, then each outer-joined item once the items its ON refers to are in
    StringBuilder sb = new StringBuilder(" ");
    Set<Integer> placed = new HashSet<>();
    for (int i = 0; i < items.size(); i++)
      if (!on.containsKey(i)) {
        sb.append(placed.isEmpty() ? "" : " CROSS JOIN ").append(text(items.get(i)).trim());
        placed.add(i);
      }
    List<Integer> todo = new ArrayList<>(new TreeSet<>(on.keySet()));
    while (!todo.isEmpty()) {
      Integer pick = todo.get(0);
      for (Integer t : todo) {
        boolean ready = true;
        for (String a : refs.get(t))
          if (aliases.containsKey(a) && !aliases.get(a).equals(t) && !placed.contains(aliases.get(a)))
            ready = false;
        if (ready) {
          pick = t;
          break;
        }
      }
      todo.remove(pick);
      placed.add(pick);
      sb.append(" LEFT OUTER JOIN ").append(text(items.get(pick)).trim()).append(" ON ");
      List<List<U>> cs = on.get(pick);
      for (int k = 0; k < cs.size(); k++) {
        StringBuilder c = new StringBuilder();
        for (U u : cs.get(k))
          if (!u.plus)
            c.append(u.text);
        sb.append(k > 0 ? " AND " : "").append(c.toString().trim());
      }
    }
    for (int k = 0; k < rest.size(); k++)
      sb.append(k == 0 ? " WHERE " : " AND ").append(text(rest.get(k)).trim());
    sb.append(' ');
    List<U> out = new ArrayList<>(b.subList(0, from + 1));
    out.add(new U(OTHER, sb.toString(), false));
    out.addAll(b.subList(end, b.size()));
    return out;
  }

  private static List<U> sigU(List<U> us) {
    List<U> out = new ArrayList<>();
    for (U u : us)
      if (significant(u.type))
        out.add(u);
    return out;
  }

  // ---------------------------------------------------------------- ORDER BY over select aliases

  /** Words of an ORDER BY key that are not names. */
  private static final Set<String> KEY_WORDS = new HashSet<>(Arrays.asList("CASE", "WHEN", "THEN",
      "ELSE", "END", "IS", "NOT", "NULL", "AND", "OR", "IN", "LIKE", "BETWEEN", "ASC", "DESC", "NULLS",
      "FIRST", "LAST"));

  /**
   * The server reads select-list aliases inside ORDER BY key expressions, also after DISTINCT;
   * H2 reads an alias only as a whole key and, with DISTINCT, takes no key that is not a
   * select-list item (error 90068). A query block {@code SELECT ... ORDER BY keys} whose keys
   * name select-list aliases and nothing else (besides functions and keywords), one key being
   * more than a name, becomes {@code SELECT * FROM (SELECT ...) ORDER BY keys}.
   */
  private static List<U> orderByAliases(List<U> us) {
    int sel = -1, from = -1, order = -1;
    for (int i = 0; i < us.size(); i++) {
      U u = us.get(i);
      if (!significant(u.type))
        continue;
      if (sel < 0 && !u.is("SELECT") || u.is("UNION") || u.is("INTERSECT") || u.is("MINUS") || u.is("EXCEPT"))
        return us;
      if (sel < 0)
        sel = i;
      else if (from < 0 && u.is("FROM"))
        from = i;
      else if (from >= 0 && u.is("ORDER") && nextSigU(us, i) >= 0 && us.get(nextSigU(us, i)).is("BY"))
        order = i;
    }
    if (order < 0)
      return us;
    Set<String> aliases = new HashSet<>();
    List<U> item = new ArrayList<>();
    for (U u : us.subList(sel + 1, from + 1)) {
      if (u.isPunct(",") || u.is("FROM")) {
        List<U> s = sigU(item);
        U last = s.isEmpty() ? null : s.get(s.size() - 1);
        if (last == null || !isName(last.type) || !aliases.add(key(last.type, last.text)))
          return us; // *, an unnamed item or a name twice: the columns are not known here
        item.clear();
      } else
        item.add(u);
    }
    String keys = text(us.subList(nextSigU(us, nextSigU(us, order)), us.size()));
    List<Tok> ts = new ArrayList<>();
    for (Tok t : lex(keys))
      if (significant(t.type))
        ts.add(t);
    boolean expression = false;
    int depth = 0, start = 0;
    for (int i = 0; i <= ts.size(); i++) {
      Tok t = i < ts.size() ? ts.get(i) : null;
      if (t == null || t.type == PUNCT && t.text.equals(",") && depth == 0) {
        for (int k = start + 1; k < i; k++) // a key is more than a name: an expression
          expression |= !(ts.get(k).type == WORD && KEY_WORDS.contains(ts.get(k).text.toUpperCase()));
        expression |= i > start && !isName(ts.get(start).type) && ts.get(start).type != NUM;
        start = i + 1;
        continue;
      }
      depth += t.text.equals("(") ? 1 : t.text.equals(")") ? -1 : 0;
      if (!isName(t.type) || t.type == WORD && KEY_WORDS.contains(t.text.toUpperCase()))
        continue;
      Tok next = i + 1 < ts.size() ? ts.get(i + 1) : null, prev = i > 0 ? ts.get(i - 1) : null;
      if (next != null && next.text.equals("("))
        continue; // a function
      if (next != null && next.text.equals(".") || prev != null && prev.text.equals(".")
          || !aliases.contains(key(t.type, t.text)))
        return us;
    }
    if (!expression)
      return us;
    List<U> out = new ArrayList<>(us.subList(0, sel));
    out.add(new U(OTHER, "SELECT * FROM (" + text(us.subList(sel, order)) + ") ", false));
    out.addAll(us.subList(order, us.size()));
    return out;
  }

  // ---------------------------------------------------------------- storage clauses

  /**
   * Drops the storage suffixes of CREATE TABLE / CREATE INDEX that H2 does not know:
   * COMPRESS [n], NOLOGGING, PARALLEL [n], ON COMMIT PRESERVE ROWS (H2 keeps the rows of a
   * temporary table over commits anyway).
   */
  private static void dropStorageClauses(List<U> us) {
    int g = -1;
    boolean create = false, target = false;
    for (int i = 0; i < us.size() && g < 0; i++) {
      U u = us.get(i);
      if (!significant(u.type))
        continue;
      if (!create && !u.is("CREATE"))
        return;
      create = true;
      target |= u.is("TABLE") || u.is("INDEX");
      if (u.type == GROUP)
        g = i;
    }
    if (g < 0 || !target)
      return;
    for (int i = g + 1; i < us.size(); i++) {
      U u = us.get(i);
      if (u == null || !significant(u.type))
        continue;
      if (u.is("AS") || u.is("SELECT"))
        return;
      int last = -1;
      if (u.is("NOLOGGING"))
        last = i;
      else if (u.is("COMPRESS") || u.is("PARALLEL")) {
        int n = nextSigU(us, i);
        last = n >= 0 && us.get(n).type == NUM ? n : i;
      } else if (u.is("ON")) {
        int a = nextSigU(us, i), b2 = nextSigU(us, a), c = nextSigU(us, b2);
        if (c >= 0 && us.get(a).is("COMMIT") && us.get(b2).is("PRESERVE") && us.get(c).is("ROWS"))
          last = c;
      }
      if (last < 0)
        continue;
      int first = i;
      while (first > 0 && us.get(first - 1) != null && us.get(first - 1).type == WS)
        first--;
      for (int k = first; k <= last; k++)
        us.set(k, null);
      i = last;
    }
  }

  private static int nextSigU(List<U> us, int i) {
    if (i < 0)
      return -1;
    for (int j = i + 1; j < us.size(); j++)
      if (us.get(j) != null && significant(us.get(j).type))
        return j;
    return -1;
  }
}
