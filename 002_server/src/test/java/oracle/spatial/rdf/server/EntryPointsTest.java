/*
 * Runs the server entry points against a model named SRV that model() builds once through SQL: a
 * triple table, the model and five triples covering a plain link, a French-tagged literal, a type,
 * an equivalentClass and a sameAs. The tests then list pattern variables and translate patterns,
 * check container membership property IDs, expand rule patterns, compute and recompute an
 * entailment, and hash CLOBs, all through Match.server by routine name. The static connection and
 * the model are shared, so triples one test adds are visible to the tests that run after it.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.standin.Match;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.junit.BeforeClass;
import org.junit.Test;

/* SQLEntryPoints called where the database calls it, on a model made through SQL */
public class EntryPointsTest
{
  static final String OWL = "<http://www.w3.org/2002/07/owl#";
  static Connection conn;

  /**
   * Inserts one triple into model SRV through the SDO_RDF_TRIPLE_S constructor; terms are passed
   * as written, URIs in angle brackets and literals in quotes.
   */
  static void add(String s, String p, String o) throws Exception
  {
    PreparedStatement st = conn.prepareStatement(
      "INSERT INTO SRV_TPL (triple) VALUES (SDO_RDF_TRIPLE_S('SRV', ?, ?, ?, 1))");
    st.setString(1, s);
    st.setString(2, p);
    st.setString(3, o);
    st.execute();
    st.close();
  }

  static void exec(String sql) throws Exception
  {
    Statement st = conn.createStatement();
    st.execute(sql);
    st.close();
  }

  static List<String> rows(String sql) throws Exception
  {
    List<String> out = new ArrayList<String>();
    ResultSet rs = conn.createStatement().executeQuery(sql);
    while (rs.next())
    {
      String row = "";
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        row += (i > 1 ? " " : "") + rs.getString(i);
      out.add(row);
    }
    rs.getStatement().close();
    return out;
  }

  @BeforeClass
  public static void model() throws Exception
  {
    conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:orcl", "scott", "tiger");
    exec("CREATE TABLE SRV_TPL (triple SDO_RDF_TRIPLE_S)");
    exec("begin sdo_rdf.create_rdf_model('SRV', 'SRV_TPL', 'triple'); end;");
    add("<http://ex/a>", "<http://ex/p>", "<http://ex/b>");
    add("<http://ex/b>", "<http://ex/name>", "\"chat\"@fr");
    add("<http://ex/b>", "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>", "<http://ex/C>");
    add("<http://ex/C>", OWL + "equivalentClass>", "<http://ex/D>");
    add("<http://ex/a>", OWL + "sameAs>", "<http://ex/a2>");
  }

  @Test
  public void patternVariablesAndTranslation() throws Exception
  {
    String pattern = "(?x <http://ex/p> ?y) (?y <http://ex/name> \"chat\"@fr)";
    // The signature comes as pairs of a type code and a column name, two pairs per variable: the
    // value column and its $RDFVTYP column, for x and then y.
    ARRAY sig = (ARRAY) Match.server(conn, "getPatternVariables", pattern);
    assertEquals(Arrays.asList("VC", "x", "VC3", "x$RDFVTYP", "VC", "y", "VC3", "y$RDFVTYP"),
                 Arrays.asList((String[]) sig.getArray()));

    ARRAY[] sql = new ARRAY[1], signature = new ARRAY[1];
    // The generated SQL comes back in sql[0] as an array of pieces; joined with no separator they
    // form the query, whose columns run value then type for each variable.
    Match.server(conn, "translateQueryPattern", null, pattern, new ARRAY(null, null, new String[]{ "SRV" }),
                 null, null, null, 1, sql, signature, " ");
    assertEquals("[http://ex/a URI http://ex/b URI]",
                 rows(String.join("", (String[]) sql[0].getArray())).toString());
    // Through sdo_rdf_match the same pattern must give the same match, here with the type column
    // selected before each value.
    assertEquals("[URI http://ex/a URI http://ex/b]", rows("SELECT x$RDFVTYP, x, y$RDFVTYP, y FROM"
                 + " TABLE(sdo_rdf_match('" + pattern + "', sdo_rdf_models('SRV'), null, null, null, NULL, ' '))").toString());

    // One element per triple, so two for this pattern; the second element's attributes start with
    // the name predName and an array of three terms.
    ARRAY preds = (ARRAY) Match.server(conn, "translateQuerytoPredicates", null, pattern, null, null, null, null, 0);
    Object[] terms = ((STRUCT) preds.getOracleArray()[1]).getAttributes();
    assertEquals("predName", terms[0]);
    assertEquals(3, ((ARRAY) terms[1]).length());
    assertEquals(2, preds.length());
    // Twenty-one copies of one triple must give twenty-one elements, so the count follows the
    // triples past twenty.
    String many = String.join(" ", java.util.Collections.nCopies(21, "(?x <http://ex/p> ?y)"));
    assertEquals(21, ((ARRAY) Match.server(conn, "translateQuerytoPredicates", null, many, null, null, null, null, 0)).length());
  }

  @Test
  public void containerMembershipProperties() throws Exception
  {
    // Of these two predicates only rdf:_1 is expected among the IDs selectCMP returns for SRV;
    // rdf:_x, whose suffix is not a number, is not.
    add("<http://ex/a>", "<http://www.w3.org/1999/02/22-rdf-syntax-ns#_1>", "<http://ex/b>");
    add("<http://ex/a>", "<http://www.w3.org/1999/02/22-rdf-syntax-ns#_x>", "<http://ex/b>");
    assertEquals("[http://www.w3.org/1999/02/22-rdf-syntax-ns#_1]", rows("SELECT value_name FROM MDSYS.RDF_VALUE$"
                 + " WHERE value_id IN (" + GenerateQuery.selectCMP(new String[]{ "SRV" }) + ")").toString());
  }

  @Test
  public void expandPattern() throws Exception
  {
    String[] ante = { "(?x rdfs:subClassOf ?y)" }, cons = { "(?y <http://ex/new> ?x)" };
    ARRAY[] ids = new ARRAY[1];
    int[] n = new int[1], v = new int[1];
    // The consequent uses only full URIs and variables bound by the antecedent, so it must come
    // back unchanged.
    Match.server(conn, "expandPattern", ante, cons, null, ids, n, v);
    assertEquals("(?y <http://ex/new> ?x)", cons[0]);
    assertEquals(1, n[0]);
    assertEquals(2, v[0]);
    // the predicates' ids, the new one created
    List<String> pids = rows("SELECT value_id FROM MDSYS.RDF_VALUE$ WHERE value_name IN"
                             + " ('http://ex/new', 'http://www.w3.org/2000/01/rdf-schema#subClassOf') ORDER BY 1");
    long[] got = ids[0].getLongArray();
    Arrays.sort(got);
    assertEquals(pids.toString(), Arrays.toString(got));
    try
    {
      // z appears in the consequent but in no antecedent, so the call must throw with a message
      // naming it unbound.
      Match.server(conn, "expandPattern", ante, new String[]{ "(?z <http://ex/new> ?x)" }, null, ids, n, v);
      fail();
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage().contains("'z' is unbound"));
    }
  }

  @Test
  public void inferenceReachesFixpoint() throws Exception
  {
    // Creates entailment SRV_RI over SRV with rulebase OWLPRIME; the count taken right after is
    // the closure that the later runs must reproduce.
    exec("begin sem_apis.create_entailment('SRV_RI', sem_models('SRV'), sdo_rdf_rulebases('OWLPRIME')); end;");
    String count = "SELECT count(*) FROM mdsys.rdfi_srv_ri";
    List<String> first = rows(count);
    // equivalentClass gives subClassOf both ways (two consequents), then rdfs9 the types; the
    // sameAs rule has a filter; the axioms come in without antecedents
    List<String> types = rows("SELECT c FROM TABLE(sdo_rdf_match('(<http://ex/b> rdf:type ?c)',"
                              + " sdo_rdf_models('SRV'), sdo_rdf_rulebases('OWLPRIME'), null, null, NULL, ' ')) ORDER BY 1");
    assertTrue(types.containsAll(Arrays.asList("http://ex/C", "http://ex/D")));
    // a sameAs a2 must also yield the reversed triple, a2 to a, in the entailment table, exactly
    // once.
    assertEquals(1, rows("SELECT 1 FROM mdsys.rdfi_srv_ri i, mdsys.rdf_value$ s, mdsys.rdf_value$ o"
                         + " WHERE s.value_id = i.start_node_id AND o.value_id = i.end_node_id"
                         + " AND s.value_name = 'http://ex/a2' AND o.value_name = 'http://ex/a'").size());
    // One row must state rdfs:domain of subClassOf itself; no model triple leads there, so it
    // shows that axioms were inserted.
    assertEquals(1, rows("SELECT 1 FROM mdsys.rdfi_srv_ri i, mdsys.rdf_value$ s WHERE s.value_id = i.start_node_id"
                         + " AND s.value_name = 'http://www.w3.org/2000/01/rdf-schema#subClassOf'"
                         + " AND i.p_value_id = (SELECT value_id FROM mdsys.rdf_value$ WHERE value_name ="
                         + " 'http://www.w3.org/2000/01/rdf-schema#domain')").size());
    assertEquals("[VALID]", rows("SELECT status FROM mdsys.rdf_rules_index_info WHERE index_name = 'SRV_RI'").toString());

    ARRAY models = new ARRAY(null, null, new String[]{ "SRV" }), rulebases = new ARRAY(null, null, new String[]{ "OWLPRIME" });
    // doInference on a finished entailment must add nothing, and updateInference with DELETE
    // empties the table and rebuilds it to the same count, so each run reaches the same fixpoint.
    Match.server(conn, "doInference", models, rulebases, null);
    assertEquals(first, rows(count));
    Match.server(conn, "updateInference", models, rulebases, "DELETE", null);
    assertEquals(first, rows(count));
  }

  @Test
  public void hashCLOB() throws Exception
  {
    // 9000 copies of 'x', built from a zeroed char array; equal text must hash alike, and one
    // extra character must change the hash.
    String text = new String(new char[9000]).replace('\0', 'x');
    int h = (Integer) Match.server(conn, "hashCLOB", new CLOB(text));
    assertEquals(h, Match.server(conn, "hashCLOB", new CLOB(text)));
    assertNotEquals(h, Match.server(conn, "hashCLOB", new CLOB(text + "y")));
  }
}
