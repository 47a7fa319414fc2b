package com.ns.android.logger.mint;

import com.splunk.mint.Mint;

/**
 * Starts the crash-report session of the application under the given API key.
 */
public class MintHelper {

    private final String mApiKey;

    public MintHelper(String apiKey) {
        mApiKey = apiKey;
    }

    /**
     * Passes the stored key as given; it is not checked for null or empty.
     */
    public void attach(android.app.Application application) {
        Mint.initAndStartSession(application, mApiKey);
    }
}
