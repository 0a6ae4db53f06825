// Stand-in for the hybrid-app engine's call context, which no registry serves. The engine hands each
// answer to the page; here whoever makes the context receives it by overriding success.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

public class UZModuleContext {
    private final Context context;

    public UZModuleContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void success(JSONObject ret, boolean delete) {
    }
}
