/*
 * Maps Jena's transaction calls onto the JDBC connection obtained from an Oracle object. begin
 * turns auto-commit off, and commit and abort call commit and rollback on the connection. Each of
 * these three logs any SQLException and rethrows it as a JenaException. executeInTransaction
 * chains them: it begins, takes a savepoint, runs the command and commits, and on any throwable
 * rolls back to that savepoint. abort, commit and executeInTransaction synchronize on the handler;
 * begin does not.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.impl.TransactionHandlerBase;
import com.hp.hpl.jena.shared.Command;
import com.hp.hpl.jena.shared.JenaException;

import java.sql.SQLException;
import java.sql.Savepoint;

public class OracleTransactionHandler extends TransactionHandlerBase
{
    static SimpleLog            _log        = SimpleLog
                                                    .getLog(OracleTransactionHandler.class);
    /**
     * Every operation fetches the connection afresh through getConnection, so all of them act on
     * whatever connection that returns.
     */
    private Oracle oracle;
    
    public OracleTransactionHandler(Oracle oracle)
    {
        this.oracle = oracle;
    }
 
    @Override
    public boolean transactionsSupported()
    {
        return true;
    }
    
    @Override
    public void begin()
    {
        _log.debug("begin: start");
        try
        {
            // Only disables auto-commit so later statements wait for commit or abort; nothing here
            // turns it back on, so auto-commit stays off after commit.
            this.oracle.getConnection().setAutoCommit(false);
        } catch (SQLException e)
        {
            _log.error("begin: ", e);
            throw new JenaException(e);
        }
    }
    
    @Override
    public synchronized void abort()
    {
        _log.debug("abort: start");
        try
        {
            // Rolls back the whole transaction, not just to a savepoint.
            this.oracle.getConnection().rollback();
        } catch (SQLException e)
        {
            _log.error("abort: ", e);
            throw new JenaException(e);
        }
    }
    
    @Override
    public synchronized void commit()
    {
        _log.debug("commit: start");
        try
        {
            this.oracle.getConnection().commit();
        } catch (SQLException e)
        {
            _log.error("commit: ", e);
            throw new JenaException(e);
        }
    }
    
    @Override
    public synchronized Object executeInTransaction(Command cmd)
    {
        if(_log.isDebugEnabled())
        {
            _log.debug("executeInTransaction: starts with command ", cmd.toString());
        }
        
        Savepoint sp = null;
        try
        {
            begin();
            // Taken after begin, so the savepoint lies inside a transaction with auto-commit off.
            sp = this.oracle.getConnection().setSavepoint();
            try{
                Object resultObject = cmd.execute();
                // Inside the inner try, so a failing commit also rolls back to the savepoint.
                commit();
                
                return resultObject;
            }
            catch (Throwable t)
            {
                // Any throwable, including a failed commit, rolls back to the savepoint and is
                // rethrown wrapped as a JenaException, with a failed rollback added to it.
                try
                {
                    this.oracle.getConnection().rollback(sp);
                } catch (SQLException e)
                {
                    // A failed rollback is attached to the original throwable as a suppressed
                    // exception.
                    t.addSuppressed(e);
                }
                
                throw new JenaException(t);
            }
        }catch(JenaException je)
        {
            // The JenaException from the inner catch, and one thrown by begin, pass through
            // unchanged instead of being wrapped again.
            throw je;
        }
        catch (SQLException e)
        {
            // Errors from setSavepoint arrive here.
            throw new JenaException(e);
        }
    }

}
