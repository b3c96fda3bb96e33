/*
 * Checks the scheduled background sync for The Old Reader while no screen of the app is open. The
 * test logs in, turns on automatic sync through the settings screen, and then runs the service
 * named by the scheduled alarm's intent. It checks the downloaded articles, the notification and
 * the image-prefetch service that the sync starts. The prefetch service is then run as well, and
 * the test waits until both entries' images are in the Universal Image Loader disk cache.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dravonex.deerreader.activities.SettingsActivity;
import com.dravonex.deerreader.services.ImagePrefetchService;
import com.dravonex.deerreader.services.SyncService;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** The background sync that automatic sync schedules, with The Old Reader's API. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSyncTest {
    /**
     * Account type value passed to TestSupport.logIn, the same value as the list position of The
     * Old Reader's row.
     */
    private static final int THE_OLD_READER = 6;

    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        server.addUser("old@example.com", "secret");
        FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
        server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
        server.addEntry(tech, "Batteries last longer", "New cells hold more.", 20);
        // No screen of the app is open.
        AmberApplication.setIsAppForeground(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void alarmSyncsWithoutAScreenNotifiesAndPrefetchesImages() {
        // The splash activity is not kept. The test only waits for the login to store an AuthKey.
        TestSupport.logIn(THE_OLD_READER, "old@example.com", "secret");
        TestSupport.waitFor(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("AuthKey", "").length() > 0);
        // Turn on automatic sync in the settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup()
                .get();
        // "Sync" opens the sync settings, and "Automatic sync" is then clicked there to turn it
        // on, which schedules the alarm.
        TestSupport.clickText(settings.getWindow().getDecorView(), "Sync");
        TestSupport.clickText(settings.getWindow().getDecorView(), "Automatic sync");

        // The alarm goes off and starts the sync service.
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it will fire, and that intent is
        // used to start the service exactly as the alarm would.
        Intent alarmIntent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent();
        assertEquals(SyncService.class.getName(), alarmIntent.getComponent().getClassName());
        SyncService service = Robolectric.buildService(SyncService.class, alarmIntent).create()
                .startCommand(0, 1).get();
        // The sync ends by stopping its own service, so this wait covers the whole download.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("2", TestSupport.column("SELECT count(*) FROM ITEMS WHERE read='false'"));

        // New articles came: the result is notified and their images are fetched into the cache.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent prefetch = shadowOf(app).getNextStartedService();
        assertEquals(ImagePrefetchService.class.getName(), prefetch.getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification 105 is looked up, and its ticker must be the "loading" string.
        assertEquals(app.getString(R.string.loading), shadowOf(notifications)
                .getNotification(105).tickerText);
        Robolectric.buildService(ImagePrefetchService.class, prefetch).create()
                .startCommand(0, 1);
        // One image URL per entry, each looked up in the image loader's disk cache until it
        // appears.
        for (String image : new String[]{"https://news.example/images/1.png",
                "https://news.example/images/2.png"}) {
            TestSupport.waitFor(() -> DiskCacheUtils.findInCache(image,
                    ImageLoader.getInstance().getDiskCache()) != null);
        }
        // The sync flag is clear once both services have finished.
        assertEquals(false, SyncEngine.isSyncing());
    }
}
