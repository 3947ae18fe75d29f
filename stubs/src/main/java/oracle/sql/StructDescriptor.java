// Stand-in for the database driver's object-type descriptor: it only keeps the type name.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor {
  private final String name;

  private StructDescriptor(String name) {
    this.name = name;
  }

  public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
    return new StructDescriptor(name);
  }

  public String getName() {
    return name;
  }
}
