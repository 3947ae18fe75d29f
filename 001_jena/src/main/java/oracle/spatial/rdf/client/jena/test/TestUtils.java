package oracle.spatial.rdf.client.jena.test;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.query.ResultSetRewindable;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;
import com.hp.hpl.jena.sparql.util.FmtUtils;

import java.io.PrintStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import junit.framework.TestCase;

import oracle.spatial.rdf.client.jena.GraphOracleSem;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OraclePool;
import oracle.spatial.rdf.client.jena.OracleUtils;

/**
 * Runs a SELECT query and checks its solutions. A solution is a map from "?var" to the value of
 * each bound variable: a URI as its plain string, a blank node as "_:label", a literal as SPARQL
 * writes it ("abc", "chat"@fr, 2.5, "..."^^xsd:dateTime). Order counts only with ORDER BY.
 */
public class TestUtils {

	public static void runQuery(Query q, Model m, PrintStream out,
			List<Map<String, String>> expected) {
		QueryExecution qe = QueryExecutionFactory.create(q, m);
		try {
			ResultSetRewindable rs = ResultSetFactory.copyResults(qe.execSelect());
			ResultSetFormatter.out(out, rs, q);
			rs.reset();
			List<Map<String, String>> actual = new ArrayList<Map<String, String>>();
			while (rs.hasNext()) {
				QuerySolution qs = rs.nextSolution();
				Map<String, String> row = new HashMap<String, String>();
				for (String var : rs.getResultVars()) {
					RDFNode n = qs.get(var);
					if (n != null)
						row.put("?" + var, format(n.asNode()));
				}
				actual.add(row);
			}
			TestCase.assertEquals(rows(expected, !q.hasOrderBy()),
					rows(actual, !q.hasOrderBy()));
		} finally {
			qe.close();
		}
	}

	private static String format(Node n) {
		if (n.isURI())
			return n.getURI();
		if (n.isBlank())
			return "_:" + n.getBlankNodeLabel();
		return FmtUtils.stringForNode(n);
	}

	private static List<String> rows(List<Map<String, String>> maps, boolean sort) {
		List<String> l = new ArrayList<String>();
		for (Map<String, String> map : maps)
			l.add(new TreeMap<String, String>(map).toString());
		if (sort)
			Collections.sort(l);
		return l;
	}

	/**
	 * Builds one expected solution from pairs: row("?s", "http://a1", "?o", "\"x\"").
	 */
	static Map<String, String> row(String... varsAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < varsAndValues.length; i += 2)
			map.put(varsAndValues[i], varsAndValues[i + 1]);
		return map;
	}

	/**
	 * Runs an ARQ-syntax query against m and expects the given solutions.
	 */
	@SafeVarargs
	static void check(Model m, String query, Map<String, String>... expected) {
		runQuery(QueryFactory.create(query, Syntax.syntaxARQ), m, System.out,
				Arrays.asList(expected));
	}

	/**
	 * TestMisc's set-up: the suite's shared pool (made on first use), a model named by
	 * -DmodelName holding the given Turtle, committed and analyzed.
	 */
	static ModelCom open(String turtle) throws SQLException {
		if (OracleTestSuite.op == null)
			OracleTestSuite.op = new OraclePool(System.getProperty("jdbcUrl"),
					System.getProperty("dbUser"), System.getProperty("dbPassword"));
		GraphOracleSem g = new GraphOracleSem(OracleTestSuite.op.getOracle(),
				System.getProperty("modelName"));
		ModelCom m = new ModelCom(g);
		m.read(new StringReader(turtle), null, "TURTLE");
		m.commit();
		g.analyze();
		return m;
	}

	/** TestMisc's tear-down: the model is dropped, then closed, then its connection disposed. */
	static void close(ModelCom m) throws SQLException {
		Oracle oracle = ((GraphOracleSem) m.getGraph()).getOracle();
		OracleUtils.dropSemanticModel(oracle, System.getProperty("modelName"));
		m.close();
		oracle.dispose();
	}
}
