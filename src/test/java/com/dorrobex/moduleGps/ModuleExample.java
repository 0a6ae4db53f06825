/*
 * Runs the module as a console demo under Robolectric, printing every answer instead of asserting.
 * It asks initPlatform for permissions, grants location and calls each jsmethod once. It then
 * feeds the fixes property at one fix per six seconds, calls gps again and sends one message
 * through the MessengerService binder. Last, it keeps the main looper turning so the TCP server
 * and timers can still answer.
 */
package com.dorrobex.moduleGps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The module's start here: does the engine's part, prints each answer that goes to the page.
 * mvn -B test -Dtest=ModuleExample -Dfixes="39.915,116.404;40.0,116.5" -Dmsg='{"gpio":"3"}' -Dseconds=15
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        APIModuleGps module = new APIModuleGps(new UZWebView(activity));
        module.initPlatform(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // asked is null when initPlatform made no permission request.
        System.out.println("initPlatform asked for: " + (asked == null ? "nothing" : Arrays.toString(asked.requestedPermissions)));

        System.out.println("the user grants location");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is granted before the first calls, since gps gives no answer at all without it.
        for (String method : new String[]{"gps", "getLoc", "server", "messenger"}) {
            call(activity, module, method);
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Pairs are separated by semicolons and each splits on its comma, so the default yields
        // one fix at 39.915, 116.404; a pair without a comma or with a non-number throws.
        for (String pair : System.getProperty("fixes", "39.915,116.404").split(";")) {
            String[] latLng = pair.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLng[0].trim()));
            fix.setLongitude(Double.parseDouble(latLng[1].trim()));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            System.out.println("GPS fix: " + pair);
            shadowOf(locationManager).simulateLocation(fix);
            // Six seconds of looper and real time after each fix let it be delivered and any
            // repeating answer print before the next one.
            runFor(6);
        }
        call(activity, module, "gps");

        IBinder binder = Robolectric.buildService(MessengerService.class).create().get().onBind(new Intent());
        Bundle bundle = new Bundle();
        bundle.putString("msg", System.getProperty("msg", "{\"gpio\":\"3\"}"));
        // Same format as the unit test: what 272, the text in a Bundle set as obj, and replyTo for
        // the reply.
        Message message = Message.obtain(null, 272);
        message.obj = bundle;
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                System.out.println("messenger reply e = " + reply.getData().getString("e"));
            }
        });
        System.out.println("a client sends message 272: " + bundle.getString("msg"));
        new Messenger(binder).send(message);

        System.out.println("running " + System.getProperty("seconds", "15") + " s; try, in bash: echo 7 > /dev/tcp/127.0.0.1/36152");
        runFor(Integer.parseInt(System.getProperty("seconds", "15")));
    }

    private static void call(Activity activity, APIModuleGps module, final String method) throws Exception {
        System.out.println("page calls " + method);
        UZModuleContext page = new UZModuleContext(activity) {
            @Override
            public void success(JSONObject ret, boolean delete) {
                System.out.println(method + " -> " + ret);
            }
        };
        // Reflection finds the public jsmethod_ method taking one UZModuleContext; an unknown name
        // throws NoSuchMethodException, and an exception inside the method comes out wrapped in
        // InvocationTargetException.
        APIModuleGps.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, page);
    }

    private static void runFor(int seconds) throws InterruptedException {
        // Each turn advances Robolectric's main-looper clock by 100 ms, running what falls due,
        // then sleeps 100 ms so the module's own threads progress too; runFor(6) makes about 60
        // turns.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }
}
