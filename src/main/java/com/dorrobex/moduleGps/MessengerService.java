/*
 * Bound service that relays messages from other clients to JavaScript. A Messenger wraps a Handler
 * and onBind hands out its binder. Each message with the expected code has its JSON payload
 * forwarded to the static moduleContext set by jsmethod_messenger, and is then acknowledged to the
 * sender.
 */
package com.dorrobex.moduleGps;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.support.annotation.Nullable;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class MessengerService extends Service {

    private static final int MSG_FLAG = 272;

    //jsContent jsContext 相关对象
    public static UZModuleContext moduleContext;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        try {
            return messenger.getBinder();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                // Message.obtain copies what, obj and replyTo, so the reply reuses the incoming
                // payload plus an added data Bundle with e set to "2".
                android.os.Message clientMsg = android.os.Message.obtain(msg);
                switch (clientMsg.what) {
                    case MSG_FLAG:
                        Bundle bundle = (Bundle) clientMsg.obj;
                        String msgInfo = bundle.getString("msg");
                        JSONObject jsonObject = StringUtil.getJsonObject(msgInfo);
                        moduleContext.success(jsonObject, false);

                        Bundle data = new Bundle();
                        data.putString("e", "2");
                        clientMsg.setData(data);
                        clientMsg.replyTo.send(clientMsg);
                        break;
                }
                // Messages with any other code skip the switch and only reach the base handler.
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });
}
