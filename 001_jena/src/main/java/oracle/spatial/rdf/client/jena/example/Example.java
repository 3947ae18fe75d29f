package oracle.spatial.rdf.client.jena.example;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.spatial.rdf.client.jena.Attachment;
import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.InferenceMaintenanceMode;
import oracle.spatial.rdf.client.jena.ModelOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OraclePool;
import oracle.spatial.rdf.client.jena.OracleQueryProgressMonitor;

/**
 * The README's example: connects through Oracle and OraclePool and prints what came back, then
 * creates a semantic model, adds triples of each kind, finds them and prints them, prints the
 * rows of a SPARQL SELECT with OPTIONAL and FILTER, and prints a triple that inference with the
 * RDFS rulebase adds; last, opens both models as a Dataset
 * through Jena's Assembler from the shipped description dataset.ttl and queries it.
 * Arguments: jdbc URL, user, password (defaults: the stand-in database of stubs/).
 */
public class Example {

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "jdbc:oracle:thin:@localhost:1521:orcl";
    String user = args.length > 1 ? args[1] : "scott";
    String password = args.length > 2 ? args[2] : "tiger";

    Oracle oracle = new Oracle(url, user, password);
    System.out.println("Oracle: connected as " + oracle.getConnection().getMetaData().getUserName());

    OraclePool pool = new OraclePool(url, user, password);
    Oracle pooled = pool.getOracle();
    java.sql.ResultSet rs = pooled.executeQuery("select OBJECT_NAME, DETERMINISTIC from user_procedures"
        + " where OBJECT_NAME like 'ORACLE_ORARDF%' order by OBJECT_NAME");
    while (rs.next())
      System.out.println("OraclePool: helper " + rs.getString(1) + " deterministic=" + rs.getString(2));
    rs.getStatement().close();
    pooled.commitTransaction();
    pooled.dispose();

    // a semantic model (created on first use; dropExisting starts it empty) seen as a Jena model
    GraphOracleSem graph = new GraphOracleSem(oracle, "example", true);
    ModelOracleSem model = new ModelOracleSem(graph);
    String ex = "http://example.org/";
    Resource alice = model.createResource(ex + "alice");
    Resource bob = model.createResource(new AnonId("bob")); // a blank node keeps its label
    Property knows = model.createProperty(ex + "knows");
    Property name = model.createProperty(ex + "name");
    Property age = model.createProperty(ex + "age");
    Property note = model.createProperty(ex + "note");
    char[] text = new char[5000]; // over 4000 characters: sent as a CLOB
    Arrays.fill(text, 'z');
    model.add(alice, knows, model.createResource(ex + "carol")); // URIs
    model.add(alice, knows, bob);
    model.add(bob, name, "Bob"); // plain literal
    model.add(alice, name, "Alice", "en"); // language literal
    model.add(alice, age, model.createTypedLiteral(30)); // typed literal
    model.add(bob, note, "says \"hi\" \\ 'bye'\nagain"); // quotes, a backslash, a newline
    model.add(bob, note, new String(text));
    model.commit();
    System.out.println("Model " + graph.getModelName() + ": " + model.size() + " triples");
    print("all", graph.find(Triple.ANY));
    print("about alice", graph.find(alice.asNode(), Node.ANY, Node.ANY));
    print("pointing at bob", graph.find(Node.ANY, Node.ANY, bob.asNode()));
    // a bulk load: the triples go through a staging table into the model in one call
    graph.getBulkUpdateHandler().addInBulk(Arrays.asList(
        Triple.create(Node.createURI(ex + "carol"), knows.asNode(), Node.createURI(ex + "dave")),
        Triple.create(Node.createURI(ex + "dave"), name.asNode(), Node.createLiteral("Dave"))), null);
    System.out.println("Model " + graph.getModelName() + " after a bulk load: " + model.size() + " triples");
    print("knows (after the bulk load)", graph.find(Node.ANY, knows.asNode(), Node.ANY));
    // SPARQL through ARQ: names starting with A or B, with the age where there is one
    QueryExecution select = QueryExecutionFactory.create("SELECT ?who ?name ?age WHERE { ?who <" + ex + "name> ?name"
        + " OPTIONAL { ?who <" + ex + "age> ?age } FILTER regex(str(?name), \"^[AB]\") } ORDER BY ?name", model);
    for (ResultSet rows = select.execSelect(); rows.hasNext(); ) {
      QuerySolution row = rows.nextSolution();
      System.out.println("  SPARQL: " + show(row.get("who").asNode()) + " " + show(row.get("name").asNode())
          + (row.get("age") == null ? " (no age)" : " " + show(row.get("age").asNode())));
    }
    select.close();
    model.close();

    // inference: the model with the RDFS rulebase attached; one triple the rulebase implies
    GraphOracleSem kinds = new GraphOracleSem(oracle, "example_inf", Attachment.createInstance(null,
        new String[] {"RDFS"}, InferenceMaintenanceMode.NO_UPDATE, null));
    kinds.add(Triple.create(alice.asNode(), RDF.type.asNode(), Node.createURI(ex + "Student")));
    kinds.add(Triple.create(Node.createURI(ex + "Student"), RDFS.subClassOf.asNode(), Node.createURI(ex + "Person")));
    kinds.performInference();
    print("inferred (RDFS)", kinds.find(alice.asNode(), RDF.type.asNode(), Node.createURI(ex + "Person")));
    kinds.close();
    oracle.dispose();

    // the same two models as a Dataset, opened through Jena's Assembler from the shipped description
    Model spec = FileManager.get().loadModel("oracle/spatial/rdf/client/jena/example/dataset.ttl");
    Dataset dataset = (Dataset) Assembler.general.open(spec.getResource("http://example.org/dataset"));
    QueryExecution qe = QueryExecutionFactory.create("SELECT ?who ?name WHERE { ?who a <" + ex + "Person> ."
        + " GRAPH <http://example.org/people> { ?who <" + ex + "name> ?name } }", dataset);
    for (ResultSet rows = qe.execSelect(); rows.hasNext(); )
      System.out.println("  assembled dataset: " + rows.nextSolution());
    qe.close();
    OracleQueryProgressMonitor.getInstance().stopMonitor(); // started when the assemblers load
  }

  private static void print(String what, ExtendedIterator found) {
    List<String> lines = new ArrayList<String>();
    for (Object o : found.toList()) {
      Triple t = (Triple) o;
      lines.add(show(t.getSubject()) + " " + show(t.getPredicate()) + " " + show(t.getObject()));
    }
    Collections.sort(lines);
    for (String l : lines)
      System.out.println("  " + what + ": " + l);
  }

  /** A node as N-Triples would write it, a long lexical form shortened. */
  private static String show(Node n) {
    if (n.isBlank())
      return "_:" + n.getBlankNodeLabel();
    if (n.isURI())
      return "<" + n.getURI() + ">";
    String lex = n.getLiteralLexicalForm();
    lex = lex.length() > 40 ? lex.substring(0, 5) + "... (" + lex.length() + " characters)"
        : lex.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    String lang = n.getLiteralLanguage();
    return "\"" + lex + "\"" + (lang != null && lang.length() > 0 ? "@" + lang
        : n.getLiteralDatatypeURI() != null ? "^^<" + n.getLiteralDatatypeURI() + ">" : "");
  }
}
