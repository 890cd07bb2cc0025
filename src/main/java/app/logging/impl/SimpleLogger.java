package app.logging.impl;

import app.logging.LoggerFactory;

/** Logger that writes warning messages to standard error. */
public final class SimpleLogger extends LoggerFactory {

  public final void warn(String msg) {

    // Both parts form one line on standard error.
    System.err.print("Warning:  ");
    System.err.println(msg);
  }
}
