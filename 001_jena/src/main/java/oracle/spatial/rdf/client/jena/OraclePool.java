/*
 * Builds a JDBC DataSource in one of three ways and hands out Oracle wrappers over its connections
 * through getOracle. The source is either a given OracleDataSource, a UCP pool configured by
 * reflection, or a caching OracleDataSource. Every constructor, once ds is set, borrows one
 * connection to install helper functions with OracleUtils.addHelperFunctions. Any failure there is
 * logged and rethrown as JenaException, so a successfully constructed pool has had that setup
 * done.
 */
package oracle.spatial.rdf.client.jena;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

public class OraclePool{
    private DataSource ds;
    
    static SimpleLog log = SimpleLog.getLog(OraclePool.class);

    public OraclePool(OracleDataSource olds){
	ds=olds;
	  try{
	      addHelperFunctions();
	  }catch(Throwable t){
	      log.debug("Oracle: constructor ",t);
	      throw new com.hp.hpl.jena.shared.JenaException(t);
	  }
    }

    /**
     Create an OraclePool (essentially a DataSource) for making connections 
     to Oracle data.  When <code>useUCP</code> is true, the pool is built
     through the oracle.ucp.jdbc PoolDataSourceFactory and PoolDataSource
     classes, which must be present for this class to work in this mode.
     When false, an OracleDataSource with connection caching is used.
    */
    public OraclePool(String url, String user, String password, boolean useUCP, String poolName){
	if (useUCP) {
	    try {
		// Looking the UCP classes up by name keeps this class free of a compile-time UCP
		// dependency; a missing class, like any reflection failure below, ends up as a
		// RuntimeException.
		Class poolClass = Class.forName("oracle.ucp.jdbc.PoolDataSource");
		Class poolFactoryClass = Class.forName("oracle.ucp.jdbc.PoolDataSourceFactory");

		// PoolDataSourceFactory.getPoolDataSource()
		Method poolDataSourceGetter = poolFactoryClass.getDeclaredMethod("getPoolDataSource");
		// Both nulls mean a static method called with no arguments.
		Object poolDS = poolDataSourceGetter.invoke(null, null);

		//PoolDataSource.setConnectionFactoryClassName(java.lang.String)
		Class paramTypes[] = new Class[1];
		paramTypes[0] = String.class;
		Method setConnectionFactoryClassNameMethod = poolClass.getDeclaredMethod("setConnectionFactoryClassName", paramTypes);
		setConnectionFactoryClassNameMethod.invoke(poolDS, "oracle.jdbc.pool.OracleDataSource");

		// setConnectionPoolName(java.lang.String)
		Method setConnectionPoolNameMethod = poolClass.getDeclaredMethod("setConnectionPoolName", paramTypes);
		setConnectionPoolNameMethod.invoke(poolDS, poolName);

		// setURL(java.lang.String)
		Method setURLMethod = poolClass.getDeclaredMethod("setURL", paramTypes);
		setURLMethod.invoke(poolDS, url);

		// setUser(java.lang.String)
		Method setUserMethod = poolClass.getDeclaredMethod("setUser", paramTypes);
		setUserMethod.invoke(poolDS, user);

		// setPassword(java.lang.String)
		Method setPasswordMethod = poolClass.getDeclaredMethod("setPassword", paramTypes);
		setPasswordMethod.invoke(poolDS, password);

		// The pool object must implement DataSource; if it does not, the ClassCastException is
		// caught below like the other failures.
		ds = (DataSource)poolDS;
	    }
	    catch (Exception e) {
		throw new RuntimeException("OraclePool Constructor using UCP:", e);
	    }
	}
	else {
	    try{
		OracleDataSource olds = new OracleDataSource();
		olds.setURL(url);
		olds.setUser(user);
		olds.setPassword(password);
		// Caching lets repeated getConnection calls reuse physical connections.
		olds.setConnectionCachingEnabled(true);
		ds = olds;
	    }catch(SQLException e){
		throw new RuntimeException("OraclePool Constructor:", e);
	    }
	}
	try{
	    addHelperFunctions();
	}catch(Throwable t){
	    log.debug("Oracle: constructor ",t);
	    throw new com.hp.hpl.jena.shared.JenaException(t);
	}
    }

    /**
     * Same as the UCP-capable constructor with useUCP false; poolName is not read on that path.
     */
    public OraclePool(String url, String user, String password){
	this(url, user, password, false, null);
    }

    public OraclePool(String url, String user, String password, Properties cacheProps, String cacheName){
	log.debug("OraclePool: constructor");
	try{
	    OracleDataSource olds = new OracleDataSource();
	    olds.setURL(url);
	    olds.setUser(user);
	    olds.setPassword(password);
	    olds.setConnectionCachingEnabled(true);
	    // The caller's properties and name configure the connection cache enabled on the line
	    // before.
	    olds.setConnectionCacheProperties(cacheProps);
	    olds.setConnectionCacheName(cacheName);
	    ds = olds;
	}catch(SQLException e){
	    throw new RuntimeException("OraclePool Constructor:", e);
	}
	try{
	    addHelperFunctions();
	}catch(Throwable t){
	    log.debug("Oracle: constructor ",t);
	    throw new com.hp.hpl.jena.shared.JenaException(t);
	}
    }

    // sets the helper functions up through a connection of ds and gives it back, also on failure
    private void addHelperFunctions() throws ConnectionSetupException, SQLException {
	Oracle oracle = getOracle();
	try {
	    OracleUtils.addHelperFunctions(oracle);
	} finally {
	    oracle.dispose();
	}
    }

    /**
     * Synchronized, so concurrent callers take connections from ds one at a time. Each call
     * returns a new Oracle owning a fresh connection; SQL errors and a null connection both
     * surface as ConnectionSetupException.
     */
    public synchronized  Oracle getOracle()throws ConnectionSetupException{
	if (null == ds){
	    throw new RuntimeException("OraclePool: DataSource not initialized! ");
	}
	OracleConnection c = null;
	try{
	    if (log.isDebugEnabled())
            	log.debug("OraclePool: getting a connection from the datasource");

            // The cast requires connections from ds to implement OracleConnection; a
            // ClassCastException is not caught here.
            if (null == (c = (OracleConnection)ds.getConnection()) ){
            	throw new ConnectionSetupException("Get a NULL connection from the datasource");
            }
	    return new Oracle(c);
	}catch(SQLException e){
	    throw new ConnectionSetupException("OraclePool error getting exception: ",e);
	}
    }    
}
