/*
 * Checks OracleUserRule.createInstance on a grandparent rule: the name is trimmed, the body is
 * copied, and the head and filter come back as given. It also checks the toString layout,
 * including a rule with no body or filter. A null or blank name, or a null head, must raise a
 * JenaException whose message names the field at fault.
 */
package oracle.spatial.rdf.client.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.shared.JenaException;

import org.junit.Test;

/** Describing a user rule, its checks and toString. */
public class UserRuleTest {
  /**
   * Subject and object are variables and the predicate is a URI, so each triple reads like x
   * parentOf y.
   */
  static Triple t(String s, String p, String o) {
    return Triple.create(Node.createVariable(s), Node.createURI("http://e/" + p), Node.createVariable(o));
  }

  @Test
  public void describesRulesAndChecksNameAndHead() {
    Triple b1 = t("x", "parentOf", "y"), b2 = t("y", "parentOf", "z"), head = t("x", "grandParentOf", "z");
    TripleMatch[] body = {b1, b2};
    OracleUserRule r = OracleUserRule.createInstance(" gp ", body, head, "x != z");
    body[0] = head; // the rule keeps its own copy
    assertEquals("gp", r.getRuleName());
    assertArrayEquals(new Object[] {b1, b2}, r.getRuleBody());
    assertSame(head, r.getRuleHead());
    assertEquals("x != z", r.getRuleFilter());
    assertEquals("Rule: gp [ (" + b1 + ") (" + b2 + ") ==> " + head + "  filter(x != z)]", r.toString());

    // Body and filter may be null; toString then shows nothing before ==> and prints filter(null).
    OracleUserRule bare = OracleUserRule.createInstance("h", null, head);
    assertNull(bare.getRuleBody());
    assertNull(bare.getRuleFilter());
    assertEquals("Rule: h [ ==> " + head + "  filter(null)]", bare.toString());

    // A name of only a space and a tab is rejected like null, and a null head is reported as head
    // even with a valid name.
    for (Object[] bad : new Object[][] {{null, head}, {" \t", head}, {"r", null}})
      try {
        OracleUserRule.createInstance((String) bad[0], body, (TripleMatch) bad[1], null);
        fail("accepted " + bad[0] + " " + bad[1]);
      } catch (JenaException e) {
        assertTrue(e.getMessage().startsWith("OracleUserRule: rule " + (bad[1] == null ? "head" : "name")));
      }
  }
}
