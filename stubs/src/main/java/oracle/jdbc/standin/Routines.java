// Stand-in for the database server: the routines its SQL and PL/SQL layer offers, as Java
// methods called by name, and the Java equivalents of the functions the client creates.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Routines {
  /** A routine of the server: its arguments in, its return value (or null) out. */
  interface Routine {
    Object run(Connection conn, Plsql.Call call) throws SQLException;
  }

  static final Map<String, Routine> ROUTINES = new HashMap<>();

  /** The functions the client creates: name -> {Java method, DETERMINISTIC}. */
  private static final Map<String, String[]> HELPERS = new HashMap<>();

  static {
    HELPERS.put("ORACLE_ORARDF_GRANT", new String[] {null, "NO"});
    HELPERS.put("ORACLE_ORARDF_GETPLIST", new String[] {null, "NO"});
    HELPERS.put("ORACLE_ORARDF_RES2VID", new String[] {"res2vid", "YES"});
    HELPERS.put("ORACLE_ORARDF_VID2URI", new String[] {"vid2uri", "YES"});

    ROUTINES.put("SEM_APIS.REFRESH_QUERY_STATE", (c, a) -> null);
    ROUTINES.put("RDF_APIS.VALUE_NAME_PREFIX", (c, a) -> Values.prefix(a.string(0)));
    ROUTINES.put("SEM_APIS.VALUE_NAME_PREFIX", (c, a) -> Values.prefix(a.string(0)));
    ROUTINES.put("RDF_APIS_INTERNAL.CREATENODE", Routines::createnode);
    ROUTINES.put("SEM_APIS.LOOKUP_LITERAL", (c, a) -> {
      Long[] ids = Values.literal(c, a.string(0), a.string(1), a.string(2));
      a.out(3, ids == null ? null : ids[1]);
      a.out(4, ids == null ? null : ids[0]);
      return null;
    });
    ROUTINES.put("ORACLE_ORARDF_GRANT", (c, a) -> qualifiedSqlName(a.string(0)));
    ROUTINES.put("ORACLE_ORARDF_GETPLIST", Routines::getplist);
    Models.routines(ROUTINES);
    Inference.routines(ROUTINES);
    Admin.routines(ROUTINES);
  }

  private Routines() {
  }

  /** Makes the server's SQL functions known to H2 (once per database). */
  static void register(Connection h2) throws SQLException {
    alias(h2, "DBMS_ASSERT.QUALIFIED_SQL_NAME", Routines.class, "qualifiedSqlName");
    alias(h2, "RDF_APIS.SYN_ORIG_VALUE", Routines.class, "synOrigValue");
    alias(h2, "RDF_APIS.RAISEURIERROR", Routines.class, "raiseUriError");
    Models.aliases(h2);
    Match.aliases(h2);
    SemMatch.aliases(h2);
    Inference.aliases(h2);
  }

  static void alias(Connection h2, String name, Class<?> type, String method) throws SQLException {
    try (Statement st = h2.createStatement()) {
      st.execute("CREATE ALIAS IF NOT EXISTS " + name + " FOR \"" + type.getName() + "." + method + "\"");
    }
  }

  /** rdf_apis_internal.createnode(name) for a URI or blank node, (lexical, type, lang) for a literal. */
  private static Object createnode(Connection c, Plsql.Call a) throws SQLException {
    if (a.size() >= 3)
      return String.valueOf(Values.createLiteral(c, a.string(0), a.string(1), a.string(2))[0]);
    String name = a.string(0);
    return String.valueOf(name.startsWith("_:") ? Values.createBlank(c, name) : Values.createUri(c, name));
  }

  /** rdf_apis.syn_orig_value: the value name as the user wrote it (the stand-in keeps it so). */
  public static String synOrigValue(String name, String type, String lt, String lang) {
    return name;
  }

  /** rdf_apis.raiseURIError: a rule put a literal where a URI must stand. */
  public static Long raiseUriError(String rule, int position) throws SQLException {
    throw Errors.ora(55320, "rule " + rule + ": position " + position + " of a consequent needs a URI");
  }

  static Object call(Connection conn, String name, Plsql.Call call) throws SQLException {
    Routine r = ROUTINES.get(name);
    if (r == null || HELPERS.containsKey(name) && !defined(conn, name))
      throw Errors.ora(6550, "PLS-00201: identifier '" + name + "' must be declared");
    return r.run(conn, call);
  }

  /**
   * create [or replace] function|procedure NAME: binds NAME to its Java equivalent and lists it
   * in USER_PROCEDURES; without "or replace" an existing name raises ORA-00955.
   */
  static void define(Connection conn, String name, boolean function, boolean replace)
      throws SQLException {
    String[] helper = HELPERS.get(name);
    if (helper == null)
      throw Errors.ora(6550, "the stand-in has no Java equivalent for " + name);
    Connection h2 = Wrappers.h2(conn);
    if (defined(conn, name) && !replace)
      throw Errors.ora(955, "name is already used by an existing object");
    try (PreparedStatement ps = h2.prepareStatement(
        "MERGE INTO USER_PROCEDURES KEY(OBJECT_NAME) VALUES (?, ?, ?)")) {
      ps.setString(1, name);
      ps.setString(2, function ? "FUNCTION" : "PROCEDURE");
      ps.setString(3, helper[1]);
      ps.executeUpdate();
    }
    if (helper[0] != null)
      try (Statement st = h2.createStatement()) {
        st.execute("CREATE ALIAS IF NOT EXISTS " + name + " DETERMINISTIC FOR \""
            + Routines.class.getName() + "." + helper[0] + "\"");
      }
  }

  private static boolean defined(Connection conn, String name) throws SQLException {
    try (PreparedStatement ps = Wrappers.h2(conn).prepareStatement(
        "SELECT 1 FROM USER_PROCEDURES WHERE OBJECT_NAME=?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  /** dbms_assert.qualified_sql_name: a name, dotted names or a quoted name; else ORA-44004. */
  public static String qualifiedSqlName(String name) throws SQLException {
    if (name == null
        || !name.trim().matches("(\"[^\"]+\"|[A-Za-z][\\w$#]*)(\\.(\"[^\"]+\"|[A-Za-z][\\w$#]*))*(@\\w+)?"))
      throw Errors.ora(44004, "invalid qualified SQL name");
    return name;
  }

  /** oracle_orardf_getplist(name, suc OUT): the predicate ids of RDF<name>, ascending. */
  private static Object getplist(Connection conn, Plsql.Call call) throws SQLException {
    call.out(1, 0);
    String view;
    try {
      view = qualifiedSqlName(call.string(0).trim().toUpperCase(Locale.ROOT));
    } catch (SQLException e) {
      return null;
    }
    StringBuilder list = new StringBuilder();
    try (Statement st = Wrappers.h2(conn).createStatement();
         ResultSet rs = st.executeQuery("SELECT DISTINCT P_VALUE_ID FROM \"MDSYS\".\"RDF" + view
             + "\" ORDER BY 1")) {
      while (rs.next())
        list.append(list.length() == 0 ? "" : ",").append(rs.getLong(1));
    } catch (SQLException e) {
      return null;
    }
    call.out(1, 1);
    return list.length() == 0 ? "null" : list.toString();
  }

  /** oracle_orardf_res2vid(uri [, lt [, lang]]): the id of a blank node, literal or URI. */
  public static Long res2vid(Connection c, String uri) throws SQLException {
    return res2vid(c, uri, null, null);
  }

  public static Long res2vid(Connection c, String uri, String lt) throws SQLException {
    return res2vid(c, uri, lt, null);
  }

  public static Long res2vid(Connection c, String uri, String lt, String lang) throws SQLException {
    if (uri == null)
      return null;
    if (uri.startsWith("_:"))
      return Values.blank(c, uri);
    if (uri.startsWith("\"")) {
      Long[] ids = Values.literal(c, uri.substring(1, uri.length() - 1), lt, lang);
      return ids == null ? null : ids[1];
    }
    return Values.uri(c, uri);
  }

  /** oracle_orardf_vid2uri(vid): the name of a URI value, else null. */
  public static String vid2uri(Connection c, Long vid) throws SQLException {
    if (vid == null)
      return null;
    try (PreparedStatement ps = c.prepareStatement(
        "SELECT VALUE_NAME FROM MDSYS.RDF_VALUE$ WHERE VALUE_ID=? AND VALUE_TYPE='UR'")) {
      ps.setLong(1, vid);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }
}
