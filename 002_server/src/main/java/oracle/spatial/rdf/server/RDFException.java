/*
 * A checked exception that carries nothing but its message text.
 */
package oracle.spatial.rdf.server;

public class RDFException extends Exception
{
  public RDFException(String message)
  {
    super(message);
  }
}
