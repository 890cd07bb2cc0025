/*
 * Records SimpleLogger's class and its fully qualified name as the default logger class.
 */
package app.logging.impl;

public abstract class LoggerClassHolder {
  public static final Class loggerClass;
  public static final String loggerClassName;

  static {
    loggerClass = SimpleLogger.class;
    loggerClassName = loggerClass.getName();
  }
}
