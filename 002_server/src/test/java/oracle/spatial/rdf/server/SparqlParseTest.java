/*
 * Tests the pattern parser with no database: a proxy JDBC driver is registered before the tests
 * and removed after them, and its connect hands back a proxy connection whose every method returns
 * null, so TranslateEngine can open its server-side connection. The tests check that malformed
 * patterns throw, that unparse gives back exactly the text parsed, and which columns
 * getPatternVariables lists per variable.
 */
package oracle.spatial.rdf.server;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The pattern parser, with no database: TranslateEngine's kprb connection is an inert proxy */
public class SparqlParseTest
{
  static final String XSD = "http://www.w3.org/2001/XMLSchema#";

  static Driver kprb;

  @BeforeClass
  public static void kprb() throws Exception
  {
    ClassLoader cl = SparqlParseTest.class.getClassLoader();
    Object conn = Proxy.newProxyInstance(cl, new Class[]{ Connection.class }, (p, m, a) -> null);
    // connect answers with the inert connection whatever the URL, toString names the driver, and
    // acceptsURL returns true for any URL.
    kprb = (Driver) Proxy.newProxyInstance(cl, new Class[]{ Driver.class },
      (p, m, a) -> m.getName().equals("connect") ? conn
                 : m.getName().equals("toString") ? "kprb" : m.getName().equals("acceptsURL"));
    DriverManager.registerDriver(kprb);
  }

  @AfterClass
  public static void noKprb() throws Exception
  {
    DriverManager.deregisterDriver(kprb);
  }

  @Test
  public void errors()
  {
    sparqlParse parser = new sparqlParse((java.io.Reader) null);
    // Each text must throw ParseException: foo:p and :p with no aliases passed, a two-term triple,
    // an unclosed triple, empty input and a trailing '#'; fail(text) names any that parses.
    String[] bad = { "(?s foo:p ?o)", "(?s :p ?o)", "(?s ?p)", "(?s ?p ?o", "", "(?s ?p ?o) #" };
    for (String text : bad)
    {
      try
      {
        parser.parse(text, null);
        fail(text);
      }
      catch (ParseException e)
      {
      }
    }
  }

  @Test
  public void unparseReparses() throws Exception
  {
    TranslateEngine teng = new TranslateEngine();
    String text = "(?s <http://ex/p> \"a\\'b\"@en-GB)(_:b <http://ex/q> \"1\"^^<" + XSD + "int>)"
                + "(<_:m7mb1> <http://ex/r> \"\")(?s <http://ex/t> ?o)";
    // After a reset, unparse must rebuild the text exactly, escaped quote, language tag, datatype
    // URI and empty literal included; a second parse on the same parser must give the same text
    // again.
    teng.parser.reset();
    Vector triples = teng.parser.parse(text, null).getTriples();
    assertEquals(text, teng.unparse(triples, null, null));
    String again = teng.unparse(teng.parser.parse(text, null).getTriples(), null, null);
    assertEquals(text, again);
  }

  @Test
  public void patternVariables() throws Exception
  {
    TranslateEngine teng = new TranslateEngine();
    // s and o each get a value and a type column; o is an object in the first triple but a subject
    // in the second, so it cannot be a literal, while in the next pattern o is only an object and
    // also gets CLOB, datatype and language columns.
    assertEquals(Arrays.asList("VC", "s", "VC3", "s$RDFVTYP", "VC", "o", "VC3", "o$RDFVTYP"),
                 Arrays.asList(teng.getPatternVariables("(?s <http://ex/p> ?o) (?o ?s <http://ex/o>)")));
    assertEquals(Arrays.asList("VC", "p", "VC3", "p$RDFVTYP", "VC", "o", "VC3", "o$RDFVTYP",
                               "CL", "o$RDFCLOB", "VC", "o$RDFLTYP", "VC", "o$RDFLANG"),
                 Arrays.asList(teng.getPatternVariables("(<http://ex/s> ?p ?o)")));
  }
}
