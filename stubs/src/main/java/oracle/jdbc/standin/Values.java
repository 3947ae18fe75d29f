// Stand-in for the database server: its value table MDSYS.RDF_VALUE$. Values are kept as the
// client sends them: URIs by name, blank nodes as _:m<model id>m<label>, literals by their
// lexical form still escaped as sent, with datatype and language beside it.
package oracle.jdbc.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public final class Values {
  public static final int MAX_NAME = 4000;

  private Values() {
  }

  /** The prefix of a URI: up to its last '#', '/' or ':'; the whole name when none. */
  public static String prefix(String uri) {
    int i = Math.max(uri.lastIndexOf('#'), Math.max(uri.lastIndexOf('/'), uri.lastIndexOf(':')));
    return i < 0 || i == uri.length() - 1 ? uri : uri.substring(0, i + 1);
  }

  public static Long uri(Connection c, String uri) throws SQLException {
    return id(c, "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_TYPE='UR' AND VALUE_NAME=?", uri);
  }

  public static Long blank(Connection c, String name) throws SQLException {
    return id(c, "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_TYPE='BN' AND VNAME_PREFIX=?", name);
  }

  /** The ids {exact, canonical} of a literal (lexical form as stored), or null. */
  public static long[] literal(Connection c, String lex, String type, String lang) throws SQLException {
    String sql = "SELECT VALUE_ID, CANON_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_TYPE IN ('PL','PL@','TL')"
        + " AND (VALUE_NAME=? OR VALUE_NAME IS NULL AND CAST(LONG_VALUE AS VARCHAR) = ?)"
        + " AND COALESCE(LITERAL_TYPE,' ')=COALESCE(?,' ') AND COALESCE(LANGUAGE_TYPE,' ')=COALESCE(?,' ')";
    try (PreparedStatement ps = Wrappers.h2(c).prepareStatement(sql)) {
      ps.setString(1, lex);
      ps.setString(2, lex);
      ps.setString(3, empty(type) ? null : type);
      ps.setString(4, empty(lang) ? null : lang.toLowerCase(Locale.ROOT));
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? new long[] {rs.getLong(1), rs.getLong(2)} : null;
      }
    }
  }

  static boolean empty(String s) {
    return s == null || s.isEmpty();
  }

  private static Long id(Connection c, String sql, String key) throws SQLException {
    try (PreparedStatement ps = Wrappers.h2(c).prepareStatement(sql)) {
      ps.setString(1, key);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : null;
      }
    }
  }
}
