package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.JenaException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Converts Jena nodes to and from the string forms used in database statements. Quote escaping
 * depends on the translation type, ADD_REMOVE or SELECT.
 */
public class OracleTranslator {

  // Logging
  static SimpleLog log = SimpleLog.getLog(OracleTranslator.class);

  /**
   * A string representing the beginning of a blank node created during the
   * process of parsing a descriptor.
   */ 
  private static final String BNODE_NAMESPACE = "_:oraBN";  
  
  // Possible translation types 
  public static final int ADD_REMOVE = 0;
  public static final int SELECT = 1;
  
  /**
   * Reverse of node2ID. register() always writes both maps together so they stay in step.
   */
  private Map id2Node = new HashMap();
  
  /**
   * Mappings between Nodes and internal IDs in dB. Used in rule base client:
   * we need to map the user's rule description nodes to the internal IDs, 
   * since we will store strings (e.g., digests of the rule descs) into
   * a relational table for indexing.
   */
  private Map node2ID = new HashMap();
    
  /**
   * Default namespaces that will be recognized if a qname is passed in.
   * Each prefix that can be used in the query is followed by the namespace
   * it refers to.
   */
  private final String [] namespaceDefaults = new String [] {
    "rdf",  "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
    "rdfs", "http://www.w3.org/2000/01/rdf-schema#",
    "xsd",  "http://www.w3.org/2001/XMLSchema#",
  };
  
  /**
   * This will decode a Node that is a Literal, a URI in angle brackets, or a
   * qname using one of the default prefixes.
   */
  private Node decode( String val, int type )
  {
    // Quotes are unescaped first, so the checks below see the plain form.
    val = unescapeQuote(val, type);
    
    if ( val.startsWith( "\"" ) ) {
      // appears to be a literal
      int datatypeIndex = val.indexOf( "\"^^", 1 );
      int langIndex = val.indexOf( "\"@", 1 );
      if ( datatypeIndex != -1 ) {
        return Node.createLiteral( val.substring( 1, datatypeIndex ), 
                                   null, getRDFDatatype( val.substring( datatypeIndex + 3, val.length() ) ) );
      } else if ( langIndex != -1 ) {
        return Node.createLiteral( val.substring( 1, langIndex ), 
                                   val.substring( langIndex + 2, val.length() ), false );
      } else {
        // does not appear to have any language or datatype
        return Node.createLiteral( val.substring( 1, val.length()-1 ) );
      }
    } else if ( val.startsWith( "<" ) ) {
      // something in angle braces, most likely a URI
      return Node.createURI( val.substring( 1, val.length() -1 ) );
    } else {
      // Use the defaults list to create the URI
      String [] s = val.split( ":", 2 );
      
      // namespaceDefaults holds prefix and namespace pairs, so the loop steps by two.
      for (int i=0; i<namespaceDefaults.length; i+=2) {
        String prefix = namespaceDefaults[i];
        String namespace = namespaceDefaults[i+1];
      
        if ( prefix.equals( s[ 0 ] ) ) {
          return Node.createURI( namespace + s[ 1 ] );
        }
      } 
      
      throw new UnsupportedOperationException( "Unknown prefix: " + val );
    }      
  }
  
  /**
   * Encodes the given blank node for processing in the database.
   * 
   * @param val    
   *    The string representing the ID of a blank node.
   *      
   * @return
   *    Returns a translated ID that is valid within the database. Any characters that are not
   *    alpha-numeric are converted into the format <code>"_:ORABNENC(\d+)P((\d+)H)*C(.*)"</code>. 
   *    If the ID only contains alpha-numeric characters then we just prefix it with "_:".
   */
  public String encodeBNode( String val )
  {
        
    // Only ASCII letters and digits are kept as they are. Any other character becomes its decimal
    // code followed by 'E'. The offset in data where that code starts is recorded in lengthList,
    // ending with 'H'. For "_:a-b": data is "a45Eb" and lengthList is "1H", giving
    // "_:ORABNENC1P1HCa45Eb".
    int encountered = 0;
    StringBuffer lengthList = new StringBuffer();
    StringBuffer data = new StringBuffer();
    char[] chars = val.toCharArray();
    int i=0;
    // jump past the _:
    if ( chars[ 0 ] == '_' && chars[ 1 ] == ':' ) i = 2;
    boolean encode = false;
    while ( i < chars.length ) {      
      char c = chars[ i++ ];
      if ( ( c >= 48 && c <= 57 ) ||
           ( c >= 65 && c <= 90 ) ||
           ( c >= 97 && c <= 122 ) ) {
        data.append( c );        
      } else {
        encode = true;
        
        // Codes vary in length, so the 'E' terminator is what lets decodeBNode find where each one
        // ends.
        String code = Integer.toString( c );
        encountered++;
        
        // The offset is taken before the code is appended. It counts earlier codes too, so the
        // decoder can slice data directly.
        int len = data.length();
        data.append( code ).append( 'E' );        
        lengthList.append( len+"" ).append( 'H' );
      }
    }
    
    StringBuffer res = new StringBuffer();
    if ( encode ) {
      res.append( "_:ORABNENC" ).append( encountered ).append( 'P' ). append( lengthList ).append( 'C' ).append( data );      
      return res.toString();
    } else {
      // A label with only letters and digits just gets "_:" in front. A leading "_:" in the input
      // is not doubled.
      res.append( "_:" ).append( data );            
      return res.toString();
    }      
    
  }
  
  /**
   * Inverse of encodeBNode. The count after ORABNENC is not read; only the 'H' offsets are used.
   */
  public Node decodeBNode(String val)
  {
    // needs to use the inverse operation of encodeBNode
    String name = null;
    if ( val.startsWith( "_:ORABNENC" ) ) {
      // This string needs to be decoded to extract its value
      int plocation = val.indexOf( "P" );
      // The prefix holds no 'P', and the offset list holds only digits and 'H'. So the first 'C'
      // after 'P' is the separator before the data.
      int clocation = val.indexOf( "C", plocation );
      
      String list = val.substring( plocation+1, clocation );
      String data = val.substring( clocation+1 );
      
      StringTokenizer st = new StringTokenizer( list, "H" );
      
      StringBuffer restoredName = new StringBuffer(); 
      
      // dataPos is the position in data just after the last decoded 'E'.
      int dataPos = 0;
      
      while ( st.hasMoreTokens() ) {
        String offsetToken = st.nextToken();
        int codeStart = Integer.parseInt( offsetToken );
      
        // Copies the plain run up to the next code, then turns the digits before 'E' back into one
        // char. For "a45Eb" with list "1H": "a", then '-', then the tail "b".
        restoredName.append( data.substring( dataPos, codeStart ) );
        
        int codeEnd = data.indexOf( "E", codeStart );
        
        dataPos = codeEnd+1;         
        char decodedChar = ( char ) Integer.parseInt( data.substring( codeStart, codeEnd ) );
        
        restoredName.append( decodedChar );
               
      }
      
      restoredName.append( data.substring( dataPos, data.length() ) );
      
      name = restoredName.toString();      
    } else if ( val.startsWith( "_:" ) ) {
      name = val.substring( 2 );
    }
    
    return Node.createAnon( AnonId.create( name ) );
  }
  
  /**
   * Decodes a blank node label that uses the BNODE_NAMESPACE prefix, where
   * 'Q', 'O' and 'R' stand for '-', ':' and '_'.
   */ 
  Node decodeBNodeOrg( String val )
  {    
    StringBuffer buff = new StringBuffer();
    if ( val.startsWith( BNODE_NAMESPACE ) ) {      
      for ( int i = BNODE_NAMESPACE.length(); i < val.length(); i++ ) {
        char c = val.charAt( i );               
        if ( c == 'Q' ) buff.append( '-' );
        else if ( c == 'O' ) buff.append( ':' );
        else if ( c == 'R' ) buff.append( '_' );
        else buff.append( c );
      }
      return Node.createAnon( AnonId.create( buff.toString() ) );            
    } else {
      return Node.createAnon( AnonId.create( val ) );
    }
  }
  
  public Node decodeURI( String val )
  {
    return Node.createURI( val );
  }

  /**
   * Concatenation helper.
   */
  private String concat(String s1, String s2, String s3) {
    StringBuffer b = new StringBuffer();
    b.append(s1).append(s2).append(s3);
    return b.toString();
  }

  /**
   * Concatenation helper.
   */
  private String concat(String s1, String s2, String s3, String s4) {
    StringBuffer b = new StringBuffer();
    b.append(s1).append(s2).append(s3).append(s4);
    return b.toString();
  }

  /**
   * The public form never shortens URIs to prefixed names.
   */
  public String encode(Node r, int type) { return encode(r, type, false); }

  String encode(Node r, int type, boolean doNamespaces, int modelId)
  {
    if ( r.isURI() ) {
      String val = r.getURI();
      if (doNamespaces) {
        for (int i=0; i < namespaceDefaults.length; i+=2) {
          String namespace = namespaceDefaults[i+1];

          // The length check keeps a URI that equals a namespace exactly in angle brackets,
          // instead of giving an empty local name such as "rdf:".
          if (val.startsWith(namespace) && val.length()>namespace.length()) {
            String prefix = namespaceDefaults[i+0];
            return concat( prefix, ":", escapeQuote(val.substring(namespace.length()), type));
          }
        }
      }
      return concat( "<", escapeQuote(r.getURI(),type), ">" );
    } else if ( r.isLiteral() ) {
      // A language tag takes priority, so a literal with a language is written without a datatype.
      if ( r.getLiteralLanguage() != null && r.getLiteralLanguage().length() > 0 ) {
        String res =
          concat("\"",
                   // possible escaping
                   escapeLiteralObjectVal(r.getLiteralLexicalForm(),type),
                 "\"@", r.getLiteralLanguage() );
        if (log.isDebugEnabled()) {
          log.debug( "encode: hit a literal, lang = ", r.getLiteralLanguage());
          log.debug( "encode: val = ", res);
        }
        return res;
      } else if ( r.getLiteralDatatype() != null ) {
        RDFDatatype dType = r.getLiteralDatatype();
        return concat("\"",
                      // possible escaping
                      escapeLiteralObjectVal(r.getLiteralLexicalForm(),type),
                      "\"^^<",
                      escapeQuote(dType.getURI() + ">", type));                       
      } else {
        return concat("\"",
                      // possible escaping
                      escapeLiteralObjectVal(r.getLiteralLexicalForm(),type),
                      "\"");
      }
    } else if (r.isBlank()) {
      // note: this is required for proper blanknode matching
      String encodedLabel = encodeBNode(r.getBlankNodeLabel());
      // For ADD_REMOVE the bare encoded "_:..." label is returned. Only SELECT wraps it in angle
      // brackets.
      if (type != SELECT) return encodedLabel;

      // for select queries, encode the label and (if available)
      // get the mapped URI for this BNode from the database
      boolean constructBNode = true;
      StringBuffer buf = new StringBuffer();
      // With no Oracle object, or one that is not 10gR2, the label is built from the model ID. For
      // model 7 and label "_:b1" this gives "<_:m7mb1>".
      if (getOracle() != null) {
        try {
          if (getOracle().isVer10gR2()) {
            // note: in 10gR2 we get the mapped URI from rdf_blank_node$
            constructBNode = false;
            ResultSet rs = null;
            try {
              // A bind variable passes the label, so it needs no quote escaping.
              String query = "SELECT node_value FROM MDSYS.RDF_BLANK_NODE$ WHERE ORIG_NAME=:1";
              rs = getOracle().executeQueryWithArg(query, encodedLabel);
              if (rs.next()) {
                // There is a mapped URI for this BNode
                String uri = rs.getString(1);
                if (log.isDebugEnabled()) {
                  log.debug( "encode: hit a bn with orig_name = ", encodedLabel + ", nodeValue = " + uri);
                }
                buf.append("<").append(rs.getString(1)).append(">");
              }
              else {
                // There is not a mapped URI for this BNode, use encodedLabel
                buf.append("<").append(encodedLabel).append(">");
              }
            }
            finally {
              // Closing the statement also closes its result set under JDBC.
              if (rs != null) {
                rs.getStatement().close();
              }
            }
          }
        }
        catch(SQLException e) {
          // SQLException is rethrown unchecked as JenaException.
          throw new JenaException(e);
        }
      }
      
      if (constructBNode) {
        // otherwise we construct the BNode from the model that it would belong to
        buf.append("<_:m").append("" + modelId).append("m").append(encodedLabel.substring(2)).append(">");
      }
      
      return buf.toString();
    } else if ( r.isVariable() ) {
      // Variables are written in their toString form.
      return r.toString();
    }
    
    // should not reach this point
    log.fatal("encode: unknown type");
    return r.toString(); // -------- RETURN --------
  }

  public String encode(Node r, int type, boolean doNamespaces)
  {
    // Uses whatever model ID was last set, which defaults to 0.
    return encode(r,type,doNamespaces,getModelID());
  }

  // The model ID is used to make each BNode used in a query unique
  // within the model.
  private int modelID = 0;
  /* package */ void setModelID(int id) { modelID =  id; }
  /* package */ int getModelID() { return modelID; }

  Oracle oracle = null;
  /* package */ void setOracle(Oracle oracle) { this.oracle = oracle; }
  private Oracle getOracle() { return this.oracle; }
  
  /**
   * Unescapes a Literal to its simplest form.
   *
   * @param val the escaped literal value
   * @return the unescaped value
   */
  static String unescapeLiteral( String val )
  {
    int vallen = val.length();
    StringBuffer buff = new StringBuffer( vallen );
    for (int i=0; i<vallen; i++) {
      char c = val.charAt( i );
      
      // A backslash is an escape only when a character follows it. Unknown pairs such as "\q" are
      // kept as they are. For a, \, n, b the result is "a", newline, "b".
      if ( i <= vallen-2 && c == '\\' ) {
        // must have some more data, by logic this cannot be last char in string
        // note: N3 handles \n as an escaped characters within a Literal value
        if ( val.charAt( i+1 ) == 'n' ) {
          // output a newline character
          c = '\n';
          i++;
        } else if ( val.charAt( i+1 ) == 'r' ) {
          // output a carriage return character
          c = '\r';
          i++;
        } else if ( val.charAt( i+1 ) == 't' ) {
          // output a tab character
          c = '\t';
          i++;
        } else if ( val.charAt( i+1 ) == 'f' ) {
          // output a form feed character
          c = '\f';
          i++;
        } else if ( val.charAt( i+1 ) == 'b' ) {
          // output a backspace character
          c = '\b';
          i++;
        } else if ( val.charAt( i+1 ) == '\\' ) {
          // output a backslash character
          c = '\\';
          i++;
        } else if ( val.charAt( i+1 ) == '\"' ) {
          // output a double quote character
          c = '\"';
          i++;
        } else if ( val.charAt( i+1 ) == '\'' ) {
          // output a single quote character
          c = '\'';
          i++;
        }
      }
      
      buff.append( c ); 
    }
    return buff.toString();  
  }

  /**
   * Escapes the literal value (N3 escaped) to a string suitable for
   * printing to Oracle.
   *
   * @param val the literal value
   * @param type the translation type
   * @return the escaped value
   */
  static String escapeLiteralObjectVal( String val , int type)
  {
    int vallen = val.length();
    StringBuffer buff = new StringBuffer( vallen + 10 );
    for ( int i = 0; i < val.length(); i++ ) {
      char c = val.charAt( i );
      if (c == '\n') {
        buff.append( "\\" ).append( "n" );  
      } else if (c == '\r') {
        buff.append( "\\" ).append( "r" );  
      } else if (c == '\t') {
        buff.append( "\\" ).append( "t" );  
      } else if (c == '\b') {
        buff.append( "\\" ).append( "b" );  
      } else if (c == '\f') {
        buff.append( "\\" ).append( "f" );  
      } else if (c == '\\') {
        buff.append( "\\" ).append( "\\" );  
      } else if (c == '\'') {
        // In SELECT mode the quote becomes \'||chr(39)||'. This closes the SQL string, appends a
        // quote character and reopens the string. "it's" becomes "it\'||chr(39)||'s".
        if (type == ADD_REMOVE) buff.append( "\\" ).append( "\'" );
        else buff.append("\\").append("\'||chr(39)||\'");
      } else if (c == '\"') {
        // Both types escape a double quote the same way.
        if (type == ADD_REMOVE) buff.append( "\\" ).append( "\"" );
        else buff.append( "\\" ).append( "\"" );
      } else {
        buff.append( c );  
      }
    }
    return buff.toString();
  }
  
  /**
   * Escapes a single quote character if it exists in the String, otherwise it returns
   * the String unchanged.
   * 
   * @param str
   *    The String to escape
   *   
   * @return
   *    The escaped string, or the original string if it did not contain a single quote.
   */
  static String simpleEscape( String str )
  {
    // null passes through, and a string with no single quote is returned as the same instance.
    if ( str == null ) return null;
        
    if ( str.indexOf( "'" ) == -1 ) return str;
    
    int length = str.length();
    StringBuilder buff = new StringBuilder( length + 10 );
    for ( int i = 0; i < length; i++ ) {
      char c = str.charAt( i );
      if ( c == '\'' ) {
        buff.append( "''" );        
      } else {
        buff.append( c );
      }
    }
    
    return buff.toString();    
  }

  /**
   * Escapes a String for use with a sql select statement.
   * 
   * @param val
   *    The String to escape
   *   
   * @return
   *    The escaped string, or the original string if it did not contain a single or double quote.
   */
  static String escapeForSqlSelect( String val )
  {
    // null is rejected. A value with no quotes skips percent decoding as well.
    if ( val == null ) throw new IllegalArgumentException();
    
    // does not contain any characters in need of escape    
    if ( val.indexOf( "\'" ) == -1 && val.indexOf( "\"" ) == -1 ) return val;
    
    // Each code is decoded in one pass. "%2520" becomes "%20", not a space.
    if ( val.indexOf( "%" ) >= 0 ) {
      val = val.replaceAll( "%20", " " );
      val = val.replaceAll( "%25", "%" );
      val = val.replaceAll( "%2C", "," );
      val = val.replaceAll( "%3C", "<" );
      val = val.replaceAll( "%3E", ">" );
    }
    
    int vallen = val.length();
    StringBuffer buff = new StringBuffer( vallen + 10 );
    for ( int i = 0; i < vallen; i++ ) {
      char c = val.charAt( i );
      if ( c == '\'' ) {
        buff.append( "\'\'" );  
      } else if ( c == '\"' ) {
        buff.append( "\\" ).append( "\"" );
      } else {
        buff.append( c );  
      }
    }
    
    return buff.toString(); 
  }

  /**
   * escape any single quote and double quote characters within a string that
   * will be used within a select query; other types are returned unchanged
   *
   * @param val the String to escape
   * @param type the translation type
   * @return the String with replacements made on all occurences of single 
   * quote and double quote
   */
  static String escapeQuote( String val , int type)
  {
    // Only SELECT values that contain a quote are changed. Newlines and carriage returns are
    // escaped only in that case.
    if ( val == null ) throw new IllegalArgumentException();
    
    // does not contain any characters in need of escape    
    if ( !(type == SELECT) || (val.indexOf( "\'" ) == -1 && val.indexOf( "\"" ) == -1)) return val;

    int vallen = val.length();
    StringBuffer buff = new StringBuffer( vallen + 10 );
    for ( int i = 0; i < vallen; i++ ) {
      char c = val.charAt( i );
      if ( c == '\'' ) {
        buff.append( "\'\'" );  
      } else if ( c == '"' ) {
        buff.append( "\\" ).append( "\"" );
      } else if ( c == '\n' ) {
        buff.append( "\\" ).append( "n" );  
      } else if ( c == '\r' ) {
        buff.append( "\\" ).append( "r" );  
      } else {
        buff.append( c );  
      }
    }

    return buff.toString();
  }
  
  public RDFDatatype getRDFDatatype( String uri )
  {
    return TypeMapper.getInstance().getTypeByName( uri );
  }

  
  
  /**
   * Both lookups go through node2ID. register() writes id2Node as well.
   */
  private boolean isRegistered( Node n )
  {
    return node2ID.containsKey( n );
  }
  
  private void register( String id, Node n )
  {
    id2Node.put( id, n );
    node2ID.put( n, id );
    
  }
  
  /**
   * unescape single quote and double quote characters within a string that
   * was escaped for use within a select query; other types are returned unchanged
   *
   * @param val the String to unescape
   * @param type the translation type
   * @return the String with the escaping of single and double quotes removed
   */
  protected String unescapeQuote( String val, int type )
  {
    // Only SELECT values that contain ' or \" are changed.
    if ( val == null ) throw new IllegalArgumentException();

    // does not contain any characters in need of unescape
    if ( !( type == SELECT ) || ( val.indexOf( "\'" ) == -1 && val.indexOf( "\\\"" ) == -1 ) ) {
      return val; // -------------- RETURN --------------
    }

    int vallen = val.length();
    StringBuffer buff = new StringBuffer( vallen );
    for ( int i = 0; i < vallen; i++ ) {
      char c = val.charAt( i );
      
      // A quote or backslash in the last two positions is kept. Otherwise it is dropped and the
      // next character is taken as it stands: "it''s" becomes "it's", and "a''" stays "a''".
      if ( i < vallen-2 && c == '\'' ) {
        i++;
        c = val.charAt( i );
      } else if ( i < vallen-2 && c == '\\' && val.charAt( i+1 ) == '\"' ) {
        i++;
        c = val.charAt( i );
      }
      
      buff.append( c );                
    }

    return buff.toString();
  }
  
}
