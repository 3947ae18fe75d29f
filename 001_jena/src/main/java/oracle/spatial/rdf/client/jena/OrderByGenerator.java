/*
 * Builds the SQL ORDER BY text for a SPARQL query's sort conditions over results where each
 * variable X comes with an X$RDFVTYP kind column (URI, BLN, LIT) and an X$RDFLTYP datatype column.
 * Each sort variable expands into several CASE expressions. Each expression is non-null only for
 * one kind of value, so rows sort by kind first and then by a natural value within the kind. The
 * literal expressions are emitted only for variables whose "?"-prefixed name is in the allowed
 * set. Ascending order puts unbound rows first, then blank nodes, URIs, plain literals, numbers
 * and date/time values; descending emits those groups in the opposite order, each DESC NULLS LAST.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.SortCondition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderByGenerator {

	static SimpleLog log = SimpleLog.getLog(OrderByGenerator.class);

	String getOrderByAuxiliaryColumns() {
		return m_sbOrderByAuxColumn.toString();
	}

	StringBuffer m_sbOrderByAuxColumn = new StringBuffer();
	List<SortCondition> orderByExpr = new ArrayList<SortCondition>();
	/**
	 * Variable names, stored with a leading "?", whose literal sort columns are generated; the
	 * constructor stores the caller's set and list directly.
	 */
	Set setAllowLit = new HashSet();

	public OrderByGenerator(HashSet setLitAllowed, List<SortCondition> orderByExpr) {
		this.setAllowLit = setLitAllowed;
		this.orderByExpr = orderByExpr;
	}

	/**
	 * Parses only xsd dateTime, time and date literals with to_timestamp_tz, using a format per
	 * type; every other value gives NULL and sorts with the nulls.
	 */
	private String generateAuxDateTimeColumn(String varName) {
		StringBuffer sb = new StringBuffer();

		sb.append(" ( CASE WHEN ").append(varName).append("$RDFVTYP = 'LIT' THEN  (");
	    sb.append("   CASE WHEN ").append(varName).append("$RDFLTYP = 'http://www.w3.org/2001/XMLSchema#dateTime'")
		.append( " THEN to_timestamp_tz(").append(varName).append(",'SYYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM')");
		
	    sb.append("        WHEN ").append(varName).append("$RDFLTYP = 'http://www.w3.org/2001/XMLSchema#time'").
		append( " THEN to_timestamp_tz(").append(varName).append(",'HH24:MI:SS.FFTZH:TZM')");
		
	    sb.append("        WHEN ").append(varName).append("$RDFLTYP = 'http://www.w3.org/2001/XMLSchema#date'").
		append( " THEN to_timestamp_tz(").append(varName).append(",'SYYYY-MM-DDTZH:TZM')");
		
	    sb.append("   ELSE NULL END ) ELSE NULL END ) ");
		
		return sb.toString();
	}

	/**
	 * One WHEN branch: for x and "int" it gives WHEN x$RDFLTYP = '...XMLSchema#int' THEN
	 * to_number(x).
	 */
	private String generateNumWhen(String varName, String type) {		
		return new StringBuffer().append("  WHEN ").append(varName).append(
		"$RDFLTYP = 'http://www.w3.org/2001/XMLSchema#").append(type).append("'")
		.append(" THEN to_number(").append(varName).append(")").toString();
	}
	/**
	 * Only double, float, decimal and the types derived from decimal get a number; other values
	 * yield NULL.
	 */
	private String generateAuxNumColumn(String varName) {
		StringBuffer sb = new StringBuffer();

		sb.append(" ( CASE WHEN ").append(varName).append("$RDFVTYP = 'LIT' THEN  ( CASE ");
		for (String type : new String[] {"decimal", "double", "float", "integer", "nonPositiveInteger", "negativeInteger",
				"long", "int", "short", "byte", "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort",
				"unsignedByte", "positiveInteger"})
			sb.append(generateNumWhen(varName, type));
	    sb.append("  ELSE NULL END ) ELSE NULL END ) ");
	
		return sb.toString();
	}

	/**
	 * Non-null only for literals without a datatype, so plain literals sort by their text.
	 */
	private String generateAuxPLColumn(String varName) {	
		StringBuffer sb = new StringBuffer();

			sb.append(" (CASE WHEN  ").append(varName).append(
					"$RDFVTYP = 'LIT' THEN  ");
			sb.append("     ( CASE WHEN ").append(varName).append("$RDFLTYP IS NULL THEN  ")
					.append(varName).append("            ELSE NULL END) ");
			sb.append("  ELSE NULL END) ");
		return sb.toString();
	}

	private String generateAuxURIColumn(String varName) {		
		StringBuffer sb = new StringBuffer();
		sb.append(" ( CASE WHEN ").append(varName).append(
				"$RDFVTYP = 'URI' THEN  ").append(varName);
		sb.append("  ELSE NULL END) ");
		return sb.toString();
	}

	private String generateAuxBNodeColumn(String varName) {		
		StringBuffer sb = new StringBuffer();
		sb.append(" (CASE WHEN ").append(varName).append("$RDFVTYP = 'BLN' THEN  ").append(
				varName);
		sb.append("  ELSE NULL END) ");
		return sb.toString();
	}

	/**
	 * Yields 1 for an unbound variable and NULL otherwise, which separates unbound rows from all
	 * the others.
	 */
	private Object generateAuxNullColumn(String varName) {		
		StringBuffer sb = new StringBuffer();
		sb.append(" (CASE WHEN ").append(varName).append(" is null THEN  1");
		sb.append("  ELSE NULL END) ");
		return sb.toString();
	}

	/**
	 * The first condition opens with " order by " and later ones are joined by commas; an empty
	 * condition list returns an empty string.
	 */
	public String generateOrderByClause() {
		StringBuffer sb = new StringBuffer();		
		int index=0;

					
		for (SortCondition orderExpr : orderByExpr) {
			String varName = (orderExpr.getExpression()).getVarName();
			int sortOrder = orderExpr.getDirection();

			if (index++ > 0)
				sb.append(",");
			else
				sb.append(" order by ");

			// Descending starts with the literal expressions, so date/time, then numeric, then
			// plain literals come first, followed by URIs and blank nodes. NULLS LAST keeps rows
			// outside each group behind it.
			if (sortOrder == Query.ORDER_DESCENDING) {
								
				if (setAllowLit.contains("?" + varName)) {
					sb.append(generateAuxDateTimeColumn(varName)).append(" DESC NULLS LAST, ");
					sb.append(generateAuxNumColumn(varName)).append(" DESC NULLS LAST, ");
					sb.append(generateAuxPLColumn(varName)).append(" DESC NULLS LAST, ");																		
				} 			
				sb.append(generateAuxURIColumn(varName)).append(" DESC NULLS LAST, ");
				sb.append(generateAuxBNodeColumn(varName)).append(" DESC NULLS LAST, ");
				sb.append(generateAuxNullColumn(varName)).append(" DESC NULLS LAST ");
			} else {
				// Ascending relies on Oracle's default of nulls last: the 1 for unbound rows sorts
				// ahead of NULL, then blank nodes, then URIs, each ahead of the non-matching rows.
				sb.append(generateAuxNullColumn(varName)).append(", ");
				sb.append(generateAuxBNodeColumn(varName)).append(", ");
				sb.append(generateAuxURIColumn(varName)).append(" ");

				// The leading comma joins the URI expression to the literal expressions, since the
				// URI branch above ends without one.
				if (setAllowLit.contains("?" + varName)) {
					sb.append(",");
					sb.append(generateAuxPLColumn(varName)).append(", ");
					sb.append(generateAuxNumColumn(varName)).append(", ");
					sb.append(generateAuxDateTimeColumn(varName)).append(" ");
				}
			}		
		}
		return sb.toString();
	}
}
