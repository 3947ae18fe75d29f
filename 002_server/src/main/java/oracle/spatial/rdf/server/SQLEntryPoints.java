/*
 * Static methods called from PL/SQL that turn Oracle collection and object arguments into Java
 * values, pass them to the translate or inference engines, and wrap the results back into SQL
 * collections. Namespace arrays become a prefix map through setupNamespaceMap, and string arrays
 * are unpacked by getStringArray. Long SQL text is split by chunkString before makeSQLArray builds
 * a collection on the in-database default connection. The predicate and term descriptors are
 * static fields shared across calls; translateQuerytoPredicates assigns them before collectWalk
 * reads them, so the walk must not run first. Single-element Java arrays act as PL/SQL OUT
 * parameters.
 */
package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Class containing the static methods to serve as PL/SQL entry points.
 **/

class SQLEntryPoints {

  /**
   * Descriptors for the SEM_PREDICATE and SEM_TERM object types and their collection types. They
   * stay null until translateQuerytoPredicates sets them, and each such call assigns them again.
   */
  static StructDescriptor predStructDesc, termStructDesc;
  static ArrayDescriptor predArrayDesc, termArrayDesc;

  public static ARRAY getPatternVariables(String pattern)
    throws ParseException, SQLException
  {
    TranslateEngine teng= new TranslateEngine();
    String[] vars= teng.getPatternVariables(pattern);
    // The variable names come back as an MDSYS.RDF_VARCHARARRAY collection.
    return makeSQLArray(vars, TABLE_TYPE);
  }


  /**
   * Depth-first walk that appends one predicate struct per triple node to structs, in tree order.
   * A triple node is not descended further, and every other node just recurses into its children.
   */
  private static void collectWalk(SimpleNode node,
                                  Connection sconn,
                                  ArrayList<STRUCT> structs)
  throws ParseException, SQLException, RDFException
  {
    STRUCT struct;

    switch (node.id)
    {
      case sparqlParseTreeConstants.JJTTRIPLE : // triple node

        STRUCT[] termParts = new STRUCT[3];
        ASTTripleAtom[] part = new ASTTripleAtom[3];

        // The first three children of a triple node are its subject, predicate and object atoms.
        for(int i=0; i<3; i++)
        {
          part[i] = (ASTTripleAtom)node.jjtGetChild(i);
          
          // A type-0 atom (a variable) gets 0 as its first term attribute and every other atom
          // type gets 1. The second attribute is 0 in both cases, and the third is the atom's
          // name.
          if (part[i].type==0)
          {
            struct = new STRUCT(termStructDesc, sconn, 
                                new Object[]{new Integer(0), new Integer(0), part[i].name});
          }
          else
          {
            struct = new STRUCT(termStructDesc, sconn, 
                                new Object[]{new Integer(1), new Integer(0), part[i].name});
          }
          termParts[i] = struct;
         }

        // The three terms become a term collection nested inside the predicate struct.
        struct = new STRUCT(predStructDesc, sconn, 
                            new Object[]{"predName", 
                                         new ARRAY(termArrayDesc, sconn, termParts),
                                         new Integer(1)});
        structs.add(struct);
        break;

      default : 

        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
          collectWalk((SimpleNode)node.jjtGetChild(i), sconn, structs);
        }
    }
  }


  public static ARRAY translateQuerytoPredicates(ARRAY metadataidxs,String query, ARRAY optimArgs,
                                                 String nullGraphNamespaces, 
                                             String defaultNamespaces,
                                             ARRAY namespaceNames, int options)
    throws ParseException, SQLException, RDFException
  {
    TranslateEngine teng= new TranslateEngine(options);
    int indices[]= {};
    if (metadataidxs!=null)
    {
      indices= metadataidxs.getIntArray();
      for (int i=0; i<indices.length; i++) indices[i]--;
    }
    String[] optims= getStringArray(optimArgs);
    HashMap namespaces= setupNamespaceMap(namespaceNames);
    sparqlParse parser= new sparqlParse((Reader)null);
    parser.reset();
    ASTInput parseTree= parser.parse(query, namespaces);

    // Uses the in-database default connection. The static descriptors are created here so that
    // collectWalk, called next, can build structs with them.
    Connection aconn= DriverManager.getConnection("jdbc:oracle:kprb:" );
    predStructDesc= StructDescriptor.createDescriptor("MDSYS.SEM_PREDICATE", aconn);
    termStructDesc= StructDescriptor.createDescriptor("MDSYS.SEM_TERM", aconn);
    termArrayDesc= ArrayDescriptor.createDescriptor("MDSYS.SEM_TERMS_TABLE", aconn);
    predArrayDesc= ArrayDescriptor.createDescriptor("MDSYS.SEM_PRED_ARRAY", aconn);

    ArrayList<STRUCT> structs = new ArrayList<STRUCT>();
    collectWalk(parseTree, aconn, structs);

    // Predicates are returned in the order in which collectWalk visited the triples.
    return new ARRAY(predArrayDesc, aconn, structs.toArray(new STRUCT[0]));
  }


  /** Translate a Triple Builder query into a SQL query.
   *
   * @param metadataidxs values to binds to metadata variables in the query
   * @param query query to translate
   * @param optimArgs arrays of model names to use for optimization
   * @param namespaceNames (prefix, namespace) pairs
   */
  public static void translateQueryPattern(ARRAY metadataidxs,
                                                   String query,
                                                   ARRAY optimArgs,
                                                   String rulebases,
                                                   String ruleIndices,
                                                   ARRAY namespaceNames,
                                                   int options,
                                                   ARRAY[] sqlOut,
                                                   ARRAY[] signatureOut)
  throws ParseException, SQLException, RDFException
  {
    // Delegates to the full overload with no string options.
    translateQueryPattern(metadataidxs, query, optimArgs, rulebases, ruleIndices,
                          namespaceNames, options, sqlOut, signatureOut, null);
  }

  public static void translateQueryPattern(ARRAY metadataidxs,
                                                   String query,
                                                   ARRAY optimArgs,
                                                   String rulebases,
                                                   String ruleIndices,
                                                   ARRAY namespaceNames,
                                                   int options,
                                                   ARRAY[] sqlOut,
                                                   ARRAY[] signatureOut,
                                                   String strOptions)
    throws ParseException, SQLException, RDFException
  {
    TranslateEngine teng= new TranslateEngine(options);
    teng.setOptions(strOptions);
    // Stays empty when no metadata array is passed. Otherwise each value is shifted down by one,
    // so 1 becomes 0 and 3 becomes 2.
    int indices[]= {};
    if (metadataidxs!=null)
    {
      indices= metadataidxs.getIntArray();
      for (int i=0; i<indices.length; i++) indices[i]--;
    }
    String[] optims= getStringArray(optimArgs);
    HashMap namespaces= setupNamespaceMap(namespaceNames);
    // One-slot holder whose first row is handed to the engine and afterwards returned as the
    // signature collection.
    String signature[][]= new String[1][1];
    // The generated SQL can be longer than one collection entry, so chunkString splits it into
    // pieces of at most 3990 characters.
    sqlOut[0]= chunkString(teng.translateQueryPattern(indices,
                                                    query,
                                                    optims,
                                                    rulebases,
                                                    ruleIndices,
                                                    namespaces,
                                                    signature));
    signatureOut[0]= makeSQLArray(signature[0], VARCHARARRAY_TYPE);
  }

  public static void expandPattern(String[] antecedent,
                                   String []consequent,
                                   ARRAY namespaceNames,
                                   ARRAY[] nodeIDsOut,
                                   int []nTriples,
                                   int []nVars)
    throws ParseException, SQLException, RDFException
  {
    TranslateEngine teng= new TranslateEngine();
    HashMap namespaces= setupNamespaceMap(namespaceNames);
    long []nodeIDs;
    // Null texts are replaced with empty strings before translation, and the caller sees the
    // change through the same arrays.
    if (antecedent[0]==null) antecedent[0]= "";
    if (consequent[0]==null) consequent[0]= "";
    // nTriples and nVars are passed straight through to the engine as one-slot holders.
    nodeIDs= teng.expandPattern(antecedent, 
                                 consequent, namespaces,
                                 nTriples, nVars);
    // The node IDs are returned as a SYS.ODCINUMBERLIST.
    nodeIDsOut[0]= makeSQLArray(nodeIDs, INT_ARRAY_TYPE_ODCI);
  }

 
  /** Perform rules-based inference on an RDF set. 
   *
   * @param oModelNames models to process
   * @param oRulebaseNames names of rulebases to apply
   * @param options inference options
   **/
  
  public static void doInference(ARRAY oModelNames,
                                 ARRAY oRulebaseNames,
                                 String options)
  throws SQLException, RDFException, ParseException
  {
    // A null models or rulebases collection becomes a null Java array, which is passed on
    // unchanged.
    String modelNames[]= getStringArray(oModelNames);
    String rulebaseNames[]= getStringArray(oRulebaseNames);

    InferenceEngine ieng= new InferenceEngine(modelNames, rulebaseNames, options);

    ieng.run();
  }


  /** Perform rules-based inference on an RDF set. 
   *
   * @param oModelNames models to process
   * @param oRulebaseNames names of rulebases to apply
   * @param updateMode insert semantics or delete semantics
   * @param options inference options
   **/
  
  public static void updateInference(ARRAY oModelNames,
                                 ARRAY oRulebaseNames,
                                 String updateMode,
                                 String options)
    throws SQLException, RDFException, ParseException
  {
    String modelNames[]= getStringArray(oModelNames);
    String rulebaseNames[]= getStringArray(oRulebaseNames);

    InferenceEngine ieng= new InferenceEngine(modelNames, rulebaseNames, options);

    // Uses the same setup as doInference, but the engine applies updateMode instead of a full run.
    ieng.update(updateMode);
  }
 

  /** Compute a hash code from a CLOB. Note that literals with 
   * equal values but different canonical forms will return different
   * hash codes.
   */

  public static int hashCLOB(CLOB aLOB) throws SQLException
  {
    int chunkSize= 4096;
    long aLOBLen= aLOB.length();
    // Starts from a fixed seed and XORs in the String hash of each chunk, so an empty CLOB returns
    // the seed itself.
    int hash= 0x9e3779b9;
    // CLOB positions are 1-based, hence pos+1. A 5000-character CLOB is read as 4096 characters
    // from position 1, then the remaining 904 from position 4097.
    for (long pos=0; pos<aLOBLen; pos+=chunkSize)
    {
      String aSubStr;
      if (aLOBLen-pos < chunkSize) 
        aSubStr= aLOB.getSubString(pos+1, (int)(aLOBLen-pos));
      else     
        aSubStr= aLOB.getSubString(pos+1, chunkSize);
      hash^= aSubStr.hashCode();
    }
    return hash;
  }

  /** Supplement and normalize a user-supplied namespace map. **/

  protected static HashMap setupNamespaceMap(ARRAY namespaceNames)
    throws SQLException, RDFException
  {
    HashMap namespaces= null;

    if (namespaceNames!=null) {
      Datum []data= namespaceNames.getOracleArray();

      namespaces= new HashMap();
      for (int i=0; i<data.length; i++)
      {
         STRUCT entry= (STRUCT) data[i];
         Object[] attrs= entry.getAttributes();
         // A null prefix is stored under the empty-string key.
         String prefix =(attrs[0]!=null) ? (String)attrs[0] : "";
         String namespace= (String)attrs[1];
         // Repeating a prefix with the same namespace is accepted. A different namespace for a
         // prefix already seen raises RDFException.
         if (namespaces.containsKey(prefix))
         {
           if (!((String)namespaces.get(prefix)).equals(namespace))
               throw new RDFException("Multiple definitions for '"+prefix+"' namespace.");
         }
         else namespaces.put(prefix, namespace);
      }
    }
    else namespaces= new HashMap(); 

    // The rdf, rdfs and xsd prefixes are added only when they are absent, so the caller's bindings
    // take precedence.
    if (!namespaces.containsKey("rdf"))
      namespaces.put("rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    if (!namespaces.containsKey("rdfs"))
      namespaces.put("rdfs","http://www.w3.org/2000/01/rdf-schema#");
    if (!namespaces.containsKey("xsd"))
      namespaces.put("xsd","http://www.w3.org/2001/XMLSchema#");
    return namespaces;
  }

  protected static String[] getStringArray(ARRAY oasArg)
    throws SQLException, RDFException
  {
    String []ret;
    // A null collection gives a null array rather than an empty one.
    if (oasArg==null) ret= null;
    else ret= (String[]) oasArg.getArray();
    return ret;
  }


  protected static long[] getlongArray(ARRAY oasArg)
    throws SQLException, RDFException
  {
    long []ret;
    if (oasArg==null) ret= null;
    else ret=   oasArg.getLongArray();
    return ret;
  }


  /** Return an MDSYS.RDF_LONGVARCHARARRAY containing a STRING that has
   * been chunked into pieces.
   */
  protected static ARRAY chunkString(String s)
    throws SQLException
  {        
    // Store 3990 chars max in each entry
    int strLen= s.length();
    // Allocates one slot more than the number of full 3990-character pieces. For 5000 characters
    // that is two slots: the loop fills the first with 3990 characters and the tail fills the
    // second with 1010. An empty string yields one empty chunk.
    String []chunks= new String[strLen/3990+1];
    int arrayIdx=0;
    int nextPos=0;
    // Loops while more than 3990 characters remain, so the last piece, of up to 3990 characters,
    // is taken after the loop.
    while (nextPos<s.length()-3990)
    {
      chunks[arrayIdx]= s.substring(nextPos, nextPos+3990);
      nextPos+= 3990;
      arrayIdx++;
    }
    chunks[arrayIdx]= s.substring(nextPos);
    return makeSQLArray(chunks, LONGARRAY_TYPE);
  }       
        
  protected static ARRAY makeSQLArray(String[] inArray, String typeName)
    throws SQLException
  {
    // Each call creates a new descriptor for typeName on the in-database default connection.
    Connection aconn= DriverManager.getConnection("jdbc:oracle:kprb:" );
    ArrayDescriptor aDescriptor= ArrayDescriptor.createDescriptor(typeName, aconn);
    return new ARRAY(aDescriptor, aconn, inArray); 
  }

  protected static ARRAY makeSQLArray(long[] inArray, String typeName)
    throws SQLException
  {
    Connection aconn= DriverManager.getConnection("jdbc:oracle:kprb:" );
    ArrayDescriptor aDescriptor= ArrayDescriptor.createDescriptor(typeName, aconn);
    return new ARRAY(aDescriptor, aconn, inArray); 
  }

  /**
   * SQL collection type names used with makeSQLArray. TABLE_TYPE and VARCHARARRAY_TYPE name the
   * same type.
   */
  static final String TABLE_TYPE= "MDSYS.RDF_VARCHARARRAY";
  static final String INT_ARRAY_TYPE_ODCI= "SYS.ODCINUMBERLIST";
  static final private String LONGARRAY_TYPE= "MDSYS.RDF_LONGVARCHARARRAY";
  static final private String VARCHARARRAY_TYPE= "MDSYS.RDF_VARCHARARRAY";
}
