/*
 * Shows the customer site in a WebView, signing in by POSTing the stored session email and
 * password, and sends known paths to the app's own screens. onCreate sends a user with no stored
 * email to screen 5 through MainActivity, or starts GCM registration when populateMenu returns
 * true. onCreateView builds or reuses the view and sets up the WebView, and onViewCreated then
 * calls loadPage. CustomWebViewClient sends each navigation to an app screen, the WebView itself
 * or an external app, and swaps in an error layout on load errors, which the retry button and a
 * Handler undo. CustomChromeClient drives the progress bar, fullscreen custom views and the file
 * chooser, whose callback is completed in onActivityResult.
 */
package com.zenvovel.prat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenvovel.prat.GCM.GCMRegistrationIntentService;
import com.zenvovel.prat.session.SessionManager;

import java.lang.reflect.InvocationTargetException;

public class WebViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept across view recreation, so the same WebView and its loaded page survive when the
     * fragment's view is rebuilt.
     */
    protected View rootView;
    private WebView webView;
    private FrameLayout webviewLayout;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;
    /**
     * Created in onCreateView and used only by scheduleReload to bring the web layout back.
     */
    private Handler handler = null;
    private CustomChromeClient chromeClient;
    /**
     * Non-null exactly while a fullscreen custom view is shown; hasCustomView and both chrome
     * callbacks depend on this.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set by onReceivedError and cleared by the retry click; the retry button does nothing unless
     * it is true.
     */
    private boolean pageError = false;
    /**
     * Set by the retry click and consumed by the next successful onPageFinished, which then
     * schedules the error view to be hidden.
     */
    private boolean retry = false;

    private String url;

    //para capturar imagenes para seleccionar
    private ValueCallback<Uri> uploadMessage;
    /**
     * Holds the pending Lollipop file chooser callback until onActivityResult answers request code
     * 100.
     */
    public ValueCallback<Uri[]> filePathCallback;

    /**
     * A URL requested through loadUrl before the WebView existed; loadPage loads it in place of
     * the sign-in POST, then empties it.
     */
    private String pendingUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //comprobar si ya estaba logeado
        if (TextUtils.equals("",SessionManager.getEmail())){
            //logout
            ((MainActivity) getActivity()).showScreen(5);
        }
        else {
            // Registration starts only when populateMenu reports true; the service itself skips
            // the server when a valid token is already cached.
            if (((MainActivity) getActivity()).populateMenu()) {
                ///aqui solo entra si esta logeado
                // registrar GCM
                Intent intent = new Intent(getActivity(), GCMRegistrationIntentService.class);
                getActivity().startService(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A View can have only one parent, so a reused rootView is detached from its old container
        // first; otherwise returning it would throw IllegalStateException.
        if (rootView == null) { //si ya esta creado, lo dejamos
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        } else if (rootView.getParent() != null) {
            //aqui entra porque ya estaba creado y necesitamos quitarlo del container antes de añadirlo nuevamente en el layout
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        //header
        ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.app_name));

        webView = (WebView) rootView.findViewById(R.id.webview_webview);
        customViewContainer = (FrameLayout) rootView.findViewById(R.id.customViewContainer);
        webviewLayout = (FrameLayout) rootView.findViewById(R.id.layoutWebview);
        errorLayout = (RelativeLayout) rootView.findViewById(R.id.layoutError);

        // A new Handler is made on each view creation, on the main thread that runs onCreateView.
        handler = createHandler();

        // Progress Bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.pBar);
        progressBar.setBackgroundColor(MyApp.getInstance().getPrimaryColor());
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal), PorterDuff.Mode.SRC_IN);

        Button retryButton = (Button) rootView.findViewById(R.id.btnRetry);
        retryButton.setOnClickListener(this);

        // Clients and settings are applied again each time, even when the WebView is reused.
        setupWebView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //esto asegura que cuando ya se creo la interfaz pueda cargar las preferencias sin problemas
        if (!TextUtils.equals("",SessionManager.getEmail())) {
            // Runs after onCreateView has set webView; a user with no email was already sent to
            // another screen in onCreate.
            loadPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // before Honeycomb WebView.onPause is not public, so it is invoked reflectively
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {

            try {
                // Each reflection failure is only printed, so pausing never throws out of onPause.
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);

            } catch(ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            } catch(NoSuchMethodException nsme) {
                nsme.printStackTrace();
            } catch(InvocationTargetException ite) {
                ite.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving fullscreen on stop means the WebView is visible again when the fragment returns.
        if (hasCustomView()) {
            hideCustomView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        }
    }

    public boolean goBack(){//devuelve verdadero si se tomó la opción de volver hacia atrás
        boolean ret = false;

        // A step of -1 tests the same thing as canGoBack; false leaves the back press for the
        // caller to handle.
        if (webView.canGoBackOrForward(-1)) {
            webView.goBack();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // webView has already been assigned in onCreateView, so its back/forward state can be
        // restored here.
        restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the bundle that restoreState later reads.
        webView.saveState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    public boolean hasCustomView() {
        return customView != null;
    }

    public void hideCustomView() {
        // Goes through the chrome client so that closing from the app uses the same cleanup as
        // closing from the page.
        chromeClient.onHideCustomView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setWebViewClient(new CustomWebViewClient());
        chromeClient = new CustomChromeClient();
        webView.setWebChromeClient(chromeClient);
        // this enables javascript
        webView.getSettings().setJavaScriptEnabled(true);

        //this enables caching
        webView.getSettings().setAppCacheEnabled(true);

        webView.setScrollContainer(true);
        webView.setScrollbarFadingEnabled(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        // Built-in zoom stays on while setDisplayZoomControls(false) hides the on-screen buttons,
        // leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSaveFormData(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

    }

    private class CustomChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The bar reappears for each new load below 100 and hides at 100. Example: 30 shows it
            // at 30, and 100 hides it.
            if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }

            progressBar.setProgress(newProgress);
            if (newProgress == 100) {

                progressBar.setVisibility(ProgressBar.GONE);

            }

        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // The guard makes hiding a no-op when nothing is shown, so onStop and hideCustomView
            // can call it freely.
            if (customView == null) {
                return;
            }

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            customView.setVisibility(View.GONE);

            // Hide the custom view.
            // Remove the custom view from its container.
            customViewContainer.removeView(customView);
            // Tells the WebView that its custom view is gone, so it can resume normal rendering.
            customViewCallback.onCustomViewHidden();

            customView = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one is active is answered at once as hidden, and the
            // current view stays.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            customView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            boolean ret = true;
            // An earlier chooser request that is still open is answered with null so it ends
            // before the new callback is kept.
            if(WebViewFragment.this.filePathCallback != null) {
                WebViewFragment.this.filePathCallback.onReceiveValue(null);
                WebViewFragment.this.filePathCallback = null;
            }
            WebViewFragment.this.filePathCallback = filePathCallback;

            Intent i = fileChooserParams.createIntent();
            try {
                // Request code 100 is the value that onActivityResult matches for this chooser.
                WebViewFragment.this.startActivityForResult(i, 100);
            } catch (ActivityNotFoundException ex) {
                // Returning false tells the WebView no chooser opened; the callback is dropped so
                // onActivityResult ignores it.
                WebViewFragment.this.filePathCallback = null;
                Toast.makeText(getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                ret = false;
            }


            return ret;
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Logs the url of each page that starts loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Log.d("WebViewFragment", url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        /**
         * When page is loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Only a clean load after a retry hides the error view; a new error sets pageError
            // again, and the error layout stays.
            if (!pageError) {
                if (retry) {
                    scheduleReload();
                    retry = false;
                }
            }
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // Switches to the error layout at once; the layout stays until a retry loads without
            // error.
            pageError = true;
            showErrorView();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {


            Log.i("webviewtest", "overrideURL");
            boolean ret = false;

            if (urlNewString != null) {
                Log.d("clubapp","url:"+urlNewString);

                // indexOf(...) > 0 means the path appears somewhere after the first character,
                // which holds for any full URL that contains it.
                if (urlNewString.indexOf("customer/logout")>0 || urlNewString.indexOf("customer/login")>0){
                    //logout
                    MyApp.getInstance().logout();
                    ((MainActivity) getActivity()).showScreen(5);
                    // Returning true stops the WebView from loading the logout or login page
                    // itself.
                    ret = true;
                }
                else {
                    // Lowercasing makes these path checks case-insensitive.
                    if (urlNewString.toLowerCase().contains("customernews")) {
                        ((MainActivity) getActivity()).showScreen(1);
                        ret = true;
                    } else if (urlNewString.toLowerCase().contains("customerzone/password")) {
                        ((MainActivity) getActivity()).showScreen(6);
                        ret = true;
                    } else if (urlNewString.startsWith("http") && (("." + Uri.parse(urlNewString).getHost()).endsWith(".clubportal.example") ||
                            ("." + Uri.parse(urlNewString).getHost()).endsWith(".bookingsuite.example") ||
                            ("." + Uri.parse(urlNewString).getHost()).endsWith(".sandbox-bookings.example") ||
                            ("." + Uri.parse(urlNewString).getHost()).endsWith(".southbookings.example")
                    )) {
                        //se mantiene en el sitio para acceder con los datos
                        ret = false;

                    } else if (urlNewString.startsWith("mailto:")) {
                        final String MAILTO_PREFIX = "mailto:";
                        // Everything after "mailto:" is taken as the recipient and sent through
                        // ACTION_SEND as plain text.
                        String mailTo = urlNewString.replaceFirst(MAILTO_PREFIX, "").trim();
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("WebViewFragment", "No app for " + urlNewString);
                        }
                        ret = true;
                    } else {
                        // Any other URL goes to an external app; when none can handle it, the
                        // failure is logged and true is still returned, so the WebView does not
                        // load it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("WebViewFragment", "No app for " + urlNewString);
                        }
                        ret = true;
                    }
                }
            }
            // A null URL returns false, which leaves loading to the WebView.
            return ret;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRetry) {
            if (pageError) {
                // retry tells onPageFinished to reveal the web layout once this load succeeds.
                retry = true;
                loadPage();

                // The load runs asynchronously, so clearing pageError here happens before any
                // error or finish callback for it.
                pageError = false;
            }
        }
    }

    /**
     * Show error view
     */
    private void showErrorView() {

        webviewLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Schedule hiding the error view and showing the web view again.
     */
    private void scheduleReload() {

        // The message is sent with a 200 ms delay; handleMessage does not read its what value.
        handler.sendEmptyMessageDelayed(10000, 200);

    }

    /**
     * Create Handler that hides the error view and shows the web view again.
     */
    private Handler createHandler() {
        // The Handler is bound to the looper of the thread creating it, so the visibility changes
        // run on the UI thread.
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                errorLayout.setVisibility(View.GONE);
                webviewLayout.setVisibility(View.VISIBLE);

                super.handleMessage(msg);
            }
        };
    }

    public void loadPage(){

        // History is cleared so that back navigation cannot return to pages from before this load.
        this.webView.clearHistory();

        if (TextUtils.equals(pendingUrl,"")) {

            // Credentials are percent-encoded with Uri.encode so that characters such as & or = in
            // them do not break the form body.
            String postData = "isapp=true&ostype=and&ver=3.6.0&email=" + Uri.encode(SessionManager.getEmail()) + "&password=" + Uri.encode(SessionManager.getPassword());
            url = ((MainActivity)getActivity()).getIntentUrl();
            if (url!= null && !TextUtils.equals(url,"")){
                // Server URLs get the credentials by POST, and other URLs are loaded plainly; the
                // intent URL is then cleared so it is used only once.
                if (isServerUrl(url)) {
                    webView.postUrl(url, postData.getBytes());
                } else {
                    webView.loadUrl(url);
                }
                ((MainActivity)getActivity()).clearIntentUrl();
            }else {
                // With no intent URL, the app starts at SERVIDOR_URL plus "/customerapp/index",
                // again signed in by POST.
                webView.postUrl(getResources().getString(R.string.SERVIDOR_URL) + "/customerapp/index", postData.getBytes());
            }
        }
        else{
            /// se usa cuando desde el activity/fragment se invoca un link pero no habia cargado un lemento de la UI que es esta fragment
            webView.loadUrl(pendingUrl);
            // Emptied so the next loadPage goes back to the sign-in POST.
            pendingUrl="";
        }
    }

    private boolean isServerUrl(String target) {
        Uri uri = Uri.parse(target);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return false;
        }
        host = host.toLowerCase();
        String serverHost = Uri.parse(getResources().getString(R.string.SERVIDOR_URL)).getHost();
        if (serverHost != null && host.equals(serverHost.toLowerCase())) {
            return true;
        }
        String[] domains = {"clubportal.example", "bookingsuite.example", "sandbox-bookings.example", "southbookings.example"};
        for (String domain : domains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    public void loadUrl(String customurl){
        // Before onCreateView has run there is no WebView, so the URL is kept in pendingUrl for
        // loadPage.
        if (webView != null){
            webView.loadUrl(customurl);
        }
        else{
            pendingUrl = customurl;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){

        // On Lollipop and later, parseResult turns the chooser result into the Uri array the page
        // expects, or null when cancelled, and the callback is cleared so it is answered only
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100 && filePathCallback != null) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                filePathCallback = null;
            }
        }else{
            // Before Lollipop, request code 1 passes the picked Uri, or null when cancelled or
            // with no data, to uploadMessage; any other code shows a failure toast.
            if (requestCode==1)
            {
                if (null==uploadMessage)
                    return;
                Uri result=intent==null||resultCode!= Activity.RESULT_OK?null:intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage=null;
            }
            else {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
            }
        }

    }
}
