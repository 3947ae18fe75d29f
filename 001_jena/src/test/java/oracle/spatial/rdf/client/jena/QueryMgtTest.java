/*
 * Runs the query-management web app in an embedded Jetty on a free local port, sends abort and
 * removeall requests over HTTP, and checks the XML replies and the rows in
 * oracle_orardf_query_mgt_tab. The end-to-end test registers a long query under qid 42, asks the
 * servlet to abort it, and waits until OracleQueryProgressMonitor has cancelled the statement,
 * unregistered it and deleted the request row. The last test drops the table under a running
 * monitor and checks that the servlet fails, that createTableIfAbsent restores the table and that
 * the monitor carries out aborts again. startJetty sets the monitor's wake-up interval before any
 * test runs.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.rdf.model.Property;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The query-management servlet in Jetty (src/main/webapp) and the monitor's cancel. */
public class QueryMgtTest {
  static Server jetty;
  static String base;
  /**
   * Every reply starts with this prologue and root element.
   */
  static final String NS = "<?xml version='1.0'?><oraclesem xmlns='http://www.oracle.com/semtech#'>";

  @BeforeClass
  public static void startJetty() throws Exception {
    System.setProperty("oracle.spatial.rdf.client.jena.queryMgtWakeupInterval", "500");
    System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog"); // Jena's slf4j is too old for Jetty
    jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext app = new WebAppContext(); // the web app of "mvn jetty:run", at "/"
    app.setResourceBase("src/main/webapp");
    // Only web.xml and environment configuration are applied to the app.
    app.setConfigurations(new Configuration[] {new WebXmlConfiguration(), new EnvConfiguration()});
    jetty.setHandler(app);
    jetty.start();
    base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/querymgt?";
  }

  @AfterClass
  public static void stopJetty() throws Exception {
    jetty.stop();
  }

  static String get(String query) throws Exception {
    try (InputStream in = new URL(base + query).openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Opens and disposes its own connection, so it sees only committed rows.
   */
  static int rows(String where, Object... binds) throws SQLException {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    try (PreparedStatement ps = o.getConnection().prepareStatement(
        "select count(*) from oracle_orardf_query_mgt_tab where " + where)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getInt(1) : -1;
    } finally {
      o.dispose();
    }
  }

  static boolean registered(String qid) { // a statement of that qid is in the monitor's map
    OracleQueryProgressMonitor mon = OracleQueryProgressMonitor.getInstance();
    // The map is read under the monitor's own lock.
    synchronized (mon) {
      return mon.m_mapQuery.containsKey(qid);
    }
  }

  @Test
  public void servletRecordsAndClearsRequests() throws Exception {
    assertEquals(NS + "<command type='abort'><qid>41</qid><mesg>Request noted.</mesg></command></oraclesem>",
        get("abortqid=41"));
    // The row for qid 41 must be less than a minute old: 1/1440 of a day is one minute.
    assertEquals(1, rows("qid = ? and creation_time > sysdate - 1/1440", 41));
    // A qid that is not a number is refused without touching the table.
    assertEquals(NS + "<command type='abort'><mesg>No valid query ID specified.</mesg></command></oraclesem>",
        get("abortqid=x41"));
    assertEquals(NS + "<command type='removeall'><mesg>Request performed.</mesg></command></oraclesem>",
        get("removeall=1"));
    // removeall leaves the table empty.
    assertEquals(0, rows("1 = 1"));
  }

  @Test
  public void abortedQidCancelsItsRunningQuery() throws Exception {
    Class.forName("oracle.spatial.rdf.client.jena.assembler.OracleConnectionAssembler"); // starts the monitor
    Oracle oracle = new Oracle(ConnectTest.URL, "scott", "tiger");
    ModelOracleSem m = new ModelOracleSem(new GraphOracleSem(oracle, "j13", true));
    Property p = m.createProperty("http://e/p");
    for (int i = 0; i < 50; i++)
      m.add(m.createResource("http://e/s" + i), p, "o" + i);
    m.commit();
    // 50^5 bindings to filter: a minute and more unless cut short
    String q = "PREFIX ORACLE_SEM_FS_NS: <http://oracle.com/semtech#qid=42> SELECT ?a WHERE "
        + "{ ?a ?p ?b . ?c ?q ?d . ?e ?r ?f . ?g ?s ?h . ?i ?t ?j FILTER(regex(str(?j), 'zz')) }";
    // The worker thread records its exception here for the asserts after join.
    Throwable[] failure = {null};
    Thread t = new Thread(() -> {
      try {
        // hasNext forces the query to start running.
        QueryExecutionFactory.create(q, m).execSelect().hasNext();
      } catch (Throwable e) {
        failure[0] = e;
      }
    });
    t.start();
    // Waits until the monitor has registered qid 42, or the thread has already ended.
    while (!registered("42") && t.isAlive())
      Thread.sleep(50);
    long start = System.currentTimeMillis();
    assertTrue(get("abortqid=42").contains("<qid>42</qid><mesg>Request noted."));
    t.join(30000);
    assertFalse("query still running", t.isAlive());
    // The abort took effect within 15 seconds of the request.
    assertTrue(System.currentTimeMillis() - start < 15000);
    assertEquals("Query execution Time out", failure[0].getMessage()); // how the client reports ORA-01013
    // The cancelled statement is no longer registered.
    assertFalse(registered("42"));
    for (int i = 0; i < 50 && rows("qid = ?", 42) > 0; i++) // the monitor deletes the request it carried out
      Thread.sleep(100);
    assertEquals(0, rows("qid = ?", 42));
    oracle.dispose();
  }

  @Test
  public void missingTableFailsAbortAndMonitorRecovers() throws Exception {
    Oracle o = new Oracle(ConnectTest.URL, "scott", "tiger");
    Connection c = o.getConnection();
    OracleQueryProgressMonitor mon = OracleQueryProgressMonitor.getInstance();
    mon.stopMonitor();
    o.executeSQL("drop table oracle_orardf_query_mgt_tab");
    mon.startMonitor(); // its first pass finds no table
    try {
      // A successful reply would fail the test with the reply's text; the servlet's error surfaces
      // as an IOException naming HTTP status 500.
      fail(get("abortqid=43"));
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(" 500 "));
    } finally {
      Thread.sleep(1000);
      // Brings the table back so the rest of the test, and later tests, can use it.
      OracleQueryMgtServlet.createTableIfAbsent(c);
    }
    // Registers a statement directly under qid 44 so the abort has something to cancel.
    mon.registerStatement("44", c.prepareStatement("select 1 from dual"));
    assertTrue(get("abortqid=44").contains("<qid>44</qid>"));
    // Polls up to 50 times, 100 ms apart, for the monitor to act.
    for (int i = 0; i < 50 && registered("44"); i++)
      Thread.sleep(100);
    assertFalse("monitor stuck", registered("44"));
    c.close(); // a database error other than "name in use" is not dropped
    try {
      // On the closed connection the call must throw its SQLException.
      OracleQueryMgtServlet.createTableIfAbsent(c);
      fail();
    } catch (SQLException e) {
    }
    o.dispose();
  }
}
