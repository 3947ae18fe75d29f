/*
 * Holds one user rule: a name, body patterns, a head pattern and an optional filter string, and it
 * is built only through the static factories. The constructor rejects a null or blank name and a
 * null head, trims the name, and copies the body so that later changes to the caller's array do
 * not reach the rule. getRuleBody returns a fresh copy on each call, while the head and filter are
 * returned as stored.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.shared.JenaException;

public class OracleUserRule
{
  // Logging
  static SimpleLog log = SimpleLog.getLog(OracleUserRule.class);

  // Private members
  private String      rulename = null;
  private TripleMatch[] rulebody = null;
  private TripleMatch   rulehead = null;
  private String  filter = null;

  /**
   * Constructor
   * <P>
   */
  private OracleUserRule(String name, TripleMatch[] body, TripleMatch head)
  {
    this(name, body, head, null);
  }

  /**
   * Constructor
   * <P>
   */
  private OracleUserRule(
             String name, TripleMatch[] body, TripleMatch head, String filter)
  {
    // A name made only of spaces counts as empty, because it is trimmed before the length check.
    if ((name == null) || (name.trim().length() == 0)) {
      throw new JenaException("OracleUserRule: rule name cannot be null or empty");
    }
    if (head == null) {
      throw new JenaException("OracleUserRule: rule head cannot be null");
    }
    this.rulename = name.trim();
    this.rulebody = cloneRuleBody(body);
    this.rulehead = head;
    this.filter = filter;
  }

  public static OracleUserRule createInstance(
             String name, TripleMatch[] body, TripleMatch head)
  {
    return createInstance(name, body, head, null);
  }
  
  public static OracleUserRule createInstance(
             String name, TripleMatch[] body, TripleMatch head, String filter)
  {
    return new OracleUserRule(name, body, head, filter);
  }
  
  // Copies the rule body into a new array of triples
  static TripleMatch[] cloneRuleBody(TripleMatch[] body)
  {
    // A null body stays null, so a rule may have no body, and toString then prints only the head.
    if (body == null) {
      return null;
    }
    // Each entry goes through asTriple, so the copy holds Triple objects even when the caller
    // passed other TripleMatch types.
    Triple[] newBody = new Triple [body.length];
    for (int i=0; i<body.length; i++) {
      newBody[i] = body[i].asTriple();
    }
    return newBody;
  }

  public TripleMatch[] getRuleBody()
  {
    return cloneRuleBody(rulebody);
  }

  public String getRuleFilter()
  {
    return this.filter;
  }

  public TripleMatch getRuleHead()
  {
    return this.rulehead;
  }

  public String getRuleName()
  {
    return this.rulename;
  }

  @Override
  public String toString()
  {
    StringBuffer ret = new StringBuffer();
    ret.append( "Rule: " ).append( this.rulename ).append(" [ ");
    if (this.rulebody != null) {
      for (int i=0; i<this.rulebody.length; i++) {
        ret.append( "(" ).append( rulebody[i].toString() ).append(") ");
      }
    }
    ret.append("==> ").append( this.rulehead.toString() );
    // A rule with no filter prints as "filter(null)".
    ret.append("  filter(").append( this.filter ).append(")");
    ret.append("]");
    return ret.toString();
  }
}
