/*
 * Exercises GraphOracleSem and ModelOracleSem against the database using a fixed list of eight
 * triples. Each test opens its own Oracle connection, creates or reopens a named model, and checks
 * what it reads back against what it wrote or against Jena's own matching. The helpers build nodes
 * under one URI base and gather iterators into sets. The rows helper counts the model's
 * application table directly by SQL, so stored duplicates can be told apart from distinct triples.
 * The load helper opens the model with true, which the size check in j2 shows leaves it empty, and
 * adds every fixed triple before a single flush.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.query.Query;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.Command;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Semantic models, their triples, finds, graph queries, prefixes, transactions. */
public class SemanticModelTest {
  /**
   * Each call opens a new connection. Tests that need a second session for the lock checks call it
   * twice and dispose each one.
   */
  static Oracle db() throws Exception {
    return new Oracle(ConnectTest.URL, "scott", "tiger");
  }

  static Node u(String s) {
    return Node.createURI("http://ex/" + s);
  }

  /**
   * Blank nodes built from the same label are equal, so b("b1") in a pattern or an expectation
   * matches the blank node DATA stores.
   */
  static Node b(String label) {
    return Node.createAnon(new AnonId(label));
  }

  /**
   * Order and repeats are dropped. Comparisons therefore test which items come back, not how often
   * or in what order; repeated rows show up only through rows.
   */
  static Set<Object> set(Iterator<?> it) {
    Set<Object> s = new HashSet<Object>();
    while (it.hasNext())
      s.add(it.next());
    return s;
  }

  /**
   * Counts stored rows, not distinct triples: after re-adding a present triple, j3 expects this to
   * be one more than size().
   */
  static int rows(Oracle o, GraphOracleSem g) throws Exception {
    return ConnectTest.count(o, "select count(*) from " + g.getApplicationTableName());
  }

  /** One triple of each kind: URIs, kept and generated blank nodes, plain, language, typed, escaped, empty and long literals. */
  static final List<Triple> DATA = Arrays.asList(Triple.create(u("a"), u("p"), u("b")),
      Triple.create(u("a"), u("p"), b("b1")), Triple.create(b("b1"), u("name"), Node.createLiteral("chat", "fr", null)),
      Triple.create(Node.createAnon(), u("name"), Node.createLiteral("anon")),
      Triple.create(u("a"), u("age"), Node.createLiteral("42", null, XSDDatatype.XSDint)),
      Triple.create(u("b"), u("note"), Node.createLiteral("it's \"q\" \\ a\nb")), Triple.create(u("b"), u("note"), Node.createLiteral("")),
      Triple.create(u("b"), u("text"), Node.createLiteral(new String(new char[5000]).replace('\0', 'x'))));

  /**
   * flushAdd runs once, after the loop, so all eight triples are written before any test reads the
   * model.
   */
  static GraphOracleSem load(Oracle o, String name) throws Exception {
    GraphOracleSem g = new GraphOracleSem(o, name, true);
    for (Triple t : DATA)
      g.add(t);
    g.flushAdd();
    return g;
  }

  @Test
  public void j2CreateOpenClearRebuildDrop() throws Exception {
    Oracle o = db();
    // Opened without the third argument, the model keeps its contents. The name is listed
    // upper-cased, as the J2M check shows.
    GraphOracleSem g = new GraphOracleSem(o, "j2m");
    g.add(DATA.get(0));
    g.close();
    assertTrue(OracleUtils.getAllReadableModels(o).contains("J2M"));
    ModelOracleSem m = new ModelOracleSem(new GraphOracleSem(o, "j2m"));
    // Reopening by name yields the same model ID, so the new graph sees the triple added before
    // close.
    assertEquals(g.getModelID(), m.getGraph().getModelID());
    assertEquals(1, m.size());
    m.removeAll();
    assertTrue(m.isEmpty());
    m.getGraph().add(DATA.get(0));
    // The triple added just before is not counted afterwards, so rebuildRepository leaves this
    // model empty.
    m.getGraph().rebuildRepository();
    assertEquals(0, m.size());
    m.getGraph().add(DATA.get(0));
    // Opening with true empties the model even though a triple was just added through m.
    assertEquals(0, new GraphOracleSem(o, "j2m", true).size());
    Oracle other = db();
    new GraphOracleSem(other, "j2m").add(DATA.get(0)); // not committed: the table is locked
    try {
      new GraphOracleSem(o, "j2m", true);
      fail();
    } catch (SQLException e) { // resource busy
    }
    // Disposing the other session releases its uncommitted rows, so the same call then succeeds.
    other.dispose();
    new GraphOracleSem(o, "j2m", true);
    OracleUtils.dropSemanticModel(o, "j2m");
    assertFalse(OracleUtils.getAllReadableModels(o).contains("J2M"));
    o.dispose();
  }

  @Test
  public void j3AddAndDeleteEveryKindThroughGraphAndModel() throws Exception {
    Oracle o = db();
    GraphOracleSem g = load(o, "j3m");
    assertEquals(new HashSet<Object>(DATA), set(g.find(Triple.ANY))); // blank labels, escapes and the long literal come back as written
    // Adding a triple already present writes a second row: rows becomes nine while size stays
    // eight, so size counts distinct triples.
    g.add(DATA.get(0));
    assertEquals(DATA.size() + 1, rows(o, g));
    assertEquals(DATA.size(), g.size());
    // Rows go from nine to six after the flush: the two rows of DATA 0 and the one row of the long
    // literal DATA 7.
    g.delete(DATA.get(0));
    g.delete(DATA.get(7));
    g.delete(Triple.create(u("a"), u("p"), Node.createLiteral("never"))); // unknown: nothing to delete, nothing rolled back
    // rows is read only after flushDelete, so the count reflects every delete above.
    g.flushDelete();
    assertEquals(DATA.size() - 2, rows(o, g));
    assertFalse(g.contains(DATA.get(0)));
    ModelOracleSem m = new ModelOracleSem(g);
    // The model's add with a language tag stores a literal equal to createLiteral("lit", "en",
    // null), which is why the graph-level contains finds it.
    m.add(m.createResource("http://ex/c"), m.createProperty("http://ex/p"), "lit", "en");
    assertTrue(g.contains(u("c"), u("p"), Node.createLiteral("lit", "en", null)));
    // After removing through the model, the count is back to six, as before the add.
    m.remove(m.createResource("http://ex/c"), m.createProperty("http://ex/p"), m.createLiteral("lit", "en"));
    assertEquals(DATA.size() - 2, g.size());
    o.getConnection().close(); // a failed add or delete is reported, not taken for done
    try { g.add(DATA.get(0)); fail(); } catch (JenaException e) { }
    try { g.delete(DATA.get(1)); fail(); } catch (JenaException e) { }
    o.dispose();
  }

  @Test
  public void j4FindEveryShapeByEveryRoute() throws Exception {
    Oracle o = db();
    GraphOracleSem g = load(o, "j4m");
    for (boolean opt : new boolean[] {true, false}) { // the subject, object and all-unbound optimisations, then sdo_rdf_match
      // All three flags switch together, so each pass runs every pattern on one route.
      g.setSubjectOptFlag(opt);
      g.setObjectOptFlag(opt);
      g.setSpoOptFlag(opt);
      for (Triple t : DATA)
        for (int mask = 0; mask < 8; mask++) {
          Triple p = Triple.createMatch((mask & 4) == 0 ? null : t.getSubject(),
              (mask & 2) == 0 ? null : t.getPredicate(), (mask & 1) == 0 ? null : t.getObject());
          // The expected set is whatever Jena's Triple.matches accepts from DATA. For DATA 1 with
          // mask 6, the pattern (a, p, ANY) expects DATA 0 and DATA 1.
          Set<Object> want = new HashSet<Object>();
          for (Triple d : DATA)
            if (p.matches(d))
              want.add(d);
          assertEquals(p + " " + opt, want, set(g.find(p)));
          assertEquals(p + " " + opt, want.size(), g.getCount(p));
        }
    }
    Node lit = Node.createLiteral("x"); // the illegal patterns, and an unknown object, give nothing
    for (Triple none : new Triple[] {Triple.create(lit, u("p"), lit), Triple.createMatch(null, null, lit), Triple.createMatch(null, b("b1"), null),
        Triple.createMatch(null, lit, null), Triple.createMatch(Node.createURI(""), null, null)}) {
      // Each of these must give an empty iterator and a zero count, not an error.
      assertFalse(g.find(none).hasNext());
      assertEquals(0, g.getCount(none));
    }
    // The listings compare equal to match triples with one position filled and the others ANY, one
    // per distinct subject or object.
    Set<Object> subjects = new HashSet<Object>(), objects = new HashSet<Object>(), sp = new HashSet<Object>();
    for (Triple t : DATA) {
      subjects.add(Triple.createMatch(t.getSubject(), null, null));
      objects.add(Triple.createMatch(null, null, t.getObject()));
      // Every predicate except age is passed below, so every triple except DATA 4 is expected.
      if (!t.getPredicate().equals(u("age")))
        sp.add(t);
    }
    assertEquals(subjects, set((ExtendedIterator) g.listSubjects()));
    assertEquals(objects, set((ExtendedIterator) g.listObjects()));
    assertEquals(sp, set(g.graphBaseFindSubjectObject(new Node[] {u("p"), u("name"), u("note"), u("text")})));
    assertTrue(g.contains(DATA.get(2)));
    assertFalse(g.isEmpty());
    // removeAll empties the model, so isEmpty turns from false to true.
    g.removeAll();
    assertTrue(g.isEmpty());
    o.dispose();
  }

  @Test
  public void j6GraphQueryJoinsPatterns() throws Exception {
    Oracle o = db();
    GraphOracleSem g = load(o, "j6m");
    Node x = Node.createVariable("x"), y = Node.createVariable("y"), z = Node.createVariable("z");
    // The two patterns join on ?y. Only (a p b1) leads to a name, since b has no name triple, so
    // the single row is a, b1, "chat"@fr.
    Query q = new Query().addMatch(x, u("p"), y).addMatch(y, u("name"), z);
    // Each row lists its bindings in the order of the variable array: x, y, z.
    List<?> row = (List<?>) g.queryHandler().prepareBindings(q, new Node[] {x, y, z}).executeBindings().toList().get(0);
    assertEquals(Arrays.asList(u("a"), b("b1"), DATA.get(2).getObject()), row);
    o.dispose();
  }

  @Test
  public void j7PrefixesPersistAcrossConnections() throws Exception {
    Oracle o = db();
    ModelOracleSem m = new ModelOracleSem(new GraphOracleSem(o, "j7m", true));
    // Setting and then removing gone checks that the removal reaches storage too: a fresh
    // connection sees only ex.
    m.setNsPrefix("ex", "http://ex/");
    m.setNsPrefix("gone", "http://gone/");
    m.removeNsPrefix("gone");
    m.close();
    Oracle other = db();
    assertEquals(Collections.singletonMap("ex", "http://ex/"), new GraphOracleSem(other, "j7m").getPrefixMapping().getNsPrefixMap());
    // The mapping works on the table j7m_ns, which the other session writes into directly by SQL.
    OraclePrefixMapping pm = new OraclePrefixMapping(o, "j7m_ns");
    other.executeSQL("INSERT INTO j7m_ns VALUES('p', 'http://p/')"); // not committed: the table is locked
    try {
      pm.dropTable();
      fail();
    } catch (Exception e) { // resource busy
    }
    // Rolling back the insert releases the lock, so the later steps are not blocked.
    other.getConnection().rollback();
    try {
      new OraclePrefixMapping(o, "nosuch.j7m_ns").createTable(); // a schema that is not there
      fail();
    } catch (Exception e) {
    }
    other.dispose();
    o.dispose();
  }

  @Test
  public void j8TransactionsCommitAbortAndRollBackToSavepoint() throws Exception {
    Oracle o = db(), other = db();
    final GraphOracleSem g = new GraphOracleSem(o, "j8m", true);
    GraphOracleSem seen = new GraphOracleSem(other, "j8m");
    OracleTransactionHandler th = g.getTransactionHandler();
    // Between begin and commit, the other session sees nothing; after commit it counts one.
    th.begin();
    g.add(DATA.get(0));
    assertEquals(0, seen.size());
    th.commit();
    assertEquals(1, seen.size());
    // abort discards DATA 1, so it is never counted afterwards.
    th.begin();
    g.add(DATA.get(1));
    th.abort();
    // Added outside begin and commit, so it stays uncommitted until rollbackTransaction below
    // removes it.
    g.add(DATA.get(2));
    try {
      th.executeInTransaction(new Command() {
        public Object execute() {
          g.add(DATA.get(3));
          throw new JenaException("fails");
        }
      });
      fail();
    } catch (JenaException e) {
      assertEquals(2, g.size()); // back to the savepoint: DATA 0 and 2
    }
    // Only the committed DATA 0 survives the rollback, so size drops from two to one.
    g.rollbackTransaction();
    assertEquals(1, g.size());
    // A command that returns normally keeps its add. DATA 4 and DATA 5 are then committed
    // together, so the other session counts three: DATA 0, 4 and 5.
    th.executeInTransaction(new Command() {
      public Object execute() {
        g.add(DATA.get(4));
        return null;
      }
    });
    g.add(DATA.get(5));
    g.commitTransaction();
    assertEquals(3, seen.size());
    try { // DDL commits, so the command's failure is followed by a failed rollback to the savepoint
      th.executeInTransaction(() -> {
        try {
          o.executeSQL("create table j8ddl (x number)");
        } catch (java.sql.SQLException e) {
          throw new JenaException(e);
        }
        throw new JenaException("fails after DDL");
      });
      fail();
    } catch (JenaException e) {
      // The thrown exception carries the command's own exception as its cause, and that cause's
      // message is what is checked.
      assertEquals("fails after DDL", e.getCause().getMessage());
    }
    other.dispose();
    o.dispose();
  }
}
