// Stand-in for the Muzei art-source API, which no registry serves. Muzei, the host app that
// starts art sources and shows what they publish, is not rebuilt here: the source keeps the last
// artwork it published and the update time it scheduled, for whoever plays the host to read.
package com.google.android.apps.muzei.api;

import android.app.IntentService;
import android.content.Intent;

public abstract class MuzeiArtSource extends IntentService {
    public static final int BUILTIN_COMMAND_ID_NEXT_ARTWORK = 1001;

    private Artwork currentArtwork;
    private long scheduledUpdateTime;

    protected MuzeiArtSource(String name) {
        super(name);
    }

    protected void setUserCommands(int... commands) {
    }

    protected void publishArtwork(Artwork artwork) {
        currentArtwork = artwork;
    }

    protected void scheduleUpdate(long scheduledUpdateTimeMillis) {
        scheduledUpdateTime = scheduledUpdateTimeMillis;
    }

    /** The last artwork published, null before any. */
    public Artwork getCurrentArtwork() {
        return currentArtwork;
    }

    /** The time of the next update scheduled (ms since the epoch), 0 before any. */
    public long getScheduledUpdateTime() {
        return scheduledUpdateTime;
    }

    protected abstract void onUpdate(int reason);

    /** The host asks for an update; the reason is the intent's "reason" extra. */
    @Override
    protected void onHandleIntent(Intent intent) {
        onUpdate(intent == null ? 0 : intent.getIntExtra("reason", 0));
    }
}
