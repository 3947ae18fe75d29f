package oracle.spatial.rdf.client.jena;

/**
 * Listener for status changes.
 */
public interface StatusListener {

  /**
   * Called when the status changes.
   * @param mask the status mask
   */
  public void statusChanged(long mask);
}
