// Stand-in for the database server: its error codes. Errors the stand-in raises carry the
// server's code; H2's codes are mapped to the codes the client tests.
package oracle.jdbc.standin;

import java.sql.SQLException;

public final class Errors {
  private Errors() {
  }

  /** An error as the server raises it: ORA-nnnnn with its code. */
  public static final class OraError extends SQLException {
    OraError(int code, String message) {
      super(String.format("ORA-%05d: %s", code, message), code == 1013 ? "HY008" : "99999", code);
    }
  }

  public static SQLException ora(int code, String message) {
    return new OraError(code, message);
  }

  /** The exception the client sees for one H2 or stand-in raised. */
  public static SQLException map(Throwable t) {
    for (Throwable c = t; c != null; c = c.getCause())
      if (c instanceof OraError)
        return (OraError) c;
    SQLException e = t instanceof SQLException ? (SQLException) t : new SQLException(t.toString(), t);
    int code;
    switch (e.getErrorCode()) {
      case 42101: // table or view exists
      case 42111: // index exists
      case 90045: // constraint exists
        code = 955;
        break;
      case 42102: // table or view not found
      case 90079: // schema not found
        code = 942;
        break;
      case 42122: // column not found
      case 90022: // function not found
        code = 904;
        break;
      case 57014: // statement canceled or timed out
        code = 1013;
        break;
      case 50200: // lock wait timed out, or NOWAIT on a locked row
        code = 54;
        break;
      case 90007: // object closed
      case 90067: // connection broken
      case 90121: // database closed
        code = 17008;
        break;
      default:
        return e;
    }
    return new SQLException(String.format("ORA-%05d: %s", code, e.getMessage()), e.getSQLState(),
        code, e);
  }
}
