/*
 * Runs Jena's inherited graph test cases against GraphOracleSem graphs kept in an Oracle database,
 * with the connection settings read from system properties. suite() walks the test class and every
 * superclass that still implements the JUnit Test interface. For each public test method it finds,
 * it builds one instance by reflection through the three-argument constructor. Each instance opens
 * one Oracle connection on its first getGraph call and disposes it in tearDown. The static
 * counter, guarded by a shared lock, gives every graph in the run its own model name. A few
 * inherited tests are overridden to print a skip marker instead of running.
 */
package oracle.spatial.rdf.client.jena.test;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphEvents;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.test.AbstractTestGraph;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.shared.ReificationStyle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;

public class OracleTestGraph extends AbstractTestGraph {

	/**
	 * One connection per test instance; every graph that instance creates shares it until
	 * tearDown.
	 */
	Oracle oracle = null;
	/**
	 * Shared by all instances. getGraph is synchronized only on its own instance, so the static
	 * lock is what keeps two instances from getting the same suffix.
	 */
	static int id = 0;
	static Object lock = new Object();

	/**
	 * Each call returns a fresh graph named modelName + "_" + counter, for example "m_3" on the
	 * third call. removeAll empties it so triples from an earlier run cannot leak into a test. The
	 * Oracle connection is opened once per test instance, reused, and closed by tearDown.
	 */
	public synchronized Graph getGraph() {
		try {
			if (oracle == null) {
				oracle = new Oracle(System.getProperty("jdbcUrl"), System
						.getProperty("dbUser"), System
						.getProperty("dbPassword"));
			}
			synchronized (lock) {
				id++;
			}
			GraphOracleSem g = new GraphOracleSem(oracle, System
					.getProperty("modelName") + "_" + id);
			g.removeAll();
			return g;
		} catch (SQLException e) {
			// getGraph cannot declare SQLException, so the failure is rethrown as the unchecked
			// JenaException.
			throw new JenaException(e);
		}
	}

	protected void tearDown() throws Exception {
		// Null when the test never called getGraph, so there is nothing to dispose.
		if (oracle != null)
			oracle.dispose();
		super.tearDown();
	}

	/**
	 * Held only so that makeTest can pass them through; getGraph always builds a GraphOracleSem
	 * and ignores both.
	 */
	protected final Class graphClass;
	protected final ReificationStyle style;

	public OracleTestGraph(Class graphClass, String name,
			ReificationStyle style) {
		super(name);
		this.graphClass = graphClass;
		this.style = style;
	}

	/**
	 * Leaves the graph class and style null, which getGraph does not need.
	 */
	public OracleTestGraph(String name) {
		super(name);
		graphClass = null;
		style = null;
	}

	public static TestSuite suite() {
		return suite(OracleTestGraph.class, GraphOracleSem.class,
				ReificationStyle.Minimal);
	}

	/**
	 * Returns the Minimal-style suite nested one level inside an outer suite.
	 */
	public static TestSuite suite(Class testClass, Class graphClass) {
		TestSuite suite = new TestSuite();
		suite.addTest(suite(testClass, graphClass, ReificationStyle.Minimal));
		return suite;
	}

	public static TestSuite suite(Class testClass, Class graphClass,
			ReificationStyle style) {
		TestSuite suite = new TestSuite();
		Class c = testClass;
		// Stops at the first ancestor that is not a Test. A method declared at more than one level
		// is added once per level, and each copy runs the most-derived body by name.
		while (Test.class.isAssignableFrom(c)) {
			Method[] methods = c.getDeclaredMethods();
			// testClass is passed rather than c, so inherited methods are still instantiated as
			// the subclass.
			addTestMethods(suite, testClass, methods, graphClass, style);
			c = c.getSuperclass();
		}
		return suite;
	}

	public static void addTestMethods(TestSuite suite, Class testClass,
			Method[] methods, Class graphClass, ReificationStyle style) {
		for (int i = 0; i < methods.length; i += 1) {
			if (isPublicTestMethod(methods[i])) {
				// When testOnly is set, a method whose toString does not contain that substring is
				// skipped, and one that does is added once.
				if (System
						.getProperty("oracle.spatial.rdf.client.jena.testOnly") != null) {
					String mName = methods[i].toString();
					if (mName
							.indexOf(System
									.getProperty("oracle.spatial.rdf.client.jena.testOnly")) < 0) {
						System.out.println("skip method " + mName);
						continue;
					}
					suite.addTest(makeTest(testClass, graphClass, methods[i]
							.getName(), style));
					continue;
				}
				suite
						.addTest(makeTest(testClass, graphClass, methods[i]
								.getName(), style));
			}
		}
	}

	public static TestCase makeTest(Class testClass, Class graphClass,
			String name, ReificationStyle style) {
		// A null result means testClass has no (Class, String, ReificationStyle) constructor. Any
		// reflection failure is wrapped in JenaException.
		Constructor c = getConstructor(testClass, new Class[] { Class.class,
				String.class, ReificationStyle.class });
		if (c == null)
			throw new JenaException("cannot find OracleTestGraph constructor");
		try {
			return (TestCase) c.newInstance(new Object[] { graphClass, name,
					style });
		} catch (Exception e) {
			throw new JenaException(e);
		}
	}

	/**
	 * Passes without asserting anything; the printed marker is the only trace in the output.
	 */
	public void testContainsConcrete() {
		System.out.print("[Skip testContainsConcrete]");
		return;
	}

	public void testContainsNode() {
		System.out.print("[Skip testContainsNode]");
		return;
	}

	public void aTestBulkDeleteIteratorOrg() {
		Graph g = getAndRegister(L);
		// Three triples with one repeat; the listener must see a single deleteIterator event
		// carrying all three, repeat included.
		Triple[] triples = tripleArray("I wrote this; you read that; I wrote this");
		Iterator it = asIterator(triples);
		g.getBulkUpdateHandler().delete(it);
		L.assertHas(new Object[] { "deleteIterator", g, Arrays.asList(triples) });
	}

	public void testBulkDeleteIterator() {
		System.out.print("[Skip testBulkDeleteIterator]");
	}

	/**
	 * Builds a new set, so neither argument is modified.
	 */
	private Set remove(Set all, Set removed) {
		Set result = new HashSet(all);
		result.removeAll(removed);
		return result;
	}

	public void aTestRemoveSomeEvent() {
		Graph g = getAndRegister(L);
		Node S = node("S"), P = (node("??")), O = (node("??"));
		// One bulk remove call must produce exactly one someEvent holding the matching
		// GraphEvents.remove value.
		g.getBulkUpdateHandler().remove(S, P, O);
		GraphEvents E = GraphEvents.remove(S, P, O);
		L.assertHas(new Object[] { "someEvent", g, E });
	}

	public void testRemoveSomeEvent() {
		System.out.print("[Skip testRemoveSomeEvent]");
	}

}
