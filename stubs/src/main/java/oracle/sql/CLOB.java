// Stand-in for the database driver's CLOB: the character data held in memory. The stand-in's
// statements bind it as a string; its result sets hand out column CLOBs in this form.
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Keeps the character data in a local in-memory buffer instead of a database locator, so reads,
 * writes and truncation only change that buffer.
 */
public class CLOB extends Datum implements Clob {
  public static final int DURATION_SESSION = 10;

  private final StringBuilder text = new StringBuilder();
  private boolean open = false;
  private boolean freed = false;

  public CLOB(String value) {
    if (value != null)
      text.append(value);
  }

  /**
   * Ignores the connection, cache flag and duration that the driver uses to allocate a temporary
   * LOB in the database, and returns empty text.
   */
  public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
    return new CLOB(null);
  }

  public void freeTemporary() throws SQLException {
    freed = true;
    text.setLength(0);
  }

  public boolean isOpen() throws SQLException {
    return open;
  }

  public void close() throws SQLException {
    open = false;
  }

  public String stringValue() {
    return text.toString();
  }

  public long length() throws SQLException {
    return text.length();
  }

  public String getSubString(long pos, int length) throws SQLException {
    int from = (int) pos - 1;
    if (from < 0 || from > text.length())
      throw new SQLException("Invalid position " + pos, "22003", 17068);
    return text.substring(from, Math.min(text.length(), from + Math.max(0, length)));
  }

  public Reader getCharacterStream() throws SQLException {
    return new StringReader(text.toString());
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    return new StringReader(getSubString(pos, (int) length));
  }

  /**
   * The driver's CLOB provides ASCII and character streams here and in the two stream setters
   * below; this stub throws instead.
   */
  public InputStream getAsciiStream() throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public long position(String searchstr, long start) throws SQLException {
    int i = text.indexOf(searchstr, (int) start - 1);
    return i < 0 ? -1 : i + 1;
  }

  public long position(Clob searchstr, long start) throws SQLException {
    return position(searchstr.getSubString(1, (int) searchstr.length()), start);
  }

  public int setString(long pos, String str) throws SQLException {
    int from = (int) pos - 1;
    if (from > text.length())
      throw new SQLException("Invalid position " + pos, "22003", 17068);
    int end = Math.min(text.length(), from + str.length());
    text.replace(from, end, str);
    return str.length();
  }

  public int setString(long pos, String str, int offset, int len) throws SQLException {
    return setString(pos, str.substring(offset, offset + len));
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public Writer setCharacterStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException();
  }

  public void truncate(long len) throws SQLException {
    text.setLength((int) len);
  }

  public void free() throws SQLException {
    freeTemporary();
  }
}
