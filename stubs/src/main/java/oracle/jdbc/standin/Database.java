// Stand-in for the database server: one in-memory H2 database named MDSYS per JVM, its
// schema created on first connect, and the connection a server routine runs on (kprb). NULLs
// sort as on the server: last in ascending order, first in descending order.
package oracle.jdbc.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

public final class Database {
  static final String H2_URL =
      "jdbc:h2:mem:MDSYS;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=INNER;DEFAULT_NULL_ORDERING=HIGH";

  private static boolean created = false;

  /** Connections on which a routine of the server runs right now, innermost last. */
  private static final ThreadLocal<Deque<Connection>> RUNNING =
      ThreadLocal.withInitial(ArrayDeque::new);

  private Database() {
  }

  /** Opens a session of the database for the given user (any name and password are accepted). */
  public static Connection open(String user) throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", "SA");
    info.setProperty("password", "");
    Connection h2 = new org.h2.Driver().connect(H2_URL, info);
    synchronized (Database.class) {
      if (!created) {
        runScript(h2, "schema.sql");
        SqlFunctions.register(h2);
        Routines.register(h2);
        created = true;
      }
    }
    String name = user == null || user.isEmpty() ? "SA" : user.toUpperCase();
    return Wrappers.connection(h2, name, true);
  }

  /** The connection of jdbc:oracle:kprb: the one the routine running on this thread uses. */
  public static Connection running() throws SQLException {
    Connection c = RUNNING.get().peekLast();
    if (c == null)
      throw Errors.ora(17002, "no default connection: no server routine is running");
    return c;
  }

  /** A routine starts running on the session of c; kprb hands out that session, not closable. */
  static void enter(Connection c) {
    RUNNING.get().addLast(Wrappers.connection(Wrappers.h2(c), Wrappers.user(c), false));
  }

  static void leave() {
    RUNNING.get().removeLast();
  }

  static void runScript(Connection c, String resource) throws SQLException {
    String text;
    try (InputStream in = Database.class.getResourceAsStream(resource)) {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new SQLException("cannot read " + resource, e);
    }
    try (Statement st = c.createStatement()) {
      for (String sql : text.replaceAll("(?m)^--.*$", "").split(";\\s*\n"))
        if (!sql.trim().isEmpty())
          st.execute(sql);
    }
  }
}
