package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Applies the rules of the given rulebases to the given models until a round adds nothing.
 * The target is the entailment that the database registered for these models and rulebases
 * in MDSYS.RDF_RULES_INDEX_INFO; the inferred triples go into its RDFI_ table, and its status
 * is set to VALID at the end.
 */
public class InferenceEngine
{
  String models[];
  String rulebases[];
  Connection conn;
  sparqlParse parser;
  Vector rules;
  String owner;       // registration of the target
  String indexName;

  /**
   * @param models models to process
   * @param rulebases names of rulebases to apply
   * @param options inference options; none of them changes the closure computed here
   */
  InferenceEngine(String[] models, String[] rulebases, String options)
    throws SQLException, RDFException
  {
    this.models = models;
    this.rulebases = (rulebases == null) ? new String[0] : rulebases;

    // The kprb URL is the server-side default connection.
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    parser = new sparqlParse((java.io.Reader) null);
    parser.reset();
    findTarget();
  }

  /* Compute the entailment */
  void run()
    throws SQLException, RDFException, ParseException
  {
    loadRules();
    infer();
    setValid();
  }

  /* Bring the entailment up to date: "DELETE" (any case) recomputes it from scratch, any
   * other mode adds what the rules now derive */
  void update(String updateMode)
    throws SQLException, RDFException, ParseException
  {
    loadRules();
    if ("DELETE".equalsIgnoreCase(updateMode))
    {
      PreparedStatement st = conn.prepareStatement("DELETE FROM " + tripleTable());
      try
      {
        st.executeUpdate();
      }
      finally
      {
        st.close();
      }
    }
    infer();
    setValid();
  }

  /* Find the registration whose model and rulebase lists (upper case, comma-separated, in
   * the order given) are ours; one not yet VALID comes first */
  private void findTarget()
    throws SQLException, RDFException
  {
    final String sql = "SELECT OWNER, INDEX_NAME FROM MDSYS.RDF_RULES_INDEX_INFO\n"
                     + " WHERE MODELS = ? AND nvl(RULEBASES, ' ') = nvl(?, ' ')\n"
                     + " ORDER BY DECODE(STATUS, 'VALID', 1, 0), INDEX_NAME";
    String modelList = nameList(models);
    String rulebaseList = nameList(rulebases);
    PreparedStatement st = conn.prepareStatement(sql);
    ResultSet rs = null;
    try
    {
      st.setString(1, modelList);
      st.setString(2, rulebaseList);
      rs = st.executeQuery();
      if (!rs.next())
        throw new RDFException("No entailment is registered for models (" + modelList
                               + ") and rulebases (" + rulebaseList + ").");
      owner = rs.getString("OWNER");
      indexName = rs.getString("INDEX_NAME");
    }
    finally
    {
      if (rs != null) rs.close();
      st.close();
    }
  }

  private static String nameList(String[] names)
  {
    String list = "";
    if (names != null)
      for (int i = 0; i < names.length; i++)
      {
        if (i > 0) list += ",";
        list += names[i].toUpperCase();
      }
    return list;
  }

  /* Read and parse the rules of every rulebase */
  private void loadRules()
    throws SQLException, RDFException, ParseException
  {
    rules = new Vector();
    for (int i = 0; i < rulebases.length; i++)
    {
      PreparedStatement st = conn.prepareStatement(
        "SELECT NAME, ANTECEDENTS, FILTER, CONSEQUENTS FROM " + quotedTableName("RDFR_", rulebases[i]));
      ResultSet rs = null;
      try
      {
        rs = st.executeQuery();
        while (rs.next())
        {
          Rule rule = new Rule(rs);
          rule.parse(parser);
          rules.add(rule);
        }
      }
      finally
      {
        if (rs != null) rs.close();
        st.close();
      }
    }
  }

  /* Apply the rules until a round adds nothing */
  private void infer()
    throws SQLException, RDFException
  {
    String tripleTable = tripleTable();
    // The target is part of the source, so rules chain and NOT EXISTS sees earlier inserts.
    String basicTriplesSELECT = new GenerateQuery().resolveModels(models, indexName, "VALID");

    parser.URIs.resolve(conn);
    parser.literals.resolve(conn);
    for (Object o : rules)
      ((Rule) o).resolve(conn, parser.URIs, parser.literals);
    for (Object o : rules)
    {
      Rule rule = (Rule) o;
      if (rule.type != Rule.TYPE_AXIOM) rule.getAntecedentPropIDs(parser.URIs);
    }

    SQLGenContext cxt = new SQLGenContext();
    cxt.URImap = parser.URIs;
    cxt.litMap = parser.literals;
    Vector active = new Vector();
    try
    {
      for (Object o : rules)
      {
        Rule rule = (Rule) o;
        if (rule.type == Rule.TYPE_AXIOM)
          insertAxioms(rule.getAxiomTriples(parser.URIs, parser.literals),
                       basicTriplesSELECT, tripleTable);
        else if (!rule.ignore)
        {
          rule.generateSQL(cxt, conn, basicTriplesSELECT, tripleTable);
          active.add(rule);
        }
      }

      boolean added = true;
      while (added)
      {
        added = false;
        for (Object o : active)
        {
          if (((Rule) o).run() > 0) added = true;
          // Rules insert direct-path (append), after which the table can be read again only
          // once the transaction is committed.
          conn.commit();
        }
      }
    }
    finally
    {
      for (Object o : rules)
        ((Rule) o).close();
    }
  }

  /* Insert the axiom triples that are not there yet; a triple with an unknown ID (a variable)
   * is left out */
  private void insertAxioms(IDTriple[] triples, String basicTriplesSELECT, String tripleTable)
    throws SQLException
  {
    final String sql = "INSERT INTO " + tripleTable
                     + " (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID,END_NODE_ID)\n"
                     + "SELECT ?, ?, ?, ? FROM DUAL\n"
                     + " WHERE NOT EXISTS (SELECT 1 FROM (" + basicTriplesSELECT + ") x\n"
                     + "   WHERE x.START_NODE_ID = ? AND x.P_VALUE_ID = ? AND x.CANON_END_NODE_ID = ?)";
    PreparedStatement st = conn.prepareStatement(sql);
    try
    {
      for (int t = 0; t < triples.length; t++)
      {
        String ids[] = triples[t].ids;
        if (ids[0] == null || ids[1] == null || ids[2] == null || ids[3] == null)
          continue;
        for (int i = 0; i < 4; i++)
          st.setLong(i + 1, Long.parseLong(ids[i]));
        for (int i = 0; i < 3; i++)
          st.setLong(i + 5, Long.parseLong(ids[i]));
        st.executeUpdate();
      }
    }
    finally
    {
      st.close();
    }
  }

  private void setValid()
    throws SQLException
  {
    PreparedStatement st = conn.prepareStatement(
      "UPDATE MDSYS.RDF_RULES_INDEX_INFO SET STATUS = 'VALID' WHERE OWNER = ? AND INDEX_NAME = ?");
    try
    {
      st.setString(1, owner);
      st.setString(2, indexName);
      st.executeUpdate();
    }
    finally
    {
      st.close();
    }
    conn.commit();
  }

  private String tripleTable()
  {
    return quotedTableName("RDFI_", indexName);
  }

  /* "MDSYS"."<prefix><NAME>" */
  private static String quotedTableName(String prefix, String name)
  {
    return "\"MDSYS\".\"" + prefix + name.toUpperCase() + "\"";
  }
}
