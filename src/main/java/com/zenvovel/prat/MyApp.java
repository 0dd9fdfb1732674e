/*
 * Application singleton holding the club configuration, a lazily created Volley request queue and
 * button and bar drawables derived from the configured color. onCreate records the instance
 * returned by getInstance and leaves config null until setConfig is called; setConfig and the
 * color getters all read config, so it must be set before they run. Requests carry a tag so
 * cancelPendingRequests can drop them as a group, and logout uses the same queue to switch the
 * push token off before clearing the session.
 */
package com.zenvovel.prat;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.StateSet;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zenvovel.prat.params.PushRegistrationParams;
import com.zenvovel.prat.session.SessionManager;
import com.zenvovel.prat.network.AuthRequest;
import com.zenvovel.prat.model.ConfigClub;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {

    /**
     * Default tag for queued requests when no tag, or an empty one, is given.
     */
    public static final String TAG = MyApp.class.getSimpleName();

    // URL-encoded query
    private String encodedQuery;

    private RequestQueue requestQueue;

    private ConfigClub config;

    private static MyApp instance;

    private GradientDrawable barDrawable;
    private StateListDrawable buttonDrawable;
    private GradientDrawable normalDrawable;
    private GradientDrawable disabledDrawable;

    public final String indexPath = "/customerapp/index";
    public final String resetPasswordPath = "/customer/resetpasswordrequest";
    public final String newsPath = "/api/news";

    @Override
    public void onCreate() {
        super.onCreate();
        encodedQuery = "";

        // getInstance returns null until this line has run.
        instance = this;

        config = null;
    }

    public ConfigClub getConfig() {
        return config;
    }

    /**
     * Expects config.getColor() to be six hex digits without '#'. For "336699" the pressed or
     * selected buttons use "#AF336699" (alpha 0xAF, about 69% opaque), the disabled state is the
     * opaque "#336699", and the bar uses "#0F336699".
     */
    public void setConfig(ConfigClub config) {
        this.config = config;

        // Crear fondos para botones
        int color = Color.parseColor("#AF" + config.getColor());

        normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setColor(color);
        // GradientDrawable takes the radius in pixels, so the rounding looks smaller on denser
        // screens.
        normalDrawable.setCornerRadius(5);

        disabledDrawable = new GradientDrawable();
        disabledDrawable.setShape(GradientDrawable.RECTANGLE);
        disabledDrawable.setColor(getPrimaryColor()); //<< default for disabled state
        disabledDrawable.setCornerRadius(5);

        buttonDrawable = new StateListDrawable();

        // A StateListDrawable uses the first state set that matches. Enabled with pressed or
        // selected gets normalDrawable; anything else, an enabled button at rest included, falls
        // through to the WILD_CARD entry, so that entry must stay last.
        buttonDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, normalDrawable);
        buttonDrawable.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, normalDrawable);
        buttonDrawable.addState(StateSet.WILD_CARD, disabledDrawable);

        // Distintos fondos para la zona de botones
        color = getTranslucentColor();

        barDrawable = new GradientDrawable();
        barDrawable.setShape(GradientDrawable.RECTANGLE);
        barDrawable.setColor(color);
        barDrawable.setCornerRadius(5);

    }

    public void setEncodedQuery(String query) {

        // An empty query leaves the previous encoded value in place. URLEncoder turns spaces into
        // '+', so "a b" is stored as "a+b".
        if (query.length() > 0) {
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    public GradientDrawable getBarBackground() {
        return barDrawable;
    }

    public StateListDrawable getButtonDrawable() {
        return buttonDrawable;
    }

    public int getTranslucentColor() {
        // Devuelve el color con una opacidad de aproximadamente el 6% (alfa 0x0F)
        return Color.parseColor("#0F" + config.getColor());
    }

    public int getPrimaryColor() {
        // Devuelve el color puro (sin transparencia)
        return Color.parseColor("#" +  config.getColor());
    }

    public static synchronized MyApp getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use from the application context, so the queue holds no reference to
            // an activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);

    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);

    }

    public void cancelPendingRequests(String tag) {

        // Does nothing if no request was ever queued, since the queue is then still null; an empty
        // tag cancels the requests carrying TAG.
        if (requestQueue != null) {

            requestQueue.cancelAll(TextUtils.isEmpty(tag) ? TAG : tag);

        }

    }

    /**
     * Switches the stored push token off on the server when there is one, then clears the session
     * without waiting for the reply.
     */
    public void logout() {

        // With an empty push token no server call is made and only the session is cleared.
        if(!TextUtils.equals("", SessionManager.getToken())) {

            PushRegistrationParams pushRegistrationParams = new PushRegistrationParams();
            pushRegistrationParams.unregisterToken();

            AuthRequest request = new AuthRequest(
                    pushRegistrationParams.getMethod(),
                    pushRegistrationParams.getUrl(),
                    pushRegistrationParams.getBody(),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // confirmado y ok
                            try {

                                if (response.has("error")) {
                                    Log.e("logout", "Error: " + response.getString("error"));
                                } else {
                                    Log.d("logout", "Se ha deshabilitado el token para el usuario");
                                }

                            } catch (JSONException e) {

                                Log.e("JSON", "Error: " + e.getLocalizedMessage());
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A NoConnectionError gets the msg_no_conexion text instead of
                            // Volley's message; either way the error is only logged.
                            String message = error.getLocalizedMessage();

                            if (error instanceof NoConnectionError) {
                                message = getResources().getString(R.string.msg_no_conexion);
                            }

                            VolleyLog.e(TAG, "Error: " + message);

                        }
                    }
            );
            MyApp.getInstance().addToRequestQueue(request, TAG);
        }

        // Runs right after queuing the request, while it may still be in flight.
        SessionManager.clearSession();
    }
}
