// Stand-in for the database driver's object value: a plain holder of its attributes.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class STRUCT extends Datum {
  private final Object[] attributes;

  public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException {
    this.attributes = attributes;
  }

  public Object[] getAttributes() throws SQLException {
    return attributes;
  }
}
