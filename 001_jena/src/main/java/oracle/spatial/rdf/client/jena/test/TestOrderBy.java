package oracle.spatial.rdf.client.jena.test;

import static oracle.spatial.rdf.client.jena.test.TestUtils.check;
import static oracle.spatial.rdf.client.jena.test.TestUtils.row;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

import java.sql.SQLException;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * ORDER BY over one value of each kind: s0 has none, then a blank node, a URI, two plain
 * literals, two decimals (9.5 before 10.5, unlike their strings) and a dateTime.
 */
public class TestOrderBy extends TestCase {

	static ModelCom m = null;

	static final String P = "PREFIX : <http://ex/> ";

	public TestOrderBy(String name) {
		super(name);
	}

	public TestOrderBy() {
	}

	@Before
	public void setUp() throws SQLException {
		m = TestUtils.open("@prefix : <http://ex/> .\n"
				+ ":s0 a :C . :s1 a :C ; :p [] . :s2 a :C ; :p :u .\n"
				+ ":s3 a :C ; :p \"apple\" . :s4 a :C ; :p \"banana\" .\n"
				+ ":s5 a :C ; :p 9.5 . :s6 a :C ; :p 10.5 .\n"
				+ ":s7 a :C ; :p \"2010-01-01T00:00:00.0+00:00\"^^<http://www.w3.org/2001/XMLSchema#dateTime> .\n");
	}

	public void tearDown() throws SQLException {
		TestUtils.close(m);
	}

	static final String Q = P + "SELECT ?s WHERE { ?s a :C OPTIONAL { ?s :p ?o } } ";

	/**
	 * Ascending: unbound, blank node, URI, plain literals, numbers, date/time.
	 */
	@Test
	public void testOrderBy1() {
		check(m, Q + "ORDER BY ?o", row("?s", "http://ex/s0"),
				row("?s", "http://ex/s1"), row("?s", "http://ex/s2"),
				row("?s", "http://ex/s3"), row("?s", "http://ex/s4"),
				row("?s", "http://ex/s5"), row("?s", "http://ex/s6"),
				row("?s", "http://ex/s7"));
	}

	/**
	 * Descending is the exact reverse; OFFSET and LIMIT apply after the sort.
	 */
	@Test
	public void testOrderBy2() {
		check(m, Q + "ORDER BY DESC(?o) LIMIT 3 OFFSET 1",
				row("?s", "http://ex/s6"), row("?s", "http://ex/s5"),
				row("?s", "http://ex/s4"));
	}
}
