// Stand-in for the database server: tests of its dialect layer (Dialect, SqlFunctions) on H2.
package oracle.jdbc.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.h2.tools.SimpleResultSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DialectTest {
  static Connection c;

  @BeforeClass
  public static void open() throws SQLException {
    c = DriverManager.getConnection("jdbc:h2:mem:DIALECT_TEST;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=INNER",
        "SA", "");
    c.setAutoCommit(false);
    SqlFunctions.register(c);
    SqlFunctions.register(c); // repeatable
  }

  @AfterClass
  public static void close() throws SQLException {
    c.close();
  }

  /** Rewrites and runs a statement; returns its rows as sorted "a|b" strings, or the update count. */
  static List<String> run(String sql, Object... binds) throws SQLException {
    String h2 = Dialect.rewrite(sql);
    assertTrue(sql, !h2.isEmpty());
    try (PreparedStatement ps = c.prepareStatement(h2)) {
      for (int i = 0; i < binds.length; i++)
        ps.setObject(i + 1, binds[i]);
      if (!ps.execute())
        return Collections.singletonList("#" + ps.getUpdateCount());
      List<String> rows = new ArrayList<>();
      try (ResultSet rs = ps.getResultSet()) {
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
  }

  static List<String> rows(String... r) {
    return Arrays.asList(r);
  }

  @Test
  public void ignoredStatements() {
    for (String s : new String[] {"ALTER SESSION FORCE PARALLEL QUERY PARALLEL 4",
        "alter session set \"_with_subquery\"=INLINE", "grant ALL on RDFB_FAM to mdsys with grant option",
        "grant INSERT on \"FAM_TPL\" to mdsys with grant option", "lock table \"FAM_TPL\" in exclusive mode nowait",
        "CREATE INDEX FAM_triple_idx ON \"FAM_TPL\"( to_char(\"TRIPLE\".rdf_m_id, 'FMXXXXXXXXXXXXXXXX') ||'_'||"
            + "   to_char(\"TRIPLE\".rdf_c_id, 'FMXXXXXXXXXXXXXXXX') ) parallel 4 NOLOGGING",
        "CREATE INDEX FAM_triple_idx ON FAM_TPL(TRIPLE.rdf_t_id) NOLOGGING", "DROP INDEX FAM_triple_idx "})
      assertEquals(s, "", Dialect.rewrite(s));
    assertEquals("DROP INDEX other_idx", Dialect.rewrite("DROP INDEX other_idx"));
  }

  @Test
  public void storageClausesBindsUniqueRowid() throws SQLException {
    String t = "oracle_orardf_query_mgt_tab";
    assertEquals("CREATE TABLE FAM_TPL(triple SDO_RDF_TRIPLE_S)",
        Dialect.rewrite("CREATE TABLE FAM_TPL(triple SDO_RDF_TRIPLE_S) COMPRESS nologging"));
    run("CREATE TABLE " + t + " (QID NUMBER, CREATION_TIME DATE) compress nologging");
    run("CREATE INDEX " + t + "_idx ON " + t + "(CREATION_TIME) nologging");
    run("INSERT INTO " + t + "(QID, CREATION_TIME) VALUES(?,SYSDATE)", 77);
    run("INSERT INTO " + t + "(QID, CREATION_TIME) VALUES(?,SYSDATE)", 78);
    List<String> r = run("select qid, rowid from " + t + " where creation_time > sysdate - 10/1440 for update nowait");
    assertEquals(2, r.size());
    assertEquals(rows("#1"), run("delete from " + t + " where rowid=?", r.get(0).split("\\|")[1]));
    assertEquals(rows("78"), run("select qid from " + t));
    // temporary staging table keeps its rows over commits
    run("CREATE GLOBAL TEMPORARY TABLE RDFC_FAM(   s varchar2(4000),   p varchar2(4000),   o clob) ON COMMIT PRESERVE ROWS ");
    run("INSERT INTO RDFC_FAM (s,p,o) VALUES (?, ?, ?) ", "<http://ex/s>", "<http://ex/p>", "\"x\"");
    c.commit();
    assertEquals(rows("<http://ex/s>"), run("select s from RDFC_FAM"));
    // :1 binds (not inside literals), SELECT unique after a hint
    run("CREATE TABLE FAM_NS( prefix VARCHAR2(50), namespace VARCHAR2(4000))");
    run("INSERT INTO FAM_NS VALUES(?,?) ", "foaf", "http://xmlns.com/foaf/0.1/");
    run("INSERT INTO FAM_NS VALUES(?,?) ", "foaf", "http://xmlns.com/foaf/0.1/");
    assertEquals(rows("foaf|: 1:"), run("SELECT prefix, ': 1:' FROM FAM_NS WHERE prefix=:1 AND ROWNUM = 1", "foaf"));
    assertEquals(rows("1"), run("SELECT count(1) FROM (SELECT /*+ INDEX_SS(t0 X) */  unique t0.prefix p "
        + "FROM (select prefix from FAM_NS) t0 WHERE t0.prefix = :1 ) inner ", "foaf"));
    assertEquals(rows("#2"), run("DELETE from FAM_NS where nvl(prefix,' 1: ')=nvl(?, ' 1: ')", "foaf"));
  }

  @Test
  public void functions() throws SQLException {
    assertEquals(rows("12.5|null"), run("select to_number(' 12.5'), to_number(null) from dual"));
    assertEquals(rows("5|2|0|3|0|5"), run("select instr('abcabc','b',-1,1), instr('abcabc','b',-1,2), "
        + "instr('abcabc','b',-3,2), instr('abcabc','c',1,1), instr('abcabc','b',0,1), instr('abcabc','b', 3) from dual"));
    assertEquals(Integer.valueOf(5), SqlFunctions.instr("abcabc", "bc", -1, 1));
    assertEquals(Integer.valueOf(2), SqlFunctions.instr("aaaa", "aa", 1, 2));
    assertEquals(null, SqlFunctions.instr("abc", null, 1, 1));
    assertTrue(Dialect.rewrite("select instr(a, 'm', 4) from dual").contains("instr(a, 'm', 4)"));
    run("CREATE TABLE sem_vmodel_datasets (virtual_model_name VARCHAR2(100))");
    run("INSERT INTO sem_vmodel_datasets VALUES ('FAM_VM_0'), ('FAM_VM_9'), ('FAM_VM_10')");
    assertEquals(rows("11"), run("SELECT max(n)+1  FROM (SELECT to_number(SUBSTR(virtual_model_name, "
        + "INSTR(virtual_model_name,'_',-1,1)+1)) n  FROM sem_vmodel_datasets WHERE virtual_model_name LIKE 'FAM_VM%') "));
    List<String> r = run("select sys_context('userenv','sid') sid,       sys_context('userenv','session_userid') userid   from dual");
    assertTrue(r.get(0), r.get(0).matches("[0-9]+\\|[0-9]+"));
    assertEquals(rows("PUBLIC"), run("select sys_context('USERENV','CURRENT_SCHEMA') from dual"));
  }

  public static String tripleId(String model, String s, String p, String o) {
    return s; // the test binds the id as the subject
  }

  @Test
  public void tripleAttributes() throws SQLException {
    run("CREATE DOMAIN SDO_RDF_TRIPLE_S AS ROW(RDF_M_ID NUMBER(38), RDF_S_ID NUMBER(38), RDF_P_ID NUMBER(38), "
        + "RDF_C_ID NUMBER(38), RDF_O_ID NUMBER(38))");
    run("CREATE SCHEMA SDO_RDF");
    run("CREATE ALIAS SDO_RDF.GET_TRIPLE_ID FOR '" + DialectTest.class.getName() + ".tripleId'");
    run("CREATE TABLE \"FAM_TPL\"(triple SDO_RDF_TRIPLE_S) COMPRESS nologging");
    run("INSERT INTO FAM_TPL VALUES (ROW(7, 10, 11, 12, 12)), (ROW(7, 10, 11, 13, 13)), (ROW(7, 10, 11, 12, 12))");
    assertEquals(rows("7|10|12"), run("SELECT s.triple.rdf_m_id, s.TRIPLE.RDF_S_ID, triple.rdf_c_id FROM FAM_TPL s"
        + " WHERE s.\"TRIPLE\".rdf_o_id = 12 AND ROWNUM = 1"));
    String del = "DELETE FROM \"FAM_TPL\" s\n WHERE ( to_char(s.\"TRIPLE\".rdf_m_id, 'FMXXXXXXXXXXXXXXXX') ||'_'||"
        + "   to_char(s.\"TRIPLE\".rdf_s_id, 'FMXXXXXXXXXXXXXXXX') ||'_'||   to_char(s.\"TRIPLE\".rdf_p_id, "
        + "'FMXXXXXXXXXXXXXXXX') ||'_'||   to_char(s.\"TRIPLE\".rdf_c_id, 'FMXXXXXXXXXXXXXXXX') )  = "
        + "SDO_RDF.GET_TRIPLE_ID( 'fam', ?, ?, ? )";
    assertTrue(Dialect.rewrite(del).contains("to_char((s.\"TRIPLE\").rdf_m_id, "));
    assertEquals(rows("#2"), run(del, "7_A_B_C", "<http://ex/p>", "<http://ex/o>"));
    assertEquals(rows("13"), run("SELECT (triple).rdf_c_id FROM FAM_TPL"));
  }

  public static ResultSet match(String query, String[] models, String[] rulebases, String aliases,
      String filter, String idx, String options) {
    SimpleResultSet rs = new SimpleResultSet();
    rs.addColumn("S", Types.VARCHAR, 4000, 0);
    rs.addColumn("S$RDFVTYP", Types.VARCHAR, 3, 0);
    rs.addRow(String.join(",", models) + "/" + (rulebases == null ? "-" : String.join(",", rulebases)), "URI");
    return rs;
  }

  @Test
  public void tableFunctionsAndLists() throws SQLException {
    run("CREATE ALIAS SDO_RDF_MATCH FOR '" + DialectTest.class.getName() + ".match'");
    String q = "SELECT s$RDFVTYP, decode(s$RDFVTYP, 'BLN', ('_:'||substr(s,instr(s,'m',4)+1)), s)  s FROM TABLE( "
        + "sdo_rdf_match( '(?s <http://ex/p> ?o )' , sdo_rdf_models('FAM','A1','A2') , %s , null , null , "
        + "'INCOMPLETE',' ALLOW_DUP=T USE_CID=T  '  ) )";
    assertEquals(rows("URI|FAM,A1,A2/OWLPRIME,RB2"), run(String.format(q, "sdo_rdf_rulebases('OWLPRIME','RB2')")));
    assertEquals(rows("URI|FAM,A1,A2/-"), run(String.format(q, "null")));
    assertEquals("x(ARRAY['FAM'], ARRAY[])", Dialect.rewrite("x(SEM_MODELS('FAM'), sem_rulebases())"));
  }

  /** The columns OuterGenerator writes for one variable joined to RDF_VALUE$ alias v<i>. */
  static String cols(int i, String var) {
    String v = "v" + i;
    return " ( CASE WHEN " + v + ".VALUE_TYPE = 'UR' THEN 'URI'   WHEN " + v + ".VALUE_TYPE = 'BN' THEN 'BLN' "
        + "  WHEN " + v + ".VALUE_TYPE IS NULL THEN NULL   ELSE 'LIT' END ) " + var + "$RDFVTYP, " + v
        + ".literal_type " + var + "$RDFLTYP,   decode(" + v + ".VALUE_TYPE, 'BN',('_:'||substr(" + v
        + ".value_name, instr(" + v + ".value_name,'m',4)+1)), " + v + ".value_name)   " + var + "  ";
  }

  @Test
  public void outerJoins() throws SQLException {
    run("CREATE SCHEMA MDSYS");
    run("CREATE TABLE MDSYS.RDF_VALUE$ (VALUE_ID NUMBER(38), VALUE_TYPE VARCHAR2(10), VALUE_NAME VARCHAR2(4000), "
        + "LITERAL_TYPE VARCHAR2(4000))");
    run("INSERT INTO MDSYS.RDF_VALUE$ VALUES (1,'UR','http://ex/s',NULL), (2,'UR','http://ex/o',NULL), "
        + "(3,'BN','_:m7mb1',NULL), (4,'PL','chat',NULL)");
    run("CREATE TABLE LNK (s NUMBER(38), p NUMBER(38), o NUMBER(38))");
    run("INSERT INTO LNK VALUES (1,5,2), (1,5,NULL), (3,5,9), (2,6,4)");
    String sel = " SELECT /*+  */ " + cols(0, "o") + ", \n" + cols(1, "s") + " FROM (SELECT s, o FROM LNK WHERE p = 5) t0 "
        + ", MDSYS.RDF_VALUE$ v0, MDSYS.RDF_VALUE$ v1 \n WHERE  v0.value_id(+) = t0.o \n AND  v1.value_id(+) = t0.s";
    String h2 = Dialect.rewrite(sel);
    assertTrue(h2, h2.endsWith(") t0 LEFT OUTER JOIN MDSYS.RDF_VALUE$ v0 ON v0.value_id = t0.o "
        + "LEFT OUTER JOIN MDSYS.RDF_VALUE$ v1 ON v1.value_id = t0.s "));
    assertEquals(rows("URI|null|http://ex/o|URI|null|http://ex/s", "null|null|null|BLN|null|_:b1",
        "null|null|null|URI|null|http://ex/s"), run(sel));
    // slice, and the extra predicate wrapper, around the same block
    assertEquals(2, run(" SELECT  o$RDFVTYP,o , s$RDFVTYP,s  FROM (  SELECT  rownum as \"$RDFROWNUM\",  inner.* from ( "
        + sel + " ) inner where rownum <= 3 )  where \"$RDFROWNUM\" > 1").size());
    assertEquals(rows("null|null|null|BLN|null|_:b1"),
        run(" SELECT * FROM (" + sel + ") WHERE (s$RDFVTYP='BLN' ) "));
    // (+) on the right, a plain join kept in WHERE, a (+) join inside the FROM subquery, a chained outer join
    String mixed = "SELECT t0.s, v0.value_name, v1.value_name, v2.value_name FROM (SELECT a.s s, b.o o FROM LNK a, "
        + "LNK b WHERE b.s(+) = a.o AND b.p(+) = 6 AND a.p = 5) t0, MDSYS.RDF_VALUE$ v2, MDSYS.RDF_VALUE$ v1, "
        + "MDSYS.RDF_VALUE$ v0 WHERE t0.o = v0.value_id(+) AND v1.value_id(+) = v0.value_id AND v2.value_id = t0.s "
        + "AND v1.VALUE_TYPE(+) = 'PL' ORDER BY 1";
    assertEquals(rows("1|chat|chat|http://ex/s", "1|null|null|http://ex/s", "3|null|null|_:m7mb1"), run(mixed));
    // a query without (+) is left as it is
    String plain = " SELECT /*+  */ " + cols(0, "o") + " FROM (SELECT o FROM LNK) t0 , MDSYS.RDF_VALUE$ v0 \n WHERE  v0.value_id = t0.o";
    assertEquals(plain, Dialect.rewrite(plain));
  }
}
