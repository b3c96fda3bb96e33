/*
 * Runs as a Robolectric test class so that each method starts from a freshly synced app. Before
 * every method, syncDemoAccount fills a local server with two feeds and five entries, logs in with
 * account type 2 and lets the main screen sync, then finishes that screen. widgets places the
 * three widgets through widget() and prints their rows and the article a tap opens. dashClock
 * prints what the extension publishes in both of its modes, and muzei prints the artwork after an
 * update and after a command. Nothing is asserted; only the waits can stop a method.
 */
package com.dravonex.deerreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViewsService;

import com.dravonex.deerreader.activities.DashSettingsActivity;
import com.dravonex.deerreader.lazy.LazyActivity;
import com.dravonex.deerreader.services.AmberMuzeiExtension;
import com.dravonex.deerreader.widgets.BaseWidget;
import com.dravonex.deerreader.widgets.BaseWidgetFeedSettingsActivity;
import com.dravonex.deerreader.widgets.BaseWidgetService;
import com.dravonex.deerreader.widgets.ImageWidget;
import com.dravonex.deerreader.widgets.ImageWidgetFeedSettingsActivity;
import com.dravonex.deerreader.widgets.ImageWidgetService;
import com.dravonex.deerreader.widgets.ListWidget;
import com.dravonex.deerreader.widgets.ListWidgetService;
import com.dravonex.deerreader.widgets.WidgetFeedSettingsActivity;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.muzei.api.Artwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import feedserver.FeedServer;
import feedserver.FeedStore;

/**
 * Not a test: the README's host commands. Each method plays the host program of one part of the
 * app on the articles that a run syncs from the replacement feed server (StartExample's demo
 * account, through FeedHQ): widgets plays the launcher's widget host, dashClock the DashClock app,
 * muzei the Muzei app. Each prints what the part shows or publishes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private FeedServer server;

    @Before
    public void syncDemoAccount() throws Exception {
        // A new server is started for every method because @Before runs before each of them.
        server = TestSupport.startServer();
        server.addUser("reader@example.com", "secret");
        FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
        server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
        server.addEntry(tech, "Batteries last longer", "New cells hold more.", 20);
        // Food Daily has an empty tag, so its feed is not in a named folder; the image widget
        // looks for it under "Uncategorized".
        FeedStore.Feed food = server.addFeed("food", "Food Daily", "", true);
        server.addEntry(food, "Soup of the day", "Leek and potato.", 30);
        server.addEntry(food, "Bread rises again", "Sourdough is back.", 40);
        server.addEntry(food, "Cheese festival", "Forty kinds.", 50);
        // The main screen is only needed for the sync it runs on opening; it is finished before
        // any host part runs.
        TestSupport.openMainScreen(TestSupport.logIn(2, "reader@example.com", "secret")).finish();
        TestSupport.settle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void widgets() {
        // Arguments: provider, layout, configure activity, collection service, click action, the
        // folder to expand (null for none) and the source to pick.
        widget("List widget", ListWidget.class, R.layout.list_widget_layout,
                WidgetFeedSettingsActivity.class, ListWidgetService.class, "ListWidgetClick",
                null, "All feeds");
        widget("Base widget", BaseWidget.class, R.layout.base_widget_layout,
                BaseWidgetFeedSettingsActivity.class, BaseWidgetService.class,
                "com.dravonex.deerreader.click.base", null, "Tech");
        widget("Image widget", ImageWidget.class, R.layout.image_widget_layout,
                ImageWidgetFeedSettingsActivity.class, ImageWidgetService.class,
                "com.dravonex.deerreader.click", "Uncategorized", "Food Daily");
    }

    /**
     * Places the widget, picks its source in its configure activity (in an expanded folder when
     * one is given), sends it the host's update and prints what it shows; then taps its last
     * row and prints the article LazyActivity shows.
     */
    private static void widget(String kind, Class<? extends AppWidgetProvider> provider,
                               int layout, Class<? extends Activity> configure,
                               Class<? extends RemoteViewsService> service, String click,
                               String folder, String source) {
        Application app = RuntimeEnvironment.getApplication();
        // placeWidget returns the widget id the host gave it; the same id is used for the update,
        // the rows and the tap.
        int id = TestSupport.placeWidget(provider, layout, configure, folder, source);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // Plays the host's update broadcast by calling the provider's onReceive directly with this
        // one id.
        host.getAppWidgetProviderFor(id).onReceive(app, new Intent(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The rows come from the factory that the widget's RemoteViewsService makes for this id.
        List<List<String>> rows = TestSupport.widgetRows(service, id);
        View view = host.getViewFor(id);
        View empty = view.findViewById(R.id.wgt_main_NoDataRL);
        // Without this, texts(view) would print the empty message alongside the rows.
        if (empty != null && !rows.isEmpty()) {
            // The host hides a collection's empty view once the factory gives rows.
            empty.setVisibility(View.GONE);
        }
        System.out.println(kind + " " + id + " on \"" + source + "\"");
        System.out.println("  widget: " + TestSupport.texts(view));
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("  row " + i + ": " + rows.get(i));
        }
        // The tap goes to the bottom row; with no rows, last is -1.
        int last = rows.size() - 1;
        LazyActivity lazy = TestSupport.tapWidgetRow(click, id, last);
        System.out.println("  tap on row " + last + ": LazyActivity \"" + lazy.getTitle()
                + "\" shows " + TestSupport.shownPage(lazy));
    }

    @Test
    public void dashClock() throws Exception {
        // The extension may publish from another thread while the waits below poll the size, so
        // the list is a thread-safe one.
        List<ExtensionData> published = new CopyOnWriteArrayList<>();
        IExtension extension = TestSupport.bindDashClock(published);
        // The initial update publishes once in the default "unread" mode.
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        TestSupport.waitFor(() -> published.size() == 1);
        print("DashClock, \"unread\" mode", published.get(0));

        DashSettingsActivity settings = Robolectric.buildActivity(DashSettingsActivity.class)
                .setup().get();
        // Picking another mode in the settings dialog makes the extension publish again, hence the
        // wait for a second item.
        TestSupport.clickText(settings.getWindow().getDecorView(), "DashClock shows");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestSupport.clickText(dialog.getWindow().getDecorView(), "Next unread article");
        TestSupport.waitFor(() -> published.size() == 2);
        print("DashClock, \"title\" mode", published.get(1));
    }

    private static void print(String mode, ExtensionData data) {
        System.out.println(mode + ":");
        System.out.println("  status: " + data.status());
        System.out.println("  expanded title: " + data.expandedTitle());
        System.out.println("  expanded body: " + data.expandedBody());
        // toUri(0) prints the click intent as one string.
        System.out.println("  click: " + data.clickIntent().toUri(0));
    }

    @Test
    public void muzei() {
        // The art-source action is a plain update request.
        print("Muzei update", TestSupport.startMuzei(new Intent(
                "com.google.android.apps.muzei.api.MuzeiArtSource")));
        // A HANDLE_COMMAND intent with command id 1001, which the printed heading calls "next
        // artwork".
        print("Muzei \"next artwork\" command", TestSupport.startMuzei(new Intent(
                "com.google.android.apps.muzei.api.action.HANDLE_COMMAND").putExtra(
                "com.google.android.apps.muzei.api.extra.COMMAND_ID", 1001)));
    }

    private static void print(String command, AmberMuzeiExtension source) {
        Artwork artwork = source.getCurrentArtwork();
        System.out.println(command + ":");
        System.out.println("  title: " + artwork.getTitle());
        System.out.println("  byline: " + artwork.getByline());
        System.out.println("  image: " + artwork.getImageUri());
        // Adding 30000 ms before dividing by 60000 rounds to the nearest minute: 359 min 40 s =
        // 21,580,000 ms, plus 30,000 gives 21,610,000, which divides to 360.
        System.out.println("  next update: " + new Date(source.getScheduledUpdateTime()) + " (in "
                + (source.getScheduledUpdateTime() - System.currentTimeMillis() + 30000) / 60000
                + " min)");
    }
}
