package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import junit.framework.Test;
import junit.framework.TestResult;

import oracle.spatial.rdf.client.jena.test.OracleTestSuite;
import oracle.spatial.rdf.client.jena.test.TestOraclePackage;

/**
 * The shipped suites against the database, chosen by -DtestClass/-DtestID as their
 * README command chooses them. testOraclePool0 and 1 only compare the wall-clock times of pooled
 * and direct connections, which on an in-memory database differ by less than the noise: the
 * README command runs them with the whole suite, this test leaves them out.
 */
public class ShippedSuitesTest {
  static int run(String testClass, String testID) throws Exception {
    System.setProperty("testClass", testClass);
    System.setProperty("testID", testID);
    Test suite = OracleTestSuite.suite();
    TestResult r = junit.textui.TestRunner.run(suite);
    assertTrue(r.failureCount() + " failures, " + r.errorCount() + " errors", r.wasSuccessful());
    return r.runCount();
  }

  @org.junit.Test
  public void shippedSuitesPass() throws Exception {
    System.setProperty("jdbcUrl", ConnectTest.URL);
    System.setProperty("dbUser", "scott");
    System.setProperty("dbPassword", "tiger");
    System.setProperty("modelName", "shipped");
    System.clearProperty("testClass");
    assertEquals(12, OracleTestSuite.suite().countTestCases());
    int classes = 0;
    for (String c : new String[] {"testOptional2SQL", "testPropertyPaths", "testOrderBy", "testMisc"})
      classes += run(c, "");
    assertEquals(9, classes);
    assertEquals(1, run("testOraclePool", "2"));
    System.clearProperty("testClass");
    System.clearProperty("testID");
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    String sessions = "select count(*) from information_schema.sessions";
    int open = ConnectTest.count(o, sessions);
    assertTrue(junit.textui.TestRunner.run(TestOraclePackage.suite()).wasSuccessful());
    assertEquals(open, ConnectTest.count(o, sessions)); // each test's connection is closed
    o.dispose();
    System.setProperty("oracle.spatial.rdf.client.jena.testOnly", "AbstractTestGraph.testIsEmpty(");
    assertEquals(1, TestOraclePackage.suite().countTestCases());
    System.clearProperty("oracle.spatial.rdf.client.jena.testOnly");
  }
}
