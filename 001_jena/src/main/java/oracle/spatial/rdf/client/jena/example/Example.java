package oracle.spatial.rdf.client.jena.example;

import java.sql.ResultSet;

import oracle.spatial.rdf.client.jena.Oracle;
import oracle.spatial.rdf.client.jena.OraclePool;

/**
 * The README's example: connects through Oracle and OraclePool and prints what came back.
 * Arguments: jdbc URL, user, password (defaults: the stand-in database of stubs/).
 */
public class Example {

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "jdbc:oracle:thin:@localhost:1521:orcl";
    String user = args.length > 1 ? args[1] : "scott";
    String password = args.length > 2 ? args[2] : "tiger";

    Oracle oracle = new Oracle(url, user, password);
    System.out.println("Oracle: connected as " + oracle.getConnection().getMetaData().getUserName());

    OraclePool pool = new OraclePool(url, user, password);
    Oracle pooled = pool.getOracle();
    ResultSet rs = pooled.executeQuery("select OBJECT_NAME, DETERMINISTIC from user_procedures"
        + " where OBJECT_NAME like 'ORACLE_ORARDF%' order by OBJECT_NAME");
    while (rs.next())
      System.out.println("OraclePool: helper " + rs.getString(1) + " deterministic=" + rs.getString(2));
    rs.getStatement().close();
    pooled.commitTransaction();
    pooled.dispose();

    oracle.dispose();
  }
}
