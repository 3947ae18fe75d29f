// Stand-in for the database server: entailments (rules indexes) over models and rulebases,
// and virtual models. An entailment is registered in MDSYS.RDF_RULES_INDEX_INFO and kept in
// its "RDFI_<name>" table; the server part's InferenceEngine (SQLEntryPoints.doInference)
// fills it; a change to one of its models makes it INVALID. The built-in rulebases are the
// "RDFR_<name>" views of schema.sql. A virtual model is a "SEMV_<name>" (UNION ALL) and a
// "SEMU_<name>" (UNION) view over its models and entailment, listed in SEM_VMODEL_DATASETS.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps entailments and virtual models as H2 tables and views, and serves the PL/SQL routines that
 * routines registers. Creating an entailment first puts row triggers on each model's application
 * table. It then registers the entailment as INCOMPLETE, empties its RDFI_ table and hands
 * inference to the server part, and from then on any row change runs Invalidate. Lookups match the
 * comma-joined, upper-cased model and rulebase lists in the order given, preferring a VALID row,
 * and queries check the status through usable. Virtual model views read entailment triples through
 * an H2 function when they are read.
 */
public final class Inference {
  private Inference() {
  }

  static void routines(Map<String, Routines.Routine> table) {
    table.put("SEM_APIS.CREATE_ENTAILMENT", Inference::createEntailment);
    table.put("SDO_RDF_INFERENCE.CREATE_RULES_INDEX", Inference::createEntailment);
    table.put("SEM_APIS.DROP_ENTAILMENT", Inference::dropEntailment);
    table.put("SDO_RDF_INFERENCE.DROP_RULES_INDEX", Inference::dropEntailment);
    table.put("SDO_RDF.ANALYZE_RULES_INDEX", (c, a) -> null); // statistics: nothing to gather
    table.put("SEM_APIS.ANALYZE_ENTAILMENT", (c, a) -> null);
    table.put("SEM_APIS.CREATE_VIRTUAL_MODEL", Inference::createVirtualModel);
    table.put("SEM_APIS.DROP_VIRTUAL_MODEL", Inference::dropVirtualModel);
  }

  /** Marks the entailments over the model of the table it fires on INVALID. */
  public static final class Invalidate implements org.h2.api.Trigger {
    private String table;

    public void init(Connection conn, String schema, String trigger, String table, boolean before, int type) {
      this.table = table;
    }

    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT MODEL_NAME FROM MDSYS.RDF_MODEL$ WHERE TABLE_NAME = ?")) {
        ps.setString(1, table);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next())
            invalidate(conn, rs.getString(1));
        }
      }
    }
  }

  /** Makes changed rows of the models' application tables invalidate their entailments. */
  private static void watch(Connection h2, String[] models) throws SQLException {
    for (String m : models)
      try (PreparedStatement ps = h2.prepareStatement("SELECT TABLE_NAME FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = ?")) {
        ps.setString(1, m.toUpperCase(Locale.ROOT));
        try (ResultSet rs = ps.executeQuery(); Statement st = h2.createStatement()) {
          if (!rs.next())
            throw Errors.ora(13199, "model " + m + " does not exist");
          String table = rs.getString(1).replace("\"", "\"\"");
          st.execute("CREATE TRIGGER IF NOT EXISTS \"" + table + "$RDFINV\" AFTER INSERT, UPDATE, DELETE ON \""
              + table + "\" FOR EACH ROW CALL \"" + Invalidate.class.getName() + "\"");
        }
      }
  }

  static void aliases(Connection h2) throws SQLException {
    Routines.alias(h2, "RDF_APIS.ENTAILMENT_TRIPLES", Inference.class, "entailmentTriples");
  }

  /** The triples of the entailment of these models and rulebases (none while there is none). */
  public static ResultSet entailmentTriples(Connection c, String models, String rulebases) throws SQLException {
    org.h2.tools.SimpleResultSet out = new org.h2.tools.SimpleResultSet();
    for (String col : new String[] {"START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID", "END_NODE_ID"})
      out.addColumn(col, java.sql.Types.NUMERIC, 38, 0);
    if (c.getMetaData().getURL().startsWith("jdbc:columnlist:"))
      return out;
    String[] e = entailment(c, models.split(","), rulebases.split(","));
    if (e != null)
      try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT START_NODE_ID, P_VALUE_ID,"
          + " CANON_END_NODE_ID, END_NODE_ID FROM \"MDSYS\".\"RDFI_" + e[0] + "\"")) {
        while (rs.next())
          out.addRow(rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getBigDecimal(3), rs.getBigDecimal(4));
      }
    return out;
  }

  static String names(String[] list) {
    if (list == null || list.length == 0)
      return null;
    StringBuilder sb = new StringBuilder();
    for (String s : list)
      sb.append(sb.length() == 0 ? "" : ",").append(s.trim().toUpperCase(Locale.ROOT));
    return sb.toString();
  }

  /** {INDEX_NAME, STATUS} of the entailment of these models and rulebases, or null. */
  static String[] entailment(Connection c, String[] models, String[] rulebases) throws SQLException {
    try (PreparedStatement ps = Wrappers.h2(c).prepareStatement("SELECT INDEX_NAME, STATUS FROM"
        + " MDSYS.RDF_RULES_INDEX_INFO WHERE MODELS = ? AND NVL(RULEBASES, ' ') = NVL(?, ' ')"
        + " ORDER BY DECODE(STATUS, 'VALID', 0, 1), INDEX_NAME")) {
      ps.setString(1, names(models));
      ps.setString(2, names(rulebases));
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? new String[] {rs.getString(1), rs.getString(2)} : null;
      }
    }
  }

  /**
   * {INDEX_NAME, STATUS} of the entailment a query over these models and rulebases reads: an
   * error when there is none, or when it is not VALID and the index-status argument does not
   * allow its status ('INCOMPLETE' allows INCOMPLETE, 'INVALID' allows INVALID and INCOMPLETE).
   */
  static String[] usable(Connection c, String[] models, String[] rulebases, String indexStatus)
      throws SQLException {
    String[] e = entailment(c, models, rulebases);
    if (e == null)
      throw Errors.ora(13199, "no entailment for models " + Arrays.toString(models)
          + " and rulebases " + Arrays.toString(rulebases));
    String allowed = indexStatus == null ? "" : indexStatus.trim().toUpperCase(Locale.ROOT);
    if (!("VALID".equals(e[1]) || "INCOMPLETE".equals(e[1]) && !allowed.isEmpty()
        || "INVALID".equals(e[1]) && allowed.equals("INVALID")))
      throw Errors.ora(13199, "entailment " + e[0] + " is " + e[1]);
    return e;
  }

  /** A change to a model makes the entailments over it INVALID. */
  static void invalidate(Connection c, String model) throws SQLException {
    try (PreparedStatement ps = Wrappers.h2(c).prepareStatement("UPDATE MDSYS.RDF_RULES_INDEX_INFO"
        + " SET STATUS = 'INVALID' WHERE STATUS <> 'INVALID' AND ',' || MODELS || ',' LIKE ?")) {
      ps.setString(1, "%," + model.toUpperCase(Locale.ROOT) + ",%");
      ps.executeUpdate();
    }
  }

  /**
   * sem_apis.create_entailment(name, models, rulebases, passes, inf_components, options):
   * registers the entailment, (re)creates its table and runs the server's inference on it.
   */
  private static Object createEntailment(Connection c, Plsql.Call a) throws SQLException {
    String name = Routines.qualifiedSqlName(a.string(0)).toUpperCase(Locale.ROOT);
    String[] models = a.strings(1);
    String[] rulebases = a.strings(2);
    // Only the name, models, rulebases and options arguments are read here; the passes and
    // inf_components arguments are ignored, whereas the server's create_entailment uses them to
    // shape the inference.
    String options = (String) a.get("OPTIONS", 5);
    Connection h2 = Wrappers.h2(c);
    watch(h2, models);
    try (PreparedStatement ps = h2.prepareStatement("MERGE INTO MDSYS.RDF_RULES_INDEX_INFO"
        + " (OWNER, INDEX_NAME, INDEX_VIEW_NAME, STATUS, MODELS, RULEBASES, OPTIONS) KEY(INDEX_NAME)"
        + " VALUES (?, ?, ?, 'INCOMPLETE', ?, ?, ?)")) {
      ps.setString(1, Wrappers.user(c));
      ps.setString(2, name);
      ps.setString(3, "RDFI_" + name);
      ps.setString(4, names(models));
      ps.setString(5, names(rulebases));
      ps.setString(6, options);
      ps.executeUpdate();
    }
    try (Statement st = h2.createStatement()) {
      st.execute("CREATE TABLE IF NOT EXISTS \"MDSYS\".\"RDFI_" + name + "\" (START_NODE_ID NUMBER(38),"
          + " P_VALUE_ID NUMBER(38), CANON_END_NODE_ID NUMBER(38), END_NODE_ID NUMBER(38))");
      st.execute("DELETE FROM \"MDSYS\".\"RDFI_" + name + "\"");
    }
    Match.server(c, "doInference", Match.array(models), Match.array(rulebases == null ? new String[0] : rulebases),
        options);
    return null;
  }

  /** sdo_rdf_inference.drop_rules_index(name): the registration and the table go. */
  private static Object dropEntailment(Connection c, Plsql.Call a) throws SQLException {
    String name = Routines.qualifiedSqlName(a.string(0)).toUpperCase(Locale.ROOT);
    Connection h2 = Wrappers.h2(c);
    try (PreparedStatement ps = h2.prepareStatement(
        "DELETE FROM MDSYS.RDF_RULES_INDEX_INFO WHERE INDEX_NAME = ?")) {
      ps.setString(1, name);
      if (ps.executeUpdate() == 0)
        throw Errors.ora(13199, "rules index " + name + " does not exist");
    }
    try (Statement st = h2.createStatement()) {
      st.execute("DROP TABLE IF EXISTS \"MDSYS\".\"RDFI_" + name + "\"");
    }
    return null;
  }

  /**
   * sem_apis.create_virtual_model(name, models, rulebases): 55337 when the name is taken, 55339
   * when the models and rulebases already have one, 55336 when a model is another user's.
   */
  private static Object createVirtualModel(Connection c, Plsql.Call a) throws SQLException {
    String name = Routines.qualifiedSqlName(a.string(0)).toUpperCase(Locale.ROOT);
    String[] models = a.strings(1);
    String[] rulebases = a.strings(2) == null ? new String[0] : a.strings(2);
    Connection h2 = Wrappers.h2(c);
    try (PreparedStatement ps = h2.prepareStatement(
        "SELECT 1 FROM MDSYS.SEM_VMODEL_DATASETS WHERE VIRTUAL_MODEL_NAME = ?")) {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next())
          throw Errors.ora(55337, "virtual model name " + name + " is not unique");
      }
    }
    java.util.TreeSet<String> combo = new java.util.TreeSet<>();
    for (String m : models)
      combo.add("MODEL:" + m.toUpperCase(Locale.ROOT) + ",");
    for (String r : rulebases)
      combo.add("RULEBASE:" + r.toUpperCase(Locale.ROOT) + ",");
    try (PreparedStatement ps = h2.prepareStatement("SELECT VIRTUAL_MODEL_NAME FROM MDSYS.SEM_VMODEL_DATASETS"
        + " WHERE DATA_TYPE IN ('MODEL', 'RULEBASE') GROUP BY VIRTUAL_MODEL_NAME"
        + " HAVING LISTAGG(DATA_TYPE || ':' || DATA_NAME || ',', '') WITHIN GROUP (ORDER BY DATA_TYPE || ':' || DATA_NAME || ',') = ?")) {
      ps.setString(1, String.join("", combo));
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next())
          throw Errors.ora(55339, "models and rulebases already used by virtual model " + rs.getString(1));
      }
    }
    StringBuilder union = new StringBuilder();
    for (String m : models)
      try (PreparedStatement ps = h2.prepareStatement("SELECT OWNER FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = ?")) {
        ps.setString(1, m.toUpperCase(Locale.ROOT));
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next())
            throw Errors.ora(13199, "model " + m + " does not exist");
          if (!rs.getString(1).equals(Wrappers.user(c)))
            throw Errors.ora(55336, "insufficient privileges: model " + m + " is owned by " + rs.getString(1));
        }
        union.append(" SELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID FROM \"MDSYS\".\"RDFM_")
            .append(Routines.qualifiedSqlName(m).toUpperCase(Locale.ROOT)).append("\" UNION ALL");
      }
    if (rulebases.length > 0) // the entailment is looked up when the view is read
      union.append(" SELECT * FROM RDF_APIS.ENTAILMENT_TRIPLES('").append(names(models)).append("', '")
          .append(Routines.qualifiedSqlName(names(rulebases))).append("') UNION ALL");
    String all = union.substring(0, union.length() - " UNION ALL".length());
    try (Statement st = h2.createStatement()) {
      st.execute("CREATE VIEW \"MDSYS\".\"SEMV_" + name + "\" AS" + all);
      st.execute("CREATE VIEW \"MDSYS\".\"SEMU_" + name + "\" AS SELECT START_NODE_ID, P_VALUE_ID,"
          + " CANON_END_NODE_ID, MIN(END_NODE_ID) END_NODE_ID FROM (" + all
          + ") GROUP BY START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID");
    }
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO MDSYS.SEM_VMODEL_DATASETS VALUES (?, ?, ?)")) {
      ps.setString(1, name);
      for (String m : models)
        dataset(ps, "MODEL", m);
      for (String r : rulebases)
        dataset(ps, "RULEBASE", r);
      if (rulebases.length > 0)
        dataset(ps, "RULES_INDEX", names(models) + "/" + names(rulebases));
    }
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO ALL_TAB_PRIVS (GRANTOR, GRANTEE,"
        + " TABLE_SCHEMA, TABLE_NAME, PRIVILEGE) VALUES ('MDSYS', ?, 'MDSYS', ?, 'SELECT')")) {
      ps.setString(1, Wrappers.user(c));
      ps.setString(2, "SEMV_" + name);
      ps.executeUpdate();
    }
    return null;
  }

  private static void dataset(PreparedStatement ps, String type, String name) throws SQLException {
    ps.setString(2, type);
    ps.setString(3, name.toUpperCase(Locale.ROOT));
    ps.executeUpdate();
  }

  /** sem_apis.drop_virtual_model(name). */
  private static Object dropVirtualModel(Connection c, Plsql.Call a) throws SQLException {
    String name = Routines.qualifiedSqlName(a.string(0)).toUpperCase(Locale.ROOT);
    Connection h2 = Wrappers.h2(c);
    try (PreparedStatement ps = h2.prepareStatement(
        "DELETE FROM MDSYS.SEM_VMODEL_DATASETS WHERE VIRTUAL_MODEL_NAME = ?")) {
      ps.setString(1, name);
      if (ps.executeUpdate() == 0)
        throw Errors.ora(55338, "virtual model " + name + " does not exist");
    }
    try (PreparedStatement ps = h2.prepareStatement("DELETE FROM ALL_TAB_PRIVS WHERE TABLE_NAME = ?");
         Statement st = h2.createStatement()) {
      ps.setString(1, "SEMV_" + name);
      ps.executeUpdate();
      st.execute("DROP VIEW IF EXISTS \"MDSYS\".\"SEMV_" + name + "\"");
      st.execute("DROP VIEW IF EXISTS \"MDSYS\".\"SEMU_" + name + "\"");
    }
    return null;
  }
}
