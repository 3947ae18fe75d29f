/*
 * Integration tests that run against one semantic model. setUp takes a connection from the shared
 * pool and stores four triples, one of them twice, then commits. tearDown drops the model and
 * disposes the connection. The tests check a property-path query and duplicate removal against
 * that data.
 */
package oracle.spatial.rdf.client.jena.test;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OraclePool;
import oracle.spatial.rdf.client.jena.OracleUtils;
import oracle.spatial.rdf.client.jena.SimpleLog;

import org.junit.Before;
import org.junit.Test;

public class TestMisc extends TestCase {

	/**
	 * Static fields, overwritten by each setUp.
	 */
	static Oracle oracle = null;
	static ModelCom m = null;
	static String modelName = null;
	static SimpleLog log = SimpleLog.getLog(TestPropertyPaths.class);

	public TestMisc(String name) {
		super(name);
	}

	public TestMisc() {
	}

	@Before
	public void setUp() throws SQLException {
		String jdbcURL = System.getProperty("jdbcUrl");
		String dbUserName = System.getProperty("dbUser");
		String dbPassword = System.getProperty("dbPassword");

		modelName = System.getProperty("modelName");

		// The pool is created on first use and then shared with the other test classes through
		// OracleTestSuite.
		if (OracleTestSuite.op == null)
			OracleTestSuite.op = new OraclePool(jdbcURL, dbUserName, dbPassword);

		oracle = OracleTestSuite.op.getOracle();

		GraphOracleSem g = new GraphOracleSem(oracle, modelName);
		m = new ModelCom(g);

		// the r1 p1 b1 triple is added twice on purpose
		m.getGraph().add(
				Triple.create(Node.createURI("http://a1"), Node
						.createURI("http://p1"), Node.createURI("http://b1")));
		m.getGraph().add(
				Triple.create(Node.createURI("http://r1"), Node
						.createURI("http://p1"), Node.createURI("http://b1")));
		m.getGraph().add(
				Triple.create(Node.createURI("http://r1"), Node
						.createURI("http://p1"), Node.createURI("http://b1")));

		m.getGraph().add(
				Triple.create(Node.createURI("http://b1"), Node
						.createURI("http://p2"), Node.createURI("http://c1")));

		// Committed before any test queries the stored rows.
		m.commit();
		g.analyze();

	}

	/**
	 * The model is dropped while the connection is still open; it is disposed only afterwards.
	 */
	public void tearDown() throws SQLException {
		OracleUtils.dropSemanticModel(oracle, modelName);
		m.close();
		oracle.dispose();

	}

	/**
	 * The path (p1 | p1/p2)* reaches c1 from a1 and r1 through p1 then p2, and from c1 by the
	 * zero-length step. b1 reaches c1 only through p2 alone, which is not an allowed step, so b1
	 * is not expected.
	 */
	@Test
	public void testMiscNotSemMatchable() {
		List<Map<String, String>> expectedResults = new ArrayList<Map<String, String>>();

		String query = " PREFIX ORACLE_SEM_FS_NS:   <http://oracle.com/semtech#result_cache,timeout=3>  SELECT ?s  "
				+ "WHERE {?s (<http://p1> | (<http://p1> / <http://p2>))* <http://c1>. } ";

		expectedResults.add(new HashMap<String, String>() {
			{
				put("?s", "http://a1");
			}
		});

		expectedResults.add(new HashMap<String, String>() {
			{
				put("?s", "http://r1");
			}
		});

		expectedResults.add(new HashMap<String, String>() {
			{
				put("?s", "http://c1");
			}
		});

		// ARQ syntax is chosen because it parses property-path expressions.
		TestUtils.runQuery(QueryFactory.create(query, Syntax.syntaxARQ), m,
				System.out, expectedResults);

	}

	@Test
	public void testMiscRemoveDups() throws SQLException {
		GraphOracleSem g = new GraphOracleSem(oracle, modelName);
		// Counts raw rows in the model's application table, so a triple stored twice counts twice.
		String query = " SELECT count(1)  " + "from "
				+ g.getApplicationTableName();
		ResultSet rs = oracle.executeQuery(query);
		rs.next();
		// Four rows: three distinct triples plus the repeated r1 p1 b1.
		assertEquals(rs.getInt(1), 4);
		rs.close();
		
		OracleUtils.removeDuplicates(oracle, modelName,false);

		// setUp added one triple twice, so one row goes away
		ResultSet rs2 = oracle.executeQuery(query);
		rs2.next();
		assertEquals(rs2.getInt(1),3);
		rs2.close();
	
	}

}
