package oracle.spatial.rdf.client.jena.test;

import static oracle.spatial.rdf.client.jena.test.TestUtils.check;
import static oracle.spatial.rdf.client.jena.test.TestUtils.row;

import com.hp.hpl.jena.rdf.model.impl.ModelCom;

import java.sql.SQLException;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * OPTIONAL queries, which go through the plain SQL translation. The model holds three people;
 * only a has a mailbox and only b has a phone.
 */
public class TestOptional2SQL extends TestCase {

	static ModelCom m = null;

	static final String P = "PREFIX : <http://ex/> ";

	public TestOptional2SQL(String name) {
		super(name);
	}

	public TestOptional2SQL() {
	}

	@Before
	public void setUp() throws SQLException {
		m = TestUtils.open("@prefix : <http://ex/> .\n"
				+ ":a :name \"Alice\" ; :mbox <mailto:a@ex> ; :knows :b .\n"
				+ ":b :name \"Bob\" ; :knows :a ; :phone \"555\" .\n"
				+ ":c :name \"Carol\" ; :knows :d .\n");
	}

	public void tearDown() throws SQLException {
		TestUtils.close(m);
	}

	/**
	 * Rows without a mailbox stay, with ?m unbound.
	 */
	@Test
	public void testOptional2SQL1() {
		check(m, P + "SELECT ?x ?m WHERE { ?x :name ?n OPTIONAL { ?x :mbox ?m } }",
				row("?x", "http://ex/a", "?m", "mailto:a@ex"),
				row("?x", "http://ex/b"), row("?x", "http://ex/c"));
	}

	/**
	 * An OPTIONAL group binds only when all of it matches: a knows b, but b has no mailbox, so a
	 * gets no ?y. Two OPTIONALs in a row are independent.
	 */
	@Test
	public void testOptional2SQL2() {
		check(m, P + "SELECT ?n ?y ?p WHERE { ?x :name ?n "
				+ "OPTIONAL { ?x :knows ?y . ?y :mbox ?m } OPTIONAL { ?x :phone ?p } }",
				row("?n", "\"Alice\""),
				row("?n", "\"Bob\"", "?y", "http://ex/a", "?p", "\"555\""),
				row("?n", "\"Carol\""));
	}
}
