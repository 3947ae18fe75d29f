/*
 * Opens connections in each way Oracle and OraclePool allow (URL and user, several pool
 * constructors, an OracleDataSource, an adopted OracleConnection), checks that each reaches the
 * database and that dispose closes it. A second test shows that a commit in one pooled session is
 * visible in another while rolled-back rows are not. The last test checks that bad constructor
 * arguments fail with the exact messages the code raises. count runs a single-value query and
 * closes its statement.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import com.hp.hpl.jena.shared.JenaException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.junit.Test;

/** Connecting through Oracle and OraclePool, and the error paths the code checks. */
public class ConnectTest {
  /**
   * Shared by the other tests in this package.
   */
  static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";

  static int count(Oracle o, String sql) throws SQLException {
    ResultSet rs = o.executeQuery(sql);
    try {
      // Gives -1 when the query returns no row.
      return rs.next() ? rs.getInt(1) : -1;
    } finally {
      // Only the ResultSet is held, so its statement is closed through it.
      rs.getStatement().close();
    }
  }

  @Test
  public void connectsThroughOracleAndEveryPool() throws Exception {
    Oracle direct = new Oracle(URL, "scott", "tiger");
    assertEquals("SCOTT", direct.getConnection().getMetaData().getUserName());
    // Expects exactly four stored procedures in this schema whose names start with ORACLE_ORARDF.
    assertEquals(4, count(direct, "select count(*) from user_procedures where object_name like 'ORACLE_ORARDF%'"));

    Properties cache = new Properties();
    cache.setProperty("MaxLimit", "1"); // the helper setup gives its connection back
    OracleDataSource ds = new OracleDataSource();
    ds.setURL(URL);
    ds.setUser("scott");
    OraclePool[] pools = {new OraclePool(URL, "scott", "tiger"), new OraclePool(URL, "scott", "tiger", cache, "c1"),
        new OraclePool(URL, "scott", "tiger", true, "ucp"), new OraclePool(ds)};
    for (OraclePool pool : pools) {
      Oracle o = pool.getOracle();
      assertEquals(1, count(o, "select count(*) from dual"));
      o.dispose();
      // Dispose closes the connection, for pooled ones as well.
      assertTrue(o.getConnection().isClosed());
    }
    Oracle adopted = new Oracle((OracleConnection) ds.getConnection());
    assertEquals("SCOTT", adopted.getUsername());
    adopted.dispose();
    direct.dispose();
  }

  @Test
  public void commitIsSeenByOtherSessionsAndRollbackIsNot() throws Exception {
    OraclePool pool = new OraclePool(URL, "scott", "tiger");
    Oracle a = pool.getOracle();
    Oracle b = pool.getOracle();
    // Oracle commits DDL at once, so the table survives the rollback that undoes the insert of 1.
    a.executeSQL("create table j1_t (n number(38))");
    a.executeSQL("insert into j1_t values (1)");
    a.rollbackTransaction();
    a.executeSQL("insert into j1_t values (2)");
    // b sees nothing until a commits its insert of 2.
    assertEquals(0, count(b, "select count(*) from j1_t"));
    a.commitTransaction();
    // The sum is 2, not 3, because the rolled-back row is gone.
    assertEquals(2, count(b, "select sum(n) from j1_t"));
    Oracle c = new Oracle(URL, "scott", "tiger"); // the url constructor's connection as well
    c.executeSQL("insert into j1_t values (3)");
    c.rollbackTransaction();
    // c's rolled-back 3 leaves the sum at 2.
    assertEquals(2, count(b, "select sum(n) from j1_t"));
    c.dispose();
    a.executeSQL("drop table j1_t");
    a.dispose();
    b.dispose();
  }

  @Test
  public void errorPaths() throws Exception {
    // Both null and a blank URL are rejected before any connection is tried.
    for (String url : new String[] {null, " "})
      try {
        new Oracle(url, "scott", "tiger");
        fail();
      } catch (RuntimeException e) {
        assertEquals("url is null or an empty string.", e.getMessage());
      }
    try {
      new Oracle((OracleConnection) null);
      fail();
    } catch (RuntimeException e) {
      assertEquals("Connection must not be null.", e.getMessage());
    }
    // A data source that hands back no connection makes pool set-up fail, with
    // ConnectionSetupException wrapped in a JenaException.
    OracleDataSource empty = new OracleDataSource() {
      public Connection getConnection() {
        return null;
      }
    };
    try {
      new OraclePool(empty);
      fail();
    } catch (JenaException e) {
      assertTrue(e.getCause() instanceof ConnectionSetupException);
    }
  }
}
