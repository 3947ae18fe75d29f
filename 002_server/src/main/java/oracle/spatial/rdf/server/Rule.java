package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

public class Rule
{
  public static final String BASIC_TRIPLES = "BASIC_TRIPLES";

  /* Types of rules, determined in the parse() method.
   */
  int type = TYPE_GENERAL; 
  static final int TYPE_GENERAL  = 0;      // Rule with antecedents and variables in consequents
  static final int TYPE_AXIOM    = 1;      // Rule has no antecedents
  static final int TYPE_ONESHOT  = 2;      // Rule has no variables in consequents
  static final int NTYPES        = 3;

  boolean ignore;         // Don't process this rule; an antecedent property doesn't exist
  String name;            // Unique name for rule
  String antecedents;     // Raw text of antecedents (null if no WHERE clause)
  String filter;          // Raw text of filter (null if no USING FILTER clause)
  String consequents;     // Raw text of consequents
  ASTInput antecedentsTree;
  ASTInput consequentsTree;
  VariableSet variables;  // List of variables (in antecedents and consequents)
  boolean has_liN;        // true if consequents include 'rdf:_' + n form
  Vector liN_refs;        // w/ has_liN, the IDs of those rdf:_n URIs
  PreparedStatement stmt;
 
  Rule(ResultSet result)
    throws SQLException
  {
    // set fields from row
    name = result.getString("NAME"); 
    antecedents = result.getString("ANTECEDENTS");
    filter = result.getString("FILTER");
    consequents = result.getString("CONSEQUENTS");

    // init fields
    antecedentsTree = null;
    consequentsTree = null;
    variables = null;
    has_liN = false;
    liN_refs = new Vector(); // will be empty most of the time anyway
    ignore = false;
  }

  /* Parse the raw rule text, in particular to determine the
   *   type of rule.
   */
  void parse(sparqlParse parser)
       throws ParseException
  {
    // Parse the antecedents
    if (antecedents == null) this.type = TYPE_AXIOM;
    else {
      antecedentsTree = parser.parse(antecedents, null);
      variables = sparqlParse.variables;
    }

    // Parse the filter
    //    Done by SQL

    // Parse the consequents
    consequentsTree = parser.parse(consequents, null);
    if (this.type != TYPE_AXIOM) 
      if (consequentsTree.getNVars() == 0) this.type = TYPE_ONESHOT;
  }


  /* Return a set of IDTriples for triples appearing in rule set of axioms
   * PRE-CONDITION: all necessary URIs have already been created
   */
  IDTriple[] getAxiomTriples(URIset uriset, LiteralSet litmap)
  {
    int ntriples = consequentsTree.getNTriples();
    Vector triples = consequentsTree.getTriples();
    IDTriple[] idtriples = new IDTriple[ntriples];
    for (int t=0;t<ntriples;t++)
    {
      idtriples[t] = new IDTriple();
      for (int p=0;p<3;p++)
      {
        ASTTripleAtom atom = ((ASTTripleAtom[])triples.elementAt(t))[p];
        switch(atom.type)
        {
          case 1: // URI
            idtriples[t].set(p, uriset.get(atom.name));
            if(p==2) idtriples[t].set(3, uriset.get(atom.name));
            break;
          case 2: // blank nodes and literals
          case 3:
          case 4:
          case 5:
          case 6:
            idtriples[t].set(p, litmap.get(atom));
            if(p==2) idtriples[t].set(3, litmap.getExact(atom));
            break;
          default:
            // variables in axioms are not supported
            break;
        }
      }
    }
    return idtriples;
  }


  /* Generate the SQL statement to INSERT the triples for
   *    this rule.  Prepare the generated statement for execution.
   * PRE-CONDITIONS:  URImap, litMap have been built to include
   *                  all URIs/literals appearing in rule
   *                  BASIC_TRIPLES view exists
   *                  tripleTable exists
   */
  void generateSQL(SQLGenContext cxt, Connection conn, String basicTriplesSELECT, String tripleTable)
       throws SQLException, RDFException
  {
    String atomNames[] = { "START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID" };
    GenerateQuery gq = new GenerateQuery();
    GenerateQuery filterGQ = null;
    boolean isRDFS = false;
    cxt.varMap = this.variables;
    cxt.srcTabName = BASIC_TRIPLES;
    cxt.nTriples = 0;
    gq.addWithMap(BASIC_TRIPLES, basicTriplesSELECT);
    if(this.filter == null)
    {
      gq.buildJoin_LINK(cxt, antecedentsTree);
    }
    else
    {
      filterGQ = new GenerateQuery();
      filterGQ.buildJoin_LINK(cxt, antecedentsTree);
      filterGQ.buildJoin_VALUE(cxt, null);
    }
    gq.distinct = true;

    // RDFS rules?
    if(this.name.equals("RDFS-RDFS3") || this.name.equals("RDFS-RDFS4B")) 
    {
      if(this.filter == null)
      {
        gq.addFrom("MDSYS.RDF_VALUE$ v");
        gq.addWhere("v.value_id = " + this.variables.getMappingByName("O"));
        gq.addWhere("v.value_type = 'UR'");
      }
      else
      {
        filterGQ.addFrom("MDSYS.RDF_VALUE$ v");
        filterGQ.addWhere("v.value_id = " + this.variables.getMappingByName("O"));
        filterGQ.addWhere("v.value_type = 'UR'");
      }
      isRDFS = true;
    }

    Vector triples = consequentsTree.getTriples();
    GenerateQuery existsGQ[] = new GenerateQuery[triples.size()];
    for(int j=0;j<triples.size();j++)
    {
      ASTTripleAtom atoms[] = (ASTTripleAtom[])triples.elementAt(j);
      existsGQ[j] = new GenerateQuery();
      existsGQ[j].addSelect("*");
      if(triples.size() == 1)
        existsGQ[j].addFrom(BASIC_TRIPLES + " x");
      else
        existsGQ[j].addFrom("(" + basicTriplesSELECT + ") x");
      // for all three parts of the triple
      for(int k=0; k<3; k++)
      {
        String outputName = "T" + j + "_" + k;
        ASTTripleAtom atom = atoms[k];
        String unMapped = null;
        String mapped = null;
        String exact = null;
        switch(atom.type)
        {
          case 0: // variable
            unMapped = this.variables.getMappingByName(atom.name);
            mapped = unMapped;
            exact = this.variables.getExactMappingByName(atom.name);
            if(k<2)
            {
              if(!isRDFS && this.variables.getMaybeLiteralByName(atom.name))
              {
                String table = "V" + j + "_" + k;
                if(this.filter == null)
                {
                  gq.addFrom("MDSYS.RDF_VALUE$ " + table);
                  gq.addWhere(unMapped + " = " + table + ".value_id");
                }
                else
                {
                  filterGQ.addFrom("MDSYS.RDF_VALUE$ " + table);
                  filterGQ.addWhere(unMapped + " = " + table + ".value_id");
                }
                mapped = "DECODE(" + table + ".value_type," +
                         " 'UR', " + unMapped + ", " +
                         "MDSYS.RDF_APIS.raiseURIError('" + quoteLiteral(this.name) + "', " + k + "))";
              }
            }
            break;
          case 1: // URI
            unMapped = cxt.URImap.get(atom.name);
            mapped = unMapped;
            exact = mapped;
            break;
          case 2: // blank nodes and literals
          case 3:
          case 4:
          case 5:
          case 6:
            unMapped = cxt.litMap.get(atom);
            mapped = unMapped;
            exact = cxt.litMap.getExact(atom);
            break;
          default:
            throw new RDFException("Internal Error: Rule.generateSQL() invalid atom type "
                                     + atom.type);
        }
        if(triples.size() <= 1 && this.filter == null)
        {
          if(mapped != null && mapped.startsWith("DECODE("))
            existsGQ[j].addWhere("x." + atomNames[k] + " = " + unMapped);
          else
            existsGQ[j].addWhere("x." + atomNames[k] + " = " + mapped);
        }
        else
        {
          existsGQ[j].addWhere("x." + atomNames[k] + " = " + outputName);
        }

        if(this.filter == null)
        {
          gq.addSelect(mapped + " " + outputName);
          if(k==2) gq.addSelect(exact + " " + outputName + "E");
        }
        else
        {
          gq.addSelect(outputName);
          filterGQ.addSelect(mapped + " " + outputName);
          if(k==2) gq.addSelect(outputName + "E");
          if(k==2) filterGQ.addSelect(exact + " " + outputName + "E");
        }
      }
    }

    if(this.filter != null)
    {
      gq.addFrom("\n( " + filterGQ.buildSQLQuery() + ")");
      gq.addWhere("(" + this.filter + ")");
    }
    String sql;
 
    if(triples.size() == 1)
    {
      gq.addWhere("\nNOT EXISTS ( " + existsGQ[0].buildSQLQuery() + ")");
      sql = "INSERT /*+ append */ INTO " + tripleTable + 
            " (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID,END_NODE_ID) /* rule: " + commentText(this.name) + " */\n" + 
            gq.buildSQLQuery();
    }
    else // multiple INSERT
    {
      sql = "INSERT ALL /* rule: " + commentText(this.name) + " */\n";
      for(int a=0;a<triples.size();a++)
      {
        // WHEN predicate_check THEN INSERT
        sql += "WHEN NOT EXISTS (" + existsGQ[a].buildSQLQuery() + ")\n";
        sql += "THEN INTO " + tripleTable + 
               " (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID,END_NODE_ID) VALUES(";
        for(int i=0;i<4;i++)
        {
          if(i>0) sql += ", ";
          if(i<3)
            sql += "T" + a + "_" + i;
          else
            sql += "T" + a + "_" + 2 + "E";
        }
        sql += ")\n";
      }
      sql += gq.buildSQLQuery();
    }
    this.stmt = conn.prepareStatement(sql);
  }

  /* Double single quotes for use inside an SQL string literal */
  private static String quoteLiteral(String s)
  {
    return (s == null) ? null : s.replace("'", "''");
  }

  /* Keep text from ending an SQL block comment */
  private static String commentText(String s)
  {
    return (s == null) ? null : s.replace("*/", "* /");
  }

  /* Run the SQL statement to apply the rule */
  int run()
       throws SQLException
  {
    return this.stmt.executeUpdate();
  }

  /* Close SQLStatement */
  void close()
       throws SQLException
  {
    if(this.stmt != null) this.stmt.close();
  }


  public String toString()
  {
    String ret;

    ret = "A: " + this.antecedents + "\n";
    ret += "F: " + this.filter + "\n";
    ret += "C: " + this.consequents + "\n";

    return ret;
  }


  /* Encode all URIs and Literals appearing in the consequents,
   *    creating any that don't exist yet
   */
  public void resolve(Connection conn, URIset uriset, LiteralSet litmap) throws SQLException
  {
    int ntriples = consequentsTree.getNTriples();
    Vector triples = consequentsTree.getTriples();
    for (int t=0;t<ntriples;t++)
    {
      for (int p=0;p<3;p++)
      {
        ASTTripleAtom atom = ((ASTTripleAtom[])triples.elementAt(t))[p];
        switch(atom.type)
        {
          case 1: // URI
            if(uriset.get(atom.name)==null) uriset.create(conn, atom.name);
            if(atom.name.matches("http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*"))
            {
              has_liN = true;
              liN_refs.add(uriset.get(atom.name));
            }
            break;
          case 2: // blank nodes and literals
          case 3:
          case 4:
          case 5:
          case 6:
            if(litmap.getExact(atom) == null) litmap.create(conn, atom);
            break;
          default:
            break;
        }
      }
    }
  }

 /* Returns IDs for URI predicates in antecedents of rule
  * Sets ignore to true if any predicate is missing
  */
  protected HashSet getAntecedentPropIDs(URIset uriset)
  {
    HashSet hs = new HashSet();

    Vector triples = antecedentsTree.tripleVec;
    for(Object o: triples)
    {
      ASTTripleAtom atoms[] = (ASTTripleAtom[])o;
      if(atoms[1].type == 1)
      {
        String pred = uriset.get(atoms[1].name);
        if(pred == null)
        {
          hs.clear();
          this.ignore = true;
          return hs;
        }
        hs.add(pred);
      }
    }
    return hs;
  }

 /* Returns IDs for URI predicates in consequents of rule
  */
  protected HashSet getConsequentPropIDs(URIset uriset)
  {
    HashSet hs = new HashSet();

    Vector triples = this.consequentsTree.tripleVec;
    for(Object o: triples)
    {
      ASTTripleAtom atoms[] = (ASTTripleAtom[])o;
      if(atoms[1].type == 1)
      {
        hs.add(uriset.get(atoms[1].name));
      }
    }
    return hs;
  }
}
