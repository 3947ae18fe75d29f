package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Maps blank nodes and literals to their node ID strings: the canonical ID (compared with
 * CANON_END_NODE_ID) and the exact ID (END_NODE_ID). A null value means the ID is not known yet.
 * A key is (type, name, language, datatype); typed literals of type 5 and 6 share keys.
 * Literal names are lexical forms with their escapes, as stored in VALUE_NAME.
 */
public class LiteralSet
{
  protected java.util.HashMap set = new java.util.HashMap();       // key -> canonical ID
  protected java.util.HashMap exactSet = new java.util.HashMap();  // key -> exact ID

  private static final int KEY_TYPE = 0, KEY_NAME = 1, KEY_LANG = 2, KEY_DATATYPE = 3;

  private static final String lookupLiteral =
    "begin mdsys.sem_apis.lookup_literal(?, ?, ?, ?, ?); end;";
  private static final String lookupBlankNode =
    "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_ID\n"
    + "  FROM MDSYS.RDF_VALUE$ v\n"
    + " WHERE VALUE_TYPE='BN'\n"
    + "   AND VNAME_PREFIX=?";
  private static final String createBlankNode =
    "{?= call mdsys.rdf_apis_internal.createnode(?)}";
  private static final String createLiteral =
    "{?= call mdsys.rdf_apis_internal.createnode(?, ?, ?)}";

  private static List key(ASTTripleAtom atom)
  {
    int type = (atom.type == 6) ? 5 : atom.type;
    return Arrays.asList(new Object[]{ Integer.valueOf(type), atom.name, atom.litLang,
                                       atom.litType });
  }

  private static boolean isBlankNode(List key)
  {
    return ((Integer) key.get(KEY_TYPE)).intValue() == 2;
  }

  public void put(ASTTripleAtom atom)
  {
    // Putting a value that is already known resets its IDs to null.
    List key = key(atom);
    set.put(key, null);
    exactSet.put(key, null);
  }

  public String get(ASTTripleAtom atom)
  {
    return (String) set.get(key(atom));
  }

  public String getExact(ASTTripleAtom atom)
  {
    return (String) exactSet.get(key(atom));
  }

  /**
   * Look up the IDs of all values; values that do not exist keep null IDs.
   */
  public void resolve(Connection conn) throws SQLException
  {
    CallableStatement cs = null;
    PreparedStatement st = null;

    if (this.set.size() == 0)
      return;
    try
    {
      // Only IDs change while iterating, which is not a structural change.
      Iterator iter = this.set.keySet().iterator();
      while (iter.hasNext())
      {
        List key = (List) iter.next();
        if (isBlankNode(key))
        {
          if (st == null) st = conn.prepareStatement(lookupBlankNode);
          lookupBlankNode(st, key);
        }
        else
        {
          if (cs == null) cs = conn.prepareCall(lookupLiteral);
          lookupLiteral(cs, key);
        }
      }
    }

    finally
    {
      if (st != null)
        st.close();
      if (cs != null)
        cs.close();
    }
  }

  private void lookupBlankNode(PreparedStatement st, List key) throws SQLException
  {
    ResultSet rset = null;
    String vid = null;
    try
    {
      st.setString(1, (String) key.get(KEY_NAME));
      rset = st.executeQuery();
      if (rset.next())
        vid = rset.getString("VALUE_ID");
    }

    finally
    {
      if (rset != null)
        rset.close();
    }
    // A blank node is its own canonical form.
    this.set.put(key, vid);
    this.exactSet.put(key, vid);
  }

  /* lookup_literal(lexical, datatype, language, canonical ID OUT, exact ID OUT) */
  private void lookupLiteral(CallableStatement cs, List key) throws SQLException
  {
    cs.setString(1, (String) key.get(KEY_NAME));
    cs.setString(2, (String) key.get(KEY_DATATYPE));
    cs.setString(3, (String) key.get(KEY_LANG));
    cs.registerOutParameter(4, java.sql.Types.VARCHAR);
    cs.registerOutParameter(5, java.sql.Types.VARCHAR);
    cs.execute();
    this.set.put(key, cs.getString(4));
    this.exactSet.put(key, cs.getString(5));
  }

  /**
   * Create the value (and, for a literal, its canonical form) and cache both IDs.
   */
  public void create(Connection conn, ASTTripleAtom atom) throws SQLException
  {
    create(conn, key(atom));
  }

  private void create(Connection conn, List key) throws SQLException
  {
    CallableStatement st = null;

    try
    {
      if (isBlankNode(key))
      {
        st = conn.prepareCall(createBlankNode);
        st.registerOutParameter(1, java.sql.Types.VARCHAR);
        st.setString(2, (String) key.get(KEY_NAME));
        st.execute();
        String nodeID = st.getString(1);
        this.set.put(key, nodeID);
        this.exactSet.put(key, nodeID);
      }
      else
      {
        st = conn.prepareCall(createLiteral);
        st.registerOutParameter(1, java.sql.Types.VARCHAR);
        st.setString(2, (String) key.get(KEY_NAME));
        st.setString(3, (String) key.get(KEY_DATATYPE));
        st.setString(4, (String) key.get(KEY_LANG));
        st.execute();
        String nodeID = st.getString(1);
        st.close();

        // The canonical ID comes from the lookup; the exact ID is the one just created.
        st = conn.prepareCall(lookupLiteral);
        lookupLiteral(st, key);
        this.exactSet.put(key, nodeID);
      }
    }

    finally
    {
      if (st != null)
        st.close();
    }
  }

  /**
   * Create all values that have no ID yet.
   */
  public void createUnresolved(Connection conn) throws SQLException
  {
    Iterator iter = this.exactSet.keySet().iterator();
    while (iter.hasNext())
    {
      List key = (List) iter.next();
      if (this.exactSet.get(key) == null)
        create(conn, key);
    }
  }
}
