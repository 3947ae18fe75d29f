/*
 * Builds the JUnit suite from system properties. Without testClass, it returns the five test
 * classes together. A known testClass value selects one class. A non-blank testID narrows that
 * choice to a single method named by the prefix plus the id: testClass=testOrderBy with testID=3
 * gives only "testOrderBy3".
 */
package oracle.spatial.rdf.client.jena.test;

import java.sql.SQLException;

import junit.framework.Test;
import junit.framework.TestSuite;

import oracle.spatial.rdf.client.jena.OraclePool;

//TestSuite Class for test cases in oracle.spatial.rdf.client.jena.test

public class OracleTestSuite extends TestSuite {

	/**
	 * Replaced on every suite() call.
	 */
	static TestSuite suite = null;
	/**
	 * Pool shared by the test classes; the first test that finds it null creates it, and later
	 * tests reuse it.
	 */
	static OraclePool op = null;

	public static Test suite() throws SQLException, ClassNotFoundException {
		String testClass = System.getProperty("testClass");
		if (testClass == null) {
			suite = new TestSuite(TestOptional2SQL.class);
			suite.addTestSuite(TestPropertyPaths.class);
			suite.addTestSuite(TestOrderBy.class);
			suite.addTestSuite(TestOraclePool.class);
			suite.addTestSuite(TestMisc.class);
			return suite;
		}
		suite = new TestSuite();
		if (testClass.equals("testPropertyPaths")) {

			if (System.getProperty("testID") != null
					&& System.getProperty("testID").trim().length() > 0) {
				// The id is appended as given; only the emptiness check trims it.
				String id = System.getProperty("testID");
				suite
						.addTest(new TestPropertyPaths("testPropertyPath" + id));
			} else
				suite = new TestSuite(TestPropertyPaths.class);
		} else if (testClass.equals("testOptional2SQL")) {

			if (System.getProperty("testID") != null
					&& System.getProperty("testID").trim().length() > 0) {
				String id = System.getProperty("testID");
				suite.addTest(new TestOptional2SQL("testOptional2SQL" + id));
			} else
				suite = new TestSuite(TestOptional2SQL.class);
		} else if (testClass.equals("testOrderBy")) {

			if (System.getProperty("testID") != null
					&& System.getProperty("testID").trim().length() > 0) {
				String id = System.getProperty("testID");
				suite.addTest(new TestOrderBy("testOrderBy" + id));
			} else
				suite = new TestSuite(TestOrderBy.class);
		} else if (testClass.equals("testOraclePool")) {

			if (System.getProperty("testID") != null
					&& System.getProperty("testID").trim().length() > 0) {
				String id = System.getProperty("testID");
				suite.addTest(new TestOraclePool("testOraclePool" + id));
			} else
				suite = new TestSuite(TestOraclePool.class);
		}

		else if (testClass.equals("testMisc")) {

			if (System.getProperty("testID") != null
					&& System.getProperty("testID").trim().length() > 0) {
				String id = System.getProperty("testID");
				suite.addTest(new TestMisc("testMisc" + id));
			} else
				suite = new TestSuite(TestMisc.class);
		}

		// A testClass value matching none of the branches leaves this suite empty.
		return suite;
	}

}
