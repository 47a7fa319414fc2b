package com.splunk.mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the crash-report service, which no registry here serves. It keeps the session's
 * API key and the texts handed to it, and sends nothing anywhere.
 */
public final class Mint {

    private static String sApiKey;
    private static final List<String> sEvents = Collections.synchronizedList(new ArrayList<String>());

    private Mint() {
    }

    /**
     * The application is ignored and nothing starts here, while the real Mint starts its reporting
     * session.
     */
    public static void initAndStartSession(android.app.Application application, String apiKey) {
        sApiKey = apiKey;
    }

    public static void logEvent(String text) {
        sEvents.add(text);
    }

    /** The API key of the started session, or null before one starts. */
    public static String getSessionApiKey() {
        return sApiKey;
    }

    /** Every text handed over so far. */
    public static List<String> getLoggedEvents() {
        return new ArrayList<>(sEvents);
    }
}
