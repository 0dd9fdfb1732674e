/*
 * Decides where the app starts after the splash screen. If a club configuration is already stored
 * in SessionManager, it starts ConfigFetchTask in the background and opens MainActivity at once.
 * Otherwise loadConfig requests the configuration from the server, parses it with Gson, stores it
 * and then opens MainActivity. Network or server errors show a non-cancelable dialog whose only
 * button retries loadConfig. A "url" extra received at launch is passed on to MainActivity.
 */
package com.zenvovel.prat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvovel.prat.params.ConfigRequestParams;
import com.zenvovel.prat.tasks.ConfigFetchTask;
import com.zenvovel.prat.utils.NetworkUtils;
import com.zenvovel.prat.session.SessionManager;
import com.zenvovel.prat.network.AuthRequest;
import com.zenvovel.prat.model.ConfigClub;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class SplashActivity extends Activity {
    private final String TAG = "SplashActivity";
    /**
     * Optional "url" extra from the launching intent; it is null when absent.
     */
    private String url;
    private ConfigClub config;
    private final Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass captures ConfigClub as a reflective Type for Gson.
     */
    private final Type configType = new TypeToken<ConfigClub>() {}.getType();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Obtener URL de apertura desde Intent
        url = getIntent().getStringExtra("url");
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the stored configuration is checked again each time the splash
        // screen comes back to the foreground.
        super.onResume();
        // Obtener la configuración del club, si está guardada
        config = SessionManager.getConfig();
        if (config != null) {
            // Lanzar la AsyncTask en segundo plano
            ConfigFetchTask configFetchTask = new ConfigFetchTask();
            // The task runs in parallel, and MainActivity opens without waiting for it.
            configFetchTask.execute();

            // Abrir la MainActivity
            openMainActivity();
        } else {
            loadConfig();
        }
    }

    private void loadConfig() {
        // Comprobar conexión a internet
        if (!NetworkUtils.isNetworkAvailable(this)) {
            // With no network, the request is skipped and the retry dialog is shown straight away.
            showConnectionError();
        } else {
            Response.Listener listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());

                    try {
                        if (response.has("error")) {
                            Log.d(TAG,"ERROR:" + response.getString("error"));
                            // The server can reply with an "error" key instead of a configuration;
                            // its text is shown in the retry dialog.
                            showError(response.getString("error"));
                        } else {
                            // The whole response object is mapped to ConfigClub and stored before
                            // MainActivity opens.
                            config = gson.fromJson(response.toString(), configType);
                            SessionManager.setConfig(config);
                            openMainActivity();
                        }
                    } catch (Exception e) {
                        // Any parse or storage failure also ends in the retry dialog, showing the
                        // exception's message.
                        e.printStackTrace();
                        showError(e.getLocalizedMessage());
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i(TAG, "volleyerror: " + error.getMessage());
                    // Every Volley failure is shown as a connection error, whatever its cause.
                    showConnectionError();
                }
            };

            // Obtener los parámetros a partir de la clase ConfigRequestParams
            ConfigRequestParams params = new ConfigRequestParams();
            Log.d(TAG, params.getUrl());

            // Crear la petición con los parámetros necesarios
            AuthRequest jsObjRequest = new AuthRequest(
                    params.getUrl(),
                    params.getParams(),
                    listener,
                    errorListener
            );

            // Añadir la petición a la cola
            MyApp.getInstance().addToRequestQueue(jsObjRequest, "SplashActivity");
        }
    }

    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(getString(R.string.msg_no_conexion));
        builder.setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                loadConfig();
            }
        });
        // Not cancelable, so Reload is the only way out; it reruns loadConfig, which may show this
        // dialog again.
        builder.setCancelable(false);
        builder.show();
    }

    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                loadConfig();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void openMainActivity() {
        // Hands the configuration to the application object before MainActivity starts.
        MyApp.getInstance().setConfig(config);

        // Iniciar la MainActivity
        Intent intent = new Intent().setClass(this, MainActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        startActivity(intent);
        // finish removes the splash screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
