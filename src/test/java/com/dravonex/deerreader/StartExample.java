package com.dravonex.deerreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dravonex.deerreader.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import feedserver.FeedServer;
import feedserver.FeedStore;

/**
 * Not a test: the README's start command. It does the host's part: starts the replacement feed
 * server with a demo account (reader@example.com, password "secret", two feeds), launches the
 * launcher activity of the application built from the manifest, prints the texts on screen and
 * saves the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {
    @Test
    public void start() throws Exception {
        FeedServer server = FeedServer.start();
        try {
            server.addUser("reader@example.com", "secret");
            FeedStore.Feed tech = server.addFeed("tech", "Tech News", "Tech", true);
            server.addEntry(tech, "Robots learn to read", "A robot read a book.", 10);
            server.addEntry(server.addFeed("food", "Food Daily", "", true), "Soup of the day",
                    "Leek and potato.", 30);
            SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup()
                    .get();
            View root = activity.getWindow().getDecorView();
            System.out.println("On screen:");
            for (String text : TestSupport.texts(root)) {
                if (!text.isEmpty()) {
                    System.out.println("  " + text);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
