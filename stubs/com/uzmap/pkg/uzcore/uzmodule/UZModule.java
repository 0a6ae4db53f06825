// Stand-in for the hybrid-app engine's module base class, which no registry serves.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    protected Activity mContext;

    public UZModule(UZWebView webView) {
        mContext = webView.getContext();
    }

    protected void initPlatform(Context context) {
    }
}
