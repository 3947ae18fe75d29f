package oracle.spatial.rdf.server;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The pattern parser, with no database: TranslateEngine's kprb connection is an inert proxy */
public class SparqlParseTest
{
  static final String EX = "http://ex/";
  static final String XSD = "http://www.w3.org/2001/XMLSchema#";

  static Driver kprb;

  @BeforeClass
  public static void kprb() throws Exception
  {
    ClassLoader cl = SparqlParseTest.class.getClassLoader();
    Object conn = Proxy.newProxyInstance(cl, new Class[]{ Connection.class }, (p, m, a) -> null);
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

  static ASTTripleAtom atom(ASTInput in, int t, int p)
  {
    return ((ASTTripleAtom[]) in.tripleVec.elementAt(t))[p];
  }

  static void check(ASTTripleAtom a, int type, String name, String lang, String dt)
  {
    assertEquals(type, a.type);
    assertEquals(name, a.name);
    assertEquals(lang, a.litLang);
    assertEquals(dt, a.litType);
  }

  @Test
  public void atoms() throws Exception
  {
    HashMap ns = new HashMap();
    ns.put("", EX);
    ns.put("ex", EX);
    sparqlParse parser = new sparqlParse((java.io.Reader) null);
    parser.reset();
    ASTInput in = parser.parse("(?s rdf:type <http://ex/C>) (_:b1 :p \"chat\"@fr)\n"
      + "(?s ex:q \"4\\\"2\"^^xsd:int) (<_:m7mb1> ex:r \"x\"^^<http://ex/dt>) (?s ex:n \"pl\")", ns);

    assertEquals(5, in.getNTriples());
    assertEquals(1, in.getNVars());
    assertEquals(2, ((SimpleNode) in.jjtGetChild(0)).id);
    assertEquals(3, in.jjtGetChild(0).jjtGetNumChildren());
    check(atom(in, 0, 0), 0, "s", null, null);
    check(atom(in, 0, 1), 1, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", null, null);
    check(atom(in, 1, 0), 2, "_:b1", null, null);
    check(atom(in, 1, 1), 1, EX + "p", null, null);
    check(atom(in, 1, 2), 4, "chat", "fr", null);
    check(atom(in, 2, 2), 6, "4\\\"2", null, XSD + "int");
    check(atom(in, 3, 0), 1, "_:m7mb1", null, null);
    check(atom(in, 3, 2), 5, "x", null, EX + "dt");
    check(atom(in, 4, 2), 3, "pl", null, null);
    assertTrue(parser.URIs.set.containsKey(EX + "C"));
    assertEquals(5, parser.literals.set.size());

    // URIs and literals accumulate until reset(); variables are new on each parse()
    VariableSet before = sparqlParse.variables;
    parser.parse("(?x rdfs:label \"pl\")", null);
    assertNotSame(before, sparqlParse.variables);
    assertEquals(5, parser.literals.set.size());
    assertTrue(parser.URIs.set.containsKey(EX + "C"));
    parser.reset();
    assertEquals(0, parser.URIs.set.size());
  }

  @Test
  public void errors()
  {
    sparqlParse parser = new sparqlParse((java.io.Reader) null);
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
    assertEquals(Arrays.asList("VC", "s", "VC3", "s$RDFVTYP", "VC", "o", "VC3", "o$RDFVTYP"),
                 Arrays.asList(teng.getPatternVariables("(?s <http://ex/p> ?o) (?o ?s <http://ex/o>)")));
    assertEquals(Arrays.asList("VC", "p", "VC3", "p$RDFVTYP", "VC", "o", "VC3", "o$RDFVTYP",
                               "CL", "o$RDFCLOB", "VC", "o$RDFLTYP", "VC", "o$RDFLANG"),
                 Arrays.asList(teng.getPatternVariables("(<http://ex/s> ?p ?o)")));
  }
}
