// Stand-in for the database driver: connection, statement and result-set objects of the
// oracle.jdbc types, made as proxies over H2's. SQL goes through the dialect layer, PL/SQL
// through the routine dispatch, and errors come out with the server's codes.
package oracle.jdbc.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;
import oracle.sql.DATE;

public final class Wrappers {
  private Wrappers() {
  }

  /**
   * An OracleConnection over an H2 connection. A connection that is not owned (the one a
   * server routine runs on) is not closed by close().
   */
  public static OracleConnection connection(Connection h2, String user, boolean owned) {
    return proxy(OracleConnection.class, new Conn(h2, user, owned));
  }

  /** The H2 connection under a connection of the stand-in. */
  static Connection h2(Connection c) {
    if (Proxy.isProxyClass(c.getClass()) && Proxy.getInvocationHandler(c) instanceof Conn)
      return ((Conn) Proxy.getInvocationHandler(c)).h2;
    return c;
  }

  static String user(Connection c) {
    if (Proxy.isProxyClass(c.getClass()) && Proxy.getInvocationHandler(c) instanceof Conn)
      return ((Conn) Proxy.getInvocationHandler(c)).user;
    return "SA";
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, InvocationHandler h) {
    return (T) Proxy.newProxyInstance(Wrappers.class.getClassLoader(), new Class<?>[] {type}, h);
  }

  static Object call(Object target, Method m, Object[] args) throws SQLException {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw Errors.map(e.getCause());
    } catch (IllegalAccessException | IllegalArgumentException e) {
      throw new SQLException(e);
    }
  }

  static final class Conn implements InvocationHandler {
    final Connection h2;
    final String user;
    final boolean owned;
    OracleConnection self;

    Conn(Connection h2, String user, boolean owned) {
      this.h2 = h2;
      this.user = user;
      this.owned = owned;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      self = (OracleConnection) proxy;
      switch (m.getName()) {
        case "createStatement":
          return statement(self, (Statement) call(h2, m, args));
        case "prepareStatement":
        case "prepareCall":
          // Only the SQL text argument is used here, so any further arguments (result set type or
          // concurrency, generated-key requests, column indexes or names) are ignored, unlike the
          // Oracle driver, which honours them.
          return prepare((String) args[0]);
        case "getMetaData":
          DatabaseMetaData md = h2.getMetaData();
          return proxy(DatabaseMetaData.class, (p, mm, a) -> {
            switch (mm.getName()) {
              case "getUserName": return user;
              case "getConnection": return self;
              default: return call(md, mm, a);
            }
          });
        case "close":
          if (owned)
            h2.close();
          return null;
        case "unwrap":
          return ((Class<?>) args[0]).isInstance(proxy) ? proxy : call(h2, m, args);
        case "isWrapperFor":
          return ((Class<?>) args[0]).isInstance(proxy) || h2.isWrapperFor((Class<?>) args[0]);
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return "OracleConnection(stand-in) " + user;
        default:
          if (h2.isClosed() && !m.getName().equals("isClosed"))
            throw Errors.ora(17008, "Closed Connection");
          return call(h2, m, args);
      }
    }

    private Object prepare(String sql) throws SQLException {
      if (h2.isClosed())
        throw Errors.ora(17008, "Closed Connection");
      if (Plsql.isPlsql(sql))
        return Plsql.prepare(self, sql);
      java.util.List<String> branches = Dialect.insertAll(sql);
      if (branches != null)
        return multi(self, branches);
      String rewritten = Dialect.rewrite(sql);
      PreparedStatement ps;
      try {
        ps = rewritten.isEmpty() ? null : h2.prepareStatement(rewritten);
      } catch (SQLException e) {
        throw Errors.map(e);
      }
      return statement(self, ps);
    }
  }

  /** Several statements without binds run as one: the branches of a multi-table insert. */
  private static OracleCallableStatement multi(OracleConnection conn, java.util.List<String> sqls)
      throws SQLException {
    java.util.List<PreparedStatement> parts = new java.util.ArrayList<>();
    for (String s : sqls)
      parts.add(h2(conn).prepareStatement(s));
    return proxy(OracleCallableStatement.class, (p, m, a) -> {
      switch (m.getName()) {
        case "execute":
        case "executeUpdate":
        case "executeLargeUpdate":
          long n = 0;
          for (PreparedStatement ps : parts)
            n += (Long) call(ps, PreparedStatement.class.getMethod("executeLargeUpdate"), null);
          return m.getName().equals("execute") ? (Object) false
              : m.getReturnType() == long.class ? (Object) n : (Object) (int) n;
        case "close":
          for (PreparedStatement ps : parts)
            ps.close();
          return null;
        case "getConnection":
          return conn;
        case "equals":
          return p == a[0];
        case "hashCode":
          return System.identityHashCode(p);
        // Any other call is accepted and ignored here, including bind setters, addBatch,
        // executeQuery and getUpdateCount: it returns false for a boolean result, 0 for an int
        // result and null otherwise, unlike a statement of the Oracle driver, which acts on the
        // call.
        default:
          return m.getReturnType() == boolean.class ? (Object) false
              : m.getReturnType() == int.class ? (Object) 0 : null;
      }
    });
  }

  /** A statement; with a null target it accepts everything and does nothing. */
  static OracleCallableStatement statement(OracleConnection conn, Statement target) {
    return proxy(OracleCallableStatement.class, new Stmt(conn, target));
  }

  static final class Stmt implements InvocationHandler {
    final OracleConnection conn;
    final Statement target;

    Stmt(OracleConnection conn, Statement target) {
      this.conn = conn;
      this.target = target;
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      switch (name) {
        case "setExecuteBatch":
          return null;
        case "sendBatch":
          return 0; // every update runs when it is executed
        case "getConnection":
          return conn;
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "toString":
          return "OracleStatement(stand-in)";
        default:
      }
      if (target == null) {
        switch (name) {
          case "execute": return false;
          case "executeUpdate": return 0;
          case "getUpdateCount": return 0;
          case "isClosed": return false;
          default: return null;
        }
      }
      if (args != null && args.length > 0 && args[0] instanceof String
          && (name.startsWith("execute") || name.equals("addBatch")))
        return executeText(proxy, m, args);
      switch (name) {
        case "setDATE":
          DATE d = (DATE) args[1];
          ((PreparedStatement) target).setTimestamp((Integer) args[0],
              d == null ? null : d.timestampValue());
          return null;
        case "setClob":
        case "setObject":
          if (args[1] instanceof CLOB) {
            ((PreparedStatement) target).setString((Integer) args[0], ((CLOB) args[1]).stringValue());
            return null;
          }
          break;
        default:
      }
      Object r = call(target, m, args);
      if (r instanceof ResultSet)
        return resultSet((ResultSet) r, proxy);
      return r;
    }

    /** Statement.execute...(sql): the text goes through the dialect layer or the dispatch. */
    private Object executeText(Object proxy, Method m, Object[] args) throws SQLException {
      String sql = (String) args[0];
      if (Plsql.isPlsql(sql)) {
        try (Statement call = Plsql.prepare(conn, sql)) {
          ((PreparedStatement) call).execute();
        }
        return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
      }
      String rewritten = Dialect.rewrite(sql);
      if (rewritten.isEmpty())
        return m.getReturnType() == boolean.class ? (Object) false : (Object) 0;
      args[0] = rewritten;
      Object r = call(target, m, args);
      return r instanceof ResultSet ? resultSet((ResultSet) r, proxy) : r;
    }
  }

  static OracleResultSet resultSet(ResultSet rs, Object statement) {
    return proxy(OracleResultSet.class, (p, m, args) -> {
      switch (m.getName()) {
        case "getStatement":
          return statement;
        case "getClob":
          Clob c = (Clob) call(rs, m, args);
          return c == null ? null : new CLOB(c.getSubString(1, (int) c.length()));
        case "getDATE":
          Timestamp t = rs.getTimestamp((Integer) args[0]);
          return t == null ? null : new DATE(t);
        case "equals":
          return p == args[0];
        case "hashCode":
          return System.identityHashCode(p);
        default:
          return call(rs, m, args);
      }
    });
  }
}
