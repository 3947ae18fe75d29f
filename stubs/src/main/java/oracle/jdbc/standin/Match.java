// Stand-in for the database server: the SDO_RDF_MATCH table function. As on the server, the
// server part (oracle.spatial.rdf.server.SQLEntryPoints, called by class and method name)
// gives the result columns and translates the pattern into SQL, which then runs on the same
// connection.
package oracle.jdbc.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import org.h2.tools.SimpleResultSet;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

public final class Match {
  static final String ENTRY_POINTS = "oracle.spatial.rdf.server.SQLEntryPoints";

  private Match() {
  }

  static void aliases(Connection h2) throws SQLException {
    Routines.alias(h2, "SDO_RDF_MATCH", Match.class, "sdoRdfMatch");
  }

  /** Calls a static method of the server part by name, on the given connection (kprb). */
  public static Object server(Connection c, String method, Object... args) throws SQLException {
    Database.enter(c);
    try {
      for (Method m : Class.forName(ENTRY_POINTS).getDeclaredMethods())
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(null, args);
        }
      throw Errors.ora(6550, "no server routine " + method);
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause();
      throw t instanceof SQLException ? (SQLException) t
          : Errors.ora(29532, "Java call terminated by uncaught Java exception: " + t);
    } catch (ReflectiveOperationException e) {
      throw Errors.ora(29540, "class " + ENTRY_POINTS + " does not exist: " + e);
    } finally {
      Database.leave();
    }
  }

  static ARRAY array(Object elements) throws SQLException {
    return new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.RDF_MODELS", null), null, elements);
  }

  public static ResultSet sdoRdfMatch(Connection c, String query, String[] models, String[] rulebases,
      Object aliases, String filter, String indexStatus, String options, Object unused, String more)
      throws SQLException {
    return sdoRdfMatch(c, query, models, rulebases, aliases, filter, indexStatus,
        (options == null ? "" : options) + " " + (more == null ? "" : more));
  }

  /**
   * sdo_rdf_match(query, models, rulebases, aliases, filter, index_status, options). A pattern
   * without variables gives one empty row per match (the server part's SQL counts the matches
   * when the pattern text ends with a blank, as the client writes it).
   */
  public static ResultSet sdoRdfMatch(Connection c, String query, String[] models, String[] rulebases,
      Object aliases, String filter, String indexStatus, String options) throws SQLException {
    String[] signature = (String[]) ((ARRAY) server(c, "getPatternVariables", query)).getArray();
    SimpleResultSet out = new SimpleResultSet();
    for (int i = 0; i < signature.length; i += 2)
      out.addColumn(signature[i + 1].toUpperCase(Locale.ROOT),
          signature[i].equals("CL") ? Types.CLOB : Types.VARCHAR, 4000, 0);
    if (c.getMetaData().getURL().startsWith("jdbc:columnlist:"))
      return out;
    String opts = options == null ? " " : options;
    String[] scope = models;
    String index = null;
    String status = null;
    if (rulebases != null && rulebases.length > 0) {
      String[] entailment = Inference.usable(c, models, rulebases, indexStatus);
      index = entailment[0];
      status = entailment[1];
      if (opts.toUpperCase(Locale.ROOT).contains("INF_ONLY=T"))
        scope = new String[0];
    }
    ARRAY[] res1 = new ARRAY[1];
    ARRAY[] res2 = new ARRAY[1];
    server(c, "translateQueryPattern", null, query, array(scope), index, status, null, 1, res1, res2, opts);
    StringBuilder sql = new StringBuilder();
    for (Object chunk : (Object[]) res1[0].getArray())
      sql.append(chunk);
    try (PreparedStatement ps = c.prepareStatement(Dialect.rewrite(sql.toString()));
         ResultSet rs = ps.executeQuery()) {
      int n = signature.length / 2;
      while (rs.next()) {
        if (n == 0 && rs.getObject(1) instanceof Number) {
          for (long k = rs.getLong(1); k > 0; k--)
            out.addRow();
          continue;
        }
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) {
          Object v = rs.getObject(i + 1);
          row[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
        }
        out.addRow(row);
      }
    }
    return out;
  }
}
