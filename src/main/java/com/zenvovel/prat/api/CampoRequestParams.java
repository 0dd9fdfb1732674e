/*
 * Gives the method and address for reading the club's extra registration fields: a GET to
 * /api/registerfields on the configured server.
 */
package com.zenvovel.prat.api;

import com.android.volley.Request;
import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.R;

/**
 * The club's extra registration fields.
 */
public class CampoRequestParams {

    public int getMethod() {
        return Request.Method.GET;
    }

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/registerfields";
    }
}
