// Stand-in for Google Mobile Ads: no ad service is reachable here; errors carry only a message.
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The callers log the error itself, so it prints as its message.
     */
    @Override
    public String toString() {
        return message;
    }
}
