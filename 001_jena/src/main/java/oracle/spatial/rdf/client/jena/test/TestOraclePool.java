/*
 * Exercises OraclePool by timing pooled connections against direct ones, and by running many
 * threads that each add and delete triples through GraphOperator. Connection settings come from
 * system properties, and the pool lives in OracleTestSuite.op so that other test classes can reuse
 * it. A failure inside an operator thread would not fail the JUnit test by itself, so it is stored
 * in operatorError. tearDown drops the model and then rethrows that stored failure.
 */
package oracle.spatial.rdf.client.jena.test;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Properties;

import junit.framework.TestCase;

import oracle.spatial.rdf.client.jena.ConnectionSetupException;
import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OraclePool;
import oracle.spatial.rdf.client.jena.OracleUtils;
import oracle.spatial.rdf.client.jena.SimpleLog;

import org.junit.Test;

public class TestOraclePool extends TestCase {

	/**
	 * Static fields, overwritten by the tests that use them.
	 */
	static Oracle oracle = null;
	static ModelCom m = null;
	static String modelName = null;
	static SimpleLog log = SimpleLog.getLog(TestOraclePool.class);
	// The first failure of an operator thread; tearDown reports it.
	static Throwable operatorError = null;

	public TestOraclePool(String name) {
		super(name);
	}

	public TestOraclePool() {
	}

	@Test
	public void testOraclePool0() throws SQLException {
		String jdbcURL = System.getProperty("jdbcUrl");
		String dbUserName = System.getProperty("dbUser");
		String dbPassword = System.getProperty("dbPassword");

		modelName = System.getProperty("modelName");

		if (OracleTestSuite.op == null)
			OracleTestSuite.op = new OraclePool(jdbcURL, dbUserName, dbPassword);

		oracle = OracleTestSuite.op.getOracle();

		// The first 50 inserts go through pooled connections; the next 50 open a new direct
		// connection each time.
		long startPooled = System.currentTimeMillis();
		for (int i = 0; i < 50; i++) {
			// After the previous iteration's dispose closes the connection, a fresh one is taken
			// from the pool.
			if (oracle.getConnection().isClosed())
				oracle = OracleTestSuite.op.getOracle();
			GraphOracleSem g = new GraphOracleSem(oracle, modelName);
			m = new ModelCom(g);

			m.getGraph().add(
					Triple.create(Node.createURI("http://a1"), Node
							.createURI("http://p1"), Node
							.createURI("http://b1")));

			g.close();
			oracle.dispose();
		}
		long totalPooled = System.currentTimeMillis() - startPooled;
		long startDirect = System.currentTimeMillis();
		for (int i = 0; i < 50; i++) {
			Oracle directOracle = new Oracle(jdbcURL, dbUserName, dbPassword);

			GraphOracleSem g = new GraphOracleSem(directOracle, modelName);
			m = new ModelCom(g);

			m.getGraph().add(
					Triple.create(Node.createURI("http://a1"), Node
							.createURI("http://p1"), Node
							.createURI("http://b1")));

			g.close();
			directOracle.dispose();
		}

		long totalDirect = System.currentTimeMillis() - startDirect;
		log.debug("time elapsed with OraclePool " + totalPooled);
		log.debug("time elapsed without OraclePool " + totalDirect);
		// Passes only if the 50 direct connects took longer in total than the 50 pooled ones.
		assertTrue(totalDirect > totalPooled);

	}

	/**
	 * Adds ten triples built from the operator's name and waits two seconds. It then deletes the
	 * triples it recorded, flushes, closes the graph and, when closeConnection is set, disposes
	 * its connection.
	 */
	static class GraphOperator implements Runnable {
		private String modelName;
		private String name;
		PrintStream psOut;

		private Oracle oracle;

		public void run() {
			try {
				System.err.println("thread running " + this.name);
				GraphOracleSem g = new GraphOracleSem(oracle, this.modelName);
				System.err.println("graph created");
				Triple[] array = new Triple[10];
				int index = 0;
				for (int i = 0; i < 10; i++) {
					Triple t = Triple.create(Node
							.createURI("http://sub/" + this.name + "_" + i),
							Node.createURI("http://pred/" + this.name + "_" + i),
							Node.createURI("http://obj/" + this.name + "_" + i));
					g.add(t);
					if (i % 10 == 0) {
						array[index++] = t;
					}

				}
				System.err.println("done adding triples");

				// Operators started together stay connected at the same time during this pause.
				Thread.sleep(2000);
				for (int i = 0; i < index; i++)
					g.delete(array[i]);

				g.flushDelete();
				System.err.println("done removing triples");
				g.close();
				System.err.println("close graph");
			} catch (Throwable e) {
				// Only the first failure is kept; later ones are dropped.
				if (operatorError == null)
					operatorError = e;
			} finally {

				// Runs even after a failure, so the connection is released. An error from dispose
				// is ignored so that it cannot replace the recorded failure.
				if (closeConnection) {
					try {
						oracle.dispose();

					} catch (Throwable e) {
					}
					System.err.println("dispose oracle");
				}
			}
		}

		private boolean closeConnection = true;

		/**
		 * Retries every 200 ms for as long as getOracle throws ConnectionSetupException, with no
		 * limit on attempts. The loop ends on the first call that does not throw. Other exceptions
		 * propagate, and interrupts are swallowed.
		 */
		private static Oracle waitAndGetOracle(OraclePool op) {
			Oracle oracle = null;
			while (oracle == null) {
				try {
					oracle = op.getOracle();
					break;
				} catch (ConnectionSetupException csex) {
					System.err.println("waitAndGetOracle: retry");
					try {
						Thread.sleep(200);
					} catch (InterruptedException iex) {

					}

				}
			}
			return oracle;
		}

		/**
		 * The pool-based constructors wait for a connection on the calling thread, not inside run.
		 */
		public GraphOperator(String name, String modelName, PrintStream ps,
				OraclePool op) {
			this.name = name;
			this.modelName = modelName;
			this.psOut = ps;
			this.oracle = waitAndGetOracle(op);

			this.closeConnection = true;
		}

		public GraphOperator(String name, String modelName, PrintStream ps,
				Oracle oracle) {
			this.name = name;
			this.modelName = modelName;
			this.psOut = ps;
			this.oracle = oracle;
			this.closeConnection = true;
		}

		/**
		 * With closeConnection false, the caller keeps ownership of the connection and must
		 * dispose it.
		 */
		public GraphOperator(String name, String modelName, PrintStream ps,
				Oracle oracle, boolean closeConnection) {
			this.name = name;
			this.modelName = modelName;
			this.psOut = ps;
			this.oracle = oracle;
			this.closeConnection = closeConnection;
		}

		public GraphOperator(String name, String modelName, PrintStream ps,
				OraclePool op, boolean closeConnection) {
			this.name = name;
			this.modelName = modelName;
			this.psOut = ps;
			this.oracle = waitAndGetOracle(op);
			this.closeConnection = closeConnection;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * Starts two rounds of 50 operators, the first with direct connections and the second with
	 * pooled ones.
	 */
	@Test
	public void testOraclePool1() throws Exception {
		final int POOL_SIZE = 50;

		Thread[] groupOfSpawnedThreads = new Thread[POOL_SIZE];
		long startDirectConnect = System.currentTimeMillis();

		for (int i = 0; i < POOL_SIZE; i++) {
			String jdbcURL = System.getProperty("jdbcUrl");
			String dbUserName = System.getProperty("dbUser");
			String dbPassword = System.getProperty("dbPassword");
			modelName = System.getProperty("modelName");

			Oracle oracle = new Oracle(jdbcURL, dbUserName, dbPassword);
			GraphOperator tGO = new GraphOperator("Operator_" + i, modelName,
					System.out, oracle);
			Thread t = new Thread(tGO, tGO.getName());
			groupOfSpawnedThreads[i] = t;
			t.start();
			log.debug("testConcurrent: Thread " + tGO.getName() + " started");
		}
		// Taken before the joins, so the figure covers connecting and starting threads, not the
		// operators' work.
		long endDirectConnect = System.currentTimeMillis();
		long elapsedDirectConnect = endDirectConnect - startDirectConnect;
		for (int i = 0; i < groupOfSpawnedThreads.length; i++) {
			groupOfSpawnedThreads[i].join();
		}
		log.debug("testConcurrent: Thread test finished in "
				+ elapsedDirectConnect);

		Thread[] groupOfSpawnedThreads1 = new Thread[POOL_SIZE];
		long startConnectPool = System.currentTimeMillis();

		for (int i = 0; i < POOL_SIZE; i++) {
			String jdbcURL = System.getProperty("jdbcUrl");
			String dbUserName = System.getProperty("dbUser");
			String dbPassword = System.getProperty("dbPassword");
			modelName = System.getProperty("modelName");

			if (OracleTestSuite.op == null)
				OracleTestSuite.op = new OraclePool(jdbcURL, dbUserName,
						dbPassword);

			// The pooled connection is taken on the test thread and handed to the operator, which
			// disposes it when done.
			Oracle oracle = OracleTestSuite.op.getOracle();

			GraphOperator tGO = new GraphOperator("Operator_" + i, modelName,
					System.out, oracle);
			Thread t = new Thread(tGO, tGO.getName());
			groupOfSpawnedThreads1[i] = t;
			t.start();
			log.debug("testConcurrentPooling: Thread " + tGO.getName()
					+ " started");
		}
		long endConnectPool = System.currentTimeMillis();
		long elapsedConnectPool = endConnectPool - startConnectPool;
		for (int i = 0; i < groupOfSpawnedThreads1.length; i++) {
			groupOfSpawnedThreads1[i].join();
		}
		log.debug("testConcurrentPooling: Thread test finished in "
				+ elapsedConnectPool);

		assertTrue(elapsedDirectConnect > elapsedConnectPool);
	}

	private static Object globalLock = new Object();

	@Test
	// pool with custom properties; each thread takes its own connection from it
	public void testOraclePool2() throws Exception {
		final int POOL_SIZE = 50;

		Thread[] groupOfSpawnedThreads1 = new Thread[POOL_SIZE];
		long startConnectPool = System.currentTimeMillis();

		// The properties below apply only if no earlier test created the pool; otherwise the
		// existing pool and its settings are reused.
		for (int i = 0; i < POOL_SIZE; i++) {
			String jdbcURL = System.getProperty("jdbcUrl");
			String dbUserName = System.getProperty("dbUser");
			String dbPassword = System.getProperty("dbPassword");
			modelName = System.getProperty("modelName");

			if (OracleTestSuite.op == null) {
				Properties p = new Properties();
				p.setProperty("MinLimit", "2");
				// MaxLimit 10 is far below the 50 operators. If getOracle signals an exhausted
				// pool with ConnectionSetupException, the constructor at the GraphOperator call
				// keeps retrying until earlier operators dispose their connections.
				p.setProperty("MaxLimit", "10");
				p.setProperty("InitialLimit", "2");
				p.setProperty("InactivityTimeout", "1800");
				p.setProperty("AbandonedConnectionTimeout", "900");
				p.setProperty("MaxStatementsLimit", "10");
				p.setProperty("PropertyCheckInterval", "60");

				System.out.println("testConcurrent: Thread " + i
						+ " started");
				System.out.println("testConcurrent: jdbcURL " +jdbcURL
						+ ", user " +dbUserName
						+ ", modelName " + modelName);
				System.out.flush();
				// The pool is named "OracleSemConnPool2".
				OracleTestSuite.op = new OraclePool(jdbcURL, dbUserName,
						dbPassword, p, "OracleSemConnPool" + 2);
			}
			System.out.println("testConcurrent: pool created. trying to get oracle");

			GraphOperator tGO = new GraphOperator("Operator_" + i, modelName,
					System.out, OracleTestSuite.op, true);
			Thread t = new Thread(tGO, tGO.getName());
			groupOfSpawnedThreads1[i] = t;
			t.start();
			System.out.println("testConcurrent: Thread " + tGO.getName()
					+ " started");
		}
		long endConnectPool = System.currentTimeMillis();
		long elapsedConnectPool = endConnectPool - startConnectPool;
		for (int i = 0; i < groupOfSpawnedThreads1.length; i++) {
			groupOfSpawnedThreads1[i].join();
		}
		log.debug("testConcurrentPooling: Thread test finished in "
				+ elapsedConnectPool);

	}

	/**
	 * Takes its own connection for the drop, because operators may already have disposed theirs.
	 * The pool is created first if no test made one. A failure of an operator thread fails the
	 * test here.
	 */
	public void tearDown() throws SQLException {

		System.out.println("tearDown:");
		Throwable e = operatorError;
		operatorError = null;
		if (OracleTestSuite.op == null) {

			String jdbcURL = System.getProperty("jdbcUrl");
			String dbUserName = System.getProperty("dbUser");
			String dbPassword = System.getProperty("dbPassword");

			OracleTestSuite.op = new OraclePool(jdbcURL, dbUserName, dbPassword);
		}
		Oracle tearDownConn = OracleTestSuite.op.getOracle();
		System.out.println("tearDown: drop semantic model");
		try {
			OracleUtils.dropSemanticModel(tearDownConn, modelName);
		} finally {
			tearDownConn.dispose();
		}
		System.out.println("tearDown: dispose oracle");
		// Rethrown only after the model drop, so the model is removed even when an operator
		// failed.
		if (e != null)
			throw new RuntimeException("GraphOperator failed", e);
	}
}
