/*
 * Forwards logback events to the crash-report service's event log, filtered by Android log level.
 * The setters configure the encoder and the loggable levels. start() refuses to start without a
 * layout. append() maps each event's level to an Android level, checks that level against the
 * table, and sends the layout's text.
 */
package com.ns.android.logger.mint;

import android.util.SparseBooleanArray;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.splunk.mint.Mint;

/**
 * Logback appender handing the encoded text of each event to the crash-report service, for the
 * Android log levels (android.util.Log.VERBOSE .. ASSERT) marked loggable; none is by default.
 */
public class MintAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    /**
     * Keyed by Android log level; get() returns false for an unset key, so any level never marked
     * loggable is dropped.
     */
    private final SparseBooleanArray mLoggableLevels = new SparseBooleanArray();
    private PatternLayoutEncoder mEncoder;

    public void setEncoder(PatternLayoutEncoder encoder) {
        mEncoder = encoder;
    }

    public void setLevelLoggable(int androidLogLevel, boolean loggable) {
        mLoggableLevels.put(androidLogLevel, loggable);
    }

    @Override
    public void start() {
        if (mEncoder == null || mEncoder.getLayout() == null) {
            addError("No layout set for the appender named [" + name + "].");
            return;
        }
        super.start();
    }

    @Override
    protected void append(ILoggingEvent event) {
        // isStarted() is false when start() found no layout, which keeps the getLayout() call
        // below from running in that case.
        if (isStarted() && mLoggableLevels.get(toAndroidLevel(event.getLevel()))) {
            Mint.logEvent(mEncoder.getLayout().doLayout(event));
        }
    }

    private static int toAndroidLevel(Level level) {
        switch (level.toInt()) {
            case Level.TRACE_INT:
                return android.util.Log.VERBOSE;
            case Level.DEBUG_INT:
                return android.util.Log.DEBUG;
            case Level.INFO_INT:
                return android.util.Log.INFO;
            case Level.WARN_INT:
                return android.util.Log.WARN;
            // ERROR and any other level value end here, so marking ERROR loggable covers them all.
            default:
                return android.util.Log.ERROR;
        }
    }
}
