/*
 * Shows the server's password-reset page in a WebView built in code, after setting the hosting
 * activity's title and up button. The host must be a RecuperaActivity, or the casts throw.
 */
package com.zenvovel.prat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Password recovery: the server's reset page, inside the app.
 */
public class RecoverPasswordFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((RecuperaActivity) getActivity()).setActionBarTitle(getString(R.string.title_activity_recupera));
        ((RecuperaActivity) getActivity()).setHomeUpEnabled(true);

        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.SERVIDOR_URL) + MyApp.getInstance().resetPasswordPath);
        return webView;
    }
}
