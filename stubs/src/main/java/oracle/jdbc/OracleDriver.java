// Stand-in for the database driver: every jdbc:oracle:thin: URL opens the stand-in database
// (one H2 database per JVM, see oracle.jdbc.standin.Database); jdbc:oracle:kprb: answers with
// the connection on which a server routine of the stand-in runs right now.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.standin.Database;
import oracle.jdbc.standin.Errors;

public class OracleDriver implements Driver {
  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public OracleDriver() {
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    if (url.startsWith("jdbc:oracle:kprb:"))
      return Database.running();
    if (!url.startsWith("jdbc:oracle:thin:"))
      throw Errors.ora(17067, "Invalid Oracle URL specified");
    // The user comes from the properties or from the user/ part before '@'; the password is
    // ignored in this stub, whereas the real thin driver logs on with it at the host in the URL.
    String user = info == null ? null : info.getProperty("user");
    int at = url.indexOf('@');
    String credentials = url.substring("jdbc:oracle:thin:".length(), Math.max(at, "jdbc:oracle:thin:".length()));
    if ((user == null || user.isEmpty()) && credentials.contains("/"))
      user = credentials.substring(0, credentials.indexOf('/'));
    return Database.open(user);
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 11;
  }

  public int getMinorVersion() {
    return 2;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
