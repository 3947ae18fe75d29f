/*
 * Fixed set of query option constants, each identified by an integer id used for equality and
 * hashing, with a private constructor that limits instances to those declared here.
 * allowQueryInvalid covers the two INVALID options, allowQueryIncomplete covers those plus the two
 * INCOMPLETE ones, and allowDuplicate covers the three _AND_DUP options, so DEFAULT
 * (QUERY_VALID_ONLY) answers false to all three.
 */
package oracle.spatial.rdf.client.jena;

public class QueryOptions {
  static SimpleLog log = SimpleLog
      .getLog(QueryOptions.class);
  
  private int id;
  
  private QueryOptions (int id) {
    this.id = id;
  }
  
  /**
   * Reached from equals(Object) after its type check; compares ids only.
   */
  public boolean equals (QueryOptions o) {
    if (null == o)
      return false;
    
    return (this.id == o.id);
  }
  
  @Override
  public int hashCode() { return id; }
  
  @Override
  public boolean equals (Object o) {
    if (null == o)
      return false;
    if (o instanceof QueryOptions)
      return equals ((QueryOptions) o);
    
    return false;
  }
  
  public static final QueryOptions ALLOW_QUERY_INVALID = new QueryOptions (1988);
  public static final QueryOptions ALLOW_QUERY_INCOMPLETE = new QueryOptions (1989);
  public static final QueryOptions QUERY_VALID_ONLY = new QueryOptions (1990);
  public static final QueryOptions ALLOW_QUERY_INVALID_AND_DUP = new QueryOptions (1991);
  public static final QueryOptions ALLOW_QUERY_INCOMPLETE_AND_DUP = new QueryOptions (1992);
  public static final QueryOptions ALLOW_QUERY_VALID_AND_DUP = new QueryOptions (1993);
  
  // default
  public static final QueryOptions DEFAULT = QueryOptions.QUERY_VALID_ONLY;
  
  public boolean allowQueryIncomplete() {
    return ALLOW_QUERY_INVALID.equals(this) | ALLOW_QUERY_INCOMPLETE.equals(this)
           | ALLOW_QUERY_INVALID_AND_DUP.equals(this) | ALLOW_QUERY_INCOMPLETE_AND_DUP.equals(this);
  }
  
  public boolean allowQueryInvalid() {
    return ALLOW_QUERY_INVALID.equals(this) | ALLOW_QUERY_INVALID_AND_DUP.equals(this);
  }
  
  public boolean allowDuplicate() {
    return ALLOW_QUERY_VALID_AND_DUP.equals(this) | ALLOW_QUERY_INCOMPLETE_AND_DUP.equals(this)
           | ALLOW_QUERY_INVALID_AND_DUP.equals(this);
  }
}
