// Stand-in for the database driver's connection type: a java.sql.Connection over H2 (see OracleDriver).
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
