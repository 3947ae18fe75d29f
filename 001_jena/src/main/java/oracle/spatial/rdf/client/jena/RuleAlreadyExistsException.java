/*
 * Checked SQLException subtype that carries only a message string.
 */
package oracle.spatial.rdf.client.jena;

import java.sql.SQLException;

public class RuleAlreadyExistsException extends SQLException
{
    public RuleAlreadyExistsException(String s)
    {
        super(s);
    }
}
