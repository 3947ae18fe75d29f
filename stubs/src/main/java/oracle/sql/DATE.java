// Stand-in for the database driver's DATE value: a plain holder of a java.sql.Timestamp.
package oracle.sql;

import java.sql.Timestamp;

public class DATE extends Datum {
  private final Timestamp value;

  public DATE(Timestamp value) {
    this.value = value;
  }

  public Timestamp timestampValue() {
    return value;
  }

  public String stringValue() {
    return value == null ? null : value.toString();
  }
}
