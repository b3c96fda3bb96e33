/*
 * Tests the parts that host programs start, against a database seed() fills directly, with no feed
 * server. Each test seeds the same subscriptions and articles, then starts one part as its host
 * would. It then checks what the widget factories list, what DashClock publishes, or what artwork
 * Muzei chooses and when it schedules the next update. Muzei settings are changed by driving the
 * MuzeiSettings activity, which sends a service command when it is left. chooseInMuzeiSettings
 * captures that command, and the test hands it to TestSupport.startMuzei.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AdapterViewFlipper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RemoteViewsService;
import android.widget.Spinner;

import com.dravonex.deerreader.activities.DashSettingsActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.lazy.LazyActivity;
import com.dravonex.deerreader.services.AmberMuzeiExtension;
import com.dravonex.deerreader.settings.MuzeiSettings;
import com.dravonex.deerreader.widgets.BaseWidget;
import com.dravonex.deerreader.widgets.BaseWidgetFeedSettingsActivity;
import com.dravonex.deerreader.widgets.BaseWidgetService;
import com.dravonex.deerreader.widgets.ImageWidget;
import com.dravonex.deerreader.widgets.ImageWidgetFeedSettingsActivity;
import com.dravonex.deerreader.widgets.ImageWidgetService;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parts that host programs start: the base and image widgets, the DashClock extension and the
 * Muzei art source, each started as its host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
    /**
     * The stream id of the Gadgets feed, with the "feed/" prefix that subscribe and insertItem
     * both take.
     */
    private static final String GADGETS = "feed/https://news.example/gadgets/feed.xml";

    /** Tech News (2 articles) and Gadgets (1) in folder Tech, Food Daily (1) in folder Food. */
    private static SQLiteDatabase seed() {
        // Supplies Tech News with its two articles; Gadgets and Food Daily are added below.
        SQLiteDatabase db = TestSupport.seedTechArticles();
        TestSupport.subscribe(db, GADGETS, "Gadgets", "Tech");
        TestSupport.subscribe(db, "feed/https://news.example/food/feed.xml", "Food Daily",
                "Food");
        // Gadgets' article is 3 minutes old (180000 ms) and the soup 4 minutes (240000 ms), so the
        // two new articles get distinct times.
        long now = System.currentTimeMillis();
        TestSupport.insertItem(db, GADGETS, "Gadgets", "Tech", "Phones fold twice", "item3",
                now - 180000);
        TestSupport.insertItem(db, "feed/https://news.example/food/feed.xml", "Food Daily",
                "Food", "Soup of the day", "item4", now - 240000);
        return db;
    }

    @Test
    public void baseWidgetShowsItsFolderAndOpensTheTappedArticle() {
        seed();
        // Widget on the whole Tech folder: no folder to expand, source "Tech".
        int id = TestSupport.placeWidget(BaseWidget.class, R.layout.base_widget_layout,
                BaseWidgetFeedSettingsActivity.class, null, "Tech");

        List<List<String>> rows = TestSupport.widgetRows(BaseWidgetService.class, id);
        // Three rows: Tech News' two articles and Gadgets' one; column 0 of each row holds the
        // title.
        assertEquals(3, rows.size());
        assertEquals("Robots learn to read", rows.get(0).get(0));
        assertEquals("Phones fold twice", rows.get(2).get(0));

        // Tapping row 2 opens LazyActivity titled with the folder and showing that article first.
        LazyActivity lazy = TestSupport.tapWidgetRow("com.dravonex.deerreader.click.base", id, 2);
        assertEquals("Tech", lazy.getTitle());
        assertEquals("Phones fold twice", TestSupport.shownPage(lazy).get(0));
    }

    @Test
    public void imageWidgetShowsItsFeedAndOpensTheTappedArticle() {
        seed();
        // Widget on the one feed Tech News inside folder Tech, so Gadgets' article is left out.
        int id = TestSupport.placeWidget(ImageWidget.class, R.layout.image_widget_layout,
                ImageWidgetFeedSettingsActivity.class, "Tech", "Tech News");

        List<List<String>> rows = TestSupport.widgetRows(ImageWidgetService.class, id);
        assertEquals(2, rows.size());
        // In this widget's rows the title is column 1.
        assertEquals("Robots learn to read", rows.get(0).get(1));
        assertEquals("Batteries last longer", rows.get(1).get(1));

        // Next, then the launcher builds the widget anew from what it was sent last (as on
        // rotation): its list and its next button are still there.
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // One press of next moves the flipper to child 1 before the rebuild.
        shadowOf(manager).getViewFor(id).findViewById(R.id.next_image_item).performClick();
        TestSupport.settle();
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        AdapterViewFlipper flipper = shadowOf(manager).getViewFor(id).findViewById(
                R.id.view_flipper2);
        // The displayed child survives the rebuild because it is part of what was last sent to the
        // host.
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(flipper.getAdapter() != null);
        // Cleared so that the first broadcast recorded is the one from this second press.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(manager).getViewFor(id).findViewById(R.id.next_image_item).performClick();
        assertEquals("com.dravonex.deerreader.next",
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Tapping row 1 opens the batteries article.
        LazyActivity lazy = TestSupport.tapWidgetRow("com.dravonex.deerreader.click", id, 1);
        assertEquals("Batteries last longer", TestSupport.shownPage(lazy).get(0));
        // Opening an article from the widget sets its read column to "sync" rather than "true".
        assertEquals("sync", TestSupport.column("SELECT read FROM ITEMS WHERE itemid='item2'"));
    }

    @Test
    public void dashClockShowsTheUnreadCountOrTheNextArticle() throws Exception {
        seed();
        List<ExtensionData> published = new CopyOnWriteArrayList<>();
        IExtension extension = TestSupport.bindDashClock(published);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        TestSupport.waitFor(() -> published.size() == 1);
        // 4 unread: two in Tech News, one in Gadgets, one in Food Daily.
        assertEquals("4", published.get(0).status());
        assertEquals("4 unread articles", published.get(0).expandedTitle());
        // In count mode a tap opens the app through SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                published.get(0).clickIntent().getComponent().getClassName());

        // The user picks the next article in the settings; the extension republishes.
        DashSettingsActivity settings = Robolectric.buildActivity(DashSettingsActivity.class)
                .setup().get();
        TestSupport.clickText(settings.getWindow().getDecorView(), "DashClock shows");
        TestSupport.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Next unread article");
        TestSupport.waitFor(() -> published.size() == 2);
        // In title mode the status is the next unread article, which is Robots learn to read.
        assertEquals("Robots learn to read", published.get(1).status());
        assertEquals("Robots learn to read in full....", published.get(1).expandedBody());
        // The published click intent opens LazyActivity on that same article.
        LazyActivity lazy = Robolectric.buildActivity(LazyActivity.class,
                published.get(1).clickIntent()).setup().get();
        TestSupport.settle();
        assertEquals("Robots learn to read", TestSupport.shownPage(lazy).get(0));

        // The number of lines: an empty value is refused, a number is kept and republished.
        assertEquals("Invalid value", setDashLines(settings, ""));
        assertEquals(2, published.size());
        setDashLines(settings, "3");
        // A number is stored as a string under DashLines and causes a third publish.
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("DashLines", ""));
        TestSupport.waitFor(() -> published.size() == 3);
    }

    /** Enters the value in the DashClock settings' lines dialog; returns the toast shown. */
    private static String setDashLines(DashSettingsActivity settings, String value) {
        // Toasts are cleared first so the returned text belongs to this entry.
        ShadowToast.reset();
        TestSupport.clickText(settings.getWindow().getDecorView(), "Lines of the article");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the Muzei settings, lets pick run, leaves; returns the command they send. */
    private static Intent chooseInMuzeiSettings(java.util.function.Consumer<MuzeiSettings> pick) {
        ActivityController<MuzeiSettings> controller = Robolectric.buildActivity(
                MuzeiSettings.class).setup();
        pick.accept(controller.get());
        TestSupport.settle();
        // The settings send their command when the screen is left, so the activity is paused and
        // stopped before the started service is read.
        controller.pause().stop();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void muzeiPublishesAnUnreadArticleOfTheChosenFeedOnItsInterval() {
        seed();
        // Wi-Fi is connected because Muzei only publishes on Wi-Fi by default, as the next test
        // shows.
        TestSupport.connectWifi(RuntimeEnvironment.getApplication());
        Intent command = chooseInMuzeiSettings(settings -> {
            // Chooses a single feed, feed index 1 and interval index 2.
            settings.findViewById(R.id.muzei_feed_radio).performClick();
            ((Spinner) settings.findViewById(R.id.muzei_feed_spinner)).setSelection(1);
            ((Spinner) settings.findViewById(R.id.muzei_interval_spinner)).setSelection(2);
        });

        AmberMuzeiExtension source = TestSupport.startMuzei(command);
        // Feed index 1 is Gadgets, whose one unread article becomes the artwork.
        assertEquals("Phones fold twice", source.getCurrentArtwork().getTitle());
        assertEquals("Gadgets", source.getCurrentArtwork().getByline());
        // Adding one minute before dividing by 3600000 rounds up a delay a few milliseconds short
        // of whole hours; interval index 2 gives 6 hours.
        long hours = (source.getScheduledUpdateTime() - System.currentTimeMillis() + 60000)
                / 3600000;
        assertEquals(6, hours);
    }

    @Test
    public void muzeiOffWifiPublishesOnlyWhenNotWifiOnly() {
        seed();
        Intent update = new Intent("com.google.android.apps.muzei.api.MuzeiArtSource");
        // Without Wi-Fi and with the default Wi-Fi-only setting, an update publishes nothing.
        assertNull(TestSupport.startMuzei(update).getCurrentArtwork());

        // Unchecking Wi-Fi-only lets the next update publish off Wi-Fi.
        chooseInMuzeiSettings(settings ->
                ((CheckBox) settings.findViewById(R.id.muzei_wifi_checkbox)).setChecked(false));
        assertTrue(TestSupport.startMuzei(update).getCurrentArtwork() != null);
    }

    @Test
    public void withNothingUnreadDashClockHidesAndMuzeiPublishesNothing() throws Exception {
        // Every seeded article is marked read before any part starts.
        seed().execSQL("UPDATE ITEMS SET read='true'");
        TestSupport.connectWifi(RuntimeEnvironment.getApplication());

        List<ExtensionData> published = new CopyOnWriteArrayList<>();
        IExtension extension = TestSupport.bindDashClock(published);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        // Switches to title mode and tells the extension, so both modes are checked with nothing
        // unread.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
                .putString("DashContentType", "title").apply();
        extension.onUpdate(DashClockExtension.UPDATE_REASON_SETTINGS_CHANGED);
        TestSupport.waitFor(() -> published.size() == 2);
        // A null publish hides the extension, in count mode and in title mode alike.
        assertNull(published.get(0));
        assertNull(published.get(1));

        AmberMuzeiExtension source = TestSupport.startMuzei(new Intent(
                "com.google.android.apps.muzei.api.MuzeiArtSource"));
        assertNull(source.getCurrentArtwork());
        // With nothing to show, no next update is scheduled: the time stays 0.
        assertEquals(0, source.getScheduledUpdateTime());
    }

    @Test
    public void aFolderOrAFeedTakesOnlyItsOwnArticles() {
        SQLiteDatabase db = seed();
        TestSupport.connectWifi(RuntimeEnvironment.getApplication());
        // Category index 1 is Food, whose only article is the soup.
        Intent command = chooseInMuzeiSettings(settings ->
                ((Spinner) settings.findViewById(R.id.muzei_category_spinner)).setSelection(1));
        assertEquals("Soup of the day", TestSupport.startMuzei(command).getCurrentArtwork()
                .getTitle());

        // A widget on a feed with nothing unread lists the feed's next article once the app
        // tells it of new ones (the host then asks its factory to reload).
        db.execSQL("UPDATE ITEMS SET read='true'");
        int id = TestSupport.placeWidget(BaseWidget.class, R.layout.base_widget_layout,
                BaseWidgetFeedSettingsActivity.class, "Tech", "Gadgets");
        RemoteViewsService.RemoteViewsFactory factory = TestSupport.widgetFactory(
                BaseWidgetService.class, id);
        // Every article is read, so the factory first has no rows.
        assertEquals(0, factory.getCount());
        TestSupport.insertItem(db, GADGETS, "Gadgets", "Tech", "Watches call home", "item5",
                System.currentTimeMillis());
        // onDataSetChanged makes the factory query again and find the new Gadgets article.
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
    }
}
