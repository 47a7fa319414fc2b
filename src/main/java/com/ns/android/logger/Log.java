/*
 * Configures logback in code: the static initializer empties the default logger context when the
 * class loads, and the public methods then attach Logcat, Mint or file appenders to the root
 * logger or to a per-class logger. Each setup method builds a pattern encoder, starts it, then
 * starts the appender and attaches it. File appenders are named by their path, so the remove
 * methods can later find, detach and stop them.
 */
package com.ns.android.logger;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.ns.android.logger.mint.MintAppender;

import org.slf4j.LoggerFactory;

public class Log {

    static {
        // Runs once on class load, before any setup method, so appenders configured elsewhere are
        // dropped and only those added through this class remain.
        resetDefaultContext();
    }

    private static void resetDefaultContext() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();
    }

    public static void setupMintAppender() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        // The backslashes escape parentheses, which the pattern syntax otherwise reads as
        // grouping; a message "started" logged from run() renders as "run(): started".
        encoder.setPattern("%method\\(\\): %msg%n");
        encoder.start();

        MintAppender mintAppender = new MintAppender();
        mintAppender.setContext(lc);
        mintAppender.setEncoder(encoder);
        // Only errors are marked loggable here; other levels depend on the appender's defaults.
        mintAppender.setLevelLoggable(android.util.Log.ERROR, true);
        mintAppender.start();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(mintAppender);
    }

    public static void setupLogcatAppender() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        // Same layout as the Mint encoder but prefixed with the thread name, for example "[main]
        // run(): started".
        encoder.setPattern("[%thread] %method\\(\\): %msg%n");
        encoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(lc);
        logcatAppender.setEncoder(encoder);
        logcatAppender.start();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(logcatAppender);
    }

    public static void addFileAppender(String path) {
        addFileAppender((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME), path);
    }

    /**
     * Attaches to the logger named after clazz rather than the root, so only events logged through
     * that logger and its child loggers reach the file.
     */
    public static void addFileAppender(Class clazz, String path) {
        addFileAppender((Logger) LoggerFactory.getLogger(clazz), path);
    }

    private static void addFileAppender(Logger root, String path) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(lc);
        // Level left-aligned in five columns, time of day to milliseconds, thread, logger name
        // abbreviated to about 36 characters, then the calling method and message.
        encoder.setPattern("%-5level %d{HH:mm:ss.SSS} [%thread] %logger{36} %method\\(\\): %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        // The path doubles as the appender name, which is the key removeFileAppender uses to find
        // and detach it.
        fileAppender.setName(path);
        fileAppender.setContext(lc);
        fileAppender.setFile(path);
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        root.addAppender(fileAppender);
    }

    public static void removeFileAppender(String path) {
        removeFileAppender((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME), path);
    }

    public static void removeFileAppender(Class clazz, String path) {
        removeFileAppender((Logger) LoggerFactory.getLogger(clazz), path);
    }

    private static void removeFileAppender(Logger root, String path) {
        // Must target the same logger the appender was added to; a path never added is a no-op.
        // The detached appender is stopped, so its file is closed.
        Appender<ILoggingEvent> appender = root.getAppender(path);
        root.detachAppender(path);
        if (appender != null) {
            appender.stop();
        }
    }

}
