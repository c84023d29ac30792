/*
 * Runs the app once for a person to look at, checking nothing. It applies the optional system
 * properties and starts MainActivity as AppTest does. It prints each card of the account screen
 * and saves a picture, then opens the statistics screen through its row and does the same. show
 * prints a card's text through AppTest.shown, with a line for the title and an indented line for
 * each row, and draws the window's decor view into a bitmap.
 */
package com.wellaren;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.h2oliver.security.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start (see the README), not a test: MainActivity, the launcher, in Robolectric with
 * the app's own ApplicationContext, against the forum stand-in. It prints what the account screen
 * shows, taps its Statistics row and prints what the statistics screen shows, and saves a picture
 * of each screen to target/account.png and target/statistics.png. -Dtheme=... sets the settings'
 * PrimaryBgColor; -Duser=... -Dpassword=... first save credentials, as the sign-in screen would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        if (System.getProperty("theme") != null) {
            // Set before startApp so that the screen it builds uses it.
            app.appConfig.theme.PrimaryBgColor = System.getProperty("theme");
        }
        if (System.getProperty("user") != null) {
            // With -Duser alone the password is null, and putting null removes any saved password.
            saveCredentials(System.getProperty("user"), System.getProperty("password"));
        }
        MainActivity main = startApp();
        // The account screen has these two cards, printed in this order, while the statistics
        // screen has one.
        show(main, "account", R.id.card_account, R.id.card_forum);
        show(openStatistics(main), "statistics", R.id.card_statistics_stats);
    }

    private static void show(Activity activity, String screen, int... cards) throws Exception {
        System.out.println("== " + screen + " screen, saved to target/" + screen + ".png");
        for (int card : cards) {
            // A card that is not VISIBLE is reported by its resource name, such as "(no
            // card_forum)", instead of by its rows.
            if (activity.findViewById(card).getVisibility() == View.VISIBLE) {
                System.out.println(String.join("\n    ", shown(activity, card)));
            } else {
                System.out.println("(no " + activity.getResources().getResourceEntryName(card) + ")");
            }
        }
        View screenView = activity.getWindow().getDecorView();
        // Sized from the decor view, which must have been laid out already, since a width or
        // height of 0 makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws for a while, which gives Fresco's own threads the time to load the images and lets
        // them fade in.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // Each frame redraws the whole window over the same bitmap, so the last frame is what
            // gets saved.
            screenView.draw(new Canvas(picture));
        }
        // FileOutputStream does not create folders, so target must exist.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
