// Stand-in for the database driver's collection-type descriptor: it holds nothing.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
  private ArrayDescriptor() {
  }

  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    return new ArrayDescriptor();
  }
}
