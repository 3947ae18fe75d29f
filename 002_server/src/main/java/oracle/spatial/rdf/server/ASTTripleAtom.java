package oracle.spatial.rdf.server;

/**
 * One term of a triple.
 *   type 0 variable:         name without '?'
 *   type 1 URI:              name is the full URI, without '<' and '>'
 *   type 2 blank node:       name with '_:'
 *   type 3 plain literal:    name is the lexical form as written between the quotes
 *   type 4 literal w/ lang:  name, litLang
 *   type 5 typed literal:    name, litType (full URI), datatype written as <uri>
 *   type 6 typed literal:    name, litType (full URI), datatype written as prefix:local
 */
public class ASTTripleAtom extends SimpleNode
{
  int type;
  String name;
  String litLang;
  String litType;

  public ASTTripleAtom(int id)
  {
    super(id);
  }
}
