package oracle.spatial.rdf.client.jena;

import java.sql.SQLException;

/**
 * Thrown when a query needs the entailment and the entailment of the graph's rulebases is incomplete.
 */
public class IncompleteStatusException extends SQLException {
  public IncompleteStatusException(String s) {
    super(s);
  }
}
