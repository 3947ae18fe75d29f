package oracle.spatial.rdf.client.jena;

/**
 * Thrown for a query pattern that can never match, such as a literal subject;
 * callers answer it with no results.
 */
public class IllegalQueryPatternException extends Exception {
  public IllegalQueryPatternException(String s) {
    super(s);
  }
}
