/*
 * Creates semantic models with an RDFS or RDFS++ Attachment and checks entailment status, queries
 * with and without a usable entailment, and virtual models. open seeds "b is a C" and "C
 * subClassOf D", so "b is a D" only exists through inference. typedD runs a SPARQL query for
 * subjects of type D through ModelOracleSem, and failure turns the JenaException that query throws
 * into its cause, letting a test tell which status exception blocked it. Each test opens its own
 * Oracle and disposes it at the end; u is used by other tests too.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Inference with rulebases and attached models, entailment status, virtual models. */
public class InferenceTest {
  static Node u(String s) {
    return Node.createURI("http://ex/" + s);
  }

  /**
   * One rulebase, RDFS; models lists extra models to attach and may be null.
   */
  static Attachment rdfs(String[] models, InferenceMaintenanceMode mode, QueryOptions options) {
    return Attachment.createInstance(models, new String[] {"RDFS"}, mode, options);
  }

  static GraphOracleSem open(Oracle o, String name, Attachment a) throws Exception {
    GraphOracleSem g = new GraphOracleSem(o, name, a);
    g.add(Triple.create(u("b"), RDF.type.asNode(), u("C")));
    g.add(Triple.create(u("C"), RDFS.subClassOf.asNode(), u("D")));
    return g;
  }

  /** The subjects SPARQL gives for ?x rdf:type <D> (after the query's own prefix lines). */
  static Set<String> typedD(Graph g, String prefix) {
    // The prefix goes before SELECT so a test can pass options through an ORACLE_SEM_FS_NS prefix.
    ResultSet rs = QueryExecutionFactory.create(prefix + " SELECT ?x WHERE { ?x <" + RDF.type.getURI()
        + "> <http://ex/D> }", new ModelOracleSem((GraphOracleSem) g)).execSelect();
    Set<String> out = new HashSet<String>();
    while (rs.hasNext())
      out.add(rs.nextSolution().get("x").toString());
    return out;
  }

  static Throwable failure(Graph g) {
    try {
      typedD(g, "");
      // null means the query ran; otherwise the cause of its failure is returned.
      return null;
    } catch (JenaException e) {
      return e.getCause();
    }
  }

  @Test
  public void inferenceAndItsStatus() throws Exception {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    GraphOracleSem g = open(o, "inf_a", rdfs(null, InferenceMaintenanceMode.NO_UPDATE, null));
    // With NO_UPDATE no entailment exists until performInference is called.
    assertEquals(GraphOracleSem.NO_SUCH_ENTAILMENT, g.getStatusForEntailedGraph());
    assertTrue(failure(g) instanceof NoEntailmentException);
    try {
      g.find(u("b"), Node.ANY, Node.ANY).toList(); // and so does the predicate list of the subject
      fail();
    } catch (JenaException e) {
    }

    g.performInference();
    assertEquals(GraphOracleSem.VALID_ENTAILMENT, g.getStatusForEntailedGraph());
    Triple inferred = Triple.create(u("b"), RDF.type.asNode(), u("D"));
    assertTrue(g.contains(inferred));
    // Three rdf:type values for b, so the expression gives 2.
    assertEquals(2, g.find(u("b"), RDF.type.asNode(), Node.ANY).toList().size() - 1); // C, D, Resource
    // All three triples about b are its types.
    assertEquals(3, g.find(u("b"), Node.ANY, Node.ANY).toList().size());
    assertTrue(g.getInferredGraphSize() > 0);
    g.analyzeInferredGraph();
    assertEquals(singleton("http://ex/b"), typedD(g, ""));
    assertEquals(singleton("http://ex/b"), typedD(g, "PREFIX ORACLE_SEM_FS_NS: <http://oracle.com/semtech#plain_sql_opt=f>"));
    assertTrue(typedD(g, "PREFIX ORACLE_SEM_FS_NS: <http://oracle.com/semtech#inf_only>").contains("http://ex/b"));
    // Adding after inference under NO_UPDATE makes the entailment invalid, and queries then fail.
    g.add(Triple.create(u("c"), RDF.type.asNode(), u("C")));
    g.flushAdd();
    assertEquals(GraphOracleSem.INVALID_ENTAILMENT, g.getStatusForEntailedGraph());
    assertTrue(failure(g) instanceof InvalidStatusException);
    g.commitTransaction();

    // the same entailment read by a graph whose options allow an invalid one
    GraphOracleSem lax = new GraphOracleSem(o, "inf_a", rdfs(null, InferenceMaintenanceMode.NO_UPDATE,
        QueryOptions.ALLOW_QUERY_INVALID_AND_DUP));
    assertEquals(singleton("http://ex/b"), typedD(lax, ""));
    // Forces the status of this model's rules index, named by the model name plus _RI, so the next
    // query meets an incomplete entailment.
    o.executeSQL("update mdsys.rdf_rules_index_info set status = 'INCOMPLETE' where index_name = 'INF_A_RI'");
    assertTrue(failure(g) instanceof IncompleteStatusException);

    g.deleteInference();
    // Deleting the inference returns the status to none.
    assertEquals(GraphOracleSem.NO_SUCH_ENTAILMENT, g.getStatusForEntailedGraph());
    o.dispose();
  }

  static Set<String> singleton(String s) {
    Set<String> out = new HashSet<String>();
    out.add(s);
    return out;
  }

  @Test
  public void updateWhenCommitAndFilterRule() throws Exception {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    // UPDATE_WHEN_COMMIT builds the entailment on commit, with no performInference call.
    GraphOracleSem g = open(o, "inf_b", rdfs(null, InferenceMaintenanceMode.UPDATE_WHEN_COMMIT, null));
    g.commitTransaction();
    assertEquals(GraphOracleSem.VALID_ENTAILMENT, g.getStatusForEntailedGraph());
    assertTrue(g.contains(Triple.create(u("b"), RDF.type.asNode(), u("D"))));

    // RDFS++'s sameAs rule: its filter keeps x = y out
    Node sameAs = Node.createURI("http://www.w3.org/2002/07/owl#sameAs");
    GraphOracleSem pp = new GraphOracleSem(o, "inf_c", Attachment.createInstance(null, new String[] {"RDFS++"},
        InferenceMaintenanceMode.NO_UPDATE, null));
    pp.add(Triple.create(u("a"), sameAs, u("a2")));
    pp.performInference();
    // The symmetric sameAs triple is derived, while the reflexive one is not.
    assertTrue(pp.contains(Triple.create(u("a2"), sameAs, u("a"))));
    assertFalse(pp.contains(Triple.create(u("a"), sameAs, u("a"))));
    o.dispose();
  }

  @Test
  public void updateWhenCommitAfterBulkLoad() throws Exception {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    GraphOracleSem g = new GraphOracleSem(o, "inf_e", rdfs(null, InferenceMaintenanceMode.UPDATE_WHEN_COMMIT, null));
    g.getBulkUpdateHandler().addInBulk(new Triple[] {Triple.create(u("b"), RDF.type.asNode(), u("C")),
        Triple.create(u("C"), RDFS.subClassOf.asNode(), u("D")), Triple.create(u("b"), u("p"), u("c"))}, null);
    // The bulk load alone leaves a valid entailment under UPDATE_WHEN_COMMIT.
    assertEquals(GraphOracleSem.VALID_ENTAILMENT, g.getStatusForEntailedGraph());
    assertTrue(g.contains(Triple.create(u("b"), RDF.type.asNode(), u("D"))));
    o.dispose();
  }

  @Test
  public void attachedModelsAndVirtualModels() throws Exception {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    GraphOracleSem schema = new GraphOracleSem(o, "inf_s");
    schema.add(Triple.create(u("C"), RDFS.subClassOf.asNode(), u("D")));
    schema.commitTransaction();
    // The subclass triple lives only in the attached inf_s, yet inference over inf_d uses it.
    Attachment withSchema = rdfs(new String[] {"inf_s"}, InferenceMaintenanceMode.NO_UPDATE, null);
    GraphOracleSem g = new GraphOracleSem(o, "inf_d", withSchema);
    g.add(Triple.create(u("d"), RDF.type.asNode(), u("C")));
    g.performInference();
    assertEquals(singleton("http://ex/d"), typedD(g, ""));

    // The final true asks for a virtual model over the model, its attachment and the entailment.
    GraphOracleSem vm = new GraphOracleSem(o, "inf_d", withSchema, true);
    assertEquals("INF_D_VM_0", vm.getVMName());
    assertTrue(vm.contains(Triple.create(u("d"), RDF.type.asNode(), u("D"))));
    assertEquals(singleton("http://ex/d"), typedD(vm, ""));
    // a second graph over the same combination finds the virtual model again; a name can be given
    assertEquals("INF_D_VM_0", new GraphOracleSem(o, "inf_d", withSchema, true).getVMName());
    // Naming the virtual model explicitly finds the same one.
    assertEquals("INF_D_VM_0", new GraphOracleSem(o, "inf_d", withSchema, "INF_D_VM_0").getVMName());
    o.dispose();
  }
}
