/*
 * Robolectric tests for the members' news list. They cover loading from the server, opening an
 * item in NoticiaInfo together with its image, reloading by pulling down, and an emptied list with
 * an error toast once the server is stopped. newsScreen() logs in, launches the app and opens
 * screen 1, which must contain the list.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovel.prat.model.Noticia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Inflates each row with no convertView and no parent and reads its title, one per line.
     */
    private static String titles(ListAdapter list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(((TextView) list.getView(i, null, null).findViewById(R.id.news_title)).getText()).append('\n');
        }
        return out.toString();
    }

    private static ListView newsScreen() throws Exception {
        Club.loggedIn();
        MainActivity main = Club.launch();
        main.showScreen(1);
        Club.idleUntil(() -> main.findViewById(R.id.recyclerview) != null);
        return main.findViewById(R.id.recyclerview);
    }

    @Test
    public void theLastTwoMonthsAreListedAndAnItemOpensWithItsImage() throws Exception {
        ListView list = newsScreen();
        Club.idleUntil(() -> list.getAdapter().getCount() > 0);
        // The server's items in list order, compared as a single string.
        assertEquals("Nuevo horario de la piscina\nTorneo social de pádel\nRenovación de cuotas\n", titles(list.getAdapter()));

        // A freshly inflated row starts NoticiaInfo through the application context. That is why
        // the intent is read from the application's shadow rather than the activity's.
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The Noticia extra carries the date and id used in the checks that follow.
        Noticia noticia = open.getParcelableExtra("noticia");
        NoticiaInfo info = Robolectric.buildActivity(NoticiaInfo.class, open).setup().get();
        // The title combines the item's date, ": " and the item title.
        assertEquals(noticia.date + ": Nuevo horario de la piscina", ((TextView) info.findViewById(R.id.title)).getText().toString());
        // NoticiaInfo asks for storage permission during setup, using request code 102.
        assertEquals(102, shadowOf(info).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial hides the progress bar. A later grant downloads the image and sets a click
        // listener, which the test waits for.
        info.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, info.findViewById(R.id.pBar).getVisibility());
        info.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Club.idleUntil(() -> info.findViewById(R.id.featuredImg).hasOnClickListeners());
        info.findViewById(R.id.featuredImg).performClick();
        // The click starts a viewer whose data is a file path. The file must be named temp
        // followed by the item id and .jpg, and it must be non-empty.
        File image = new File(shadowOf(info).getNextStartedActivity().getData().getPath());
        assertTrue(image.getName().equals("temp" + noticia.id + ".jpg") && image.length() > 0);
    }

    /**
     * Drags down 390 px, from y=10 to y=400 at x=100, over 60 ms. The caller dispatches it on the
     * list's parent view.
     */
    private static void pullDown(View swipe) {
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void aPullDownReloadsAndAConnectionFailureEmptiesTheList() throws Exception {
        ListView list = newsScreen();
        Club.idleUntil(() -> list.getAdapter().getCount() == 3);
        // Remembers the first load's dialog. A reload must show a new dialog instance, and the
        // test waits until it closes.
        Dialog first = ShadowDialog.getLatestDialog();

        pullDown((View) list.getParent());
        Dialog reload = ShadowDialog.getLatestDialog();
        assertNotSame(first, reload);
        Club.idleUntil(() -> !reload.isShowing());
        assertEquals(3, list.getAdapter().getCount());

        // With the server stopped, the next reload cannot connect. The list is then emptied and
        // the toast shows the no-connection string.
        Club.stopServer();
        try {
            pullDown((View) list.getParent());
            Club.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("ERROR: " + list.getContext().getString(R.string.msg_no_conexion), ShadowToast.getTextOfLatestToast());
            assertEquals(0, list.getAdapter().getCount());
        } finally {
            Club.server();
        }
    }
}
