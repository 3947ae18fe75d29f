/*
 * Holds client settings read from JVM system properties named
 * oracle.spatial.rdf.client.jena.<name>, shared through the single instance from getInstance.
 * Boolean flags follow two defaults: a "true".equalsIgnoreCase test is off unless the property is
 * true, and a negated "false" test is on unless the property is false. Flags are read during class
 * initialization, and the setters change static fields for every caller in the JVM. The
 * query-management getters instead reread their property on each call and fall back to a default.
 */
package oracle.spatial.rdf.client.jena;

public class Parameters {
  /**
   * The private constructor keeps the getInstance object as the only instance.
   */
  private Parameters() { }

  /**
   * Created before the static flags below are initialized; the instance's own flags read their
   * properties during this construction.
   */
  private static Parameters ms_parameters = new Parameters();

  public static Parameters getInstance() {
    return ms_parameters;
  } 
  
  static boolean bVerboseDebug = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.verbose"));
  boolean isVerboseDebugOn() { return bVerboseDebug; }
  
  static boolean bSuperVerboseDebug = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.superVerbose"));
  boolean isSuperVerboseOn() { return bSuperVerboseDebug; }

  static boolean useOptVarUsageForOpAssign = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.useOptVarUsageForOpAssign"));
  boolean useOptVarUsageForOpAssign() { return useOptVarUsageForOpAssign; }
  
  static boolean bDepOptOn = !"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.depOptOn"));
  boolean isDepOptOn() { return bDepOptOn; }
  
  static boolean bUseNestedOpCheckVisitor = !"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.useNestedOpCheckVisitor"));
  boolean useNestedOpCheckVisitor() { return bUseNestedOpCheckVisitor; }
  
  static boolean bPerformInfUponCreation = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.performInfUponCreation"));
  boolean performInfUponCreation() { return bPerformInfUponCreation; }
  
  static boolean bSetFalseOn = !"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.setFalse"));
  boolean isSetFalseOn() { return bSetFalseOn; }

  static boolean bSpoOptOn = !"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.spoOpt"));
  boolean isSpoOptOn() { return bSpoOptOn; }
  
  static boolean bSkipClob = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.skipClob"));
  boolean isSkipClob() { return bSkipClob; }
  
  /**
   * Instance field read when the singleton is built; isPerturbOff is true unless perturbQuery is
   * true.
   */
  boolean bPerturb = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.perturbQuery"));
  boolean isPerturbOff() { return !bPerturb; }
  
  boolean bUseOldStyleRefresh = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.useOldStyleRefresh"));
  boolean useOldStyleRefresh() { return bUseOldStyleRefresh; }
  
  /**
   * Rewriting is off only when the rewrite property equals false, ignoring case.
   */
  boolean bRewriteOff = "false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.rewrite"));
  boolean isRewriteOff() { return bRewriteOff; }
  
  /**
   * Smart grant stays on unless forceGrantForQuery is true.
   */
  boolean bSmartGrantForQuery = !"true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.forceGrantForQuery"));
  boolean isSmartGrantForQuery() { return bSmartGrantForQuery; }
    
  boolean bAnalyzeOff = "false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.analyze"));
  boolean isAnalyzeOff() { return bAnalyzeOff; }

  /**
   * Stored inverted: the field is true only when useOptimizedExecutor is false, so the optimized
   * executor is used by default, and the setter stores the negation of its argument.
   */
  static boolean bUseJenaExecutor = "false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.useOptimizedExecutor"));
  boolean useOptimizedExecutor() { return !bUseJenaExecutor; }
  void setUseOptimizedExecutor (boolean use) { bUseJenaExecutor = !use; }

  /**
   * Same inverted storage as the executor flag, for the generator.
   */
  static boolean bUseJenaGenerator = "false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.useOptimizedGenerator"));
  boolean useOptimizedGenerator() { return !bUseJenaGenerator; }
  void setUseOptimizedGenerator (boolean use) { bUseJenaGenerator = !use; }

  static boolean bUseOptimizedOptional = !"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.useOptimizedOptional"));
  boolean useOptimizedOptional() { return bUseOptimizedOptional; }
  void setUseOptimizedOptional (boolean bUse) { bUseOptimizedOptional = bUse; }

  static boolean bAllowAP =!"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.allowAP"));
  /**
   * Changes the static flag, so allowAP() returns the new value for every caller.
   */
  public void setAllowAP(boolean allowAP) {
    Parameters.bAllowAP = allowAP;
  }

  public boolean allowAP() {
    return bAllowAP;
  }

  /**
   * Returns null when the property is unset.
   */
  public String getLocaleLanguage() {
    return System.getProperty("oracle.spatial.rdf.client.jena.localeLanguage");
  }

  public String getLocaleCountry() {
    return System.getProperty("oracle.spatial.rdf.client.jena.localeCountry");
  }
  
  /**
   * Returns the property text only if it parses as a positive int, else "10"; e.g. "25" gives
   * "25", while "0", "-3", "abc" or " 25" (parseInt rejects the space) give "10".
   */
  public String getQueryMgtCleanupInterval() {
	String s = System.getProperty("oracle.spatial.rdf.client.jena.queryMgtCleanupInterval");
	if(s == null || s.trim().length() == 0)
		return "10";
	try {
		int i = Integer.parseInt(s);
		if(i <= 0)
			return "10";
		return s;
	}
	catch(Throwable th) {
		return "10";
	}
  }
  
  /**
   * Same rule as the cleanup interval, with default "3000".
   */
  public String getQueryMgtWakeupInterval() {
	String s = System.getProperty("oracle.spatial.rdf.client.jena.queryMgtWakeupInterval");
	if(s == null || s.trim().length() == 0)
		return "3000";
	try {
		int i = Integer.parseInt(s);
		if(i <= 0)
			return "3000";
		return s;
	}
	catch(Throwable th) {
		return "3000";
	}
  }
  
  /**
   * Same rule as the cleanup interval, with default "3".
   */
  public String getQueryMgtCheckLoopCount() {
	String s = System.getProperty("oracle.spatial.rdf.client.jena.queryMgtCheckLoopCount");
	if(s == null || s.trim().length() == 0)
		return "3";
	try {
		int i = Integer.parseInt(s);
		if(i <= 0)
			return "3";
		return s;
	}
	catch(Throwable th) {
		return "3";
	}
  }

  /**
   * The generated SQL gets a QID comment only when this is true and the executor's QID is
   * positive.
   */
  static boolean bAddQID = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.addQID"));
  public boolean addQID() { return bAddQID; }

  static boolean bInjectErr = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.injectErr"));
  boolean injectErr() { return bInjectErr; }

  static boolean bProjVarOpt = !"false".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.projVarOpt"));
  public boolean useProjVarOpt() { return bProjVarOpt; }
  /**
   * Changes the static flag for every caller in the JVM.
   */
  void setProjVarOpt(boolean bUse) { Parameters.bProjVarOpt = bUse; }
  
  static boolean bAlwaysOrdered = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.rdf.client.jena.alwaysOrdered"));
  boolean getAlwaysOrdered() { return bAlwaysOrdered; }
}
