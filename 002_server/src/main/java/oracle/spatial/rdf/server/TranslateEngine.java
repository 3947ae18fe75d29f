/*
 * Turns query patterns and rule antecedent/consequent patterns into SQL text or into a flat triple
 * text, using one reused parser and a JDBC connection opened by the constructor. Each public entry
 * point resets the parser before it parses, then reads the parser's URI, literal and variable
 * sets. translateQueryPattern resolves those sets against the database and passes them to
 * GenerateQuery through an SQLGenContext. expandPattern also creates nodes for names that were not
 * found, and collects the IDs of URIs used in the predicate position.
 */
package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class TranslateEngine {
	sparqlParse parser;
	java.sql.Connection conn;
	/**
	 * Bit mask. FLAG_PROJECTALL is the only bit tested, and only in translateQueryPattern.
	 */
	int flags;
	static final int FLAG_PROJECTALL = 1;

	//------------------------------------------------------------
	// Options
	//------------------------------------------------------------
	private String m_szOptions = " ";

	public String getOptions() {
		return m_szOptions;
	}

	/**
	 * A null argument is stored as a single space, so getOptions never returns null.
	 */
	public void setOptions(String options) {
		if (options == null)
			m_szOptions = " ";
		else
			m_szOptions = options;
	}

	TranslateEngine(int flags) throws java.sql.SQLException {
		parser = new sparqlParse((java.io.Reader) null);
		conn = java.sql.DriverManager.getConnection("jdbc:oracle:kprb:");
		this.flags = flags;
	}

	/**
	 * flags stays 0 here, so FLAG_PROJECTALL is off.
	 */
	TranslateEngine() throws java.sql.SQLException {
		parser = new sparqlParse((java.io.Reader) null);
		conn = java.sql.DriverManager.getConnection("jdbc:oracle:kprb:");
	}

	/**
	 * Get the signature of the pattern variables in the query.
	 */
	public String[] getPatternVariables(String query) throws ParseException,
			java.sql.SQLException {

		// The parser object is reused across calls, so it is reset before each parse.
		parser.reset();

		parser.parse(query, null);

		return parser.variables.returnSignature();

	}

	/**
	 * Translate a query pattern into SQL; the variable signature is returned
	 * in signature[0].
	 */
	public String translateQueryPattern(int[] valueFlags, String query,
			String[] models, String defGraph, String nGraph,
			java.util.HashMap bindings, String[][] signature)
			throws java.sql.SQLException, ParseException, RDFException {
		parser.reset();

		// Unlike getPatternVariables, this parse receives the caller's bindings.
		ASTInput input = parser.parse(query, bindings);

		// Only lookups happen here; names not found are not created, unlike in expandPattern.
		parser.URIs.resolve(conn);
		parser.literals.resolve(conn);

		SQLGenContext context = new SQLGenContext();
		GenerateQuery genQuery = new GenerateQuery(query.endsWith(" "), this);

		context.srcTabName = "BASIC_TRIPLES";
		context.URImap = parser.URIs;
		context.varMap = parser.variables;
		context.litMap = parser.literals;

		// The result of resolveModels is registered under BASIC_TRIPLES, the same name held in
		// context.srcTabName.
		genQuery.addWithMap(context.srcTabName, genQuery.resolveModels(models,
				defGraph, nGraph));
		genQuery.buildJoin_LINK(context, input);

		// With FLAG_PROJECTALL set, the caller's valueFlags are ignored and null is passed.
		if ((flags & FLAG_PROJECTALL) != 0)
			genQuery.buildJoin_VALUE(context, null);
		else
			genQuery.buildJoin_VALUE(context, valueFlags);
		String sql = genQuery.buildSQLQuery(true);

		// signature is an out parameter, so the caller must pass an array of length at least 1.
		signature[0] = parser.variables.returnSignature();

		return sql;
	}

	public String unparse(Vector triples, HashSet nodeIDs, URIset URIs) {
		String text = "";
		Iterator it = triples.iterator();

		while (it.hasNext()) {
			ASTTripleAtom[] triple = (ASTTripleAtom[]) it.next();
			text += "(";
			for (int i = 0; i < 3; i++) {
				ASTTripleAtom atom = triple[i];
				if (i > 0)
					text += " ";
				// A type code outside 0 to 6 adds no text, but the separating space is still
				// added.
				switch (atom.type) {
				case 0: // variable
					text += "?" + atom.name;
					break;
				case 1: // URI
					text += "<" + atom.name + ">";
					if (i == 1 && nodeIDs != null) {
						nodeIDs.add(URIs.get(atom.name));
					}
					break;
				case 2: // blank node
					text += atom.name;
					break;
				case 3: // plain literal
					text += "\"" + atom.name + "\"";
					break;
				case 4: // literal with language
					text += "\"" + atom.name + "\"@" + atom.litLang;
					break;
				case 5: // typed literals
				// Codes 5 and 6 are written the same way.
				case 6:
					text += "\"" + atom.name + "\"^^<" + atom.litType + ">";
					break;
				}
			}
			text += ")";
		}

		return text;
	}

	/**
	 * antecedent and consequent are one-element in/out arrays, and each is replaced by its unparse
	 * text. nTriples and nVars receive the consequent's counts. The method returns the IDs of
	 * predicate URIs, or null when there are none.
	 */
	public long[] expandPattern(String[] antecedent, String[] consequent,
			java.util.HashMap bindings, int[] nTriples, int[] nVars)
			throws ParseException, java.sql.SQLException, RDFException {

		HashSet nodeIDs = new HashSet();
		parser.reset();
		Set ants = null;
		ASTInput antecedentInput = null;

		// An empty antecedent is skipped, and ants stays null.
		if (antecedent[0].equals(""))
			antecedentInput = null;
		else {
			antecedentInput = parser.parse(antecedent[0], bindings);

			ants = parser.variables.set.keySet();
		}

		ASTInput consequentInput = parser.parse(consequent[0], bindings);
		Set cons = parser.variables.set.keySet();
		// Consequent variables are checked against the antecedent's. The first one left over is
		// named in the exception.
		if (ants != null)
			cons.removeAll(ants);
		if (!cons.isEmpty())
			throw new RDFException("Consequent variable '"
					+ (String) (cons.iterator().next())
					+ "' is unbound in antecedent.");

		// Missing URIs and literals are created so that every atom has an ID. This must happen
		// before unparse, which reads IDs through URIs.get.
		parser.URIs.resolve(conn);
		parser.URIs.createUnresolved(conn);

		parser.literals.resolve(conn);
		parser.literals.createUnresolved(conn);

		if (antecedentInput != null) {
			antecedentInput.collect();
			antecedent[0] = unparse(antecedentInput.getTriples(), nodeIDs, parser.URIs);
		}

		consequentInput.collect();
		consequent[0] = unparse(consequentInput.getTriples(), nodeIDs, parser.URIs);

		nTriples[0] = consequentInput.getNTriples();
		nVars[0] = consequentInput.getNVars();

		if (nodeIDs.isEmpty())
			return null;
		else {
			long[] retval = new long[nodeIDs.size()];
			int i = 0;
			Iterator it = nodeIDs.iterator();
			while (it.hasNext()) {
				// IDs are held as decimal strings. A null or non-numeric ID makes parseLong throw
				// NumberFormatException.
				retval[i] = Long.parseLong((String) it.next());
				i++;
			}

			return retval;
		}

	}

}
