// Stand-in for the database maker's connection pool factory: a PoolDataSource whose
// connections come from the connection factory class it is given (a javax.sql.DataSource
// with setURL, setUser and setPassword, such as oracle.jdbc.pool.OracleDataSource).
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Returns a data source that does no pooling: each getConnection call builds a new factory
 * instance by reflection and opens a fresh connection, whereas the real pool reuses connections.
 */
public class PoolDataSourceFactory {
  private PoolDataSourceFactory() {
  }

  public static PoolDataSource getPoolDataSource() {
    return new Pool();
  }

  private static final class Pool implements PoolDataSource {
    private String factoryClassName;
    private String poolName;
    private String url;
    private String user;
    private String password;

    public void setConnectionFactoryClassName(String className) {
      factoryClassName = className;
    }

    public void setConnectionPoolName(String name) {
      poolName = name;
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

    public Connection getConnection() throws SQLException {
      return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException {
      if (factoryClassName == null)
        throw new SQLException("Connection factory class name is not set (pool " + poolName + ")");
      try {
        Object factory = Class.forName(factoryClassName).getConstructor().newInstance();
        factory.getClass().getMethod("setURL", String.class).invoke(factory, url);
        return ((DataSource) factory).getConnection(user, password);
      } catch (ReflectiveOperationException e) {
        throw new SQLException("Cannot create the connection factory " + factoryClassName, e);
      }
    }

    public PrintWriter getLogWriter() {
      return null;
    }

    /**
     * Log writer and login timeout settings are ignored.
     */
    public void setLogWriter(PrintWriter out) {
    }

    public void setLoginTimeout(int seconds) {
    }

    public int getLoginTimeout() {
      return 0;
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
}
