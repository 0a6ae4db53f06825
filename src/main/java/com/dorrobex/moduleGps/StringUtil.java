/*
 * Static helpers that convert between strings, UTF-8 bytes and org.json objects, each catching its
 * own exceptions instead of throwing.
 */
package com.dorrobex.moduleGps;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
    public static byte[] toBytes(String msg) {
        byte[] msgBytes;
        try {
            msgBytes = msg.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            msgBytes = msg.getBytes();
        }
        return msgBytes;
    }

    public static JSONObject getJsonObject(String msg) {
        JSONObject object;
        try {
            object = new JSONObject(msg);
        } catch (JSONException e) {
            System.out.println("异常");
            // Unparseable text yields the substitute object {"gpio":"5"} rather than null, so
            // callers still get an object.
            object = new JSONObject();
            try {
                object.put("gpio", "5");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return object;
    }

    public static JSONObject getJsonObject(byte[] bytes) {
        try {
            String s_new = new String(bytes, "UTF-8");
            return new JSONObject(s_new);
        } catch (JSONException e) {
            System.out.println("异常");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Unlike the String overload, a failure here returns null.
        return null;
    }
}
