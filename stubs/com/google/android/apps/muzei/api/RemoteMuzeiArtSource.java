// Stand-in for the Muzei art-source API (see MuzeiArtSource): an art source whose update may
// fail and be retried later.
package com.google.android.apps.muzei.api;

public abstract class RemoteMuzeiArtSource extends MuzeiArtSource {
    protected RemoteMuzeiArtSource(String name) {
        super(name);
    }

    protected abstract void onTryUpdate(int reason) throws RetryException;

    @Override
    protected void onUpdate(int reason) {
        try {
            onTryUpdate(reason);
        } catch (RetryException e) {
            // The host would try again later.
        }
    }

    public static class RetryException extends Exception {
    }
}
