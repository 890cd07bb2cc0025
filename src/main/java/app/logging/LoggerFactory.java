/*
 * Lazily creates one shared logger. On first use, getLogger takes the class name from the logger
 * system property, or else from the SimpleLogger name in LoggerClassHolder, and instantiates that
 * class reflectively. If any of the four caught reflection exceptions occurs, it stores a
 * SimpleLogger instead and warns with the failed class name. Later calls find the cached field set
 * and return it without locking.
 */
package app.logging;

import app.logging.impl.LoggerClassHolder;
import app.logging.impl.SimpleLogger;

import java.security.AccessControlException;

public abstract class LoggerFactory {
  /**
   * Cached instance shared by all callers; it is typed as the base class, but getLogger casts it
   * to SimpleLogger.
   */
  public static LoggerFactory logger;

  /** @return The logger instance, never <code>null</code> */
  public static final SimpleLogger getLogger() {
    if (LoggerFactory.logger == null) {
      synchronized (LoggerFactory.class) {
        if (LoggerFactory.logger == null) {
          String loggerClassName = LoggerClassHolder.loggerClassName;

          try {

            // A non-null logger system property replaces the default class name.
            String prop = System.getProperty("logger");
            if (prop != null) {
              loggerClassName = prop;
            }

            // The named class must extend LoggerFactory; otherwise this cast throws
            // ClassCastException, which none of the catches handle.
            LoggerFactory.logger = (LoggerFactory) Class.forName(loggerClassName).newInstance();

          } catch (IllegalAccessException e) {
            SimpleLogger fallback = new SimpleLogger();
            LoggerFactory.logger = fallback;
            fallback.warn(
                new StringBuffer()
                    .append("Could not instantiate logger ")
                    .append(loggerClassName)
                    .append(" using default")
                    .toString());
          } catch (InstantiationException e) {
            SimpleLogger fallback = new SimpleLogger();
            LoggerFactory.logger = fallback;
            fallback.warn(
                new StringBuffer()
                    .append("Could not instantiate logger ")
                    .append(loggerClassName)
                    .append(" using default")
                    .toString());
          } catch (AccessControlException e) {
            SimpleLogger fallback = new SimpleLogger();
            LoggerFactory.logger = fallback;
            fallback.warn(
                new StringBuffer()
                    .append("Could not instantiate logger ")
                    .append(loggerClassName)
                    .append(" using default")
                    .toString());
          } catch (ClassNotFoundException e) {
            SimpleLogger fallback = new SimpleLogger();
            LoggerFactory.logger = fallback;
            fallback.warn(
                new StringBuffer()
                    .append("Could not instantiate logger ")
                    .append(loggerClassName)
                    .append(" using default")
                    .toString());
          }
        }
      }
    }

    // SimpleLogger is final, so a configured class other than SimpleLogger makes this cast throw
    // ClassCastException.
    return (SimpleLogger) LoggerFactory.logger;
  }
}
