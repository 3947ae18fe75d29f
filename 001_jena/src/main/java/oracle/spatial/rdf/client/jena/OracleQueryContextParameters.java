/*
 * Wraps a Jena query Context and exposes per-query options as typed getters and setters keyed by
 * fixed symbols: timeout, degree of parallelism, query ID and several boolean flags. Setters write
 * straight into the wrapped Context, so any other holder of that same Context sees the values.
 * Getters read the values back and use defaults when an entry is absent.
 */
package oracle.spatial.rdf.client.jena;

import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.sparql.util.Symbol;

/**
 * Class to store all key, value pairs of Jena query
 */

public class OracleQueryContextParameters {

  /**
   * The wrapped Context is held by reference and never replaced; if it is null, every accessor
   * throws NullPointerException.
   */
  Context context;

  public OracleQueryContextParameters (Context cntx ){
    context =cntx;
  }

  private Symbol m_symbolSkipClob = Symbol.create("ORACLE_ORASEM_SYMBOL_SKIPCLOB");
  private Symbol m_symbolDOP = Symbol.create("ORACLE_ORASEM_SYMBOL_DOP");
  private Symbol m_symbolTimeout = Symbol.create("ORACLE_ORASEM_SYMBOL_TIMEOUT");
  private Symbol m_symbolAllowDup = Symbol.create("ORACLE_ORASEM_SYMBOL_ALLOW_DUP");
  private Symbol m_symbolDisableRewrite = Symbol.create("ORACLE_ORASEM_SYMBOL_DISABLE_REWRITE");
  private Symbol m_symbolInfOnly = Symbol.create("ORACLE_ORASEM_SYMBOL_INF_ONLY");
  private Symbol m_symbolDisablePlainSQL = Symbol.create("ORACLE_ORASEM_DISABLE_PLAIN_SQL");
  private Symbol m_symbolJenaExecutor = Symbol.create("ORACLE_ORASEM_JENA_EXECUTOR");
  private Symbol m_symbolQID = Symbol.create("ORACLE_ORASEM_QID");
  private Symbol m_symbolPlainSqlHappened = Symbol.create("ORACLE_ORASEM_PLAIN_SQL_HAPPENED");

  void setTimeOut(int timeout){
    context.set(m_symbolTimeout, Integer.valueOf(timeout));
  }

  /** Timeout from the context, 0 if not set **/
  int getTimeOut(){
    // The value is read back through toString and then parsed, so a numeric string under this key
    // works as well as the Integer the setter writes. A non-numeric value throws
    // NumberFormatException. Example: an entry holding "30" yields 30.
    if(context.get(m_symbolTimeout) != null){
      return Integer.parseInt(context.get(m_symbolTimeout).toString());
    }
    return 0;
  }

  void setDOP(int dop){
    context.set(m_symbolDOP, Integer.valueOf(dop));
  }

  /** Degree of parallelism from the context, 1 if not set **/
  int getDOP(){
    if(context.get(m_symbolDOP) != null){
      return Integer.parseInt(context.get(m_symbolDOP).toString());
    }
    // An absent entry yields 1, unlike the timeout and the QID, which default to 0.
    return 1;
  }

  void setQID(long qid) {
    context.set(m_symbolQID, Long.valueOf(qid));
  }

  long getQID() {
    if (context.get(m_symbolQID) != null) {
      // The value is parsed as a long, so QIDs beyond the int range survive the round trip from
      // setQID.
      return Long.parseLong(context.get(m_symbolQID).toString());
    }
    return 0;
  }

  void setAllowdup(boolean value){
    context.set(m_symbolAllowDup, value);
  }

  boolean getAllowdup(){
    // isTrue gives false when the flag was never set, so each boolean option here is off by
    // default.
    return context.isTrue(m_symbolAllowDup);
  }

  void setSkipClob(boolean value){
    context.set(m_symbolSkipClob, value);
  }

  boolean getSkipClob(){
    return context.isTrue(m_symbolSkipClob);
  }

  void setInfOnly(boolean value){
    context.set(m_symbolInfOnly, value) ;
  }

  boolean getInfOnly(){
    return context.isTrue(m_symbolInfOnly);
  }

  void setDisableRewrite(boolean value){
    context.set(m_symbolDisableRewrite, value);
  }

  boolean getDisableRewrite(){
    return context.isTrue(m_symbolDisableRewrite);
  }

  void setPlainSqlHappened(boolean value) {
    context.set(m_symbolPlainSqlHappened, value);
  }

  boolean getPlainSqlHappened() {
    return context.isTrue(m_symbolPlainSqlHappened);
  }

  /** Flag for disabling the plain SQL optimization **/
  void setDisablePlainSqlOpt(boolean value) {
      context.set(m_symbolDisablePlainSQL, value);
  }

  boolean getDisablePlainSqlOpt() {
    return context.isTrue(m_symbolDisablePlainSQL);
  }

  /** Flag for using the Jena executor **/
  void setUseJenaExecutor(boolean value) {
      context.set(m_symbolJenaExecutor, value);
  }

  boolean getUseJenaExecutor() {
    return context.isTrue(m_symbolJenaExecutor);
  }

}
