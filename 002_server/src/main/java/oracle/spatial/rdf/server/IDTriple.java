package oracle.spatial.rdf.server;

/**
 * Value IDs of one triple, by position:
 *   0 START_NODE_ID, 1 P_VALUE_ID, 2 CANON_END_NODE_ID, 3 END_NODE_ID
 */
public class IDTriple
{
  String ids[];

  IDTriple()
  {
    ids = new String[4];
  }

  void set(int pos, String id)
  {
    ids[pos] = id;
  }
}
