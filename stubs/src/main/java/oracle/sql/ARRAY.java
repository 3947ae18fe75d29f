// Stand-in for the database driver's collection value: a plain holder of a Java array
// (String[], long[], int[] or Datum[]).
package oracle.sql;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Keeps the given Java array as is and ignores the descriptor and connection, which the driver's
 * ARRAY uses to convert and type the elements.
 */
public class ARRAY extends Datum {
  private final Object elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException {
    this.elements = elements;
  }

  public int length() {
    return elements == null ? 0 : Array.getLength(elements);
  }

  public Object getArray() throws SQLException {
    if (elements == null || elements instanceof Object[])
      return elements;
    String[] out = new String[length()];
    for (int i = 0; i < out.length; i++)
      out[i] = String.valueOf(Array.get(elements, i));
    return out;
  }

  public int[] getIntArray() throws SQLException {
    int[] out = new int[length()];
    for (int i = 0; i < out.length; i++)
      out[i] = ((Number) number(i)).intValue();
    return out;
  }

  public long[] getLongArray() throws SQLException {
    long[] out = new long[length()];
    for (int i = 0; i < out.length; i++)
      out[i] = ((Number) number(i)).longValue();
    return out;
  }

  public Datum[] getOracleArray() throws SQLException {
    Datum[] out = new Datum[length()];
    for (int i = 0; i < out.length; i++)
      out[i] = (Datum) Array.get(elements, i);
    return out;
  }

  private Object number(int i) {
    Object o = Array.get(elements, i);
    return o instanceof String ? Long.valueOf((String) o) : o;
  }
}
