// Stand-in for the database maker's connection pool interface: the setters the client calls by
// reflection, declared here so that getDeclaredMethod finds them.
package oracle.ucp.jdbc;

import java.sql.SQLException;
import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {
  void setConnectionFactoryClassName(String className) throws SQLException;

  void setConnectionPoolName(String poolName) throws SQLException;

  void setURL(String url) throws SQLException;

  void setUser(String user) throws SQLException;

  void setPassword(String password) throws SQLException;
}
