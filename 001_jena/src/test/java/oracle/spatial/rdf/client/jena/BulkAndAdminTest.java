/*
 * Loads the shared triple list DATA into semantic models through each load hint and each bulk
 * entry point, comparing the stored triples as sets and the raw row counts, so duplicate rows show
 * up only in the counts. It checks that loads mixing in a non-triple fail with one message and add
 * nothing, and that a failing flexibleAdd rebuilds the index it dropped. The second test merges,
 * renames, swaps and drops models through OracleUtils, removes duplicate rows, and runs analyze
 * and index drop and rebuild, checking contents after each step. db, u, set and rows come from
 * SemanticModelTest.
 */
package oracle.spatial.rdf.client.jena;

import static oracle.spatial.rdf.client.jena.OracleBulkUpdateHandler.*;
import static oracle.spatial.rdf.client.jena.SemanticModelTest.*;
import static org.junit.Assert.*;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.shared.JenaException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The bulk update handler and model administration. */
public class BulkAndAdminTest {
  /**
   * A set, so comparisons ignore order and duplicate rows; N is the count used to check rows.
   */
  static final Set<Object> ALL = new HashSet<Object>(DATA);
  static final int N = DATA.size();

  /**
   * Reads the model through a new GraphOracleSem on the same connection.
   */
  static Set<Object> triples(Oracle o, String model) throws Exception {
    return set(new GraphOracleSem(o, model).find(Triple.ANY));
  }

  /**
   * Half-open range of DATA: of(1, N) is every triple except DATA.get(0).
   */
  static Set<Object> of(int from, int to) {
    return new HashSet<Object>(DATA.subList(from, to));
  }

  @Test
  public void j9LoadHintsSourcesFlexibleAddAndRemoves() throws Exception {
    Oracle o = db();
    Triple[] data = DATA.toArray(new Triple[0]);
    // Each hint gets its own model, named "bk" plus the hint's value.
    for (int hint : new int[] {LOAD_HINT_USE_INC, LOAD_HINT_USE_BATCH, LOAD_HINT_USE_BULK}) {
      GraphOracleSem g = new GraphOracleSem(o, "bk" + hint, true);
      g.getBulkUpdateHandler().setLoadHint(hint);
      g.getBulkUpdateHandler().add(data); // blank nodes, escapes, the long literal (CLOB / RDFC_ table)
      assertEquals(ALL, triples(o, "bk" + hint));
      // Row count equals N, so each triple was stored once.
      assertEquals(N, rows(o, g));
    }
    GraphOracleSem g = new GraphOracleSem(o, "bk_src", true);
    OracleBulkUpdateHandler h = g.getBulkUpdateHandler();
    // seen[0] counts listener calls and seen[1] keeps the last value reported.
    final long[] seen = {0, 0};
    StatusListener sl = new StatusListener() {
      public void statusChanged(long n) {
        seen[0]++;
        seen[1] = n;
      }
    };
    h.addInBulk(DATA.subList(0, 3), " ");
    // Returns 2, the number of triples loaded from the two-triple source.
    assertEquals(2, h.addInBulk(TripleSource.createInstance(DATA.subList(3, 5)), null, sl, null));
    h.addInBatch(DATA.subList(5, N), "");
    // DATA 0 and 1 are loaded a second time, so the set stays ALL while rows grow to N + 2.
    assertEquals(2, h.addInBatch(TripleSource.createInstance(DATA.subList(0, 2)), null, sl));
    // Four listener calls over the two loads that passed sl, the last reporting 2.
    assertArrayEquals(new long[] {4, 2}, seen);
    assertEquals(ALL, triples(o, "bk_src"));
    assertEquals(N + 2, rows(o, g));
    // Runs once through addInBatch and once through addInBulk with a list holding a triple and a
    // String.
    for (int bulk = 0; bulk < 2; bulk++)
      try {
        List<?> bad = Arrays.asList(data[0], "not a triple");
        if (bulk == 1)
          h.addInBulk(bad, null);
        else
          h.addInBatch(bad, null);
        fail();
      } catch (JenaException e) {
        assertEquals("The given TripleSource (List or Iterator) contains object(s) that are not instance of Triple.",
            e.getMessage());
      }
    assertEquals(N + 2, rows(o, g)); // the failed loads left nothing
    // Removes every triple whose subject is a, which in DATA are data[0], data[1] and data[4].
    h.remove(u("a"), Node.ANY, Node.ANY);
    Set<Object> rest = new HashSet<Object>(ALL);
    rest.removeAll(Arrays.asList(data[0], data[1], data[4]));
    assertEquals(rest, set(g.find(Triple.ANY)));
    h.removeAll();
    assertTrue(g.isEmpty());

    GraphOracleSem f = new GraphOracleSem(o, "bk_flex", true);
    f.getBulkUpdateHandler().flexibleAdd(DATA.subList(0, 3), null); // small: one triple at a time
    f.getBulkUpdateHandler().flexibleAdd(DATA.subList(3, 5).iterator(), null, 5000); // bulk load
    f.getBulkUpdateHandler().flexibleAdd(DATA.subList(5, N).iterator(), null, 200000); // index dropped, bulk, rebuilt
    assertEquals(ALL, triples(o, "bk_flex"));
    final int[] rebuilt = {0};
    // Counts rebuildApplicationTableIndex calls by overriding it and still calling the real one.
    GraphOracleSem x = new GraphOracleSem(o, "bk_flex", false) {
      public synchronized void rebuildApplicationTableIndex() throws java.sql.SQLException {
        rebuilt[0]++;
        super.rebuildApplicationTableIndex();
      }
    };
    try {
      x.getBulkUpdateHandler().flexibleAdd(Arrays.asList(data[0], "not a triple").iterator(), null, 200000);
      fail();
    } catch (JenaException e) {
    }
    assertEquals(1, rebuilt[0]); // the failed load rebuilt the index it dropped
    o.dispose();
  }

  @Test
  public void j12MergeRenameSwapRemoveDuplicatesAnalyzeAndIndexes() throws Exception {
    Oracle o = db();
    GraphOracleSem a = new GraphOracleSem(o, "adm_a", true), b = new GraphOracleSem(o, "adm_b", true);
    // a gets DATA 0 and 1, b gets the rest plus a second copy of DATA 1.
    for (int i = 0; i < N; i++)
      (i < 2 ? a : b).add(DATA.get(i));
    b.add(DATA.get(1));
    // Pending adds are written before the merge reads the tables.
    a.flushAdd();
    b.flushAdd();
    OracleUtils.mergeModels(o, "adm_b", "adm_a", true, false, null);
    assertEquals(ALL, triples(o, "adm_a"));
    assertTrue(new GraphOracleSem(o, "adm_a").contains(DATA.get(2))); // b's blank node is a's blank node now
    assertEquals(of(1, N), triples(o, "adm_b"));

    OracleUtils.renameModel(o, "adm_b", "adm_c");
    List<?> names = OracleUtils.getAllReadableModels(o);
    // Model names are reported in upper case.
    assertTrue(names.contains("ADM_C") && !names.contains("ADM_B"));
    assertEquals(of(1, N), triples(o, "adm_c"));
    // After the swap each name holds the other's triples.
    OracleUtils.swapNames(o, "adm_a", "adm_c");
    assertEquals(of(1, N), triples(o, "adm_a"));
    assertEquals(ALL, triples(o, "adm_c"));
    OracleUtils.mergeModels(o, "adm_a", "adm_c", false, true, null);
    assertFalse(OracleUtils.getAllReadableModels(o).contains("ADM_A"));
    assertEquals(ALL, triples(o, "adm_c"));

    GraphOracleSem d = new GraphOracleSem(o, "adm_d", true);
    for (int i : new int[] {0, 1, 0, 2})
      d.add(DATA.get(i));
    d.flushAdd();
    // Four rows because DATA 0 was added twice.
    assertEquals(4, rows(o, d));
    OracleUtils.removeDuplicates(o, "adm_d", false);
    // removeDuplicates leaves one row per distinct triple: 4 rows become 3.
    assertEquals(3, rows(o, d));
    d.analyze();
    d.analyze(10, "FOR ALL COLUMNS SIZE AUTO");
    d.analyze(10, "FOR ALL COLUMNS SIZE AUTO", 4);
    d.dropApplicationTableIndex();
    d.rebuildApplicationTableIndex(4);
    d.dropApplicationTableIndex();
    d.rebuildApplicationTableIndex();
    // The analyze and index calls leave the contents unchanged.
    assertEquals(of(0, 3), triples(o, "adm_d"));
    o.dispose();
  }
}
