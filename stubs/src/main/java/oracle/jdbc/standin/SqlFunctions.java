// Stand-in for the database server: the SQL functions of its dialect that H2 lacks, as Java
// functions (TO_NUMBER, 4-argument INSTR as ORA_INSTR, TO_TIMESTAMP_TZ as ORA_TO_TIMESTAMP_TZ,
// SYS_CONTEXT).
package oracle.jdbc.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqlFunctions {
  private SqlFunctions() {
  }

  /** Creates the aliases on the connection's database (current schema); safe to repeat. */
  public static void register(Connection c) throws SQLException {
    String cls = SqlFunctions.class.getName();
    try (Statement st = c.createStatement()) {
      st.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER DETERMINISTIC FOR '" + cls + ".toNumber'");
      st.execute("CREATE ALIAS IF NOT EXISTS ORA_INSTR DETERMINISTIC FOR '" + cls + ".instr'");
      st.execute("CREATE ALIAS IF NOT EXISTS ORA_TO_TIMESTAMP_TZ DETERMINISTIC FOR '" + cls + ".toTimestampTz'");
      st.execute("CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR '" + cls + ".sysContext'");
    }
  }

  /** TO_NUMBER(text): NULL for NULL, the number otherwise; invalid text is an error. */
  public static BigDecimal toNumber(String s) {
    if (s == null || s.isEmpty())
      return null;
    try {
      return new BigDecimal(s.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("ORA-01722: invalid number");
    }
  }

  private static final Pattern XSD_TIME = Pattern.compile(
      "(?:(-?\\d{4,})-(\\d\\d)-(\\d\\d))?T?(?:(\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?)?(Z|[+-]\\d\\d:\\d\\d)?");

  /**
   * TO_TIMESTAMP_TZ(text, format) for the three formats of xsd dateTime, date and time
   * ({@code SYYYY-MM-DD"T"HH24:MI:SS.FFTZH:TZM}, {@code SYYYY-MM-DDTZH:TZM},
   * {@code HH24:MI:SS.FFTZH:TZM}), also for text without a time zone or fraction (H2's own
   * function rejects it): these are taken as UTC and 0; a time gets the date 1970-01-01.
   */
  public static OffsetDateTime toTimestampTz(String s, String format) {
    if (s == null || s.isEmpty())
      return null;
    String f = format == null ? "" : format.toUpperCase();
    boolean date = f.contains("YYYY"), time = f.contains("HH24");
    Matcher m = XSD_TIME.matcher(s.trim());
    if (!m.matches() || date != (m.group(1) != null) || time != (m.group(4) != null) || date && time && !s.contains("T"))
      throw new IllegalArgumentException("ORA-01861: literal does not match format string");
    LocalDate d = date ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
        Integer.parseInt(m.group(3))) : LocalDate.of(1970, 1, 1);
    LocalTime t = !time ? LocalTime.MIDNIGHT : LocalTime.of(
        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)),
        m.group(7) == null ? 0 : new BigDecimal("0" + m.group(7)).movePointRight(9).intValue());
    ZoneOffset z = m.group(8) == null ? ZoneOffset.UTC : ZoneOffset.of(m.group(8));
    return OffsetDateTime.of(d, t, z);
  }

  /**
   * INSTR(s, sub, position, occurrence): 1-based position of the occurrence-th match of sub in s,
   * searching forward from position, or backward from the position counted from the end when
   * position is negative; 0 when there is none (or position is 0); NULL when any argument is.
   */
  public static Integer instr(String s, String sub, Integer position, Integer occurrence) {
    if (s == null || sub == null || sub.isEmpty() || position == null || occurrence == null)
      return null;
    if (occurrence <= 0)
      throw new IllegalArgumentException("ORA-01428: argument '" + occurrence + "' is out of range");
    if (position == 0)
      return 0;
    int at = position > 0 ? position - 2 : s.length() + position + 1;
    for (int n = 0; n < occurrence; n++) {
      at = position > 0 ? s.indexOf(sub, at + 1) : s.lastIndexOf(sub, at - 1);
      if (at < 0)
        return 0;
    }
    return at + 1;
  }

  /**
   * SYS_CONTEXT('USERENV', parameter) for SID and SESSION_USERID,
   * answered by the H2 session the function runs in; NULL for another namespace.
   */
  public static String sysContext(Connection c, String namespace, String parameter) throws SQLException {
    if (namespace == null || !namespace.equalsIgnoreCase("USERENV"))
      return null;
    String expr;
    switch (parameter == null ? "" : parameter.toUpperCase()) {
      case "SID":
        expr = "SESSION_ID()";
        break;
      case "SESSION_USERID":
        expr = "DB_OBJECT_ID('USER', CURRENT_USER)";
        break;
      default:
        throw new IllegalArgumentException("ORA-02003: invalid USERENV parameter");
    }
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + expr)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
