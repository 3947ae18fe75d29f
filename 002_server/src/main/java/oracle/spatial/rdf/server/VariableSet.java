/*
 * Records query variables in the order they are first seen, with the SQL column each maps to, an
 * optional exact-match column, and whether the variable may be bound to a literal. indexedNames
 * fixes the order used by the getters that take an index and by returnSignature. A variable stays
 * in maybeLiteral only if every putVariable call for it passed false for cannotBeLiteral.
 */
package oracle.spatial.rdf.server;

public class VariableSet {
	protected java.util.HashMap set = new java.util.HashMap();
	protected java.util.HashSet maybeLiteral = new java.util.HashSet();

	/*
	 * Exact-match mappings per variable.
	 */
	protected java.util.HashMap exactSet = new java.util.HashMap();

	/**
	 * Positions in this Vector are the indexes accepted by the ...ByIndex methods.
	 */
	protected java.util.Vector indexedNames = new java.util.Vector();

	public void clear() {
		set.clear();
		maybeLiteral.clear();
		exactSet.clear();
		indexedNames.clear();
	}

	/**
	 * A repeated name keeps its first position. A true flag can remove the variable from
	 * maybeLiteral, but a later false flag never adds it back.
	 */
	public void putVariable(String name, boolean cannotBeLiteral) {
		if (!set.containsKey(name)) {
			set.put(name, null);
			indexedNames.add(name);
			if (!cannotBeLiteral)
				maybeLiteral.add(name);
		} else {
			if (cannotBeLiteral)
				maybeLiteral.remove(name);
		}
	}

	public void addMapping(String var, String col) {
		set.put(var, col);
	}

	public void addExactMapping(String var, String col) {
		exactSet.put(var, col);
	}

	public int size() {
		return set.size();
	}

	public String getMappingByName(String name) {
		return (String) set.get(name);
	}

	public String getExactMappingByName(String name) {
		return (String) exactSet.get(name);
	}

	public String getMappingByIndex(int index) {
		return (String) set.get(indexedNames.elementAt(index));
	}

	public String getExactMappingByIndex(int index) {
		return (String) exactSet.get(indexedNames.elementAt(index));
	}

	public String getNameByIndex(int index) {
		return (String) indexedNames.elementAt(index);
	}

	public boolean getMaybeLiteralByIndex(int index) {
		return maybeLiteral.contains(indexedNames.elementAt(index));
	}

	public boolean getMaybeLiteralByName(String name) {
		return maybeLiteral.contains(name);
	}

	/**
	 * Builds a flat array of alternating type and column-name entries. Each variable adds VC name
	 * and VC3 name$RDFVTYP. A variable that may be a literal adds CL $RDFCLOB, VC $RDFLTYP and VC
	 * $RDFLANG as well. For example, x (maybe a literal) and y (not a literal) give 4 * 2 + 6 * 1
	 * = 14 entries.
	 */
	public String[] returnSignature() throws java.sql.SQLException {
		String[] sig = new String[4 * this.set.size() + 6
				* this.maybeLiteral.size()];
		int k = 0;
		for (int i = 0; i < this.set.size(); i++) {
			sig[k++] = "VC";
			sig[k++] = getNameByIndex(i);
			sig[k++] = "VC3";
			sig[k++] = getNameByIndex(i) + "$RDFVTYP";
			if (getMaybeLiteralByIndex(i)) {
				sig[k++] = "CL";
				sig[k++] = getNameByIndex(i) + "$RDFCLOB";
				sig[k++] = "VC";
				sig[k++] = getNameByIndex(i) + "$RDFLTYP";
				sig[k++] = "VC";
				sig[k++] = getNameByIndex(i) + "$RDFLANG";
			}
		}
		return sig;
	}

	/**
	 * For debugging.
	 */
	public String toString() {
		java.util.Iterator iter = this.set.keySet().iterator();
		String text = "";

		String key;
		String value;

		while (iter.hasNext()) {
			key = (String) iter.next();
			value = (String) this.set.get(key);
			text += key + " -> " + value + "\n";
		}

		for (int i = 0; i < this.indexedNames.size(); i++) {
			text += "[" + i + "] = " + this.indexedNames.elementAt(i) + "\n";
		}

		return text;
	}
}
