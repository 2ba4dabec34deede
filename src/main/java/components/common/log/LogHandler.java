/*
 * Configures java.util.logging for the application with one named Logger per concern, each paired
 * with a file handler kept in a matching field. The handler is either a FileHandler or a
 * MultiTargetHandler that gets initSysLog when the syslog target is enabled. The constructor
 * resets logging, installs a console handler on the root, and builds the main, mail and
 * performance loggers. The scheduler, sync, auth, order, definitions, extensions and interface
 * loggers exist only after their init method runs. Getters flush the paired handler before
 * returning the logger, and finalize detaches and closes every pair that was set up.
 * cleanCustomLogs trims files with fixed name fragments in the log directory by age.
 */
package components.common.log;

import components.base.branding.Branding;
import components.base.error.ErrorHandler;
import components.base.log.ILogHandler;
import components.base.log.LoggingOutputStream;
import components.base.log.StdStreamsLogLevel;
import components.base.utils.PathUtils;
import components.common.configuration.ISystemConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHandler implements ILogHandler {

  protected LogManager      logManager;
  protected ISystemConfig   config;
  /**
   * Captured when the object is built, so stdout keeps the original console stream even after
   * initLogStdOut replaces System.out.
   */
  public PrintStream        stdout = System.out;
  public PrintStream        stderr = System.err;
  protected Handler         mainHandler;
  protected Handler         syncHandler;
  protected Handler         mailHandler;
  protected Handler         interfaceHandler;
  protected Handler         schedulerHandler;
  protected Handler         performanceHandler;
  protected Handler         definitionHandler;
  protected Handler         extensionHandler;
  protected Handler         authHandler;
  protected Handler         orderHandler;

  /**
   * Holding each Logger in a field keeps it strongly referenced. LogManager keeps named loggers
   * only weakly, so without the field a configured level and handler could be lost to garbage
   * collection.
   */
  protected Logger          log;
  protected Logger          logMail;
  protected Logger          logPerformance;
  protected Logger          logInterface;
  protected Logger          logScheduler;
  protected Logger          logDefinition;
  protected Logger          logSync;
  protected Logger          logExtension;
  protected Logger          logStdOut;
  protected Logger          logStdErr;
  protected Logger          logAuth;
  protected Logger          logOrder;

  protected ConsoleHandler  consoleHandler;

  /**
   * Routes everything printed to System.out into the main logger at the STDOUT level, with
   * autoflush on. The pre-redirect stream remains reachable through stdout.
   */
  public void initLogStdOut() {
    LoggingOutputStream los = new LoggingOutputStream(log, StdStreamsLogLevel.STDOUT);
    System.setOut(new PrintStream(los, true));
  }

  public void initLogStdErr() {
  }

  public void initLogScheduler() {
    logScheduler = Logger.getLogger("scheduler");
    // Level.parse runs outside the try. An unknown level name therefore throws
    // IllegalArgumentException from this method before any file is opened.
    logScheduler.setLevel(Level.parse(config.getLogLevelScheduler()));
    try {
      // Append mode continues existing files instead of truncating them. When the configured count
      // is above one, FileHandler adds a generation number, giving schedulerlog.0, schedulerlog.1
      // and so on, each capped at the size limit in bytes.
      schedulerHandler = new FileHandler(config.getLogFilesPath() + "/schedulerlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      schedulerHandler.setFormatter(new SimpleFormatter());
      Logger.getLogger("scheduler").addHandler(schedulerHandler);
    }
    catch (Exception e) {
      ErrorHandler.handleException(e);
    }
  }

  public void closeLogScheduler() {
    // Returns early when the scheduler log was never set up or is already closed. Nulling
    // logScheduler makes a second call a no-op, and getLogScheduler returns null afterwards.
    if (logScheduler == null || schedulerHandler == null) return;
    logScheduler.removeHandler(schedulerHandler);
    schedulerHandler.flush();
    schedulerHandler.close();
    logScheduler = null;
  }

  public void initLogSync() {
    logSync = Logger.getLogger("sync");
    logSync.setLevel(Level.parse(config.getLogLevelSync()));
    try {
      // Sync logs use their own size and count settings instead of the general limits.
      syncHandler = new MultiTargetHandler(config.getLogFilesPath() + "/synclog", config.getMaxSyncLogfileSize(), config.getMaxSyncLogfiles(), true);
      syncHandler.setFormatter(new SimpleFormatter());
      if (this.config.isEnableSyslogTarget()) ((MultiTargetHandler) syncHandler).initSysLog(config, this.config.getSyslogFacility());
      Logger.getLogger("sync").addHandler(syncHandler);
    }
    catch (Exception e) {
      ErrorHandler.handleException(e);
    }
  }

  public void initLogAuth() {
    logAuth = Logger.getLogger("auth");
    logAuth.setLevel(Level.INFO);
    try {
      // The auth log has a directory of its own, so it is created before the handler opens a file
      // there.
      PathUtils.createDirectory(config.getAuthLogFilesPath());
      // A size limit of 20000 and 3 files are fixed here, as is the INFO level above, so auth
      // logging ignores the configured levels and limits.
      authHandler = new MultiTargetHandler(config.getAuthLogFilesPath() + "/authlog", 20000, 3, true);
      authHandler.setFormatter(new SimpleFormatter());
      // Auth records go to syslog under the fixed facility "AUTH", not the configured facility.
      if (this.config.isEnableSyslogTarget()) ((MultiTargetHandler) authHandler).initSysLog(config, "AUTH");
      Logger.getLogger("auth").addHandler(authHandler);
    }
    catch (Exception e) {
      ErrorHandler.handleException(e);
    }
  }

  public void initLogOrder() {
    logOrder = Logger.getLogger("order");
    logOrder.setLevel(Level.INFO);
    try {
      PathUtils.createDirectory(config.getAuthLogFilesPath());
      // The level is fixed at INFO, while files use the general log directory and general size and
      // count limits.
      orderHandler = new FileHandler(config.getLogFilesPath() + "/orderlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      orderHandler.setFormatter(new SimpleFormatter());
      Logger.getLogger("order").addHandler(orderHandler);
    }
    catch (IOException | SecurityException e) {
      ErrorHandler.handleException(e);
    }
  }

  public void initLogDefinition() {
    logDefinition = Logger.getLogger("definitions");
    // The definitions logger takes its level from the sync level setting, not from a setting of
    // its own.
    logDefinition.setLevel(Level.parse(config.getLogLevelSync()));
    try {
      definitionHandler = new FileHandler(config.getLogFilesPath() + "/definitionlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      definitionHandler.setFormatter(new SimpleFormatter());
      logDefinition.addHandler(definitionHandler);
    }
    catch (IOException | SecurityException e) {
      ErrorHandler.handleException(e);
    }
  }

  public void initLogExtension() {
    logExtension = Logger.getLogger("extensions");
    // The extensions logger follows the general level setting used by the main log.
    logExtension.setLevel(Level.parse(config.getLogLevel()));
    try {
      extensionHandler = new FileHandler(config.getLogFilesPath() + "/extensionlog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      extensionHandler.setFormatter(new SimpleFormatter());
      logExtension.addHandler(extensionHandler);
    }
    catch (IOException | SecurityException e) {
      ErrorHandler.handleException(e);
    }
  }

  /**
   * Logger.getLogger returns the same instance for a name that is still referenced, so this
   * attaches to the logger the init methods configured. removeLogHandler must receive the same
   * Handler object to detach it.
   */
  public void addLogHandler(String loggerName, Handler logHandler) {
    Logger.getLogger(loggerName).addHandler(logHandler);
  }

  public void removeLogHandler(String loggerName, Handler logHandler) {
    Logger.getLogger(loggerName).removeHandler(logHandler);
  }

  public LogHandler(ISystemConfig config) {
    this.config = config;
    // SimpleFormatter arguments used are 1 timestamp, 3 logger name, 4 level, 5 message and 6
    // throwable, so a line reads "yyyy-mm-dd hh:mm:ss.mmm [INFO][mail] - text". SimpleFormatter
    // reads this pattern from the system property, so it is set before any formatter below is
    // created.
    System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");
    logManager = LogManager.getLogManager();
    // LogManager.reset closes and removes the handlers of all loggers and clears their levels, so
    // an earlier configuration does not keep writing alongside the new one. A MyLogManager is
    // reset through its own resetFinally instead.
    if (logManager instanceof MyLogManager) {
      ((MyLogManager) logManager).resetFinally();
    }
    else {
      logManager.reset();
    }
    // The root level SEVERE only limits loggers without a level of their own. Records accepted by
    // the named loggers still pass up through parent handlers to this level-ALL console handler.
    Logger.getLogger("").setLevel(Level.SEVERE);
    consoleHandler = new ConsoleHandler();
    Logger.getLogger("").addHandler(consoleHandler);
    consoleHandler.setLevel(Level.ALL);
    // The main logger's name is the agent short name lower-cased; the same text names the main log
    // file.
    log = Logger.getLogger(Branding.agentShortName.toLowerCase());
    log.setLevel(Level.parse(config.getLogLevel()));
    try {
      // Creates the log directory before any handler opens a file in it. All later handlers here
      // and in the init methods write into this directory.
      PathUtils.createDirectory(config.getLogFilesPath());
      mainHandler = new MultiTargetHandler(config.getLogFilesPath() + "/" + Branding.agentShortName.toLowerCase(), config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      mainHandler.setFormatter(new SimpleFormatter());
      if (this.config.isEnableSyslogTarget()) ((MultiTargetHandler) mainHandler).initSysLog(config, this.config.getSyslogFacility());
      log.addHandler(mainHandler);
    }
    catch (Exception e) {
      ErrorHandler.handleException(e);
    }
    // Mail and performance are set up here unconditionally, unlike the loggers that wait for an
    // init method.
    logMail = Logger.getLogger("mail");
    logMail.setLevel(Level.parse(config.getLogLevel()));
    try {
      mailHandler = new MultiTargetHandler(config.getLogFilesPath() + "/maillog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      mailHandler.setFormatter(new SimpleFormatter());
      if (this.config.isEnableSyslogTarget()) ((MultiTargetHandler) mailHandler).initSysLog(config, this.config.getSyslogMailFacility());
      logMail.addHandler(mailHandler);
    }
    catch (Exception e) {
      ErrorHandler.handleException(e);
    }
    logPerformance = Logger.getLogger("performance");
    logPerformance.setLevel(Level.parse(config.getLogLevelPerformance()));
    try {
      performanceHandler = new FileHandler(config.getLogFilesPath() + "/performancelog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      performanceHandler.setFormatter(new SimpleFormatter());
      logPerformance.addHandler(performanceHandler);
    }
    catch (IOException | SecurityException e) {
      ErrorHandler.handleException(e);
    }
  }

  @Override
  protected void finalize() {
    // Runs only if the garbage collector finalizes this object. Each pair is closed only when both
    // the logger and handler exist, so loggers never initialized, or whose handler failed to open,
    // are skipped.
    closeLogScheduler();
    if (log != null && mainHandler != null) {
      log.removeHandler(mainHandler);
      mainHandler.flush();
      mainHandler.close();
    }
    if (logMail != null && mailHandler != null) {
      logMail.removeHandler(mailHandler);
      mailHandler.flush();
      mailHandler.close();
    }
    if (logDefinition != null && definitionHandler != null) {
      logDefinition.removeHandler(definitionHandler);
      definitionHandler.flush();
      definitionHandler.close();
    }
    if (logPerformance != null && performanceHandler != null) {
      logPerformance.removeHandler(performanceHandler);
      performanceHandler.flush();
      performanceHandler.close();
    }
    if (logSync != null && syncHandler != null) {
      logSync.removeHandler(syncHandler);
      syncHandler.flush();
      syncHandler.close();
    }
    if (logInterface != null && interfaceHandler != null) {
      logInterface.removeHandler(interfaceHandler);
      interfaceHandler.flush();
      interfaceHandler.close();
    }
    if (logExtension != null && extensionHandler != null) {
      logExtension.removeHandler(extensionHandler);
      extensionHandler.flush();
      extensionHandler.close();
    }
    if (logAuth != null && authHandler != null) {
      logAuth.removeHandler(authHandler);
      authHandler.flush();
      authHandler.close();
    }
    if (logOrder != null && orderHandler != null) {
      logOrder.removeHandler(orderHandler);
      orderHandler.flush();
      orderHandler.close();
    }
  }

  @Override
  public Logger getLog() {
    // Flushing on each fetch writes buffered records to the file before the caller logs more.
    if (mainHandler != null) mainHandler.flush();
    return log;
  }

  @Override
  public Logger getLogAuth() {
    if (authHandler != null) authHandler.flush();
    return logAuth;
  }

  public Logger getLogOrder() {
    if (orderHandler != null) orderHandler.flush();
    return logOrder;
  }

  public Logger getLogMail() {
    if (mailHandler != null) mailHandler.flush();
    return logMail;
  }

  public Logger getLogPerformance() {
    if (performanceHandler != null) performanceHandler.flush();
    return logPerformance;
  }

  public Logger getLogDefinition() {
    if (definitionHandler != null) definitionHandler.flush();
    return logDefinition;
  }

  public Logger getLogExtension() {
    if (extensionHandler != null) extensionHandler.flush();
    return logExtension;
  }

  public Logger getLogSync() {
    if (syncHandler != null) syncHandler.flush();
    return logSync;
  }

  public Logger getLogStdOut() {
    return logStdOut;
  }

  public Logger getLogStdErr() {
    return logStdErr;
  }

  @Override
  public Logger getLogScheduler() {
    if (schedulerHandler != null) schedulerHandler.flush();
    return logScheduler;
  }

  public void initLogInterface() {
    logInterface = Logger.getLogger("interface");
    logInterface.setLevel(Level.parse(config.getLogLevelInterface()));
    try {
      // The interface log uses a MultiTargetHandler but never gets initSysLog, so it has no syslog
      // forwarding even when that target is enabled.
      interfaceHandler = new MultiTargetHandler(config.getLogFilesPath() + "/interfacelog", config.getMaxLogfileSize(), config.getMaxLogfiles(), true);
      interfaceHandler.setFormatter(new SimpleFormatter());
      Logger.getLogger("interface").addHandler(interfaceHandler);
    }
    catch (IOException | SecurityException e) {
      ErrorHandler.handleException(e);
    }
  }

  public Logger getLogInterface() {
    if (interfaceHandler != null) interfaceHandler.flush();
    return logInterface;
  }

  public void cleanCustomLogs() {
    // A file is listed under every fragment its name contains, so a name matching two fragments
    // counts toward both limits.
    Map<String, List<File>> filesPerArchive = new HashMap<>();
    List<String> archiveNames = new ArrayList<>();
    archiveNames.add("scanlog_");
    archiveNames.add("scService.");
    archiveNames.add("fdService.");
    archiveNames.add("scWatchdog.");
    archiveNames.add("fdWatchdog.");
    File files = new File(config.getLogFilesPath());
    FileFilter filter = new FileFilter() {

      @Override
      public boolean accept(File file) {
        // Only regular files whose names contain one of the fragments pass the filter.
        if (file.isDirectory()) return false;
        if (file.isFile()) {
          for (String aName : archiveNames) {
            if (file.getName().contains(aName)) return true;
          }
        }
        return false;
      }
    };
    if (files.exists()) {
      for (File file : files.listFiles(filter)) {
        for (String aName : archiveNames) {
          List<File> curList = filesPerArchive.get(aName);
          // Once any file matches, every fragment gets a list, possibly empty. Fragments with no
          // list or too few files are skipped below.
          if (curList == null) {
            curList = new ArrayList<>();
            filesPerArchive.put(aName, curList);
          }
          if (file.getName().contains(aName)) {
            curList.add(file);
          }
        }
      }
    }
    for (String aName : archiveNames) {
      List<File> curList = filesPerArchive.get(aName);
      // For example, with maxLogfiles 5 and eight files containing "scanlog_", the list is sorted
      // oldest first and indexes 0 to 2 are deleted, keeping the five newest.
      if ((curList != null) && (curList.size() > config.getMaxLogfiles())) {
        // oldest files first, so the surplus ones get deleted
        Collections.sort(curList, new Comparator<File>() {

          @Override
          public int compare(File o1, File o2) {
            // Equal timestamps compare as 0. Collections.sort is stable, so such files keep their
            // listing order.
            if (o1.lastModified() == o2.lastModified()) return 0;
            return o1.lastModified() < o2.lastModified() ? -1 : 1;
          }
        });
        // The list is not shrunk while deleting, so the surplus bound stays fixed across
        // iterations.
        for (int i = 0; i < (curList.size() - config.getMaxLogfiles()); i++) {
          File file = curList.get(i);
          if (file.isFile()) file.delete();
        }
      }
    }
  }

}
