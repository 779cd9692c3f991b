/*
 * Shows a guide page bundled with the app in a WebView. The host activity is kept at attach time,
 * and each resume looks the WebView up through that activity, turns on JavaScript and loads the
 * guide from the app's assets.
 */
package com.dorvalia.ezclocking.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvalia.ezclocking.R;

public class AboutFragment extends LnFragment {
    private WebView m_pGuideView;
    private Activity m_pActivity;
    @Override
    public void onAttach(Activity activity){
        m_pActivity = activity;
        super.onAttach(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        
        
        return rootView;
    }

    @Override
    public void onResume(){
        Log.d("Dorvalia", "AboutFragment onResume!!!!");
        super.onResume();
        // The view is found through the activity rather than the inflated root view, so the
        // fragment layout must already be attached to the activity's window when onResume runs.
        m_pGuideView = (WebView)m_pActivity.findViewById(R.id.guideWebView);        
        m_pGuideView.getSettings().setJavaScriptEnabled(true);
        m_pGuideView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        m_pGuideView.setVerticalScrollBarEnabled(true);              
        // The guide is loaded on every resume, not only the first.
        m_pGuideView.loadUrl("file:///android_asset/guide/index.html");
        m_pGuideView.requestFocus();
    }
    @Override
    public void onPause(){
        super.onPause();
        Log.d("Dorvalia", "AboutFragment onPause!!!!");
    } 
    @Override
    public void onDestroy() {
        Log.d("Dorvalia", "AboutFragment onDestroy!!!!");
        super.onDestroy();
    }    
}
