// Stand-in for the database driver's object value: a plain holder of its type and attributes.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class STRUCT extends Datum {
  private final StructDescriptor descriptor;
  private final Object[] attributes;

  public STRUCT(StructDescriptor descriptor, Connection conn, Object[] attributes) throws SQLException {
    this.descriptor = descriptor;
    this.attributes = attributes;
  }

  public StructDescriptor getDescriptor() {
    return descriptor;
  }

  public Object[] getAttributes() throws SQLException {
    return attributes;
  }
}
