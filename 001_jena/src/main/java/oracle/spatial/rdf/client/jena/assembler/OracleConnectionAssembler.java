package oracle.spatial.rdf.client.jena.assembler;

import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.assembler.assemblers.AssemblerBase;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.util.graph.GraphUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OracleQueryProgressMonitor;
import oracle.spatial.rdf.client.jena.Parameters;
import oracle.spatial.rdf.client.jena.SimpleLog;

	/**
	 * OracleConnectionAssembler create an Oracle instance per Oracle connection assembler spec
	 * The spec may have a jdbcURL resource metadata; without it the OracleSemDS data source is used
	 */
	class OracleConnectionAssembler extends AssemblerBase {
		  static SimpleLog log = SimpleLog.getLog(OracleConnectionAssembler.class);

		  // Start monitor for queries
		  static private OracleQueryProgressMonitor m_oqpm = null; 
		  
		  static {
			  // Start monitor for queries
			  m_oqpm = OracleQueryProgressMonitor.getInstance();
			  // This runs once when the class is loaded, so a single monitor instance serves every
			  // connection this assembler opens.
			  m_oqpm.startMonitor();
		  }
		  
		  /**
		   * open:
		   * connection assembler spec may have jdbcURL, User and Password resource metadata
		   **/
		  @Override
		  public Oracle open(Assembler a, Resource root, Mode mode) {
			// There are two paths. A non-blank jdbcURL connects directly with the given user and
			// password, and otherwise the JNDI data source "OracleSemDS" is looked up.
			String jdbcURL = null;
			String user = null;
			String password = null;
			
			// Any failure while reading the spec, such as a value given twice, is thrown.
			try {
				String lParamAllowAP = System.getProperty("oracle.spatial.rdf.client.jena.allowAP");
				
				// Only the text "true", in any case, enables AP, and an unset property gives
				// false.
				boolean lAllowAP = "true".equalsIgnoreCase(lParamAllowAP);
				
				Parameters.getInstance().allowAP();
				Parameters.getInstance().setAllowAP(lAllowAP);
				
				log.debug("open: set allow AP to ", Boolean.toString(lAllowAP));
					    		
				jdbcURL = GraphUtils.getStringValue(root, OracleAssemblerVocab.pJDBC);
				user = GraphUtils.getStringValue(root, OracleAssemblerVocab.pUser);
				password = GraphUtils.getStringValue(root, OracleAssemblerVocab.pPassword);
			} catch (Exception e) {
				log.debug("open: ", e);
				throw new JenaException(e);
			}
			// The password is masked in the log.
			if (log.isDebugEnabled())
				log.debug("open: " + jdbcURL + " " + user + " ****");
			if (jdbcURL == null || jdbcURL.trim().length() == 0) {
				try {
					Oracle.setLocale();
			        InitialContext lContext = new InitialContext(); 
			        DataSource lDataSource = (DataSource) lContext.lookup("OracleSemDS");
			        Connection lConnection = lDataSource.getConnection();
			        try {
			 	        // Auto-commit is turned off on connections taken from the data source.
			 	        lConnection.setAutoCommit(false);
		    	    
			 	        if(lConnection instanceof OracleConnection)
				    	{
				    		return new Oracle((OracleConnection) lConnection);
				    	}
				    	else
				    	{
				    		throw new JenaException("open: the connection from the datasource is not of OracleConnection type");			    		
				    	}
			        } catch (RuntimeException | SQLException e) {
			        	// A connection that no Oracle takes is given back to the data source.
			        	lConnection.close();
			        	throw e;
			        }
				} catch (NamingException ne) {
					// A lookup or SQL failure is logged and thrown, as there is no jdbcURL to fall
					// back on.
					log.error("open: init data source ", ne);
					throw new JenaException(ne);
				} catch (SQLException sqle) {
					log.error("open: init data source ", sqle);
					throw new JenaException(sqle);
				}
			}
			
			Oracle.setLocale();
			return new Oracle(jdbcURL, user, password);
		  }
	}
