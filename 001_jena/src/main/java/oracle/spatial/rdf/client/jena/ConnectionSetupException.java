package oracle.spatial.rdf.client.jena;

import java.sql.SQLException;

/**
 * Thrown when the pool cannot hand out a connection.
 */
public class ConnectionSetupException extends SQLException {
  public ConnectionSetupException(String s) {
    super(s);
  }

  public ConnectionSetupException(String s, SQLException cause) {
    super(s, cause);
  }
}
