/*
 * Wraps an SLF4J Logger with info, warn, debug, fatal and error calls, each taking a message, a
 * message with a value appended, or a message with a Throwable. Messages are turned into text with
 * toString, so a null message throws NullPointerException.
 */
package oracle.spatial.rdf.client.jena;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLog {
  /**
   * Each call makes a new wrapper around the SLF4J logger for that class.
   */
  public static SimpleLog getLog(Class clazz) {
    return new SimpleLog(LoggerFactory.getLogger(clazz));
  }

  private Logger m_log = null;

  private SimpleLog(Logger log) {
    m_log = log;
  }
  
  public void info(Object message, Object value) {
    info ( new StringBuffer().append(message).append(value).toString() );
  }
  
  public void info(Object o) {
    m_log.info(o.toString());
  }
  
  public void info(Object o, Throwable th) {
    m_log.info(o.toString(), th);
  }
  
  public boolean isInfoEnabled() {
    return m_log.isInfoEnabled();
  }
  
  public void warn(Object message, Object value) {
    warn ( new StringBuffer().append(message).append(value).toString() );
  }
  
  public void warn(Object o) {
    m_log.warn(o.toString());
  }
  
  public void warn(Object o, Throwable th) {
    m_log.warn(o.toString(), th);
  }
  
  public boolean isWarnEnabled() {
    return m_log.isWarnEnabled();
  }
  
  /**
   * Concatenates before the level is checked, so callers guard costly values with isDebugEnabled;
   * a null value is appended as "null".
   */
  public void debug(Object message, Object value) {
    debug ( new StringBuffer().append(message).append(value).toString() );
  }
  
  public void debug(Object o) {
    m_log.debug(o.toString());
  }
  
  public void debug(Object o, Throwable th) {
    m_log.debug(o.toString(), th);
  }
  
  public boolean isDebugEnabled() {
    return m_log.isDebugEnabled();
  }
  
  /**
   * SLF4J has no fatal level, so fatal logs at error and isFatalEnabled reports the error level.
   */
  public void fatal(Object o) {
    m_log.error(o.toString());
  }
  
  public void fatal(Object o, Throwable th) {
    m_log.error(o.toString(), th);
  }
  
  public boolean isFatalEnabled() {
    return m_log.isErrorEnabled();
  }

  public void error(Object o) {
    m_log.error(o.toString());
  }
  
  public void error(Object o, Throwable th) {
    m_log.error(o.toString(), th);
  }
  
  public boolean isErrorEnabled() {
    return m_log.isErrorEnabled();
  }
}
