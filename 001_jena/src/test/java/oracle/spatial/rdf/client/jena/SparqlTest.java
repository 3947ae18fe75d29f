/*
 * Loads one Turtle text into both an in-memory Jena model and a stored model, and a second,
 * smaller text into another pair. It then compares query answers between the two sides as lists of
 * strings. run renders every query form to strings and can prepend a flag prefix; same asserts
 * equality query by query. The client's extension functions are registered with ARQ before
 * loading, so the in-memory side can evaluate them too. The route tests attach a log appender to
 * the client's logger and check which route's messages appear. The connection and models are
 * shared by every test and dropped after the last one.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.*;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.expr.ExprEvalException;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase1;
import com.hp.hpl.jena.sparql.function.FunctionBase2;
import com.hp.hpl.jena.sparql.function.FunctionRegistry;
import com.hp.hpl.jena.sparql.util.FmtUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SPARQL run by ARQ over a ModelOracleSem gives what ARQ gives over an in-memory model
 * with the same triples; first each query form by the route the client picks, then the same
 * queries forced through each route (plain SQL, SEM_MATCH, ARQ with sdo_rdf_match).
 */
public class SparqlTest {
  /**
   * Every query is prefixed with these, so the queries use :, xsd: and f: without declaring them.
   */
  static final String P = "PREFIX : <http://ex/> PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> "
      + "PREFIX f: <http://oracle.com/semtech/jena-adaptor/ext/function#> ";
  /**
   * The data mixes plain, language-tagged and typed literals and the blank node _:c. It also holds
   * the chain d p e, e p f, f q a and the cycle g p h, h p g for the property-path tests.
   */
  static final String DATA = "@prefix : <http://ex/> . @prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
      + ":a :name \"Alice\" ; :label \"Alice\"@en ; :age 30 ; :knows :b , _:c ; :born \"1980-05-01\"^^xsd:date ; :score 9.5 .\n"
      + ":b :name \"Bob\" ; :age 25 ; :knows :a ; :born \"1990-01-02\"^^xsd:date ; :score 10.25 ; :mbox <mailto:b@ex> .\n"
      + "_:c :name \"Carol\"@fr ; :age \"41\"^^xsd:int ; :knows :d ; :score \"1e1\"^^xsd:double .\n"
      + ":d :name \"dave\" ; :ok true ; :score 12 ; :p :e . :e :p :f . :f :q :a . :g :p :h . :h :p :g , \"it's\" .\n";
  /**
   * Shares the triple a name "Alice" with DATA; the attachment check counts that solution once or
   * twice.
   */
  static final String OTHER = "@prefix : <http://ex/> . :a :name \"Alice\" . :z :name \"Zed\" ; :knows :a .";

  static Oracle o;
  static ModelOracleSem m, other; // the triples of DATA and OTHER, kept by the database
  /**
   * mem and memOther are filled by read in load and then added into m and other, so each pair
   * holds the same triples.
   */
  static Model mem = ModelFactory.createDefaultModel(), memOther = ModelFactory.createDefaultModel();

  @BeforeClass
  public static void load() throws Exception {
    // The three one-argument functions share Ext, which tells them apart by how their URI ends.
    // The two-argument concat joins the two lexical forms.
    for (String f : new String[] {OracleRepeatApply.JENA_ADAPTOR_EXT_FUNC_UPPER_LITERAL,
        OracleRepeatApply.JENA_ADAPTOR_EXT_FUNC_LOWER_LITERAL, OracleRepeatApply.JENA_ADAPTOR_EXT_FUNC_LITERAL_STRLEN})
      FunctionRegistry.get().put(f, Ext::new);
    FunctionRegistry.get().put(OracleRepeatApply.JENA_ADAPTOR_EXT_FUNC_CONCAT_TWOLITERALS, uri -> new FunctionBase2() {
      public NodeValue exec(NodeValue a, NodeValue b) { return NodeValue.makeString(a.asString() + b.asString()); } });
    o = new Oracle(ConnectTest.URL, "scott", "tiger");
    m = new ModelOracleSem(new GraphOracleSem(o, "j5_sparql", true));
    other = new ModelOracleSem(new GraphOracleSem(o, "j5_other", true));
    // read fills mem and returns it, so m receives exactly the triples mem holds.
    m.add(mem.read(new StringReader(DATA), null, "TURTLE")).commit();
    other.add(memOther.read(new StringReader(OTHER), null, "TURTLE")).commit();
  }

  @AfterClass
  public static void drop() throws Exception {
    // Besides the two loaded models, the j5_big model created inside queryOptions is dropped here.
    m.close();
    other.close();
    for (String name : new String[] {"j5_sparql", "j5_other", "j5_big"})
      OracleUtils.dropSemanticModel(o, name);
    o.dispose();
  }

  /** The client's extension functions as the SQL it writes computes them, for ARQ on its own. */
  static class Ext extends FunctionBase1 {
    final String uri;

    Ext(String uri) { this.uri = uri; }

    public NodeValue exec(NodeValue v) {
      Node n = v.asNode();
      if (uri.endsWith("strlen") && !n.isLiteral())
        throw new ExprEvalException("not a literal");
      if (!n.isLiteral())
        return v;
      String lex = n.getLiteralLexicalForm();
      return uri.endsWith("strlen") ? NodeValue.makeInteger(lex.length()) : NodeValue.makeNode(Node.createLiteral(
          uri.endsWith("upper-literal") ? lex.toUpperCase() : lex.toLowerCase(), n.getLiteralLanguage(), n.getLiteralDatatype()));
    }
  }

  /** Solutions (or the ASK answer, or the triples built) of q, sorted unless q is ordered. */
  static List<String> run(Object on, String flags, String q) {
    // The flags become the fragment of the ORACLE_SEM_FS_NS prefix IRI; an empty string adds no
    // prefix, and the in-memory side always runs that way.
    if (!flags.isEmpty())
      q = "PREFIX ORACLE_SEM_FS_NS: <http://oracle.com/semtech#" + flags + "> " + q;
    // syntaxARQ is needed for the LET assignments and the SELECT expressions used below.
    Query query = QueryFactory.create(P + q, Syntax.syntaxARQ);
    // A Dataset runs with its named graphs; anything else is cast to Model.
    QueryExecution qe = on instanceof Dataset ? QueryExecutionFactory.create(query, (Dataset) on)
        : QueryExecutionFactory.create(query, (Model) on);
    List<String> out = new ArrayList<String>();
    try {
      // ASK gives one line, true or false; SELECT gives one line per solution. CONSTRUCT and
      // DESCRIBE give one line per triple, with every blank-node label replaced by _:b, since
      // labels need not agree between the two stores.
      if (query.isAskType())
        out.add(String.valueOf(qe.execAsk()));
      else if (query.isSelectType())
        for (ResultSet rs = qe.execSelect(); rs.hasNext();) {
          QuerySolution s = rs.nextSolution();
          StringBuilder row = new StringBuilder();
          // Unbound variables are left out of the row, so a failed OPTIONAL gives a shorter string
          // rather than a null.
          for (Object v : rs.getResultVars())
            if (s.get((String) v) != null)
              row.append(v).append('=').append(FmtUtils.stringForNode(s.get((String) v).asNode())).append(' ');
          out.add(row.toString());
        }
      else
        for (StmtIterator it = (query.isConstructType() ? qe.execConstruct() : qe.execDescribe()).listStatements(); it.hasNext();)
          out.add(FmtUtils.stringForTriple(it.nextStatement().asTriple(), null).replaceAll("_:\\S+", "_:b"));
    } finally {
      qe.close();
    }
    // Unordered results are sorted so solution order does not matter; ordered ones keep their
    // order, so ORDER BY is compared as well.
    if (!query.hasOrderBy())
      Collections.sort(out);
    return out;
  }

  /** Each query, with these ORACLE_SEM_FS_NS flags, gives on the model what ARQ gives in memory. */
  static void same(String flags, String... queries) {
    // The expected result always comes from mem without flags; the flags apply only to the stored
    // model.
    for (String q : queries)
      assertEquals(q, run(mem, "", q), run(m, flags, q));
  }

  @Test
  public void basicPatternsOverUrisBlankNodesAndLiterals() {
    // Covers each literal kind in object position, a blank node reached through [ ], and a join
    // through the French name of _:c.
    same("", "SELECT ?s ?o WHERE { ?s :knows ?o }", "SELECT ?s WHERE { ?s :name \"Alice\" }",
        "SELECT ?s WHERE { ?s :label \"Alice\"@en }", "SELECT ?s WHERE { ?s :age 30 }",
        "SELECT ?s WHERE { ?s :age \"41\"^^xsd:int }", "SELECT ?s WHERE { ?s :born \"1980-05-01\"^^xsd:date }",
        "SELECT ?s WHERE { ?s :ok true }", "SELECT ?s WHERE { ?s :p \"it's\" }", "SELECT ?s ?n WHERE { ?s :knows [ :name ?n ] }",
        "SELECT ?x ?a WHERE { ?x :knows ?y . ?y :name \"Carol\"@fr ; :age ?a }", "SELECT * WHERE { :a ?p ?o }");
  }

  @Test
  public void optionalLeavesUnmatchedVariablesUnbound() {
    // Nested OPTIONALs and a FILTER inside an OPTIONAL check that a failing inner part leaves only
    // its own variables unbound.
    same("", "SELECT ?s ?m WHERE { ?s :name ?n OPTIONAL { ?s :mbox ?m } }",
        "SELECT ?s ?x ?m WHERE { ?s :name ?n OPTIONAL { ?s :knows ?x } OPTIONAL { ?x :mbox ?m } }",
        "SELECT ?s ?m WHERE { ?s :name ?n OPTIONAL { ?s :knows ?x OPTIONAL { ?x :mbox ?m } } }",
        "SELECT ?s ?a WHERE { ?s :name ?n OPTIONAL { ?s :age ?a FILTER (?a > 26) } }");
  }

  @Test
  public void union() {
    same("", "SELECT ?s ?v WHERE { { ?s :mbox ?v } UNION { ?s :label ?v } UNION { ?s :ok ?v } }");
  }

  @Test
  public void filterByComparisonRegexAndBound() {
    // Only b has an mbox, so the !bound filter keeps every other subject that has a name.
    same("", "SELECT ?s ?a WHERE { ?s :age ?a FILTER (?a >= 30) }", "SELECT ?s WHERE { ?s :score ?o FILTER (?o > 9.9) }",
        "SELECT ?s WHERE { ?s :born ?d FILTER (?d < \"1985-01-01\"^^xsd:date) }",
        "SELECT ?s ?n WHERE { ?s :name ?n FILTER regex(?n, \"^[A-C]\") }",
        "SELECT ?s WHERE { ?s :name ?n OPTIONAL { ?s :mbox ?m } FILTER (!bound(?m)) }",
        "SELECT ?s ?n WHERE { ?s :name ?n FILTER (lang(?n) = \"fr\" || ?s = :b) }");
  }

  @Test
  public void distinct() {
    same("", "SELECT DISTINCT ?s WHERE { ?s :knows ?o }", "SELECT DISTINCT ?o WHERE { ?s :score ?o } ORDER BY DESC(?o)");
  }

  @Test
  public void orderByUrisAndLiteralsBothWays() {
    // The last query orders descending on ?m, which is unbound for most subjects, so where unbound
    // values sort is compared against ARQ.
    same("", "SELECT ?s WHERE { ?s :name ?n } ORDER BY ?s", "SELECT ?s WHERE { ?s :name ?n } ORDER BY DESC(?s)",
        "SELECT ?n WHERE { ?s :name ?n } ORDER BY ?n", "SELECT ?n WHERE { ?s :name ?n } ORDER BY DESC(?n)",
        "SELECT ?o WHERE { ?s :score ?o } ORDER BY ?o", "SELECT ?s ?o WHERE { ?s :born ?o } ORDER BY DESC(?o)",
        "SELECT ?s ?m WHERE { ?s :name ?n OPTIONAL { ?s :mbox ?m } } ORDER BY DESC(?m) ?s");
  }

  @Test
  public void limitAndOffset() {
    same("", "SELECT ?s ?n WHERE { ?s :name ?n } ORDER BY ?n LIMIT 2 OFFSET 1",
        "SELECT ?s ?n WHERE { ?s :name ?n } ORDER BY DESC(?n) LIMIT 3");
    // Without ORDER BY, which solutions fall inside LIMIT and OFFSET is not fixed. Only the count
    // is checked: four knows triples, minus one skipped, capped at two.
    assertEquals(2, run(m, "", "SELECT ?s ?o WHERE { ?s :knows ?o } LIMIT 2 OFFSET 1").size());
  }

  @Test
  public void propertyPaths() {
    // :d :p/:p ?y must give f through e. The g and h cycle checks that :p* and :p+ stop once they
    // revisit a node.
    same("", "SELECT ?y WHERE { :d :p/:p ?y }", "SELECT ?x ?y WHERE { ?x (:knows|:p)/(:name|:p) ?y }",
        "SELECT ?y WHERE { :d (:p|:q) ?y }", "SELECT ?y WHERE { :g :p* ?y }", "SELECT ?x ?y WHERE { ?x :p+ ?y }",
        "SELECT ?x WHERE { ?x :p+ :f }", "SELECT ?x ?y WHERE { ?x ^:p ?y }", "SELECT ?x WHERE { ?x :knows/:name \"Bob\" }",
        "SELECT ?s ?y WHERE { ?s :name ?n OPTIONAL { ?s :p+ ?y } }");
  }

  @Test
  public void assignmentsWithTheExtensionFunctions() {
    // In memory, ARQ evaluates these through Ext and the registered concat function.
    same("", "SELECT ?s ?u WHERE { ?s :name ?n LET (?u := f:upper-literal(?n)) }",
        "SELECT ?s (f:lower-literal(?n) AS ?l) (f:literal-strlen(?n) AS ?len) WHERE { ?s :name ?n }",
        "SELECT ?s ?c WHERE { ?s :name ?n LET (?c := f:concat-literals(?n, ?n)) }");
  }

  @Test
  public void askConstructAndDescribe() {
    same("", "ASK { :a :knows :b }", "ASK { :a :knows :zz }", "ASK { ?x :knows ?y . ?y :name \"Carol\"@fr }",
        "CONSTRUCT { ?s :knowsName ?n } WHERE { ?s :knows ?o OPTIONAL { ?o :name ?n } }", "DESCRIBE :b",
        "DESCRIBE ?x WHERE { ?x :name \"dave\" }");
  }

  @Test
  public void filterOfAnOptionalHoldingAnOptionalOnEachRoute() {
    // The same queries on each route: the default, plain_sql_opt=f and jena_executor, which the
    // route tests below tie to plain SQL, SEM_MATCH and ARQ with sdo_rdf_match.
    for (String flags : new String[] {"", "plain_sql_opt=f", "jena_executor"})
      same(flags, "SELECT ?s ?o WHERE { ?s :knows ?x OPTIONAL { ?s :name ?o OPTIONAL { ?x :mbox ?w } FILTER (?s = :a) } }",
          "SELECT ?s ?o WHERE { ?s :age ?v ; :knows ?x OPTIONAL { ?s :mbox ?m } OPTIONAL { ?s :name ?o OPTIONAL { ?x :mbox ?w } FILTER (?v = 41) } }",
          "SELECT ?s ?o WHERE { ?s :name ?n ; :knows ?x OPTIONAL { ?s :mbox ?m } OPTIONAL { ?s :age ?o OPTIONAL { ?x :mbox ?w } FILTER (?n > \"B\") } }");
  }

  /**
   * g1 serves as the default graph as well as the first named graph.
   */
  static Dataset dataset(Model g1, Model g2) {
    DataSource ds = DatasetFactory.create(g1);
    ds.addNamedModel("http://ex/g1", g1);
    ds.addNamedModel("http://ex/g2", g2);
    return ds;
  }

  @Test
  public void graphOverNamedSemanticModels() {
    Dataset stored = dataset(m, other), inMemory = dataset(mem, memOther);
    for (String q : new String[] {"SELECT ?g ?s ?n WHERE { GRAPH ?g { ?s :name ?n } }",
        "SELECT ?s WHERE { GRAPH <http://ex/g2> { ?s :knows ?x } }", "SELECT ?s ?g WHERE { ?s :knows ?x GRAPH ?g { ?x :name ?n } }"})
      assertEquals(q, run(inMemory, "", q), run(stored, "", q));
  }

  @Test
  public void queryOptions() throws Exception {
    // Query ids and hints must leave the answers unchanged on both SQL routes.
    same("qid=17", "SELECT ?s ?n WHERE { ?s :name ?n }");
    same("qid=17,plain_sql_opt=f", "SELECT ?s ?n WHERE { ?s :name ?n }");
    same("", "PREFIX ORACLE_SEM_HT_NS: <http://oracle.com/semtech#leading(?s)> SELECT ?s ?n WHERE { ?s :name ?n }");
    same("plain_sql_opt=f", "PREFIX ORACLE_SEM_HT_NS: <http://oracle.com/semtech#use_nl(t0)> SELECT ?s ?n WHERE { ?s :name ?n }");
    for (String flags : new String[] {"", "plain_sql_opt=f"}) // the AP predicate is SQL over the result columns
      assertEquals(run(mem, "", "SELECT ?s ?n WHERE { ?s :name ?n FILTER (lang(?n) = 'fr') }"), run(m, flags,
          "PREFIX ORACLE_SEM_AP_NS: <http://oracle.com/semtech#n$RDFLANG='fr'> SELECT ?s ?n WHERE { ?s :name ?n }"));

    // a model with another one attached: one solution per copy of a triple with allow_dup
    GraphOracleSem both = new GraphOracleSem(o, "j5_sparql", Attachment.createInstance(new String[] {"j5_other"},
        new String[0], InferenceMaintenanceMode.NO_UPDATE, QueryOptions.DEFAULT), false);
    // Both models hold a name "Alice", so the counts are 1 without allow_dup and 2 with it. The
    // trailing commas let allow_dup=t be appended to the flag list.
    for (String flags : new String[] {"", "plain_sql_opt=f,", "jena_executor,"}) {
      assertEquals(1, run(new ModelOracleSem(both), flags, "SELECT ?s WHERE { ?s :name \"Alice\" }").size());
      assertEquals(2, run(new ModelOracleSem(both), flags + "allow_dup=t", "SELECT ?s WHERE { ?s :name \"Alice\" }").size());
    }
    both.close();

    ModelOracleSem big = new ModelOracleSem(new GraphOracleSem(o, "j5_big", true));
    // Forty triples under one predicate give the four-pattern query 40^4 = 2,560,000 combinations
    // before DISTINCT. With timeout=1, each SQL route must stop with the exception checked below.
    for (int i = 0; i < 40; i++)
      big.add(big.createResource("http://ex/s" + i), big.createProperty("http://ex/p"), big.createResource("http://ex/o" + i));
    big.commit();
    for (String flags : new String[] {"timeout=1", "timeout=1,plain_sql_opt=f"})
      try {
        run(big, flags, "SELECT DISTINCT ?a WHERE { ?a :p ?b . ?c :p ?d . ?e :p ?f . ?x :p ?y }");
        fail(flags);
      } catch (JenaException e) {
        assertEquals("Query execution Time out", e.getMessage());
      }
    big.close();
  }

  /** Queries each route answers itself; their solutions on each route equal ARQ's, so each other's. */
  static final String[] SAME_QUERY = {"SELECT ?s ?n ?m WHERE { ?s :name ?n OPTIONAL { ?s :mbox ?m } } ORDER BY ?n",
      "SELECT DISTINCT ?s ?x ?m WHERE { ?s :knows ?x OPTIONAL { ?x :mbox ?m } } ORDER BY DESC(?x) LIMIT 3",
      "SELECT ?s ?y ?a WHERE { ?s :knows ?x . ?x :knows ?y OPTIONAL { ?y :age ?a } }",
      "SELECT ?s ?o WHERE { ?s :born ?o } ORDER BY DESC(?o)", "SELECT ?s ?y WHERE { ?s :name ?n . ?s :p* ?y }",
      "ASK { :a :knows :zz }", "SELECT ?s ?o WHERE { ?s :score ?o } ORDER BY DESC(?o)",
      "SELECT ?s WHERE { ?s :name ?n } ORDER BY ?s OFFSET 1",
      "PREFIX ORACLE_SEM_AP_NS: <http://oracle.com/semtech#1=1> SELECT ?s ?n WHERE { ?s :name ?n } ORDER BY DESC(?n) LIMIT 2"};
  /**
   * Each constant is the start of a logged message. route looks for taken as an exact message and
   * rules out the others by prefix.
   */
  static final String A = "executeOp: query is translatable to pure sql!", A_FAILED = "executeOp: plain SQL exception",
      B = "buildSemMatchQueryPrefix: start", B_FAILED = "nextStage: fall back", C = "OracleStagePattern: constructor";
  // OracleOpExecutor, OracleRepeatApply and OracleStagePattern log these when each route runs or gives up

  /** Runs SAME_QUERY with the flags; the client's log must show the route taken and not the others. */
  static void route(String flags, String taken, String... notTaken) {
    // The appender records rendered messages. Additivity is switched off so they stay out of
    // parent loggers during the run. The finally block removes the appender and restores
    // additivity and level even when an assertion fails.
    final List<String> seen = new ArrayList<String>();
    AppenderSkeleton a = new AppenderSkeleton() {
      protected void append(LoggingEvent e) { seen.add(e.getRenderedMessage()); }
      public void close() { }
      public boolean requiresLayout() { return false; }
    };
    Logger log = Logger.getLogger("oracle.spatial.rdf.client.jena");
    log.setLevel(Level.DEBUG);
    log.setAdditivity(false);
    log.addAppender(a);
    try {
      for (String q : SAME_QUERY) {
        List<String> want = run(mem, "", q);
        // seen is cleared after the in-memory run, so it holds only messages from the stored
        // query.
        seen.clear();
        assertEquals(flags + q, want, run(m, flags, q));
        assertTrue(flags + q, seen.contains(taken));
        for (String other : notTaken)
          for (String s : seen)
            assertFalse(flags + q + ": " + s, s.startsWith(other));
      }
    } finally {
      log.removeAppender(a);
      log.setAdditivity(true);
      log.setLevel(null);
    }
  }

  @Test
  public void routeAPlainSql() {
    // The default route must translate to SQL without a plain-SQL failure and without reaching
    // SEM_MATCH or the stage pattern.
    route("", A, A_FAILED, B, C);
  }

  @Test
  public void routeBSemMatch() {
    // With plain SQL turned off, SEM_MATCH must answer every query without falling back or
    // raising.
    route("plain_sql_opt=f", B, A, B_FAILED, "nextStage: SEM_MATCH exception", C);
  }

  @Test
  public void routeCArqWithSdoRdfMatch() {
    route("jena_executor", C, A, B);
    same("jena_executor", "SELECT ?s WHERE { ?s :born ?d FILTER (?d < \"1985-01-01\"^^xsd:date) }");
    Parameters.getInstance().setUseOptimizedOptional(false); // the same by system properties
    Parameters.getInstance().setUseOptimizedExecutor(false);
    // The Parameters instance is fetched fresh each time, so both flags are put back in finally
    // even if the route check fails.
    try {
      route("", C, A, B);
    } finally {
      Parameters.getInstance().setUseOptimizedOptional(true);
      Parameters.getInstance().setUseOptimizedExecutor(true);
    }
  }
}
