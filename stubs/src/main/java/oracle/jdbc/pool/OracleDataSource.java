// Stand-in for the database driver's data source: it hands out connections of the stand-in
// driver (oracle.jdbc.OracleDriver) for its URL, user and password. With connection caching
// enabled, a closed connection goes back to the cache and is handed out again, and at most
// MaxLimit (a cache property) are out at once: past that, getConnection gives null.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.standin.Errors;

public class OracleDataSource implements DataSource {
  private String url;
  private String user;
  private String password;
  private boolean cachingEnabled;
  private Properties cacheProperties;
  private int loginTimeout;
  private final Deque<Connection> idle = new ArrayDeque<>();
  private int inUse;

  public OracleDataSource() throws SQLException {
  }

  public void setURL(String url) {
    this.url = url;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setConnectionCachingEnabled(boolean enabled) throws SQLException {
    this.cachingEnabled = enabled;
  }

  public void setConnectionCacheProperties(Properties props) throws SQLException {
    this.cacheProperties = props;
  }

  /**
   * The cache name is ignored in this stub; the real data source keeps it to identify the cache.
   */
  public void setConnectionCacheName(String name) throws SQLException {
  }

  public Connection getConnection() throws SQLException {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException {
    if (!cachingEnabled)
      return open(user, password);
    Connection physical;
    synchronized (this) {
      String max = cacheProperties == null ? null : cacheProperties.getProperty("MaxLimit");
      if (max != null && inUse >= Integer.parseInt(max.trim()))
        return null;
      physical = idle.poll();
      inUse++;
    }
    try {
      if (physical == null || physical.isClosed())
        physical = open(user, password);
    } catch (SQLException e) {
      release(null);
      throw e;
    }
    return cached(physical);
  }

  private synchronized void release(Connection physical) {
    inUse--;
    if (physical != null)
      idle.push(physical);
  }

  /**
   * A connection of the cache: its close closes the statements made through it and hands the
   * physical connection back.
   */
  private Connection cached(Connection physical) {
    boolean[] closed = {false};
    List<Statement> statements = new ArrayList<>();
    return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {OracleConnection.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "close":
              if (!closed[0]) {
                closed[0] = true;
                for (Statement st : statements)
                  st.close();
                physical.rollback();
                physical.setAutoCommit(true);
                release(physical);
              }
              return null;
            case "isClosed":
              return closed[0] || physical.isClosed();
            case "equals":
              return p == a[0];
            case "hashCode":
              return System.identityHashCode(p);
            default:
              if (closed[0])
                throw Errors.ora(17008, "Closed Connection");
              try {
                Object r = m.invoke(physical, a);
                if (r instanceof Statement)
                  statements.add((Statement) r);
                return r;
              } catch (InvocationTargetException e) {
                throw e.getCause();
              }
          }
        });
  }

  private Connection open(String user, String password) throws SQLException {
    if (url == null)
      throw new SQLException("Invalid Oracle URL specified: OracleDataSource.makeURL", "08001", 17067);
    Properties info = new Properties();
    if (user != null)
      info.setProperty("user", user);
    if (password != null)
      info.setProperty("password", password);
    return new OracleDriver().connect(url, info);
  }

  /**
   * No log writer is kept in this stub, so this gives null whatever was set, unlike the real data
   * source, which returns the writer set.
   */
  public PrintWriter getLogWriter() {
    return null;
  }

  public void setLogWriter(PrintWriter out) {
  }

  public void setLoginTimeout(int seconds) {
    // The timeout is stored but open never uses it in this stub, while the real data source
    // applies it when logging on.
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
