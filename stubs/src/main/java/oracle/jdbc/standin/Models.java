// Stand-in for the database server: semantic models and their triples: the model registry, the per-model RDFM_ views, the SDO_RDF_TRIPLE_S constructor and the model routines.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.value.Value;
import org.h2.value.ValueBigint;
import org.h2.value.ValueRow;

/**
 * A model is a row of MDSYS.RDF_MODEL$ and a view "MDSYS"."RDFM_<M>" over its application
 * table, so the triples of a model are the distinct SDO_RDF_TRIPLE_S values of that table: the
 * session's uncommitted rows are seen, TRUNCATE and DELETE take effect at once and duplicate
 * rows count once.
 */
public final class Models {
  /** A literal as the client writes it: "lexical"[@lang | ^^<datatype>], lexical form escaped. */
  private static final Pattern LITERAL =
      Pattern.compile("(?s)\"(.*)\"(?:@([A-Za-z0-9-]+)|\\^\\^<([^<>]*)>)?");

  private Models() {
  }

  /** Adds this part's PL/SQL routines to the table of routines. */
  static void routines(Map<String, Routines.Routine> table) {
    table.put("SDO_RDF.CREATE_RDF_MODEL", Models::create);
    table.put("SDO_RDF.DROP_RDF_MODEL", Models::drop);
    table.put("SEM_APIS.DROP_RDF_MODEL", Models::drop);
  }

  /** Makes this part's SQL functions known to H2 (once per database). */
  static void aliases(Connection h2) throws SQLException {
    Routines.alias(h2, "SDO_RDF_TRIPLE_S", Models.class, "triple");
    Routines.alias(h2, "SDO_RDF.GET_TRIPLE_ID", Models.class, "tripleId");
  }

  /** A table or column name as the database keeps it: quoted as written, else upper case. */
  private static String name(String n) throws SQLException {
    n = Routines.qualifiedSqlName(n.trim());
    return n.startsWith("\"") ? n.substring(1, n.length() - 1) : n.toUpperCase(Locale.ROOT);
  }

  /** SDO_RDF.CREATE_RDF_MODEL(model, table, column): registers the model and creates its view. */
  private static synchronized Object create(Connection conn, Plsql.Call a) throws SQLException {
    String model = name(a.string(0));
    String table = name(a.string(1));
    String column = name(a.string(2));
    Connection h2 = Wrappers.h2(conn);
    if (modelId(h2, model) != null)
      throw Errors.ora(13199, "model " + model + " already exists");
    String schema;
    try (Statement st = h2.createStatement(); ResultSet rs = st.executeQuery("SELECT CURRENT_SCHEMA")) {
      rs.next();
      schema = rs.getString(1);
    }
    String col = "(t.\"" + column + "\").";
    try (Statement st = h2.createStatement()) {
      st.execute("CREATE VIEW \"MDSYS\".\"RDFM_" + model + "\" AS SELECT DISTINCT " + col
          + "RDF_S_ID START_NODE_ID, " + col + "RDF_P_ID P_VALUE_ID, " + col + "RDF_O_ID END_NODE_ID, "
          + col + "RDF_C_ID CANON_END_NODE_ID FROM \"" + schema + "\".\"" + table + "\" t");
    } catch (SQLException e) {
      throw Errors.map(e);
    }
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO MDSYS.RDF_MODEL$ (OWNER, MODEL_ID,"
        + " MODEL_NAME, TABLE_NAME, COLUMN_NAME) VALUES (?, NEXT VALUE FOR MDSYS.RDF_MODEL_ID_SEQ, ?, ?, ?)")) {
      ps.setString(1, Wrappers.user(conn));
      ps.setString(2, model);
      ps.setString(3, table);
      ps.setString(4, column);
      ps.executeUpdate();
    }
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO ALL_TAB_PRIVS (GRANTOR, GRANTEE,"
        + " TABLE_SCHEMA, TABLE_NAME, PRIVILEGE) VALUES ('MDSYS', ?, 'MDSYS', ?, 'SELECT')")) {
      ps.setString(1, Wrappers.user(conn));
      ps.setString(2, "RDFM_" + model);
      ps.executeUpdate();
    }
    h2.commit();
    return null;
  }

  /** SDO_RDF.DROP_RDF_MODEL(model) / SEM_APIS.DROP_RDF_MODEL(model): the reverse of create. */
  private static Object drop(Connection conn, Plsql.Call a) throws SQLException {
    drop(conn, name(a.string(0)));
    return null;
  }

  /** Drops a model by its name as the database keeps it; ORA-13199 when there is none. */
  static synchronized void drop(Connection conn, String model) throws SQLException {
    Connection h2 = Wrappers.h2(conn);
    if (modelId(h2, model) == null)
      throw Errors.ora(13199, "model " + model + " does not exist");
    try (Statement st = h2.createStatement()) {
      st.execute("DROP VIEW IF EXISTS \"MDSYS\".\"RDFM_" + model + "\"");
    } catch (SQLException e) {
      throw Errors.map(e);
    }
    for (String sql : new String[] {"DELETE FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME=?",
        "DELETE FROM ALL_TAB_PRIVS WHERE TABLE_SCHEMA='MDSYS' AND TABLE_NAME='RDFM_' || ?"})
      try (PreparedStatement ps = h2.prepareStatement(sql)) {
        ps.setString(1, model);
        ps.executeUpdate();
      }
    h2.commit();
  }

  /** The id of a model, its name matched case-insensitively; null when there is none. */
  static Long modelId(Connection h2, String model) throws SQLException {
    try (PreparedStatement ps = Wrappers.h2(h2).prepareStatement(
        "SELECT MODEL_ID FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME=UPPER(?)")) {
      ps.setString(1, model);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : null;
      }
    }
  }

  /**
   * The ids {value, canonical} of a term written as the client writes it (URI {@code <u>}, blank
   * node {@code _:label}, literal); blank nodes are kept per model as {@code _:m<model>m<label>}.
   * With create, missing values are created; else null when the value is unknown.
   */
  static Long[] term(Connection c, String t, long bnodeModel, boolean create) throws SQLException {
    if (t == null)
      throw Errors.ora(13199, "a triple term is null");
    if (t.startsWith("<") && t.endsWith(">")) {
      String uri = t.substring(1, t.length() - 1);
      Long id = create ? (Long) Values.createUri(c, uri) : Values.uri(c, uri);
      return id == null ? null : new Long[] {id, id};
    }
    if (t.startsWith("_:")) {
      String bn = "_:m" + bnodeModel + "m" + t.substring(2);
      Long id = create ? (Long) Values.createBlank(c, bn) : Values.blank(c, bn);
      return id == null ? null : new Long[] {id, id};
    }
    Matcher m = LITERAL.matcher(t);
    if (!m.matches())
      throw Errors.ora(13199, "not a URI, blank node or literal: " + t);
    if (!create)
      return Values.literal(c, m.group(1), m.group(3), m.group(2));
    long[] ids = Values.createLiteral(c, m.group(1), m.group(3), m.group(2));
    return new Long[] {ids[0], ids[1]};
  }

  /** SDO_RDF_TRIPLE_S(model_name, s, p, o, bnode_model_id): the triple object (m, s, p, c, o). */
  public static Value triple(Connection c, String model, String s, String p, String o, Long bnodeModel)
      throws SQLException {
    Long m = modelId(c, model);
    if (m == null)
      throw Errors.ora(13199, "model " + model + " does not exist");
    return triple(c, m, s, p, o, bnodeModel);
  }

  /** SDO_RDF_TRIPLE_S(model_id, s, p, o, 'BATCH', bnode_model_id). */
  public static Value triple(Connection c, Long model, String s, String p, String o, String batch,
      Long bnodeModel) throws SQLException {
    return triple(c, (long) model, s, p, o, bnodeModel);
  }

  private static Value triple(Connection c, long m, String s, String p, String o, Long bnodeModel)
      throws SQLException {
    long bn = bnodeModel == null ? m : bnodeModel;
    Long[] sid = term(c, s, bn, true), pid = term(c, p, bn, true), oid = term(c, o, bn, true);
    return ValueRow.get(new Value[] {ValueBigint.get(m), ValueBigint.get(sid[0]),
        ValueBigint.get(pid[0]), ValueBigint.get(oid[1]), ValueBigint.get(oid[0])});
  }

  /**
   * SDO_RDF.GET_TRIPLE_ID(model, s, p, o): HEX(m)_HEX(s)_HEX(p)_HEX(c) in upper case without
   * padding, as the to_char(..., 'FMXXXX') concatenation over the triple column gives; null
   * when the model or a value is unknown.
   */
  public static String tripleId(Connection c, String model, String s, String p, String o)
      throws SQLException {
    Long m = modelId(c, model);
    if (m == null)
      return null;
    Long[] sid = term(c, s, m, false), pid = term(c, p, m, false), oid = term(c, o, m, false);
    if (sid == null || pid == null || oid == null)
      return null;
    return String.join("_", hex(m), hex(sid[0]), hex(pid[0]), hex(oid[1]));
  }

  private static String hex(long id) {
    return Long.toHexString(id).toUpperCase(Locale.ROOT);
  }
}
