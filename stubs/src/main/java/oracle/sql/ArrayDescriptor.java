// Stand-in for the database driver's collection-type descriptor: it only keeps the type name.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
  private final String name;

  private ArrayDescriptor(String name) {
    this.name = name;
  }

  public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    return new ArrayDescriptor(name);
  }

  public String getName() {
    return name;
  }
}
