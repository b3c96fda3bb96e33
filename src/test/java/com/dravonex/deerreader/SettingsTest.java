/*
 * Drives SettingsActivity under Robolectric and checks each setting by its effect: stored
 * preferences, the alarm schedule, the database, and the activities and services started. Each
 * test reaches its screen through open(), which builds the activity and taps titles in order as a
 * user would. dialog() then returns the root view of a shown dialog fragment, found by its tag.
 * The tests share the app's "Settings" preferences and its database, which TestSupport seeds or
 * empties first. The one test that runs a local FeedServer stops it in finally.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dravonex.deerreader.activities.AboutActivity;
import com.dravonex.deerreader.activities.SettingsActivity;
import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.services.SyncService;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.dravonex.deerreader.widgets.ListWidget;
import com.dravonex.deerreader.widgets.ListWidgetService;
import com.dravonex.deerreader.widgets.WidgetFeedSettingsActivity;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;
import feedserver.FeedStore;

/** The settings screens, reached from the settings list, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screens write, so asserts read what a tap stored, and tests
     * seed login keys here before opening a screen that needs them.
     */
    private final SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);

    /** Opens the settings and taps the titles in turn. */
    private SettingsActivity open(String... titles) {
        // setup() takes the activity through create, start and resume, so the list is laid out
        // before the first tap; clickText settles after each tap, so a later title can sit in a
        // sub-screen the earlier one opened.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String title : titles) {
            TestSupport.clickText(activity.getWindow().getDecorView(), title);
        }
        return activity;
    }

    /**
     * findFragmentByTag gives null for an unknown tag, so a missing dialog fails here with a
     * NullPointerException rather than a clear assert.
     */
    private static View dialog(SettingsActivity activity, String tag) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView();
    }

    @Test
    public void eachSubScreenOpensFromTheListAndBackReturnsToIt() {
        SettingsActivity activity = open();
        View root = activity.getWindow().getDecorView();
        // Each pair is a list row and a title that only its sub-screen shows; after back, that
        // title must be gone and "About", a list row, must show again.
        String[][] screens = {{"Appearance", "App colour"}, {"Sync", "Automatic sync"},
                {"Widgets", "Widget theme"}, {"Other", "Clear read articles"}};
        for (String[] screen : screens) {
            TestSupport.clickText(root, screen[0]);
            assertTrue(TestSupport.texts(root).contains(screen[1]));
            // Back as the platform's Activity does it (Robolectric's only finishes).
            Shadow.directlyOn(activity, Activity.class, "onBackPressed");
            // Lets the sub-screen's removal finish before the texts are read.
            TestSupport.settle();
            assertFalse(TestSupport.texts(root).contains(screen[1]));
            assertTrue(TestSupport.texts(root).contains("About"));
        }
        // Back only left the sub-screens; the activity itself is still running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void colourPickerRefusesAnInvalidHexAndStoresTheColour() {
        SettingsActivity activity = open("Appearance", "App colour");
        EditText hex = (EditText) dialog(activity, "ColorPicker").findViewById(R.id.hexEditText);
        // The check runs as the text changes, so the toast comes with no tap on OK.
        hex.setText("zz66cc");
        assertEquals("Invalid colour", ShadowToast.getTextOfLatestToast());
        hex.setText("3366cc");
        dialog(activity, "ColorPicker").findViewById(R.id.colorOk).performClick();
        // Six hex digits are stored with full alpha added: "3366cc" becomes 0xff3366cc.
        assertEquals(0xff3366cc, settings.getInt("AppColor", 0));
        // The application's in-memory colour is updated as well as the stored one.
        assertEquals(0xff3366cc, AmberApplication.getAppColor());

        // Opened again, the picker shows the stored colour as the old one.
        ColorPicker picker = (ColorPicker) dialog(open("Appearance", "App colour"), "ColorPicker")
                .findViewById(R.id.colorPicker);
        assertEquals(0xff3366cc, picker.getOldCenterColor());
    }

    @Test
    public void autoSyncAndItsIntervalSetOrCancelTheAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The first tap turns automatic sync on, and the second opens the list dialog of
        // intervals.
        SettingsActivity activity = open("Sync", "Automatic sync", "Sync interval");
        TestSupport.clickText(ShadowAlertDialog.getLatestAlertDialog().getListView(),
                "Every 3 hours");
        // Three hours is 3 × 3,600,000 = 10,800,000 ms, the alarm's repeat interval.
        assertEquals(3 * 3600000L, shadowOf(alarms).getNextScheduledAlarm().interval);

        // A second tap turns it off; the setting is stored as the string "false" and no alarm
        // remains.
        TestSupport.clickText(activity.getWindow().getDecorView(), "Automatic sync");
        assertEquals("false", settings.getString("Auto", ""));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void startUpPageOffOpensTheMainScreenAtOnce() {
        // With an auth key and account type stored, the launcher treats the user as logged in.
        settings.edit().putString("AuthKey", "key").putString("AccountType", "BazQux").commit();
        TestSupport.seedTechArticles();
        // Tapping the row turns the start-up page off.
        open("Appearance", "Start-up page");

        // With it off, the launcher's setup() alone starts the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(SlidingUpActivity.class.getName(), shadowOf(splash)
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiOnlyHoldsBackTheScheduledSyncButNotTheWidgetsWhichThenRefreshes()
            throws Exception {
        // The device is on mobile data.
        FeedServer server = FeedServer.start();
        try {
            TestSupport.emptyDatabase(app);
            server.addUser("old@example.com", "secret");
            FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
            server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
            // Row 6 of the launcher's account-type list, logged in with the server's account; the
            // stored AuthKey marks the end of login.
            TestSupport.logIn(6, "old@example.com", "secret");
            TestSupport.waitFor(() -> settings.getString("AuthKey", "").length() > 0);
            TestSupport.settle();
            open("Sync", "Sync on Wi-Fi only");
            // The switch is stored as the string "true".
            assertEquals("true", settings.getString("WifiAutoSync", ""));

            // A scheduled sync started on mobile data stops itself.
            SyncService scheduled = Robolectric.buildService(SyncService.class,
                    new Intent(app, SyncService.class)).create().startCommand(0, 1).get();
            assertTrue(shadowOf(scheduled).isStoppedBySelf());
            // So it is on a device without Wi-Fi.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            // The same holds with no Wi-Fi network at all; no sync runs, so ITEMS stays empty.
            scheduled = Robolectric.buildService(SyncService.class,
                    new Intent(app, SyncService.class)).create().startCommand(0, 3).get();
            assertTrue(shadowOf(scheduled).isStoppedBySelf());
            assertFalse(SyncEngine.isSyncing());
            // column() returns text, so counts compare as strings.
            assertEquals("0", TestSupport.column("SELECT count(*) FROM ITEMS"));

            // A list widget on all feeds, empty so far, and its sync button.
            int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                    ListWidget.class, R.layout.list_widget_layout);
            // The configure activity for that widget id, set to all feeds.
            TestSupport.clickText(Robolectric.buildActivity(WidgetFeedSettingsActivity.class,
                    new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                    .setup().get().getWindow().getDecorView(), "All feeds");
            // The factory is asked for with the widget id in a content URI, as the widget host
            // asks for it.
            RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(
                    ListWidgetService.class).onGetViewFactory(new Intent().setData(
                    Uri.fromParts("content", String.valueOf(widgetId), null)));
            factory.onCreate();
            assertEquals(0, factory.getCount());
            // Cleared so the refreshWidget check below sees only broadcasts from this sync.
            shadowOf(app).clearBroadcastIntents();
            // The widget's sync action starts SyncService; that intent is taken and run, and this
            // sync goes ahead on mobile data.
            new ListWidget().onReceive(app, new Intent("com.dravonex.sync"));
            Intent widgetSync = shadowOf(app).getNextStartedService();
            SyncService service = Robolectric.buildService(SyncService.class, widgetSync)
                    .create().startCommand(0, 2).get();
            TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
            assertEquals("1", TestSupport.column("SELECT count(*) FROM ITEMS"));
            assertTrue(shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "refreshWidget".equals(i.getAction())));
            // Only after onDataSetChanged does the factory re-read the data, so its count goes
            // from 0 to 1.
            factory.onDataSetChanged();
            assertEquals(1, factory.getCount());
        } finally {
            server.stop();
        }
    }

    @Test
    public void clearReadArticlesAfterConfirmationKeepsTheUnread() {
        TestSupport.seedTechArticles();
        // Only item1 is read, so the clear must keep item2.
        SQLiteHelper.getInstance(app).getWritableDatabase()
                .execSQL("UPDATE ITEMS SET read='true' WHERE itemid='item1'");
        SettingsActivity activity = open("Other", "Clear read articles");
        // The user leaves the screen before the deletion, held here, is done.
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected here instead of running, so it can run after the screen is
        // left.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        dialog(activity, "ClearDatabaseDialogFragment").findViewById(R.id.okBtn).performClick();
        Shadow.directlyOn(activity, Activity.class, "onBackPressed");
        TestSupport.settle();
        // The deletion runs only now, after the screen has gone, and still shows its toast and
        // changes the database.
        held.forEach(Runnable::run);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("1 articles deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("item2", TestSupport.column("SELECT itemid FROM ITEMS"));
    }

    @Test
    @Config(qualifiers = "h640dp")
    public void logOutAfterConfirmationClearsAccountAndDataAndShowsAccountTypes() {
        // Account keys and a sync time that logout must remove.
        settings.edit().putString("AuthKey", "key").putString("Token", "t")
                .putString("LastSync", "1").commit();
        TestSupport.seedTechArticles();
        SQLiteHelper.getInstance(app).getWritableDatabase()
                .execSQL("INSERT INTO STAR (itemid) VALUES ('star1')");
        SettingsActivity activity = open("Log out");
        dialog(activity, "Logout").findViewById(R.id.okBtn).performClick();

        assertFalse(settings.contains("AuthKey") || settings.contains("Token")
                || settings.contains("LastSync"));
        // One query sums the row counts of ITEMS, STAR and SUBLIST; "0" means all three were
        // emptied.
        assertEquals("0", TestSupport.column("SELECT (SELECT count(*) FROM ITEMS)"
                + " + (SELECT count(*) FROM STAR) + (SELECT count(*) FROM SUBLIST)"));
        // Logout starts the launcher, which, with no account left, lists the account types.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup()
                .get();
        assertEquals(7, ((ListView) splash.findViewById(R.id.account_type_list)).getCount());
    }

    @Test
    public void aboutLinksOpenTheirPagesAndMail() {
        open("About");
        // About is its own activity, started from the settings list.
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup()
                .get();
        List<String> targets = new ArrayList<>();
        // A view can hold several links, and each ClickableSpan is clicked in text order.
        for (int id : new int[]{R.id.tobyEmail, R.id.tobyWeb, R.id.zheEmail, R.id.zheWeb,
                R.id.junwu, R.id.jp_website, R.id.albert}) {
            TextView link = (TextView) activity.findViewById(id);
            Spanned text = (Spanned) link.getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                span.onClick(link);
                Intent opened = shadowOf(app).getNextStartedActivity();
                // Mail and web links carry a data URI, decoded so escaped characters compare;
                // others carry the address in the "httpaddress" extra.
                targets.add(opened.getData() != null ? Uri.decode(opened.getData().toString())
                        : opened.getStringExtra("httpaddress"));
            }
        }
        // Nine targets from seven views, so some views hold more than one link.
        assertEquals(Arrays.asList("mailto:contact.one@mail.example",
                "http://www.designer-one.example", "mailto:contact.two@mail.example",
                "https://plus.google.com/u/0/000000000000000000000/about",
                "mailto:contact.three@mail.example", "http://www.designer-three.example/",
                "https://github.com/square/okhttp", "https://jsoup.org",
                "https://github.com/nostra13/Android-Universal-Image-Loader"), targets);
    }
}
