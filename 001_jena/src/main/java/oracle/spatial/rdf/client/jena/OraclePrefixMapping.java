/*
 * Keeps a Jena prefix mapping mirrored in a database table of prefix and namespace rows. The
 * constructor loads existing rows into memory, and reads are served from memory only. setNsPrefix
 * and removeNsPrefix first rewrite the table row and then change memory, doing the latter even
 * when the SQL fails, which is only logged.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.shared.impl.PrefixMappingImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class OraclePrefixMapping extends PrefixMappingImpl {
	static SimpleLog log = SimpleLog.getLog(OraclePrefixMapping.class);
        /**
         * Compared with SQLException.getErrorCode() so that createTable and dropTable can ignore
         * the already-exists and missing-table cases.
         */
        private static final int ORA_NAME_IN_USE_BY_EXISTING_OBJECT = 955;
        private static final int TABLE_OR_VIEW_DOES_NOT_EXIST = 942;
	private Oracle oracle;
        private String tableName;
	
	OraclePrefixMapping(Oracle oracle, String tableName) {
		this.oracle = oracle;
                this.tableName = tableName;
		ensureInitialized();
	}

	void createTable() throws SQLException {
		try {
			oracle.executeUpdate("CREATE TABLE " + tableName
					+ "( prefix VARCHAR2(50), namespace VARCHAR2(4000))");
		} catch (SQLException e) {
			// Error 955 means the table already exists, so calling this again is harmless. Any
			// other error is thrown.
			if (e.getErrorCode() == ORA_NAME_IN_USE_BY_EXISTING_OBJECT) {
				// already exists
				log.debug("Namespace table already exists: " + tableName, e);
			} else {
				throw e;
			}
		}

	}
	
	void dropTable() throws SQLException {
		try {
			oracle.executeUpdate("DROP TABLE " + tableName);
		} catch (SQLException e) {
			// Dropping a missing table is ignored, so dropTable can be called repeatedly.
			if (e.getErrorCode() == TABLE_OR_VIEW_DOES_NOT_EXIST) {
				// does not exist, nothing to drop
			} else {
				throw e;
			}
		}
	}
	
	void ensureInitialized() {
	    log.debug("ensureInitialized: start");
            try {
                // SELECT * relies on the column order from createTable: column 1 is the prefix,
                // column 2 the namespace.
                ResultSet rs = oracle.executeQuery("SELECT * from " + tableName);
                while (rs.next()) {
                    String prefix = rs.getString(1);
                    if (null == prefix) {
                        // Oracle stores an empty VARCHAR2 as NULL, so a NULL prefix is read back
                        // as the empty default prefix.
                        prefix = "";
                    }
                    String namespace = rs.getString(2);
                    super.set(prefix, namespace);    //updates the in-memory mapping only, without writing to the table
		    if (log.isDebugEnabled())
			log.debug("ensureInitialized: set prefix=" + prefix + " => " + namespace);
                }
		rs.getStatement().close();
            } catch (SQLException e) {
		// A failed read, for example against a missing table, leaves any rows already loaded in
		// memory and only logs.
		log.debug("Could not initialize namespace prefixes from database table (probably does not exist)", tableName);
            }
	    log.debug("ensureInitialized: done");
	}
	
        @Override	
	public Map getNsPrefixMap(){
		return super.getNsPrefixMap();
	}
	
        @Override
	public String getNsPrefixURI(String prefix) {
		return super.getNsPrefixURI(prefix) ;
	}

        @Override
	public String getNsURIPrefix(String uri) {
		return super.getNsURIPrefix(uri);
	}

        @Override
	public PrefixMapping removeNsPrefix(String prefix) {
            try {
                setNamespacePrefix(prefix, null);
            } catch (SQLException e) {
                log.warn("Could not remove namespace prefix " + prefix, e);
            }		
            super.removeNsPrefix(prefix);
            return this;
	}

        private synchronized void setNamespacePrefix (final String prefix, final String namespace) throws SQLException {
            // nvl turns NULL on both sides into the same literal, so the empty prefix, stored as
            // NULL, still matches; plain equality never matches NULL.
            oracle.executeSQL("DELETE from " + tableName + " where nvl(prefix,' 1: ')=nvl(?, ' 1: ')", prefix);
            // A null namespace only deletes, which is how removeNsPrefix drops the row.
            if (namespace != null) {
                oracle.executeSQL("INSERT INTO " + tableName + " VALUES(?,?) ", prefix, namespace);
            } 
        } 
        
        @Override
	public PrefixMapping setNsPrefix(String prefix, String uri) {
            try {
                setNamespacePrefix(prefix, uri);
            } catch (SQLException e) {
                log.warn("Could not set namespace prefix " + prefix, e);
            }
		super.setNsPrefix(prefix, uri);
		return this;
	}
	
}
