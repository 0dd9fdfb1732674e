/*
 * Hosts the app's screens as fragments in one content frame and drives them from a navigation
 * drawer built from the club configuration. onCreate reads the stored credentials and opens the
 * login screen (5) or the web screen (0). onPostCreate then wires the drawer and builds the menu,
 * either from saved instance state or, through MenuLoader and populateMenu, from the configuration
 * nodes. A menu click passes its link to handleMenuLink, which maps the fixed codes to screen
 * numbers for showScreen and sends any other link to the web fragment. headers, childs and
 * currentScreen are shared by these steps and saved in onSaveInstanceState, so a recreated
 * activity gets them back.
 */
package com.zenvovel.prat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenvovel.prat.model.MenuAdapter;
import com.zenvovel.prat.model.MenuItem2;
import com.zenvovel.prat.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses must call setContentView with a layout holding the toolbar, drawer_layout, title,
 * progress, lvMenu, content_frame and appbar ids before onPostCreate runs, because setupDrawer and
 * setupMenu look those views up by id at that point.
 */
public class BaseActionBarActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ExpandableListView menuList;
    private Toolbar toolbar;
    /**
     * Holds the "url" extra of the launching intent; clearIntentUrl sets it to "" rather than
     * null.
     */
    private String intentUrl;

    /**
     * The web fragment that showScreen(0) creates, or that is found by tag "TAG_NAVEGA" after
     * recreation; openWebPage loads URLs into it.
     */
    private WebViewFragment navigationFragment;

    private MenuAdapter menuAdapter;
    private View progressView;

    /**
     * Top-level drawer rows in display order. childs maps each header's title to its sub-rows, and
     * every header gets an entry, possibly an empty list, because the child click listener looks
     * rows up by title; two headers with the same title share one entry, and the later put wins.
     */
    private List<MenuItem2> headers;
    private HashMap<String, List<MenuItem2>> childs;

    /**
     * -1 means no screen shown yet. showScreen compares this old value with the new position to
     * decide whether the menu must be rebuilt.
     */
    private int currentScreen = -1;

    /**
     * Cached from the default SharedPreferences; an empty password is the logged-out state tested
     * by onCreate, setupMenu and populateMenu.
     */
    private String email = "";
    private String password = "";
    private View pendingView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With false, the preferencias defaults are written only the first time, so values already
        // stored are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferencias, false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        email = sharedPreferences.getString("Email", "");
        password = sharedPreferences.getString("Password", "");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        intentUrl = getIntent().getStringExtra("url");

        // An empty stored password means no session, so the login screen opens instead of the web
        // view. A recreated activity keeps the screen that its fragment manager restores.
        if (savedInstanceState != null) {
            currentScreen = savedInstanceState.getInt("currentScreen");
            // Only the reference is fetched again; the fragment manager has already put the
            // fragment back, so no transaction is committed here. The result is null when the
            // restored screen was not the web screen.
            navigationFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("TAG_NAVEGA");
        } else if (TextUtils.equals(password, "")) {
            showScreen(5);
        } else {
            showScreen(0);
        }

    }

    /**
     * navigateTo treats a position equal to this as already showing and only closes the drawer.
     * The base value -1 matches no screen number, so unless a subclass overrides it every menu
     * pick rebuilds its screen.
     */
    protected int getDefaultScreen() {
        return -1;
    }

    /**
     * Runs from onPostCreate, after the subclass has set its layout. If the layout has no
     * drawer_layout, nothing is wired and the menu is not built either.
     */
    private void setupDrawer(Bundle savedInstanceState) {

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {


            // toolbar was found by setupToolbar during setContentView; the navigation icon opens
            // the drawer instead of navigating up.
            if (toolbar != null) {
                toolbar.setNavigationIcon(R.drawable.ic_drawer);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        drawerLayout.openDrawer(Gravity.START);
                    }

                });
            }



            // Every drawer event goes to the overridable hooks; any state but idle is passed on
            // as sliding.
            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerClosed(View drawerView) {
                    onDrawerVisibilityChanged(false, false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    onDrawerVisibilityChanged(true, false);
                    // Ocultar el teclado al abrir el menú
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getCurrentFocus is null when no view has focus, and then there is no window
                    // token to hide the keyboard from.
                    View focus = getCurrentFocus();
                    if (focus != null) {
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // isDrawerOpen reads the drawer as it is now, so a drag starting from closed
                    // reports open=false with sliding=true.
                    onDrawerVisibilityChanged(isDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    onDrawerSlideOffset(slideOffset);
                }

            });

            setupMenu(savedInstanceState);
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        setupToolbar();

    }

    /**
     * Empty hook for subclasses, called on open, close and every state change; the base ignores
     * it.
     */
    protected void onDrawerVisibilityChanged(boolean open, boolean sliding) {

    }

    protected void onDrawerSlideOffset(float slideOffset) {

    }

    protected boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Rebuilds the drawer title and menu. A non-null bundle restores headers and childs as saved;
     * null rebuilds from the preferences, which is how showScreen refreshes the menu around login.
     * The title background takes the config color without '#', for example "336699" becomes
     * "#336699".
     */
    private void setupMenu(Bundle savedInstanceState) {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(MyApp.getInstance().getConfig().getName());
        title.setBackgroundColor(Color.parseColor("#" + MyApp.getInstance().getConfig().getColor()));

        pendingView = null;
        progressView = findViewById(R.id.progress);

        menuList = (ExpandableListView) findViewById(R.id.lvMenu);

        // Returning false lets ExpandableListView expand or collapse the group, which is what
        // headers with an empty link (those with a submenu) need; a handled link returns true, so
        // the group does not expand.
        menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                String link = headers.get(groupPosition).getLink();
                // Si tiene URL no contiene ningún menú y debe abrir una web
                if (link.equals("")) {
                    return false;
                } else {
                    Log.d("LINK", link);
                    return handleMenuLink(link);
                }
            }

        });

        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                // Looks the row up through the header's title, relying on every header having an
                // entry in childs under that title.
                MenuItem2 item = childs.get(headers.get(groupPosition).getTitle()).get(childPosition);
                String link = item.getLink();
                // Si tiene URL no contiene ningún menú y debe abrir una web
                if (link.equals("")) {
                    return false;
                } else {
                    Log.d("LINK", link);
                    return  handleMenuLink(item.getLink());
                }
            }

        });

        if (savedInstanceState != null) {

            // Unchecked casts of the ArrayList and HashMap that onSaveInstanceState wrote under
            // these keys.
            headers = (List<MenuItem2>) savedInstanceState.getSerializable("headers");
            childs = (HashMap<String, List<MenuItem2>>) savedInstanceState.getSerializable("childs");
            menuAdapter = new MenuAdapter(this, headers, childs);
            menuList.setAdapter(menuAdapter);

        } else {

            // Re-read here because login or logout may have changed the stored credentials since
            // onCreate.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            email = sharedPreferences.getString("Email", "");
            password = sharedPreferences.getString("Password", "");

            // Logged out: a single zona_cliente header whose "LOG" link opens the login screen;
            // populateMenu then appends the info header.
            if (TextUtils.equals(password, "")) {
                headers = new ArrayList<>();
                headers.add(new MenuItem2(getResources().getString(R.string.zona_cliente), "LOG", ""));

                childs = new HashMap<>();
                childs.put(getResources().getString(R.string.zona_cliente), new ArrayList<MenuItem2>());

                populateMenu();
            } else {
                // load runs at once on this thread, building the lists from the already loaded
                // configuration.
                MenuLoader ml = new MenuLoader();
                ml.load();
            }

        }
    }

    /**
     * Maps a menu link to a screen, for example "PAS" goes to navigateTo(6), which shows
     * ChangePasswordFragment. Any other string, such as a server URL built by MenuLoader, is
     * opened in the web fragment. The result is always true, so every click with a link counts as
     * handled.
     */
    private boolean handleMenuLink(String link) {
        if (link.equals("LOG")) {
            navigateTo(5);
        } else
        if (link.equals("NOT")) {
            navigateTo(1);
        } else
        if (link.equals("INF")) {
            navigateTo(2);
        } else
        if (link.equals("AJU")) {
            navigateTo(3);
        } else
        if (link.equals("PAS")) {
            navigateTo(6);
        } else {
            openWebPage(link);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Drawer setup waits until here so that the subclass's setContentView has already put the
        // layout views in place.
        setupDrawer(savedInstanceState);

    }

    /**
     * When another screen is showing, showScreen(0) first creates a new web fragment and points
     * navigationFragment at it; the URL is then loaded into that fragment and the drawer closed.
     */
    private void openWebPage(String url) {

        if (currentScreen != 0) {
            showScreen(0);
        }

        navigationFragment.loadUrl(url);
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Replaces the content of content_frame with the fragment for position, each under its own
     * tag: 0 web, 5 login, 1 news, 2 info, 3 settings, 6 password. Any other number still updates
     * currentScreen but shows nothing new.
     */
    public void showScreen(int position) {
        Fragment fragment = null;

        // Si conseguido el login se carga la web hay que recargar el menu
        if (currentScreen == 5 && position == 0) {
            setupMenu(null);
        }

        // Si se abre el Login desde la pantalla de web hay que recargar el menu
        if (currentScreen == 0 && position == 5) {
            setupMenu(null);
        }

        // Set only after the two checks above, which need the old screen to detect the login
        // transitions.
        currentScreen = position;

        switch (position) {
            case 0:

                // A new web fragment is made on every call, even when the web screen is already
                // showing; openWebPage avoids this by checking currentScreen first.
                navigationFragment = new WebViewFragment();
                fragment = navigationFragment;

                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment, "TAG_NAVEGA").commit();
                } else {
                    // error en la creacion del fragmento
                    Log.e("MainActivity", "Error creando fragmento");
                }

                break;

            case 5:

                fragment = new LoginFragment();

                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment, "TAG_LOGIN").commit();
                } else {
                    // error en la creacion del fragmento
                    Log.e("MainActivity", "Error creando fragmento");
                }

                break;

            case 1:

                fragment = new NewsFragment();

                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment, "TAG_NOTICIAS").commit();
                } else {
                    // error en la creacion del fragmento
                    Log.e("MainActivity", "Error creando fragmento");
                }

                break;

            case 2:

                fragment = new InfoClubFragment();

                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment, "TAG_INFO").commit();
                } else {
                    // error en la creacion del fragmento
                    Log.e("MainActivity", "Error creando fragmento");
                }

                break;

            case 3:

                fragment = new SettingsFragment();

                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment, "TAG_AJUSTES").commit();
                    // Settings is the only screen whose toolbar title is set here.
                    setToolbarTitle(getResources().getString(R.string.title_activity_ajustes));
                } else {
                    // error en la creacion del fragmento
                    Log.e("MainActivity", "Error creando fragmento");
                }

                break;

            case 6:

                fragment = new ChangePasswordFragment();

                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame,
                            fragment, "TAG_PASSWORD").commit();
                } else {
                    // error en la creacion del fragmento
                    Log.e("MainActivity", "Error creando fragmento");
                }

                break;

            default:
                break;
        }

    }

    private void navigateTo(int position) {

        // Both branches close the drawer; only the branch for a different screen replaces the
        // fragment.
        if (position == getDefaultScreen()) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            showScreen(position);
            drawerLayout.closeDrawer(Gravity.START);
        }

    }

    /**
     * Looks the toolbar up only once and installs it as the action bar. It returns null when the
     * layout has no toolbar, and setContentView and resetToolbar both call it.
     */
    protected Toolbar setupToolbar() {

        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        return toolbar;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    // Vuelve a mostrar la barra que otra pantalla ocultó
    public void resetToolbar() {
        setupToolbar().setVisibility(View.VISIBLE);
    }

    public void setActionBarButtonsEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        getSupportActionBar().setHomeButtonEnabled(enabled);
    }


    /**
     * Turns the configuration's menu nodes into headers and childs. A node with children becomes a
     * header with an empty link, so a click expands it, plus one row per child; a node without
     * children becomes a header carrying its own link and an empty child list. Links and icons are
     * prefixed with SERVIDOR_URL, except URLs that contain "customernews" or
     * "customerzone/password", ignoring case, which become the codes "NOT" and "PAS".
     */
    public class MenuLoader {

        public void load() {

            // The list stays hidden behind the progress view until populateMenu shows it again at
            // the end of load.
            progressView.setVisibility(View.VISIBLE);
            menuList.setVisibility(View.GONE);

            headers = new ArrayList<MenuItem2>();
            childs = new HashMap<String, List<MenuItem2>>();

            String link;
            String icon;

            List<Node> nodes = MyApp.getInstance().getConfig().getMenu().getNodes();
            for (Node node : nodes) {

                // Si tiene submenú
                List<Node> children = node.getChildren();
                if (children != null && children.size() != 0) {

                    icon = "";
                    if (node.getIcon() != null) {
                        icon = getResources().getString(R.string.SERVIDOR_URL) + node.getIcon();
                    }

                    List<MenuItem2> child = new ArrayList<MenuItem2>();
                    headers.add(new MenuItem2(node.getTitle(), "", icon ));
                    for (Node childNode:children) {

                        link    = getResources().getString(R.string.SERVIDOR_URL) + childNode.getUrl();
                        icon    = "";

                        if (childNode.getIcon() != null) {
                            icon = getResources().getString(R.string.SERVIDOR_URL) + childNode.getIcon();
                        }

                        // The news check comes first, so a URL containing both fragments becomes
                        // "NOT". For example "/CustomerNews" lowercases to "/customernews" and
                        // opens the news screen instead of a web page.
                        if (childNode.getUrl().toLowerCase().contains("customernews")) {
                            link = "NOT";
                        } else
                        if (childNode.getUrl().toLowerCase().contains("customerzone/password")) {
                            link = "PAS";
                        }

                        child.add(new MenuItem2(childNode.getTitle(), link, icon));
                    }

                    // Keyed by the header just added, that is the parent node's title.
                    childs.put(headers.get(headers.size() - 1).getTitle(), child);

                } else {
                    // Link
                    link    = getResources().getString(R.string.SERVIDOR_URL) + node.getUrl();
                    icon    = "";

                    if (node.getIcon() != null) {
                        icon = getResources().getString(R.string.SERVIDOR_URL) + node.getIcon();
                    }

                    if (node.getUrl().toLowerCase().contains("customernews")) {
                        link = "NOT";
                    } else
                    if (node.getUrl().toLowerCase().contains("customerzone/password")) {
                        link = "PAS";
                    }

                    headers.add(new MenuItem2(node.getTitle(), link, icon ));
                    childs.put(headers.get(headers.size() - 1).getTitle(), new ArrayList<MenuItem2>());
                }

            }

            populateMenu();
        }

    }

    /**
     * Appends the info header ("INF") every time and the settings header ("AJU") only when a
     * password is stored, then installs a new adapter over the lists and shows them. Logged out,
     * the menu reads: zona_cliente, info.
     */
    private void populateMenu() {

        // Crear pantallas Info por defecto en el menú
        headers.add(new MenuItem2(getResources().getString(R.string.info), "INF", "INFO" ));
        childs.put(getResources().getString(R.string.info), new ArrayList<MenuItem2>());

        // Pantalla ajustes
        if (!TextUtils.equals(password, "")) {
            headers.add(new MenuItem2(getResources().getString(R.string.ajustes), "AJU", "AJUSTES" ));
            childs.put(getResources().getString(R.string.ajustes), new ArrayList<MenuItem2>());
        }

        menuAdapter = new MenuAdapter(this, headers, childs);

        menuList.setAdapter(menuAdapter);

        progressView.setVisibility(View.GONE);
        menuList.setVisibility(View.VISIBLE);
    }

    public String getIntentUrl() {
        return intentUrl;
    }

    public void clearIntentUrl() {
        intentUrl = "";
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // headers is copied into an ArrayList so it can be stored as Serializable; setupMenu and
        // onCreate read these three keys back.
        savedInstanceState.putSerializable("headers", new ArrayList<>(headers));
        savedInstanceState.putSerializable("childs", childs);
        savedInstanceState.putInt("currentScreen", currentScreen);

        super.onSaveInstanceState(savedInstanceState);
    }

    public AppBarLayout getAppBarLayout() {
        // Looked up on every call; null when the layout has no appbar view.
        return (AppBarLayout) findViewById(R.id.appbar);
    }

}
