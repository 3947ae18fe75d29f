// Stand-in for the database server: tests of its SEM_MATCH table function, run as the client writes it.
package oracle.jdbc.standin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SemMatchTest {
  static Connection c;
  static long o1, b1, big;
  static final String P = "?s <http://ex/p> ?o . ", ONE = "?s <http://ex/p> <http://ex/o1> . ",
      RDFS = "sdo_rdf_rulebases('RDFS')", STATUS = "UPDATE MDSYS.RDF_RULES_INDEX_INFO SET STATUS=? WHERE INDEX_NAME='SMA_RI'";

  static long u(String s) throws SQLException {
    return s.startsWith("_:") ? Values.createBlank(c, s) : Values.createUri(c, "http://ex/" + s);
  }

  static long lit(String lex, String type, String lang) throws SQLException {
    return Values.createLiteral(c, lex, type == null ? null : Values.XSD + type, lang)[0];
  }

  static void link(String view, long... spo) throws SQLException {
    exec("INSERT INTO \"MDSYS\".\"" + view + "\" VALUES (?, ?, ?, ?)", spo[0], spo[1], spo[2], spo[2]);
  }

  static void exec(String sql, Object... binds) throws SQLException {
    try (PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      ps.execute();
    }
  }

  @BeforeClass
  public static void data() throws SQLException {
    c = DriverManager.getConnection("jdbc:oracle:thin:@x:1521:y", "scott", "tiger");
    for (String v : new String[] {"RDFM_SMA", "RDFM_SMB", "RDFI_SMA_RI", "RDFM_SMT"}) // tables in place of views
      exec("CREATE TABLE \"MDSYS\".\"" + v + "\" (START_NODE_ID NUMBER(38), P_VALUE_ID NUMBER(38),"
          + " END_NODE_ID NUMBER(38), CANON_END_NODE_ID NUMBER(38))");
    exec("CREATE VIEW \"MDSYS\".\"SEMU_SMV\" AS SELECT * FROM \"MDSYS\".\"RDFM_SMA\" UNION SELECT * FROM \"MDSYS\".\"RDFM_SMB\"");
    c.setAutoCommit(false); // the function reads the rows below uncommitted, on the same connection
    long s1 = u("s1"), s2 = u("s2"), p = u("p"), q = u("q"), name = u("name"), age = u("age");
    o1 = u("o1"); b1 = u("_:m7mb1");
    big = lit(String.join("", Collections.nCopies(1001, "ab\\\"c")), null, null);
    for (long[] t : new long[][] {{s1, p, o1}, {s1, p, b1}, {o1, name, lit("chat", null, null)},
        {b1, q, lit("it\\'s", null, "fr")}, {s2, q, o1}, {s1, age, lit("7", "int", null)},
        {s2, age, lit("3", "int", null)}, {u("s3"), name, big}})
      link("RDFM_SMA", t);
    link("RDFM_SMB", s1, p, o1);
    link("RDFI_SMA_RI", s2, p, o1);
    for (int i = 0; i < 150; i++)
      link("RDFM_SMT", u("t" + i), p, lit("" + i, "int", null));
    exec("INSERT INTO MDSYS.RDF_RULES_INDEX_INFO (OWNER, INDEX_NAME, STATUS, MODELS, RULEBASES)"
        + " VALUES ('SCOTT', 'SMA_RI', ?, 'SMA', 'RDFS')", "INCOMPLETE");
    exec("INSERT INTO MDSYS.SEM_VMODEL_DATASETS VALUES (?, ?, ?)", "SMV", "MODEL", "SMA");
  }

  /** The rows of a query, sorted, columns '|'-joined. */
  static List<String> rows(String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          sb.append(i > 1 ? "|" : "").append(rs.getString(i));
        rows.add(sb.toString());
      }
    }
    Collections.sort(rows);
    return rows;
  }

  static String sm(String pattern, String models, String rbs, String idx, String opts) {
    return "table(sem_match(' { " + pattern + " } ', sdo_rdf_models(" + models + ") , " + rbs + " , null , null , "
        + idx + ",'" + opts + "'  ) )";
  }

  static List<String> q(String cols, String pattern, String... args) throws SQLException {
    return rows("select " + cols + " from " + (args.length == 0 ? sm(pattern, "'SMA'", "null", "NULL", " ")
        : sm(pattern, args[0], args[1], args[2], args[3])));
  }

  static void fails(int code, Callable<?> run) throws Exception {
    try {
      run.call();
      fail("no error " + code);
    } catch (SQLException e) {
      assertEquals(e.getMessage(), code, e.getErrorCode());
    }
  }

  @Test
  public void bgpOptionalUnionFilter() throws SQLException {
    String hb = "decode(%1$s$RDFVTYP, 'BLN', ('_:'||substr(%1$s,instr(%1$s,'m',4)+1)), %1$s)  %1$s";
    assertEquals(asList("BLN|null|null|null|_:b1|URI|http://ex/s1", "URI|null|null|null|http://ex/o1|URI|http://ex/s1"),
        rows("select  inner.* from ( select  o$RDFVTYP,o$RDFLTYP,o$RDFLANG, o$RDFCLOB," + String.format(hb, "o")
            + " , s$RDFVTYP," + String.format(hb, "s") + "  from " + sm(P + " ", "'SMA'", "null", "NULL", " ") + " ) inner "));
    assertEquals(asList("BLN|_:m7mb1|" + b1, "URI|http://ex/o1|" + o1), q("o$RDFVTYP, o, o$RDFVID", P));
    assertEquals(asList("_:m7mb1|null|null|null|null|null|null", "http://ex/o1|LIT|chat|null|null|null|" + lit("chat", null, null)),
        q("o, n$RDFVTYP, n, n$RDFLTYP, n$RDFLANG, n$RDFCLOB, n$RDFVID", P + " OPTIONAL { ?o <http://ex/name> ?n .  } "));
    assertEquals(asList("_:m7mb1", "http://ex/s1", "http://ex/s2"), q("distinct s", " { " + P + " } UNION { ?s <http://ex/q> ?o .  } "));
    assertEquals(asList("http://ex/s1|7|" + Values.XSD + "int"), q("s, a, a$RDFLTYP", "?s <http://ex/age> ?a .  FILTER (( ?a > 5 ) ) "));
    assertEquals(asList("http://ex/s1"), q("s", "?s <http://ex/age> ?a .  FILTER (( ?a > \"5\"^^xsd:int ) && ( str(?s) != \"x\" ) ) "));
    assertEquals(asList("http://ex/o1"), q("s", "?s <http://ex/name> ?n .  FILTER (( ?n != \"x\" ) && regex(?n, \"^c\") ) "));
  }

  @Test
  public void literalsAndBlankConstants() throws SQLException {
    assertEquals(asList("BLN|_:m7mb1"), q("x$RDFVTYP, x", "?x <http://ex/q> \"it\\'||chr(39)||'s\"@fr . "));
    assertEquals(asList("LIT|it\\'s|fr|null"), q("l$RDFVTYP, l, l$RDFLANG, l$RDFLTYP", "<_:m7mb1> <http://ex/q> ?l ."));
    assertEquals(asList("http://ex/s1"), q("s", "?s <http://ex/age> \"07\"^^xsd:int ."));
    String clob = String.join("", Collections.nCopies(1001, "ab\\\"c"));
    assertEquals(asList("null|" + clob + "|" + big), q("n, n$RDFCLOB, n$RDFVID", "<http://ex/s3> <http://ex/name> ?n ."));
  }

  @Test
  public void duplicatesAndVirtualModels() throws SQLException {
    assertEquals(asList("http://ex/s1"), q("s", ONE, "'SMA','SMB'", "null", "NULL", " "));
    assertEquals(asList("http://ex/s1", "http://ex/s1"), q("s", ONE, "'SMA','SMB'", "null", "NULL", " ALLOW_DUP=T USE_CID=T "));
    assertEquals(asList("http://ex/s1"), q("s", ONE, "'SMV'", "null", "'INCOMPLETE'", " "));
  }

  @Test
  public void entailmentStatus() throws Exception {
    fails(13199, () -> q("s", ONE, "'SMA'", RDFS, "NULL", " "));
    fails(13199, () -> q("s", ONE, "'SMA'", "sdo_rdf_rulebases('OWLPRIME')", "'INVALID'", " "));
    assertEquals(asList("http://ex/s1", "http://ex/s2"), q("s", ONE, "'SMA'", RDFS, "'INCOMPLETE'", " "));
    assertEquals(asList("http://ex/s2"), q("s", ONE, "'SMA'", RDFS, "'INVALID'",
        "  HINT0={ LEADING(t0 )  USE_NL(?s) }  ALLOW_DUP=T  INF_ONLY=T  REWRITE=F "));
    exec(STATUS, "INVALID");
    fails(13199, () -> q("s", ONE, "'SMA'", RDFS, "'INCOMPLETE'", " "));
    assertEquals(2, q("s", ONE, "'SMA'", RDFS, "'INVALID'", " ").size());
    exec(STATUS, "VALID");
    assertEquals(2, q("s", ONE, "'SMA'", RDFS, "NULL", " ").size());
    exec(STATUS, "INCOMPLETE");
  }

  @Test
  public void errorsTimeoutAndCancel() throws Exception {
    fails(29532, () -> q("s", "?s <http://ex/p ?o ."));
    fails(942, () -> q("s", P, "'NOPE'", "null", "NULL", " "));
    try (PreparedStatement ps = c.prepareStatement("select count(1) from " + sm("?a <http://ex/p> ?x . ?b <http://ex/p> ?y ."
        + " ?c <http://ex/p> ?z . FILTER (( ?x + ?y + ?z < 0 ) )", "'SMT'", "null", "NULL", " "))) {
      ps.setQueryTimeout(1);
      fails(1013, ps::executeQuery);
      ps.setQueryTimeout(0);
      Executors.newSingleThreadScheduledExecutor().schedule(() -> { ps.cancel(); return null; }, 300, TimeUnit.MILLISECONDS);
      fails(1013, ps::executeQuery);
    }
  }
}
