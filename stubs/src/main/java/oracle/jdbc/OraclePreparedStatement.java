// Stand-in for the database driver's prepared statement type, with its update batching and DATE binds.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
  void setExecuteBatch(int batchValue) throws SQLException;

  int sendBatch() throws SQLException;

  void setDATE(int parameterIndex, oracle.sql.DATE x) throws SQLException;
}
