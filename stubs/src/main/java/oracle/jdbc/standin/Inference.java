// Stand-in for the database server: entailments (rules indexes) over models and rulebases.
// An entailment is registered in MDSYS.RDF_RULES_INDEX_INFO and kept in its "RDFI_<name>"
// table; the server part's InferenceEngine (SQLEntryPoints.doInference) fills it. The
// built-in rulebases are the "RDFR_<name>" tables of schema.sql.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;

final class Inference {
  private Inference() {
  }

  static void routines(Map<String, Routines.Routine> table) {
    table.put("SEM_APIS.CREATE_ENTAILMENT", Inference::createEntailment);
    table.put("SDO_RDF_INFERENCE.CREATE_RULES_INDEX", Inference::createEntailment);
    table.put("SEM_APIS.DROP_ENTAILMENT", Inference::dropEntailment);
    table.put("SDO_RDF_INFERENCE.DROP_RULES_INDEX", Inference::dropEntailment);
    table.put("SDO_RDF.ANALYZE_RULES_INDEX", (c, a) -> null); // statistics: nothing to gather
    table.put("SEM_APIS.ANALYZE_ENTAILMENT", (c, a) -> null);
  }

  static void aliases(Connection h2) throws SQLException {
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

  /** Whether a query given this index-status argument may use an entailment in this status. */
  static boolean allows(String indexStatus, String status) {
    String allowed = indexStatus == null ? "" : indexStatus.trim().toUpperCase(Locale.ROOT);
    return "VALID".equals(status) || "INCOMPLETE".equals(status) && !allowed.isEmpty()
        || "INVALID".equals(status) && allowed.equals("INVALID");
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
    String options = (String) a.get("OPTIONS", 5);
    Connection h2 = Wrappers.h2(c);
    for (String m : models)
      try (PreparedStatement ps = h2.prepareStatement("SELECT 1 FROM MDSYS.RDF_MODEL$ WHERE MODEL_NAME = ?")) {
        ps.setString(1, m.toUpperCase(Locale.ROOT));
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next())
            throw Errors.ora(13199, "model " + m + " does not exist");
        }
      }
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
}
