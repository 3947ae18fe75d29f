// Stand-in for the database server: the SQL functions of its dialect that H2 lacks, as Java
// functions (TO_NUMBER, 4-argument INSTR as ORA_INSTR, SYS_CONTEXT).
package oracle.jdbc.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlFunctions {
  private SqlFunctions() {
  }

  /** Creates the aliases on the connection's database (current schema); safe to repeat. */
  public static void register(Connection c) throws SQLException {
    String cls = SqlFunctions.class.getName();
    try (Statement st = c.createStatement()) {
      st.execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER DETERMINISTIC FOR '" + cls + ".toNumber'");
      st.execute("CREATE ALIAS IF NOT EXISTS ORA_INSTR DETERMINISTIC FOR '" + cls + ".instr'");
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
   * SYS_CONTEXT('USERENV', parameter) for SID, SESSION_USERID, SESSION_USER and CURRENT_SCHEMA,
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
      case "SESSION_USER":
        expr = "CURRENT_USER";
        break;
      case "CURRENT_SCHEMA":
        expr = "CURRENT_SCHEMA";
        break;
      default:
        throw new IllegalArgumentException("ORA-02003: invalid USERENV parameter");
    }
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + expr)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
