/*
 * Keeps one dialog for the process. Its view holds a WebView with JavaScript on and DialogClass
 * exposed to the page as window.android, plus a TabView that takes its listener from this object
 * when the view is made. show and onDismiss maintain isShown, and loadPageUrl needs the view to
 * exist already.
 */
package com.zensatra.widget;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zensatra.common.widget.TabView;
import com.zensatra.demo.R;
import com.zensatra.entity.DialogClass;

/**
 * The popup over the game: two tabs (主页, 个人信息) over a page that talks to DialogClass.
 */
public class PopWebViewDialog extends DialogFragment {
    private static PopWebViewDialog mInstance;

    /**
     * Read only in onCreateView, so setting it after the view is made has no effect until the view
     * is made again.
     */
    private TabView.OnTabFocusChangedListener mListener;
    private WebView mWebView;
    private boolean isShown;

    public static synchronized PopWebViewDialog getInstance() {
        if (mInstance == null) {
            mInstance = new PopWebViewDialog();
        }
        return mInstance;
    }

    /**
     * Set before show: it hears of tab 0 as the dialog opens, and of every tap on a tab.
     */
    public void setOnTabFocusChangedListener(TabView.OnTabFocusChangedListener listener) {
        mListener = listener;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pop_webview_dialog, container, false);
        mWebView = view.findViewById(R.id.pop_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading inside this WebView instead of passing them to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(DialogClass.getInstance(this), "android");
        TabView tabView = view.findViewById(R.id.tab_view);
        tabView.setOnTabFocusChangedListener(mListener);
        // Called after the listener is attached, so the listener hears the opening focus on tab 0
        // with a null pre view.
        tabView.setFocusIndex(0);
        return view;
    }

    public void loadPageUrl(String url) {
        // mWebView is null until the first onCreateView, which runs some time after show.
        mWebView.loadUrl(url);
    }

    public boolean isShown() {
        return isShown;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show, which only schedules the fragment, so isShown is true at once
        // even though the view does not exist yet.
        isShown = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShown = false;
        super.onDismiss(dialog);
    }

    /**
     * Started from the host activity, so its onActivityResult gets the result.
     */
    public void classStartActivityForResult(Intent intent, int requestCode) {
        // getActivity is null while the dialog is not attached.
        getActivity().startActivityForResult(intent, requestCode);
    }
}
