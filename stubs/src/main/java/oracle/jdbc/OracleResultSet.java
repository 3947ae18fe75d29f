// Stand-in for the database driver's result set type, with its DATE getter.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleResultSet extends ResultSet {
  oracle.sql.DATE getDATE(int columnIndex) throws SQLException;
}
