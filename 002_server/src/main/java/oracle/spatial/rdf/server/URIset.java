/*
 * Caches a map from URI and blank-node names (those starting with "_:") to node IDs held as
 * strings, backed by the database's MDSYS.RDF_VALUE$ table. Names are added with put, which gives
 * them a null ID. resolve or resolve2 then fills in IDs for the names found, using a single query.
 * createUnresolved calls a stored function for each name whose ID is still null. get returns null
 * both for unknown names and for names not yet resolved. SQL errors propagate to the caller, and
 * statements are closed in finally blocks.
 */
package oracle.spatial.rdf.server;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

public class URIset {
	/**
	 * Keys are names. Values are ID strings, or null while unresolved.
	 */
	protected java.util.HashMap set = new java.util.HashMap();

	public void clear() {
		set.clear();
	}

	public void put(String uri) {
		// Putting a name that is already cached resets its ID to null.
		set.put(uri, null);
	}

	public String get(String uri) {
		return (String) set.get(uri);
	}

	/**
	 * Both an absent name and a name with a null ID lead to a database call through create.
	 */
	public String getOrCreate(Connection conn, String uri) throws SQLException {
		String nodeID = (String) set.get(uri);
		if (nodeID == null) {
			return create(conn, uri);
		} else
			return nodeID;
	}

	private void log(String s) {
		System.out.print("\n");
		System.out.print(s);
	}

	private void log(String s, String t) {
		System.out.print("\n");
		System.out.print(s);
		System.out.print(t);
	}

	/**
	 * Runs one SELECT with two UNION ALL branches, with placeholders allocated in batches of 10.
	 * The first branch matches URIs split into (prefix, suffix) pairs by
	 * rdf_apis.value_name_prefix, with 2 parameters per slot. The second matches whole names whose
	 * stored suffix is null, with 1 parameter per slot, and includes blank nodes. With 23 names,
	 * nBatches is 3, giving 60 pair parameters followed by 30 name parameters.
	 */
	public void resolve(java.sql.Connection conn) throws SQLException {
		java.sql.ResultSet rset = null;
		java.sql.PreparedStatement st = null;
		String name = null;
		final String getPrefixAndSuffix = "{?= call mdsys.rdf_apis.value_name_prefix(?,?)}";
		CallableStatement prefixCall = null;
		String uriPrefix = null;
		String uriSuffix = null;

		final int batchSize = 10;
		int nBatches;
		int nKeys;

		StringBuffer sb = new StringBuffer();
		final String selectValues = "SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ VALUE_NAME, VALUE_ID\n"
				+ "  FROM MDSYS.RDF_VALUE$ v\n";
		final String pairBranchWhere = " WHERE VALUE_TYPE='UR'\n"
				+ "   AND (VNAME_PREFIX,VNAME_SUFFIX) IN (";
		final String pairPlaceholders = "(?,?),(?,?),(?,?),(?,?),(?,?),"
				+ "(?,?),(?,?),(?,?),(?,?),(?,?)";
		final String nameBranchWhere = " WHERE VALUE_TYPE IN ('UR','BN')\n"
				+ "   AND VNAME_SUFFIX IS NULL" + "\n"
				+ "   AND VNAME_PREFIX IN (";
		final String namePlaceholders = "?,?,?,?,?,?,?,?,?,?";

		final String bnode = "_:";

		// An empty set returns before any database call.
		if (this.set.size() == 0)
			return;
		try {

			nKeys = this.set.keySet().size();
			// Ceiling division: 23 / 10 gives 2, and 2 * 10 < 23 raises it to 3.
			nBatches = nKeys / batchSize;
			if (nBatches * batchSize < nKeys)
				nBatches++;

			sb.append(selectValues);
			sb.append(pairBranchWhere);
			sb.append(pairPlaceholders);
			for (int i = 1; i < nBatches; i++)
				sb.append("," + pairPlaceholders);
			sb.append(")");

			sb.append("\n UNION ALL \n");

			sb.append(selectValues);
			sb.append(nameBranchWhere);
			sb.append(namePlaceholders);
			for (int i = 1; i < nBatches; i++)
				sb.append("," + namePlaceholders);
			sb.append(")");

			st = conn.prepareStatement(sb.toString());

			prefixCall = conn.prepareCall(getPrefixAndSuffix);
			prefixCall.registerOutParameter(1, java.sql.Types.VARCHAR);

			int idx = 1;
			Iterator iter = this.set.keySet().iterator();
			int j = 0;
			// pairBound[j] = 1 marks keys bound as a pair. The second pass relies on keySet giving
			// the same order again, which holds because the map is not changed in between.
			int[] pairBound = new int[nKeys];
			Arrays.fill(pairBound, 0);

			while (iter.hasNext()) {
				name = (String) iter.next();

				// Blank nodes never reach the prefix function. Like unsplittable URIs, they are
				// bound only in the second branch.
				if (!name.startsWith(bnode)) {

					prefixCall.setString(2, name);
					prefixCall.setString(3, "UR");
					prefixCall.execute();

					uriPrefix = prefixCall.getString(1);
					// A prefix as long as the name gives no suffix, so the name is left for the
					// whole-name branch.
					if (uriPrefix.length() < name.length()) {
						pairBound[j] = 1;
						uriSuffix = name.substring(uriPrefix.length());
						st.setString(idx++, uriPrefix);
						st.setString(idx++, uriSuffix);
					}

				}

				j++;

			}

			// Unused pair slots are bound to NULL, which no IN comparison matches. The loop leaves
			// idx at 2 * 10 * nBatches + 1, the first parameter of the second branch. With 23
			// names, 20 of them split, slots 41 to 60 are nulled and idx becomes 61.
			for (; idx <= 2 * batchSize * nBatches; idx += 2) {
				st.setString(idx, null);
				st.setString(idx + 1, null);
			}

			// Binds every name not marked in pairBound, in the same key order as the first pass.
			iter = this.set.keySet().iterator();
			j = 0;
			while (iter.hasNext()) {
				name = (String) iter.next();
				if (pairBound[j] == 0) {
					st.setString(idx++, name);
				}
				j++;
			}

			// Pads the remaining name slots, up to 3 * 10 * nBatches, with NULL.
			for (; idx <= 3 * nBatches * batchSize; idx++)
				st.setString(idx, null);

			rset = st.executeQuery();

			String vname = null;
			String vid = null;
			// Each row overwrites the entry keyed by VALUE_NAME. A name with no matching row keeps
			// its null ID, and a row whose name is not a key adds a new entry.
			while (rset.next()) {
				vname = rset.getString("VALUE_NAME");
				vid = rset.getString("VALUE_ID");
				this.set.put(vname, vid);
			}
		}

		finally {
			if (rset != null)
				rset.close();
			if (st != null)
				st.close();
			if (prefixCall != null)
				prefixCall.close();
		}
	}

	/**
	 * Bulk system call.
	 * 
	 * @param conn
	 * @throws SQLException
	 */
	public void resolve2(java.sql.Connection conn) throws SQLException {
		java.sql.ResultSet rset = null;
		java.sql.PreparedStatement st = null;

		if (this.set.size() == 0)
			return;
		try {

			StringBuffer sb = new StringBuffer();
			// Each branch has one placeholder per cached name, and both sides are compared after
			// syn_orig_value and a cut to 4000 characters. With n names the statement has 2n
			// parameters: the first n for the 'UR' branch, the next n for the 'BN' branch.
			sb
					.append("SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VALUE_NAME VALUE_NAME,")
					.append(" v.VALUE_ID\n")
					.append("  FROM MDSYS.RDF_VALUE$ v\n")
					.append("  WHERE ( (     v.VALUE_TYPE = 'UR' ")
					.append("            AND substr(mdsys.rdf_apis.syn_orig_value(v.value_name,  ")
					.append(
							"             v.value_type, v.literal_type, v.language_type),1,4000) IN (");
			for (int i = 0; i < this.set.keySet().size(); i++) {
				if (i > 0)
					sb.append(", ");

				sb
						.append("substr(mdsys.rdf_apis.syn_orig_value(?,'UR',null,null),1,4000)");
			}
			sb.append("))\n");
			sb.append(") union all ")
					.append(
							"SELECT /*+ INDEX(v RDF_VAL_NAMETYLITLNG_IDX) */ v.VALUE_NAME VALUE_NAME,")
					.append(" v.VALUE_ID\n")
					.append("  FROM MDSYS.RDF_VALUE$ v\n")
					.append("  WHERE ( ( v.VALUE_TYPE = 'BN' ")
					.append("            AND substr(mdsys.rdf_apis.syn_orig_value(v.value_name,  ")
					.append(
							"             v.value_type, v.literal_type, v.language_type),1,4000) IN (");
			for (int i = 0; i < this.set.keySet().size(); i++) {
				if (i > 0)
					sb.append(", ");

				sb
						.append("substr(mdsys.rdf_apis.syn_orig_value(?,'BN',null,null),1,4000)");
			}
			sb.append(")))");

			st = conn.prepareStatement(sb.toString());

			Iterator iter = this.set.keySet().iterator();

			int i = 1;
			String name = null;
			while (iter.hasNext()) {
				name = (String) iter.next();
				st.setString(i, name);
				i++;
			}
			// The same names are bound again, in the same order, for the 'BN' branch. The order is
			// stable because the map is not changed in between.
			iter = this.set.keySet().iterator();
			while (iter.hasNext()) {
				name = (String) iter.next();
				st.setString(i, name);
				i++;
			}

			rset = st.executeQuery();

			String vname = null;
			String vid = null;
			// Rows are merged into the cache the same way as in resolve.
			while (rset.next()) {
				vname = rset.getString("VALUE_NAME");
				vid = rset.getString("VALUE_ID");
				this.set.put(vname, vid);
			}
		}

		finally {
			if (rset != null)
				rset.close();
			if (st != null)
				st.close();
		}
	}

	/**
	 * Create the node for the URI and cache its ID.
	 * 
	 * @param uri
	 * @return the ID of the new node.
	 */
	public String create(Connection conn, String uri) throws SQLException {
		// The ID returned by createnode replaces any cached value for uri.
		String nodeID = null;
		CallableStatement st = null;
		final String createNode = "{?= call mdsys.rdf_apis_internal.createnode(?)}";

		try {
			st = conn.prepareCall(createNode);
			st.registerOutParameter(1, java.sql.Types.VARCHAR);
			st.setString(2, uri);
			st.execute();
			nodeID = st.getString(1);
			this.set.put(uri, nodeID);
		}

		finally {
			if (st != null)
				st.close();
		}
		return nodeID;
	}

	/**
	 * Create nodes for all URIs that have no ID yet.
	 * 
	 * @param conn
	 * @throws SQLException
	 */
	public void createUnresolved(Connection conn) throws SQLException {
		// create only replaces the value of a key that already exists, which is not a structural
		// change, so this iteration is not disturbed. Each null entry costs one stored-function
		// call.
		Iterator iter = this.set.keySet().iterator();
		String name = null, nodeID;
		while (iter.hasNext()) {
			name = (String) iter.next();
			nodeID = (String) this.set.get(name);
			if (nodeID == null)
				create(conn, name);
		}
	}

	/**
	 * Dump existing content. For debugging.
	 */
	public String toString() {
		String text = "URISet:\n";
		Iterator it = set.keySet().iterator();

		while (it.hasNext()) {
			String elem = (String) it.next();
			String val = (String) set.get(elem);

			text += " " + elem + " -> " + val + "\n";
		}

		return text;

	}

}
