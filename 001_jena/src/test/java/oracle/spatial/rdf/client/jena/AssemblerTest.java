/*
 * Seeds a schema model and a data model directly through GraphOracleSem, then describes a dataset
 * over them in Turtle and opens it through Jena's Assembler, checking that a query sees both
 * inferred types and the named graph, and that the default model became a virtual model with a
 * valid entailment. The second test drives OracleDatasetAssembler itself: openFails splices a
 * connection fragment and a named-model fragment into a fixed description, tries to open it, and
 * walks the exception's cause chain for the expected type. Both tests dispose their Oracle and
 * stop the shared query progress monitor.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.util.NotUniqueException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.StringReader;
import java.sql.SQLException;
import javax.naming.Context;
import javax.naming.NamingException;

import oracle.spatial.rdf.client.jena.assembler.OracleDatasetAssembler;

import org.junit.Test;

/** A Turtle description opened through Jena's Assembler gives a Dataset over semantic models. */
public class AssemblerTest {
  @Test
  public void datasetFromDescription() throws Exception {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    GraphOracleSem schema = new GraphOracleSem(o, "asm_schema");
    // The schema holds only C subClassOf D, so "x is a D" can only come from RDFS inference over
    // both models.
    schema.add(Triple.create(InferenceTest.u("C"), RDFS.subClassOf.asNode(), InferenceTest.u("D")));
    GraphOracleSem data = new GraphOracleSem(o, "asm_data");
    data.add(Triple.create(InferenceTest.u("x"), RDF.type.asNode(), InferenceTest.u("C")));
    data.add(Triple.create(InferenceTest.u("x"), RDFS.label.asNode(), com.hp.hpl.jena.graph.Node.createLiteral("x")));
    // Both commits come before the description is opened because the assembler builds its own
    // connection from it, and another session sees only committed rows.
    schema.commitTransaction();
    data.commitTransaction();

    // The default model reads asm_data with asm_schema attached under the RDFS rulebase and asks
    // for a virtual model, while the named model urn:schema is asm_schema alone, so the query's
    // GRAPH part must match the schema triple there.
    String ttl = "@prefix ja: <http://jena.hpl.hp.com/2005/11/Assembler#> .\n"
        + "@prefix o: <http://www.oracle.com/2009/05/orardf/jena-joseki-ns#> .\n"
        + "[] ja:loadClass \"oracle.spatial.rdf.client.jena.assembler.OracleAssemblerVocab\" .\n"
        + "<urn:ds> a o:Dataset ; o:connection [ a o:OracleConnection ; o:jdbcURL \"" + ConnectTest.URL + "\" ;"
        + " o:User \"scott\" ; o:Password \"tiger\" ] ;\n"
        + " o:defaultModel [ o:firstModel \"asm_data\" ; o:modelName \"asm_schema\" ; o:rulebaseName \"RDFS\" ;"
        + " o:queryOptions \"QUERY_VALID_ONLY\" ; o:inferenceMaintenanceMode \"UPDATE_WHEN_COMMIT\" ; o:useVM \"true\" ] ;\n"
        + " o:namedModel [ o:namedModelURI \"urn:schema\" ; o:modelName \"asm_schema\" ] .";
    Model spec = ModelFactory.createDefaultModel().read(new StringReader(ttl), null, "TTL");
    // Assembler.general picks the assembler from the o:Dataset type, which the ja:loadClass line
    // registers.
    Dataset ds = (Dataset) Assembler.general.open(spec.getResource("urn:ds"));
    try {
      String q = "SELECT ?x WHERE { ?x a <http://ex/D> . GRAPH <urn:schema> { ?c <" + RDFS.subClassOf.getURI()
          + "> <http://ex/D> } }";
      // Only one solution is read: x is the single subject typed D once the entailment is used.
      assertEquals("http://ex/x", QueryExecutionFactory.create(q, ds).execSelect().nextSolution().get("x").toString());
      GraphOracleSem dm = (GraphOracleSem) ds.getDefaultModel().getGraph();
      // The virtual model's name is the first model's name in upper case with _VM_0 appended.
      assertEquals("ASM_DATA_VM_0", dm.getVMName());
      // UPDATE_WHEN_COMMIT left the entailment valid without an explicit performInference call.
      assertEquals(GraphOracleSem.VALID_ENTAILMENT, dm.getStatusForEntailedGraph());
    } finally {
      // In finally, so a failed assertion still stops the monitor and disposes the connection.
      OracleQueryProgressMonitor.getInstance().stopMonitor();
      o.dispose();
    }
  }

  /** Whether opening the dataset of this connection and named model spec fails with a cause of that type. */
  static boolean openFails(String conn, String model, Class<?> cause) {
    // Each fragment lands inside a bracketed node, so it must start with " ; "; openFails("", "",
    // ...) leaves a connection node with nothing but its type.
    Model spec = ModelFactory.createDefaultModel().read(new StringReader("@prefix o: <http://www.oracle.com/2009/05/orardf/jena-joseki-ns#> .\n"
        + "<urn:ds> a o:Dataset ; o:connection [ a o:OracleConnection" + conn + " ] ; o:defaultModel [ o:firstModel \"asm_f\" ] ;"
        + " o:namedModel [ o:namedModelURI \"urn:n\" ; o:modelName \"asm_n\"" + model + " ] ."), null, "TTL");
    try {
      // On success the dataset is closed at once and the method falls through to return false.
      new OracleDatasetAssembler().open(Assembler.general, spec.getResource("urn:ds"), Mode.DEFAULT).close();
    } catch (Throwable t) {
      // The match may sit several causes deep, such as an SQLException wrapped by the assembler in
      // another exception.
      for (; t != null; t = t.getCause())
        if (cause.isInstance(t))
          return true;
    }
    return false;
  }

  @Test
  public void datasetKeepsItsOracleAndReportsFailures() throws Exception {
    // Fragments reused below, each starting with " ; " to fit into the connection node.
    String url = " ; o:jdbcURL \"" + ConnectTest.URL + "\"", pw = " ; o:Password \"tiger\"";
    Model spec = ModelFactory.createDefaultModel().read(new StringReader("@prefix o: <http://www.oracle.com/2009/05/orardf/jena-joseki-ns#> .\n"
        + "<urn:ds> a o:Dataset ; o:connection [ a o:OracleConnection" + url + " ; o:User \"scott\"" + pw + " ] ;"
        + " o:defaultModel [ o:firstModel \"asm_f\" ] ."), null, "TTL");
    OracleDatasetAssembler da = new OracleDatasetAssembler();
    da.open(Assembler.general, spec.getResource("urn:ds"), Mode.DEFAULT);
    assertNotNull(da.getConnection()); // the Oracle that open built
    // The assembler keeps the Oracle it built, so the test disposes it through getOracle.
    da.getOracle().dispose();
    // Points JNDI at this factory name so that, with no jdbcURL, the data source lookup fails with
    // a NamingException.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "no.naming.Service");
    try {
      assertTrue(openFails("", "", NamingException.class)); // no jdbcURL, and no data source to look up
    } finally {
      // Cleared in finally so later tests do not inherit the naming setting.
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
    // Two values for o:User make the connection's user not unique.
    assertTrue(openFails(url + " ; o:User \"scott\", \"SCOTT\"" + pw, "", NotUniqueException.class));
    // An unknown rulebase is only rejected by the database, so the cause is an SQLException.
    assertTrue(openFails(url + " ; o:User \"scott\"" + pw, " ; o:rulebaseName \"NOSUCH\"", SQLException.class));
    OracleQueryProgressMonitor.getInstance().stopMonitor();
  }
}
