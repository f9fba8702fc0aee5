package com.dravitia.sealu;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Tek ekran — paneli (assets/index.html) WebView içinde açar ve BydCarBridge'i "BydCar" adıyla
 * sayfaya bağlar.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new BydCarBridge(this), "BydCar");
        web.loadUrl("file:///android_asset/index.html");
        setContentView(web);
    }

    /** Konum izni — GPS hızı ve Wi-Fi adı için. */
    public void requestCarPermissions() {
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }
}
