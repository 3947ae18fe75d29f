package oracle.spatial.rdf.client.jena.test;

import static oracle.spatial.rdf.client.jena.test.TestUtils.check;
import static oracle.spatial.rdf.client.jena.test.TestUtils.row;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

import java.sql.SQLException;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * Property paths over a -p-> b -p-> c and b -q-> d.
 */
public class TestPropertyPaths extends TestCase {

	static ModelCom m = null;

	static final String P = "PREFIX : <http://ex/> ";

	public TestPropertyPaths(String name) {
		super(name);
	}

	public TestPropertyPaths() {
	}

	@Before
	public void setUp() throws SQLException {
		m = TestUtils.open("@prefix : <http://ex/> .\n"
				+ ":a :p :b . :b :p :c . :b :q :d .\n");
	}

	public void tearDown() throws SQLException {
		TestUtils.close(m);
	}

	/**
	 * A sequence follows p then q; an alternative takes either.
	 */
	@Test
	public void testPropertyPath1() {
		check(m, P + "SELECT ?y WHERE { :a :p/:q ?y }", row("?y", "http://ex/d"));
		check(m, P + "SELECT ?y WHERE { :b (:p|:q) ?y }",
				row("?y", "http://ex/c"), row("?y", "http://ex/d"));
	}

	/**
	 * * includes the start node itself (zero steps); + needs at least one step.
	 */
	@Test
	public void testPropertyPath2() {
		check(m, P + "SELECT ?y WHERE { :a :p* ?y }", row("?y", "http://ex/a"),
				row("?y", "http://ex/b"), row("?y", "http://ex/c"));
		check(m, P + "SELECT ?x WHERE { ?x :p+ :c }", row("?x", "http://ex/a"),
				row("?x", "http://ex/b"));
	}

	/**
	 * ^p walks p backwards.
	 */
	@Test
	public void testPropertyPath3() {
		check(m, P + "SELECT ?x ?y WHERE { ?x ^:p ?y }",
				row("?x", "http://ex/b", "?y", "http://ex/a"),
				row("?x", "http://ex/c", "?y", "http://ex/b"));
	}
}
