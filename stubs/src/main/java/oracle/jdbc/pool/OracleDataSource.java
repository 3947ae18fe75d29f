// Stand-in for the database driver's data source: it hands out connections of the stand-in
// driver (oracle.jdbc.OracleDriver) for its URL, user and password. The connection-cache
// settings are kept as given; each getConnection opens a connection of its own.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

public class OracleDataSource implements DataSource {
  private String url;
  private String user;
  private String password;
  private boolean cachingEnabled;
  private Properties cacheProperties;
  private String cacheName;
  private int loginTimeout;

  public OracleDataSource() throws SQLException {
  }

  public void setURL(String url) {
    this.url = url;
  }

  public String getURL() {
    return url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setConnectionCachingEnabled(boolean enabled) throws SQLException {
    this.cachingEnabled = enabled;
  }

  public boolean getConnectionCachingEnabled() {
    return cachingEnabled;
  }

  public void setConnectionCacheProperties(Properties props) throws SQLException {
    this.cacheProperties = props;
  }

  public Properties getConnectionCacheProperties() {
    return cacheProperties;
  }

  public void setConnectionCacheName(String name) throws SQLException {
    this.cacheName = name;
  }

  public String getConnectionCacheName() {
    return cacheName;
  }

  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException {
    if (url == null)
      throw new SQLException("Invalid Oracle URL specified: OracleDataSource.makeURL", "08001", 17067);
    Properties info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    return new OracleDriver().connect(url, info);
  }

  public PrintWriter getLogWriter() {
    return null;
  }

  public void setLogWriter(PrintWriter out) {
  }

  public void setLoginTimeout(int seconds) {
    loginTimeout = seconds;
  }

  public int getLoginTimeout() {
    return loginTimeout;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper for " + iface);
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
