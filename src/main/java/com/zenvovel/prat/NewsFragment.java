/*
 * Lists news items in a RecyclerView with pull-to-refresh. loadNews fetches a JSON array covering
 * the last two months, turns it into Noticia objects through Noticia.fromJsonArray and hands them
 * to NewsAdapter, with a cancelable progress dialog shown meanwhile. Requests are tagged
 * "NoticiasFragment" so that cancelling the dialog or destroying the fragment drops them. The
 * adapter items are saved in onSaveInstanceState and restored instead of being fetched again.
 * While resumed, the fragment listens to MainActivity's AppBarLayout and allows the swipe gesture
 * only when the bar is fully expanded.
 */
package com.zenvovel.prat;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.NoConnectionError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zenvovel.prat.model.Noticia;
import com.zenvovel.prat.model.NewsAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class NewsFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    protected View rootView;
    private ProgressDialog loadingDialog;
    private SwipeRefreshLayout swipeRefresh;
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerView;
    private NewsAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_noticias, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.noticias));
        ((MainActivity) getActivity()).setActionBarButtonsEnabled(false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // A new adapter is made on every view creation, so its items always come from a fetch or
        // from the saved bundle.
        adapter = new NewsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        appBarLayout = ((MainActivity) getActivity()).getAppBarLayout();

        // Only a fresh start fetches; a restore reads the list saved under "key" in
        // onSaveInstanceState, and both sides must use the same key.
        if (savedInstanceState == null) {
            loadNews();
        }
        else {
            ArrayList<Noticia> result = savedInstanceState.getParcelableArrayList("key");
            adapter.setItems(result);
            adapter.notifyDataSetChanged();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // putParcelableArrayList needs an ArrayList of Parcelable items, so the adapter's list is
        // copied into one.
        outState.putParcelableArrayList("key", new ArrayList<>(adapter.getItems()));
        super.onSaveInstanceState(outState);
    }

    private void loadNews() {
        loadingDialog = ProgressDialog.show(getActivity(), null, null);
        // Replacing the content view leaves only a spinner, without a title or message.
        loadingDialog.setContentView(new ProgressBar(getActivity()));
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling by tag drops the queued request, so neither of its callbacks runs
                // afterwards.
                MyApp.getInstance().cancelPendingRequests("NoticiasFragment");
                swipeRefresh.setRefreshing(false);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
        loadingDialog.setCancelable(true);

        // The swipe spinner is stopped at once because the dialog already shows progress.
        swipeRefresh.setRefreshing(false);

        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // Calendar.add also rolls the year back, so an end in January gives a start in November of
        // the previous year.
        start.add(Calendar.MONTH, -2);

        // "d-M-yyyy" gives unpadded day and month numbers, and the fixed Spanish locale keeps the
        // formatting independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy", new Locale("es", "ES"));
        String startDate = sdf.format(start.getTime());
        String endDate = sdf.format(end.getTime());
        String url = getResources().getString(R.string.SERVIDOR_URL)+"/api/news?start="+startDate+"&end="+endDate;

        JsonArrayRequest req = new JsonArrayRequest(url,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    List<Noticia> result = Noticia.fromJsonArray(response);

                    // List.equals compares the items through Noticia.equals; an unchanged list
                    // skips the redraw.
                    if (!result.equals(adapter.getItems())) {
                        adapter.setItems(result);
                        adapter.notifyDataSetChanged();
                    }

                    if (loadingDialog != null) {
                        // Nulling the field makes later dismiss checks in onCancel and onDestroy
                        // skip a dialog that is already closed.
                        loadingDialog.dismiss(); loadingDialog = null;
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss(); loadingDialog = null;
                    }

                    String errorMsg = error.getLocalizedMessage();
                    if (error instanceof NoConnectionError) {
                        errorMsg = getResources().getString(R.string.msg_no_conexion);
                    }

                    VolleyLog.e("NoticiasFragment", "Error: " + errorMsg);
                    Snackbar.make(recyclerView, "ERROR: " + errorMsg, Snackbar.LENGTH_LONG).show();

                    // On failure the list is emptied, so old news does not stay on screen after an
                    // error.
                    adapter.setItems(null);
                    adapter.notifyDataSetChanged();
                }
            }
        );

        // The tag must match the one used in cancelPendingRequests in onCancel and onDestroy.
        MyApp.getInstance().addToRequestQueue(req, "NoticiasFragment");
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded; in any other state the swipe is off,
        // so a downward pull scrolls the bar back instead of starting a refresh.
        swipeRefresh.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so the listener is attached only
        // while the fragment is resumed.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any request still in flight so that its callbacks do not touch views of a
        // destroyed fragment.
        MyApp.getInstance().cancelPendingRequests("NoticiasFragment");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
