package oracle.spatial.rdf.client.jena;

import java.sql.SQLException;

/**
 * Thrown when a query needs the entailment and the entailment of the graph's rulebases is invalid.
 */
public class InvalidStatusException extends SQLException {
  public InvalidStatusException(String s) {
    super(s);
  }
}
