/*
 * A Tencent X5 SDK WebView built from layout XML, with JavaScript and DOM storage turned on so
 * pages can run scripts and use localStorage.
 */
package com.pritanor.configtool2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * X5内核WebView，开启JavaScript与DOM存储（登录页的token写在localStorage中）
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
