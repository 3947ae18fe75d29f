// Stand-in for the database driver's object-type descriptor: it holds nothing.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor {
  private StructDescriptor() {
  }

  public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    return new StructDescriptor();
  }
}
