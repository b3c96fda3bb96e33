/*
 * Drives the list widget end to end under Robolectric, with every step sharing one widget id and
 * the articles seeded first. The widget is created through the shadow AppWidgetManager and
 * configured by a click on its settings screen. Its row factory is then taken from
 * ListWidgetService through a content URI that carries the widget id, and a click broadcast to
 * ListWidget is followed into LazyActivity. The steps must run in this order, because the factory
 * and the click both expect the widget to be configured.
 */
package com.dravonex.deerreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dravonex.deerreader.lazy.LazyActivity;
import com.dravonex.deerreader.widgets.ListWidget;
import com.dravonex.deerreader.widgets.ListWidgetService;
import com.dravonex.deerreader.widgets.WidgetFeedSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list widget: set up on a feed or folder, it lists the unread articles and opens them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void listWidgetShowsUnreadArticlesAndOpensTheTappedOne() {
        TestSupport.seedTechArticles();

        // The widget is placed; its configure screen offers all feeds and the folders.
        int widgetId = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(ListWidget.class, R.layout.list_widget_layout);
        // The widget id reaches the configure screen through EXTRA_APPWIDGET_ID, and setup() takes
        // the activity through create, start and resume so its views exist before the click.
        WidgetFeedSettingsActivity configure = Robolectric.buildActivity(
                WidgetFeedSettingsActivity.class, new Intent().putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        TestSupport.clickText(configure.getWindow().getDecorView(), "All feeds");
        // The screen finishing is the only sign checked that the choice was accepted.
        assertTrue(configure.isFinishing());

        // Its list holds the unread articles, newest first.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(
                ListWidgetService.class).onGetViewFactory(new Intent().setData(
                Uri.fromParts("content", String.valueOf(widgetId), null)));
        // onCreate is called by hand here, before getCount and getViewAt are asserted.
        factory.onCreate();
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // RemoteViews.apply inflates into a parent, so the row gets a throwaway FrameLayout whose
        // inflated views can then be searched for text.
        FrameLayout host = new FrameLayout(RuntimeEnvironment.getApplication());
        assertTrue(TestSupport.texts(row.apply(RuntimeEnvironment.getApplication(), host))
                .contains("Robots learn to read"));

        // Tapping the second row opens the reader there, which marks it read.
        new ListWidget().onReceive(RuntimeEnvironment.getApplication(), new Intent(
                "ListWidgetClick").putExtra("AppWidgetId", widgetId).putExtra("position", 1));
        // The intent the widget started is reused to build the reader, so the activity gets
        // whatever extras the widget put on it.
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LazyActivity.class.getName(), reader.getComponent().getClassName());
        LazyActivity lazy = Robolectric.buildActivity(LazyActivity.class, reader).setup().get();
        TestSupport.settle();
        assertTrue(TestSupport.texts(lazy.getWindow().getDecorView())
                .contains("Batteries last longer"));
        // The tapped article at position 1 ends with read set to "sync", while the untapped one
        // keeps "false".
        assertEquals("sync", TestSupport.column("SELECT read FROM ITEMS WHERE itemid='item2'"));
        assertEquals("false", TestSupport.column("SELECT read FROM ITEMS WHERE itemid='item1'"));
    }
}
