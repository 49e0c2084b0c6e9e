// Stand-in for the spatial library's logger, handing on to java.util.logging.
package oracle.spatial.util;

public class Logger
{
  private final java.util.logging.Logger log;

  private Logger(String name) { log = java.util.logging.Logger.getLogger(name); }

  public static Logger getLogger(String name) { return new Logger(name); }

  public void debug(Object msg) { log.fine(String.valueOf(msg)); }

  public void info(Object msg) { log.info(String.valueOf(msg)); }

  public void error(Object msg) { log.severe(String.valueOf(msg)); }

  public void start(Object msg) { log.fine("start " + msg); }

  public void stop(Object msg) { log.fine("stop " + msg); }
}
