/*
 * Mutable state shared during rule SQL generation: triple count, source table, and URI, variable
 * and literal maps.
 */
package oracle.spatial.rdf.server;

public class SQLGenContext
{
  public int nTriples = 0;
  public String srcTabName = null;
  public URIset URImap = null;
  public VariableSet varMap = null;
  public LiteralSet litMap = null;

  SQLGenContext()
  {
  }
}
