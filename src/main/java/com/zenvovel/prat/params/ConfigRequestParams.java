/*
 * Gives the config address on the server; the null body makes AuthRequest choose GET.
 */
package com.zenvovel.prat.params;

import com.zenvovel.prat.MyApp;
import com.zenvovel.prat.R;

import org.json.JSONObject;

/**
 * The club's configuration: a GET without body.
 */
public class ConfigRequestParams {

    public String getUrl() {
        return MyApp.getInstance().getString(R.string.SERVIDOR_URL) + "/api/config";
    }

    public JSONObject getParams() {
        return null;
    }
}
