// Stand-in for the database server: bulk load from a staging table, the batch-load calls, and model administration (merge, rename, swap names, remove duplicates, analyze).
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each routine works on what the model registry says of a model (MDSYS.RDF_MODEL$: id,
 * application table, triple column) and keeps the registry, the "MDSYS"."RDFM_<M>" views,
 * ALL_TAB_PRIVS and the application tables in step. Triples enter an application table as
 * SDO_RDF_TRIPLE_S values, the blank nodes of a model named {@code _:m<model id>m<label>}.
 */
final class Admin {
  private Admin() {
  }

  static void routines(Map<String, Routines.Routine> table) {
    table.put("SEM_APIS.BULK_LOAD_FROM_STAGING_TABLE", Admin::bulkLoad);
    // the 6-argument SDO_RDF_TRIPLE_S(model_id, s, p, o, 'BATCH', bnode_model_id) inserts the
    // rows of a batch load directly: neither a temporary table nor an exchange is needed
    table.put("RDF_APIS.START_BATCH$", (c, a) -> null);
    table.put("RDF_APIS.EXCHANGE_MODEL_PART$", (c, a) -> null);
    table.put("SEM_APIS.MERGE_MODELS", Admin::merge);
    table.put("SEM_APIS.RENAME_MODEL", Admin::rename);
    table.put("SEM_APIS.SWAP_NAMES", Admin::swap);
    table.put("SEM_APIS.REMOVE_DUPLICATES", Admin::removeDuplicates);
    table.put("SDO_RDF.ANALYZE_MODEL", (c, a) -> null); // statistics: nothing to gather
  }

  /** {MODEL_ID, "TABLE", "COLUMN"} of a model (quoted names for concatenation); else ORA-13199. */
  private static String[] model(Connection h2, String name) throws SQLException {
    try (PreparedStatement ps = h2.prepareStatement(
        "SELECT MODEL_ID, TABLE_NAME, COLUMN_NAME FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = ?")) {
      ps.setString(1, upper(name));
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next())
          throw Errors.ora(13199, "model " + name + " does not exist");
        return new String[] {rs.getString(1), quoted(rs.getString(2)), quoted(rs.getString(3))};
      }
    }
  }

  private static String upper(String name) throws SQLException {
    return Routines.qualifiedSqlName(name == null ? null : name.trim()).toUpperCase(Locale.ROOT);
  }

  private static String quoted(String name) throws SQLException {
    return Routines.qualifiedSqlName("\"" + name + "\"");
  }

  private static void execute(Connection h2, String sql) throws SQLException {
    try (Statement st = h2.createStatement()) {
      st.execute(sql);
    } catch (SQLException e) {
      throw Errors.map(e);
    }
  }

  /**
   * sem_apis.bulk_load_from_staging_table(model, owner, staging table, flags=>...): every row of
   * the staging table (RDF$STC_sub, _pred, _obj, written as the client writes terms) becomes a
   * row of the model's application table. The flags only tune the real loader.
   */
  private static Object bulkLoad(Connection c, Plsql.Call a) throws SQLException {
    Connection h2 = Wrappers.h2(c);
    String[] m = model(h2, a.string(0));
    String staging = Routines.qualifiedSqlName(a.string(2).trim());
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO " + m[1] + " (" + m[2] + ") SELECT"
        + " SDO_RDF_TRIPLE_S(?, RDF$STC_SUB, RDF$STC_PRED, RDF$STC_OBJ, 'BATCH', ?) FROM " + staging)) {
      ps.setLong(1, Long.parseLong(m[0]));
      ps.setLong(2, Long.parseLong(m[0]));
      ps.executeUpdate();
    } catch (SQLException e) {
      throw Errors.map(e);
    }
    Inference.invalidate(c, upper(a.string(0)));
    return null;
  }

  /**
   * sem_apis.merge_models(source, destination, rebuild_apptab_index, drop_source_model, options):
   * the triples of the source join the destination (its blank nodes become the destination's
   * blank nodes of the same label); the source model is dropped when asked. Indexes and options
   * only tune the real server.
   */
  private static Object merge(Connection c, Plsql.Call a) throws SQLException {
    Connection h2 = Wrappers.h2(c);
    String src = upper(a.string(0)), dst = upper(a.string(1));
    String[] s = model(h2, src), d = model(h2, dst);
    if (s[0].equals(d[0]))
      throw Errors.ora(13199, "a model cannot be merged into itself");
    Map<Long, Long> ids = new HashMap<>();
    try (PreparedStatement in = h2.prepareStatement(
             "INSERT INTO " + d[1] + " (" + d[2] + ") VALUES (ROW(?, ?, ?, ?, ?))");
         Statement st = h2.createStatement();
         ResultSet rs = st.executeQuery("SELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID,"
             + " END_NODE_ID FROM \"MDSYS\"." + quoted("RDFM_" + src))) {
      in.setLong(1, Long.parseLong(d[0]));
      while (rs.next()) {
        for (int i = 1; i <= 4; i++)
          in.setLong(i + 1, blank(h2, ids, rs.getLong(i), "_:m" + s[0] + "m", "_:m" + d[0] + "m"));
        in.executeUpdate();
      }
    }
    Inference.invalidate(c, dst);
    h2.commit();
    if (Boolean.TRUE.equals(a.get(3)))
      Models.drop(c, src);
    return null;
  }

  /** The value in the destination for a value of the source: blank nodes of the source are renamed. */
  private static long blank(Connection h2, Map<Long, Long> ids, long id, String from, String to)
      throws SQLException {
    Long known = ids.get(id);
    if (known != null)
      return known;
    long out = id;
    try (PreparedStatement ps = h2.prepareStatement(
        "SELECT VNAME_PREFIX FROM MDSYS.RDF_VALUE$ WHERE VALUE_ID = ? AND VALUE_TYPE = 'BN'")) {
      ps.setLong(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next() && rs.getString(1).startsWith(from))
          out = Values.createBlank(h2, to + rs.getString(1).substring(from.length()));
      }
    }
    ids.put(id, out);
    return out;
  }

  /** sem_apis.rename_model(old, new): the model, its view and its grant take the new name. */
  private static Object rename(Connection c, Plsql.Call a) throws SQLException {
    Connection h2 = Wrappers.h2(c);
    String from = upper(a.string(0)), to = upper(a.string(1));
    model(h2, from);
    if (!from.equals(to) && Models.modelId(h2, to) != null)
      throw Errors.ora(13199, "model " + to + " already exists");
    rename(h2, from, to);
    Inference.invalidate(c, from);
    Inference.invalidate(c, to);
    h2.commit();
    return null;
  }

  /** sem_apis.swap_names(a, b): each model takes the other's name. */
  private static Object swap(Connection c, Plsql.Call a) throws SQLException {
    Connection h2 = Wrappers.h2(c);
    String one = upper(a.string(0)), two = upper(a.string(1));
    model(h2, one);
    model(h2, two);
    String tmp = "SWAP$" + Long.toHexString(System.nanoTime()).toUpperCase(Locale.ROOT);
    rename(h2, one, tmp);
    rename(h2, two, one);
    rename(h2, tmp, two);
    Inference.invalidate(c, one);
    Inference.invalidate(c, two);
    h2.commit();
    return null;
  }

  private static void rename(Connection h2, String from, String to) throws SQLException {
    if (from.equals(to))
      return;
    execute(h2, "ALTER TABLE \"MDSYS\"." + quoted("RDFM_" + from) + " RENAME TO " + quoted("RDFM_" + to));
    for (String sql : new String[] {"UPDATE MDSYS.RDF_MODEL$ SET MODEL_NAME = ? WHERE MODEL_NAME = ?",
        "UPDATE ALL_TAB_PRIVS SET TABLE_NAME = 'RDFM_' || ? WHERE TABLE_SCHEMA = 'MDSYS' AND TABLE_NAME = 'RDFM_' || ?"})
      try (PreparedStatement ps = h2.prepareStatement(sql)) {
        ps.setString(1, to);
        ps.setString(2, from);
        ps.executeUpdate();
      }
  }

  /**
   * sem_apis.remove_duplicates(model_name=>, rebuild_apptab_index=>): of the application-table
   * rows holding the same triple of the model, one stays. The triples of the model are unchanged.
   */
  private static Object removeDuplicates(Connection c, Plsql.Call a) throws SQLException {
    Connection h2 = Wrappers.h2(c);
    String[] m = model(h2, (String) a.get("MODEL_NAME", 0));
    try (PreparedStatement ps = h2.prepareStatement("DELETE FROM " + m[1] + " t WHERE (t." + m[2]
        + ").RDF_M_ID = ? AND _ROWID_ NOT IN (SELECT MIN(_ROWID_) FROM " + m[1] + " GROUP BY " + m[2] + ")")) {
      ps.setLong(1, Long.parseLong(m[0]));
      ps.executeUpdate();
    }
    h2.commit();
    return null;
  }
}
