package oracle.spatial.rdf.client.jena.test;

import static oracle.spatial.rdf.client.jena.test.TestUtils.check;
import static oracle.spatial.rdf.client.jena.test.TestUtils.row;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

import java.io.StringReader;
import java.sql.SQLException;

import junit.framework.TestCase;

import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OraclePool;
import oracle.spatial.rdf.client.jena.OracleUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * Property paths over a -p-> b -p-> c and b -q-> d.
 */
public class TestPropertyPaths extends TestCase {

	static Oracle oracle = null;
	static ModelCom m = null;
	static String modelName = null;

	static final String P = "PREFIX : <http://ex/> ";

	public TestPropertyPaths(String name) {
		super(name);
	}

	public TestPropertyPaths() {
	}

	@Before
	public void setUp() throws SQLException {
		String jdbcURL = System.getProperty("jdbcUrl");
		String dbUserName = System.getProperty("dbUser");
		String dbPassword = System.getProperty("dbPassword");

		modelName = System.getProperty("modelName");

		if (OracleTestSuite.op == null)
			OracleTestSuite.op = new OraclePool(jdbcURL, dbUserName, dbPassword);

		oracle = OracleTestSuite.op.getOracle();

		GraphOracleSem g = new GraphOracleSem(oracle, modelName);
		m = new ModelCom(g);
		m.read(new StringReader("@prefix : <http://ex/> .\n"
				+ ":a :p :b . :b :p :c . :b :q :d .\n"), null, "TURTLE");
		m.commit();
		g.analyze();
	}

	public void tearDown() throws SQLException {
		OracleUtils.dropSemanticModel(oracle, modelName);
		m.close();
		oracle.dispose();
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
