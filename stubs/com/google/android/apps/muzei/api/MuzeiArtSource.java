// Stand-in for the Muzei art-source API, which no registry serves. Muzei, the host app that
// starts art sources and shows what they publish, is not rebuilt here: what a source publishes
// and schedules goes nowhere.
package com.google.android.apps.muzei.api;

import android.app.IntentService;
import android.content.Intent;

public abstract class MuzeiArtSource extends IntentService {
    protected MuzeiArtSource(String name) {
        super(name);
    }

    protected void setUserCommands(int... commands) {
    }

    protected void publishArtwork(Artwork artwork) {
    }

    protected void scheduleUpdate(long scheduledUpdateTimeMillis) {
    }

    protected abstract void onUpdate(int reason);

    /** The host asks for an update; the reason is the intent's "reason" extra. */
    @Override
    protected void onHandleIntent(Intent intent) {
        onUpdate(intent == null ? 0 : intent.getIntExtra("reason", 0));
    }
}
