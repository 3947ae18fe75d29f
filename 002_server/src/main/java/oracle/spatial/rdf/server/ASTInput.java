package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Vector;

/**
 * Root of a parsed pattern. tripleVec holds one ASTTripleAtom[3] (subject, predicate, object)
 * per triple, in the order written; parse() fills it.
 */
public class ASTInput extends SimpleNode
{
  Vector tripleVec = new Vector();

  public ASTInput(int id)
  {
    super(id);
  }

  /* (Re)build tripleVec from the triple nodes */
  void collect()
  {
    tripleVec = new Vector();
    for (int i = 0; i < jjtGetNumChildren(); i++)
    {
      Node triple = jjtGetChild(i);
      ASTTripleAtom[] atoms = new ASTTripleAtom[3];
      for (int j = 0; j < 3; j++)
        atoms[j] = (ASTTripleAtom) triple.jjtGetChild(j);
      tripleVec.add(atoms);
    }
  }

  Vector getTriples()
  {
    return tripleVec;
  }

  int getNTriples()
  {
    return tripleVec.size();
  }

  /* Number of distinct variables in this pattern */
  int getNVars()
  {
    HashSet names = new HashSet();
    for (Object o : tripleVec)
    {
      ASTTripleAtom[] atoms = (ASTTripleAtom[]) o;
      for (int j = 0; j < 3; j++)
        if (atoms[j].type == 0) names.add(atoms[j].name);
    }
    return names.size();
  }
}
