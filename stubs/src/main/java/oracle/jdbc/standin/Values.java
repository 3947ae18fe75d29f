// Stand-in for the database server: its value table MDSYS.RDF_VALUE$. Values are kept as the
// client sends them: URIs by name, blank nodes as _:m<model id>m<label>, literals by their
// lexical form still escaped as sent (LONG_VALUE when longer than 4000 characters), with
// datatype and language beside it. Each literal also points at its canonical form (CANON_ID).
package oracle.jdbc.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public final class Values {
  public static final int MAX_NAME = 4000;
  static final String XSD = "http://www.w3.org/2001/XMLSchema#";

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

  /** The ids {exact, canonical} of a literal; exact is null when only the canonical form exists. */
  public static Long[] literal(Connection c, String lex, String type, String lang) throws SQLException {
    type = empty(type) ? null : type;
    lang = empty(lang) ? null : lang;
    Long exact = exact(c, lex, type, lang);
    String[] canon = canonical(lex, type, lang);
    Long canonId = exact != null ? (Long) canonOf(c, exact) : exact(c, canon[0], canon[2], canon[1]);
    return canonId == null ? null : new Long[] {exact, canonId};
  }

  /** Finds or creates a URI. */
  public static long createUri(Connection c, String uri) throws SQLException {
    Long id = uri(c, uri);
    if (id != null)
      return id;
    String pre = prefix(uri);
    return insert(c, uri, "UR", pre, pre.length() < uri.length() ? uri.substring(pre.length()) : null,
        null, null, null, null);
  }

  /** Finds or creates a blank node by its full name (_:...). */
  public static long createBlank(Connection c, String name) throws SQLException {
    Long id = blank(c, name);
    return id != null ? id : insert(c, name, "BN", name, null, null, null, null, null);
  }

  /** Finds or creates a literal and its canonical form; gives {exact, canonical}. */
  public static long[] createLiteral(Connection c, String lex, String type, String lang)
      throws SQLException {
    type = empty(type) ? null : type;
    lang = empty(lang) ? null : lang;
    Long exact = exact(c, lex, type, lang);
    if (exact != null)
      return new long[] {exact, canonOf(c, exact)};
    String[] canon = canonical(lex, type, lang);
    Long canonId = null;
    if (!canon[0].equals(lex) || !java.util.Objects.equals(canon[1], lang)
        || !java.util.Objects.equals(canon[2], type)) {
      canonId = exact(c, canon[0], canon[2], canon[1]);
      if (canonId == null)
        canonId = insertLiteral(c, canon[0], canon[2], canon[1], null);
    }
    long id = insertLiteral(c, lex, type, lang, canonId);
    return new long[] {id, canonId == null ? id : canonId};
  }

  /**
   * The canonical form {lexical, language, datatype} of a literal: language tags in lower case,
   * numbers of the decimal family as xsd:decimal without sign, leading or trailing zeros,
   * xsd:string as a plain literal, booleans as true/false.
   */
  static String[] canonical(String lex, String type, String lang) {
    String l = lang == null ? null : lang.toLowerCase(Locale.ROOT);
    if (type != null && type.startsWith(XSD)) {
      String t = type.substring(XSD.length());
      try {
        if (t.matches("decimal|integer|int|long|short|byte|(non)?(Negative|Positive)Integer|negativeInteger|positiveInteger|unsigned(Long|Int|Short|Byte)"))
          return new String[] {new BigDecimal(lex.trim().replaceFirst("^\\+", "")).stripTrailingZeros().toPlainString(),
              l, XSD + "decimal"};
        if (t.equals("string"))
          return new String[] {lex, l, null};
        if (t.equals("boolean"))
          return new String[] {lex.trim().equals("1") ? "true" : lex.trim().equals("0") ? "false" : lex.trim(), l, type};
      } catch (NumberFormatException e) {
        return new String[] {lex, l, type};
      }
    }
    return new String[] {lex, l, type};
  }

  private static Long exact(Connection c, String lex, String type, String lang) throws SQLException {
    String sql = "SELECT VALUE_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_TYPE IN ('PL','PL@','TL')"
        + " AND VALUE_NAME IS NOT DISTINCT FROM ? AND (VALUE_NAME IS NOT NULL OR CAST(LONG_VALUE AS VARCHAR) = ?"
        + " OR LONG_VALUE IS NULL AND ?)" // the empty lexical form is stored as NULL (Oracle mode)
        + " AND COALESCE(LITERAL_TYPE,' ')=COALESCE(?,' ') AND COALESCE(LANGUAGE_TYPE,' ')=COALESCE(?,' ')";
    try (PreparedStatement ps = Wrappers.h2(c).prepareStatement(sql)) {
      ps.setString(1, lex.length() > MAX_NAME ? null : lex);
      ps.setString(2, lex);
      ps.setBoolean(3, lex.isEmpty());
      ps.setString(4, type);
      ps.setString(5, lang);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : null;
      }
    }
  }

  private static long canonOf(Connection c, long id) throws SQLException {
    try (PreparedStatement ps = Wrappers.h2(c).prepareStatement(
        "SELECT CANON_ID FROM MDSYS.RDF_VALUE$ WHERE VALUE_ID=?")) {
      ps.setLong(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getLong(1);
      }
    }
  }

  private static long insertLiteral(Connection c, String lex, String type, String lang, Long canon)
      throws SQLException {
    String vt = type != null ? "TL" : lang != null ? "PL@" : "PL";
    boolean isLong = lex.length() > MAX_NAME;
    return insert(c, isLong ? null : lex, vt, null, null, type, lang, canon, isLong ? lex : null);
  }

  private static long insert(Connection c, String name, String type, String prefix, String suffix,
      String lt, String lang, Long canon, String longValue) throws SQLException {
    Connection h2 = Wrappers.h2(c);
    long id;
    try (PreparedStatement ps = h2.prepareStatement("SELECT NEXT VALUE FOR MDSYS.RDF_VALUE_ID_SEQ");
         ResultSet rs = ps.executeQuery()) {
      rs.next();
      id = rs.getLong(1);
    }
    try (PreparedStatement ps = h2.prepareStatement("INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID,"
        + " VALUE_NAME, VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX, LITERAL_TYPE, LANGUAGE_TYPE, CANON_ID,"
        + " LONG_VALUE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      ps.setLong(1, id);
      ps.setString(2, name);
      ps.setString(3, type);
      ps.setString(4, prefix);
      ps.setString(5, suffix);
      ps.setString(6, lt);
      ps.setString(7, lang);
      ps.setLong(8, canon == null ? id : canon);
      ps.setString(9, longValue);
      ps.executeUpdate();
    }
    return id;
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
