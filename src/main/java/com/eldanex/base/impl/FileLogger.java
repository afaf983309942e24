/*
 * Manages java.util.logging loggers that each write to their own file, with every logger name
 * given a date suffix. Two static maps share the same keys. The loggers map holds each cached
 * logger, and the logFiles map holds the file that logger writes to. getLogger fills both maps.
 * setLogger chooses the currentLogger that log writes through. logBasic builds its own loggers
 * through createLogger. close shuts every handler, empties both maps and drops currentLogger, so
 * later log calls go to stderr.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.TimeUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class FileLogger {
	private static Logger currentLogger = null;
	/**
	 * Keyed by the requested name plus dateSuffix. It is filled by getLogger and createLogger, and
	 * emptied only by close.
	 */
	private static Map<String, Logger> loggers = new HashMap<String, Logger>();
	private static Map<String, File> logFiles = new HashMap<String, File>();
	
	/**
	 * Computed once when the class loads, so every logger created in one run uses the same date,
	 * however long the process runs.
	 */
	private static String dateSuffix = "-" + TimeUtil.getShortDate(new Date());

  public static Logger getLogger(File _d, String _name) {
  	_name = _name + dateSuffix;
    System.out.println("com.eldanex.base.impl.LogImpl.getLogger():" + _d);

    // A null directory falls back to DownloadService's system directory.
    if (_d == null){
    	_d = DownloadService.getSystemDirectory();
    }

    if (!_d.exists()) { // create if not yet
      _d.mkdirs();
    }

    Logger logger = loggers.get(_name);
    if (logger == null) {
      try {
        // Assigned before the handler is built. If the FileHandler cannot be created, the bare
        // logger is still returned but not cached, and the next call tries again.
        logger = Logger.getLogger(_name);
        String fileName = null;
        // The append flag is false, so <dir>/<name><suffix>.log is truncated each time a handler
        // is created for it.
        FileHandler fileHandler = new FileHandler((fileName = (_d.getAbsolutePath() + "/" + _name + ".log")), false);
        fileHandler.setLevel(Level.ALL);
        fileHandler.setFormatter(new SimpleFormatter());
        logger.addHandler(fileHandler);
        loggers.put(_name, logger); 
        logFiles.put(_name, new File(fileName));
      } catch (Exception e){
        System.err.println("EXPN.getLogger:" + _name + ", path:" + (_d == null ? "null directory":_d.getAbsolutePath()));
      }
    }
    return logger;
  }
  
  public static File getLogFile(String _name) {
  	String key = _name + dateSuffix;

  	File f = logFiles.get(key);
    if (f == null){
    	File logDir = new File("logs");
    	logDir.mkdirs();
    	// Builds the logger in the relative logs directory just to register its file. f stays null
    	// if that fails.
    	getLogger(logDir, _name);
    	f = logFiles.get(key);
    }
    return f;
  }

  public static void setLogger(File _d, String _name, Level _level) {
    try {
      // Dropping the cached entry and closing its handlers makes getLogger attach a fresh
      // FileHandler, which reopens and truncates the file.
      Logger logger = loggers.remove(_name + dateSuffix);
      closeHandlers(logger);
    } catch (Exception e) {
    }

    try {
      // The new logger becomes the target of log until the next setLogger or close.
      currentLogger = getLogger(_d, _name);
      currentLogger.info("Setting logger '" + _name + "' at:" + _d.getAbsolutePath());
      currentLogger.setLevel(_level);
    } catch (Exception e){
      System.err.println("EXPN.setLogger:" + _name + ", path:" + (_d == null ? "null directory":_d.getAbsolutePath()));
    }
  }

  public static void log(String _msg, Level _level) {
    StackTraceElement ste [] = new Throwable().getStackTrace();
    // Picks the frame of the caller of log's caller, skipping this method and the logging
    // wrapper.
    int _ix = (ste.length > 3 ? 2 : 1);
    // There are three outputs. With console logging off, the message goes to the file logger. With
    // it on, it goes to stderr, filtered by the current logger's level. With no logger set, it
    // goes to stderr unfiltered and with a different prefix.
    if (currentLogger != null){
      if (!LogService.logConsole){
        currentLogger.logp(_level, ste[_ix].getClassName(), 
            ste[_ix].getMethodName() + ":" + ste[_ix].getLineNumber(), "#B. " + _msg + "\n");
      } else {
        if (currentLogger.isLoggable(_level)){
          System.err.println("\n#B..." + ((new Date()).toString() + 
            " " + ste[_ix].getClassName() + " " + ste[_ix].getMethodName() 
            + " " + ste[_ix].getLineNumber() + "\n" + _level + ": " + _msg));
        }
      }
    } else {
      System.err.println("\n#B,," + ((new Date()).toString() + 
          " " + ste[_ix].getClassName() + " " + ste[_ix].getMethodName() 
          + " " + ste[_ix].getLineNumber() + "\n" + _level + ": " + _msg));
    }
  }

  public static String getStackTrace(Throwable _expn, int _levelstoShow){
    StringBuilder _sb = new StringBuilder();
    _sb.append(_expn.getMessage()).append(", ");
    try {
      StackTraceElement arr [] = _expn.getStackTrace();
      // Clamps the count to the frames available. For example, asking for 5 levels of a 3-frame
      // trace appends 3 frames, each followed by '<'.
      _levelstoShow = (arr.length > _levelstoShow ? _levelstoShow : arr.length);
      for (int i = 0; i < _levelstoShow; i++){
        _sb.append(arr[i].toString()).append("<");
      }
    } catch (Exception e){
      // IGNORE
    }
    return _sb.toString();
  }
  
	public static String getCallTrace(int _skip){
		// Frames 0 to 2 are this method, its caller and that caller's caller, so output starts at
		// frame 3 and _skip is the number of frames shown. For example, _skip 2 appends frames 3
		// and 4, clamped to the stack depth.
		_skip = _skip + 3;
    StringBuilder _sb = new StringBuilder();
    StackTraceElement ste [] = new Throwable().getStackTrace();
    if (ste.length < _skip){
    	_skip = ste.length;
    }
    for (int _i = 3; _i < _skip; _i++){
    	_sb.append(ste[_i]).append(", ");
    }
    return _sb.toString();
	}
  
	public static void printCallTrace(int _skip){
		log(getCallTrace(_skip), Level.WARNING);
	}
	

	/**
	 * Closes each handler but leaves it attached to the logger. A null logger or a failing close
	 * is swallowed.
	 */
	private static synchronized void closeHandlers(Logger _logger){
		try {
			Handler handlers [] = _logger.getHandlers();
			for (Handler h : handlers){
				try {
					h.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}


	public static synchronized void close(){
    try {
      for (Logger l : loggers.values()){
      	try {
      		Handler handlers [] = l.getHandlers();
      		for (Handler h : handlers){
      			try {
      				h.close();
      			} catch (Exception e) {
      			}
      		}
				} catch (Exception e) {
				}
      }
		} catch (Exception e) {
		} finally {
			// In finally, so the maps are emptied even if closing a handler throws.
			loggers.clear();
			logFiles.clear();
		}
		
		try {
			closeHandlers(currentLogger);
		} catch (Exception e) {
		} finally {
			// With currentLogger null, log falls back to stderr.
			currentLogger = null;
		}
	}

	/**
	 * Unlike getLogger, this strips any handlers already on the logger of that name and formats
	 * with LogFormatter. There is no fallback for a null directory.
	 */
	private static Logger createLogger(File _d, String _name) {
  	_name = _name + dateSuffix;
    if (!_d.exists()) { // create if not yet
      _d.mkdirs();
    }

    Logger logger = loggers.get(_name);
    if (logger == null) {
      try {
        logger = Logger.getLogger(_name);

        Handler hdlrs [] = logger.getHandlers();
        for (int i = 0; i < hdlrs.length; i++){
        	logger.removeHandler(hdlrs[i]);
        }

        String fileName = null;
        FileHandler fileHandler = new FileHandler((fileName = (_d.getAbsolutePath() + "/" + _name + ".log")), false);
        fileHandler.setLevel(Level.ALL);
        fileHandler.setFormatter(new LogFormatter());
        logger.addHandler(fileHandler);
        loggers.put(_name, logger); 
        logFiles.put(_name, new File(fileName));
      } catch (Exception e){
        System.err.println("EXPN.getLogger:" + _name + ", path:" + _d.getAbsolutePath());
      }
    }
    return logger;
  }

  public static void logBasic(String loggerId, String msg) {
    // Looks in the same map as getLogger, so a logger made there under this id is reused with its
    // own formatter.
    Logger logger = loggers.get(loggerId + dateSuffix);
    if (logger == null){
    	File logDir = new File("logs");
    	logDir.mkdirs();
    	logger = createLogger(logDir, loggerId);
    }
    logger.info(msg);
  }


}
