package com.dravonex.deerreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dravonex.deerreader.activities.SlidingUpActivity;
import com.dravonex.deerreader.activities.SplashActivity;
import com.dravonex.deerreader.database.SQLiteHelper;
import com.dravonex.deerreader.lazy.LazyActivity;
import com.dravonex.deerreader.services.AmberMuzeiExtension;
import com.dravonex.deerreader.services.DashService;
import com.dravonex.deerreader.syncutils.SyncEngine;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/** What the tests share: waiting on the app's background work, the screen's texts, the data. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, time moving on, until the condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's pending work run for a while. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the visible TextViews under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The app's database outlives an application instance, so each test empties it first. */
    static SQLiteDatabase emptyDatabase(Context context) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        for (String table : new String[]{"ITEMS", "STAR", "SUBLIST", "FEEDBIN", "TOPICS"}) {
            db.delete(table, null, null);
        }
        return db;
    }

    /** Puts the device on Wi-Fi, which the app's syncs and image preloads wait for. */
    static void connectWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    static void insertItem(SQLiteDatabase db, String feed, String feedTitle, String tag,
                           String title, String itemId, long time) {
        ContentValues cv = new ContentValues();
        cv.put("feedname", feed);
        cv.put("contenttitle", title);
        cv.put("content", ("<p>" + title + " in full.</p>").getBytes());
        cv.put("time", String.valueOf(time));
        cv.put("read", "false");
        cv.put("star", 0);
        cv.put("itemid", itemId);
        cv.put("link", "https://news.example/" + itemId);
        cv.put("previewimage", "");
        cv.put("author", "An author");
        cv.put("abstract", (title + " in full.").getBytes());
        cv.put("feedtitle", feedTitle);
        cv.put("feedaddress", "");
        cv.put("feedtag", tag);
        cv.put("engagement", "0");
        db.insert("ITEMS", null, cv);
    }

    /**
     * Picks an account type on the launcher (its row) and, for a type with a form, submits the
     * user and password.
     */
    static SplashActivity logIn(int row, String user, String password) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((ListView) splash.findViewById(R.id.account_type_list)).performItemClick(null, row, row);
        settle();
        ((EditText) splash.findViewById(R.id.username_edit)).setText(user);
        ((EditText) splash.findViewById(R.id.password_edit)).setText(password);
        splash.findViewById(R.id.login_button).performClick();
        return splash;
    }

    /**
     * Opens the main screen the launcher went on to, which syncs on start, and waits for that
     * sync's toast.
     */
    static SlidingUpActivity openMainScreen(SplashActivity splash) {
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ShadowToast.reset();
        SlidingUpActivity main = Robolectric.buildActivity(SlidingUpActivity.class, next)
                .setup().get();
        waitForSync();
        return main;
    }

    /** Waits for the running sync to end and the app to show its result. */
    static void waitForSync() {
        waitFor(() -> !SyncEngine.isSyncing() && ShadowToast.getLatestToast() != null);
        settle();
    }

    /** Syncs from the menu, as a user does, and returns the result toast's text. */
    static String syncFromMenu(SlidingUpActivity main) {
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        waitForSync();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The first column of the query's rows, joined by commas. */
    static String column(String sql, String... args) {
        Cursor c = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery(sql, args);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    /** The titles in the article list, top to bottom. */
    static List<String> titles(SlidingUpActivity main) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = (ViewGroup) main.findViewById(R.id.mainGridView);
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.blogTitle)).getText()
                    .toString());
        }
        return titles;
    }

    /** Taps the article at position in the main screen's list, which opens it. */
    static void openArticle(SlidingUpActivity main, int position) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.mainGridView);
        list.getChildAt(position).performClick();
        waitFor(() -> main.getContentPagerFragment() != null
                && main.getContentPagerFragment().getView() != null);
        settle();
    }

    /** Sends the view one touch event at (x, y) in its own coordinates. */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the first visible view under root that shows the text. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("No " + text + " in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = parent;
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the handle's mark button and confirms the dialog. */
    static void markAllRead(SlidingUpActivity main) {
        main.findViewById(R.id.handle_mark).performClick();
        settle();
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag("MarkAsReadDialog");
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        settle();
    }

    /**
     * Opens the left drawer and taps a row; the drawer then closes (at once here, as Robolectric
     * draws no animation frames), which loads the row's list.
     */
    static void pickInDrawer(SlidingUpActivity main, String row) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        clickText(main.findViewById(R.id.left_drawer), row);
        drawer.closeDrawer(GravityCompat.START, false);
        settle();
    }

    /** A subscription to the feed, with its title, in the folder. */
    static void subscribe(SQLiteDatabase db, String feed, String title, String folder) {
        ContentValues sub = new ContentValues();
        sub.put("feedname", feed);
        sub.put("feedtitle", title);
        sub.put("cate", folder);
        db.insert("SUBLIST", null, sub);
    }

    /** An empty database but for "Tech News" (label "Tech") with two unread articles. */
    static SQLiteDatabase seedTechArticles() {
        SQLiteDatabase db = emptyDatabase(RuntimeEnvironment.getApplication());
        subscribe(db, "feed/https://news.example/tech/feed.xml", "Tech News", "Tech");
        long now = System.currentTimeMillis();
        insertItem(db, "feed/https://news.example/tech/feed.xml", "Tech News", "Tech",
                "Robots learn to read", "item1", now - 60000);
        insertItem(db, "feed/https://news.example/tech/feed.xml", "Tech News", "Tech",
                "Batteries last longer", "item2", now - 120000);
        return db;
    }

    /** Starts the replacement feed server and readies the app: an empty database and Wi-Fi. */
    static FeedServer startServer() throws Exception {
        FeedServer server = FeedServer.start();
        emptyDatabase(RuntimeEnvironment.getApplication());
        connectWifi(RuntimeEnvironment.getApplication());
        return server;
    }

    /**
     * Places a widget as the launcher does and, in its configure activity, taps the source's row
     * (a feed's row shows once its folder is expanded). Returns the widget id.
     */
    static int placeWidget(Class<? extends AppWidgetProvider> provider, int layout,
                           Class<? extends Activity> configure, String folder, String source) {
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(provider, layout);
        View root = Robolectric.buildActivity(configure, new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get().getWindow().getDecorView();
        if (folder != null) {
            ((View) find(root, folder).getParent()).findViewById(R.id.category_expand_indicator)
                    .performClick();
            settle();
        }
        clickText(root, source);
        return id;
    }

    /** The widget's RemoteViewsService binds a factory for it, which the host creates. */
    static RemoteViewsService.RemoteViewsFactory widgetFactory(
            Class<? extends RemoteViewsService> service, int id) {
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent().setData(Uri.fromParts("content",
                        String.valueOf(id), null)));
        factory.onCreate();
        return factory;
    }

    /** The rows the widget's factory makes, each as the texts it shows. */
    static List<List<String>> widgetRows(Class<? extends RemoteViewsService> service, int id) {
        Context app = RuntimeEnvironment.getApplication();
        RemoteViewsService.RemoteViewsFactory factory = widgetFactory(service, id);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(texts(factory.getViewAt(i).apply(app, new FrameLayout(app))));
        }
        return rows;
    }

    /**
     * Taps a widget's row: sends the broadcast that its click template (the action) and the
     * row's fill-in extras make, and opens the LazyActivity this starts.
     */
    static LazyActivity tapWidgetRow(String action, int id, int position) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).putExtra("AppWidgetId", id)
                .putExtra("position", position));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LazyActivity lazy = Robolectric.buildActivity(LazyActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        return lazy;
    }

    /** The texts of the reader's page in view. */
    static List<String> shownPage(LazyActivity lazy) {
        return texts(pageInView((ViewGroup) lazy.findViewById(R.id.lazy_pager)));
    }

    /** The pager's page in view. */
    static View pageInView(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page in view");
    }

    /**
     * Binds DashService as DashClock does (the binding app signed as DashClock, which the
     * extension checks), initialises it and returns it; what it publishes goes to published.
     */
    static IExtension bindDashClock(List<ExtensionData> published) throws Exception {
        Field field = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        field.setAccessible(true);
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = "com.google.android.apps.dashclock";
        dashClock.signatures = new Signature[]{(Signature) field.get(null)};
        dashClock.applicationInfo = new ApplicationInfo();
        dashClock.applicationInfo.packageName = dashClock.packageName;
        dashClock.applicationInfo.uid = 10099;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(dashClock);
        shadowOf(app.getPackageManager()).setPackagesForUid(10099, dashClock.packageName);
        ShadowBinder.setCallingUid(10099);
        Intent intent = new Intent(DashClockExtension.ACTION_EXTENSION);
        IExtension extension = IExtension.Stub.asInterface(Robolectric.buildService(
                DashService.class, intent).create().get().onBind(intent));
        extension.onInitialize(new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(ExtensionData data) {
                published.add(data);
            }

            @Override
            public void addWatchContentUris(String[] uris) {
            }

            @Override
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
            }

            @Override
            public void removeAllWatchContentUris() {
            }
        }, false);
        return extension;
    }

    /** Starts the Muzei art source with the intent, as Muzei does, and lets it handle it. */
    static AmberMuzeiExtension startMuzei(Intent intent) {
        return Robolectric.buildIntentService(AmberMuzeiExtension.class, intent).create()
                .handleIntent().get();
    }
}
