package oracle.spatial.rdf.client.jena;

import java.sql.SQLException;

/**
 * Thrown when a query needs the entailment and no entailment exists for the graph's rulebases.
 */
public class NoEntailmentException extends SQLException {
  public NoEntailmentException(String s) {
    super(s);
  }
}
