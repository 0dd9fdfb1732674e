/*
 * Drives the real start-up under Robolectric. start builds each activity from an intent, the loop
 * follows every activity the current one starts, and print writes the final screen to standard
 * output. The loop ends once any AlertDialog exists or after 200 rounds.
 */
package com.zenvovel.prat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches the app as Android does (the manifest's application, the launcher intent),
 * runs the main looper until the next screen is up, and prints what the screen shows. Run it with
 * `mvn -q test -Dtest=AppStart`; the server is R.string.SERVIDOR_URL.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The package manager's launcher intent, so the first activity is the one the manifest
        // marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        // At most 200 rounds of 50 ms each, about ten seconds, give background work real time to
        // finish.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next intent the current activity started and makes the new activity the
            // current one.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
            }
            Thread.sleep(50);
        }
        // One more idle so that work posted in the last round runs before printing.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Needs an intent with an explicit component, since the class is loaded by that name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through creation, start and resume with this intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("activity: " + activity.getClass().getSimpleName());
        if (activity.getActionBar() != null) {
            System.out.println("toolbar: " + activity.getActionBar().getTitle());
        }
        ExpandableListView menu = activity.findViewById(R.id.lvMenu);
        if (menu != null && menu.getExpandableListAdapter() != null) {
            for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
                // Cast to MenuItem2, the type of the group objects MenuAdapter returns.
                System.out.println("drawer: " + ((com.zenvovel.prat.model.MenuItem2) menu.getExpandableListAdapter().getGroup(g)).getTitle());
            }
        }
        printTexts(activity.findViewById(android.R.id.content));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields print their hint in parentheses, so a blank input still shows what it
            // is for.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("text: " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
