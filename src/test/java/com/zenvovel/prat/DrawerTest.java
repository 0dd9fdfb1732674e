/*
 * Robolectric tests for the navigation drawer. They check the entries of the expandable menu for a
 * visitor and for a member, which screens those entries open, and how screens shown through
 * showScreen behave across a detach/attach and an activity recreation. entries() flattens the menu
 * into text so it can be compared as one string.
 */
package com.zenvovel.prat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.zenvovel.prat.model.MenuItem2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Produces one line per group, "title=link", followed by " [title=link]" for each child. For
     * example, group LOG with no children gives "Zona cliente=LOG\n". Every item must be a
     * MenuItem2, or the cast throws.
     */
    private static String entries(ExpandableListAdapter menu) {
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            MenuItem2 group = (MenuItem2) menu.getGroup(g);
            out.append(group.getTitle()).append('=').append(group.getLink());
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                MenuItem2 child = (MenuItem2) menu.getChild(g, c);
                out.append(" [").append(child.getTitle()).append('=').append(child.getLink()).append(']');
            }
            out.append('\n');
        }
        return out.toString();
    }

    @Test
    public void theToolbarIconOpensTheLoggedOutMenu() throws Exception {
        MainActivity main = Club.launch();
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        View drawer = main.findViewById(R.id.lvMenu);
        // Every ImageButton in the toolbar is clicked, so the drawer toggle is found without
        // depending on its index.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }

        assertTrue(drawer.isShown());
        // A visitor's menu has exactly two groups and no children.
        assertEquals("Zona cliente=LOG\nInformación=INF\n", entries(((ExpandableListView) drawer).getExpandableListAdapter()));
    }

    @Test
    public void aMemberGetsTheClubMenuAndItsLinksOpenScreens() throws Exception {
        // The session is stored before launch, so the app starts with the member's menu.
        Club.loggedIn();
        MainActivity main = Club.launch();
        ExpandableListView menu = main.findViewById(R.id.lvMenu);

        // The conditions group links to an absolute URL on the local server, while the other links
        // are short codes. The member group has an empty link and two children.
        assertEquals("Zona de socio= [Noticias=NOT] [Cambiar contraseña=PAS]\n"
                + "Condiciones legales=http://localhost:8093/customer/conditions\nInformación=INF\nAjustes=AJU\n", entries(menu.getExpandableListAdapter()));

        // With group 0 expanded, the flat positions are: 0 the group, 1 Noticias, 2 Cambiar
        // contraseña, 3 Condiciones legales. Position 1 therefore opens news, and position 3 opens
        // the conditions page.
        menu.expandGroup(0);
        menu.performItemClick(menu, 1, 0);
        Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_NOTICIAS") != null);
        assertFalse(main.findViewById(R.id.lvMenu).isShown());

        // An entry whose link is a URL opens the web screen and loads exactly that URL.
        menu.performItemClick(menu, 3, 0);
        Club.idleUntil(() -> main.getFragmentManager().findFragmentByTag("TAG_NAVEGA") != null);
        WebView web = main.findViewById(R.id.webview_webview);
        assertNotNull(web);
        assertEquals("http://localhost:8093/customer/conditions", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aScreenShownAgainReusesItsViewAndARecreatedActivityKeepsItsScreen() throws Exception {
        Club.loggedIn();
        Club.launch();
        // A separate MainActivity is built directly, without the splash's intent. The stored
        // session still applies to it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fragments = controller.get().getFragmentManager();
        // Visits screen indexes 0, 1, 5 and 2 in order. After detaching and reattaching each one,
        // its view must have a parent again, which shows the view was put back into content_frame.
        for (int screen : new int[]{0, 1, 5, 2}) {
            controller.get().showScreen(screen);
            // showScreen's transaction may still be pending; executing it makes the fragment
            // findable by id.
            fragments.executePendingTransactions();
            Fragment shown = fragments.findFragmentById(R.id.content_frame);
            fragments.beginTransaction().detach(shown).commitNow();
            fragments.beginTransaction().attach(shown).commitNow();
            assertNotNull(shown.getView().getParent());
        }

        // The last screen shown was index 2, so after recreation the info fragment is restored and
        // no web fragment is added.
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("TAG_INFO"));
        assertNull(main.getFragmentManager().findFragmentByTag("TAG_NAVEGA"));
    }
}
