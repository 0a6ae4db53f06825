/*
 * Drives APIModuleGps under Robolectric through a resumed Activity and a page context whose
 * success override stores each answer as a JSON string. Tests grant permissions and push fake
 * fixes through the shadow LocationManager. They then read answers directly, or poll them with
 * awaitAnswer when other threads produce them. Each case covers one entry point: initPlatform,
 * gps, getLoc, server or messenger.
 */
package com.dorrobex.moduleGps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class APIModuleGpsTest {
    /**
     * A copy-on-write list, because answers can be added by the module's own threads while
     * awaitAnswer iterates; an ArrayList could throw ConcurrentModificationException there.
     */
    private final List<String> answers = new CopyOnWriteArrayList<String>();
    private Activity activity;
    private APIModuleGps module;
    private UZModuleContext page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new APIModuleGps(new UZWebView(activity));
        page = new UZModuleContext(activity) {
            @Override
            public void success(JSONObject ret, boolean delete) {
                answers.add(ret.toString());
            }
        };
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void simulateGpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Listeners tied to the main looper, as the stub LocationClient's is, may get the fix as a
        // posted message, so the looper is drained before returning.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls every 100 ms, oldest answer first, and returns the first whose JSON has key; after
     * millis it fails with the whole list, so the final return is never reached.
     */
    private JSONObject awaitAnswer(String key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (String answer : answers) {
                if (new JSONObject(answer).has(key)) {
                    return new JSONObject(answer);
                }
            }
            Thread.sleep(100);
        }
        fail("no answer with " + key + " in " + answers);
        return null;
    }

    @Test
    public void initPlatformAsksForLocationStorageAndPhonePermissionsWithItsToastWhenARationaleIsDue() {
        // Marking only READ_PHONE_STATE as needing a rationale is expected to bring up the toast;
        // the request must still name all three permissions, in this order, with code 1.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        module.initPlatform(activity);

        assertNotNull(ShadowToast.getLatestToast());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void initPlatformAsksNothingWhenAllAreGranted() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        module.initPlatform(activity);

        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void gpsAnswersTheLastFixAndRepeatsItOnceAFixHasCome() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        simulateGpsFix(30.5, 114.3);
        module.jsmethod_gps(page);
        Thread.sleep(500);
        assertEquals("no repeat before a fix has come", 1, answers.size());
        JSONObject first = new JSONObject(answers.get(0));
        assertEquals(30.5, first.getDouble("latitude"), 1e-9);
        assertEquals(114.3, first.getDouble("longitude"), 1e-9);

        simulateGpsFix(31.2, 121.5);
        // A second fix must bring, within nine seconds, an answer with a cycle key and the new
        // longitude; the next gps answer must then be the fourth, so exactly two answers come
        // between.
        assertEquals(121.5, awaitAnswer("cycle", 9000).getDouble("longitude"), 1e-9);
        module.jsmethod_gps(page);
        Thread.sleep(500);
        assertEquals(4, answers.size());
        assertEquals(121.5, new JSONObject(answers.get(3)).getDouble("longitude"), 1e-9);
    }

    @Test
    public void gpsAnswersNothingWithoutLocationPermission() {
        // Without location permission the module must not answer at all, not even with an error.
        module.jsmethod_gps(page);

        assertTrue(answers.isEmpty());
    }

    @Test
    public void getLocSendsTheBaiduFixAsGaoDeCoordinates() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        module.jsmethod_getLoc(page);
        // The fix passes unchanged through the stub LocationClient; 39.915, 116.404 must come back
        // as about 39.90866, 116.39763, roughly 0.0063 lower on each axis.
        simulateGpsFix(39.915, 116.404);

        JSONObject answer = awaitAnswer("latitude", 7000);
        assertEquals(39.90866, answer.getDouble("latitude"), 1e-4);
        assertEquals(116.39763, answer.getDouble("longitude"), 1e-4);
    }

    @Test
    public void serverReportsThatItCannotListenThenSendsEachLineOnceItCan() throws Exception {
        // Holding port 36152 makes the module's listen fail, reported as an error answer; the port
        // is then freed and answers cleared, and the module must start listening on its own within
        // 15 seconds.
        ServerSocket taken = new ServerSocket(36152);
        module.jsmethod_server(page);
        awaitAnswer("error", 5000);
        taken.close();
        answers.clear();

        Socket client = null;
        long end = System.currentTimeMillis() + 15000;
        while (client == null && System.currentTimeMillis() < end) {
            try {
                client = new Socket("127.0.0.1", 36152);
            } catch (java.io.IOException notYet) {
                Thread.sleep(200);
            }
        }
        OutputStream out = client.getOutputStream();
        out.write("7\n".getBytes("UTF-8"));
        out.flush();
        JSONObject answer = awaitAnswer("gpio", 5000);
        client.close();
        assertEquals("7", answer.getString("gpio"));
        assertFalse(answer.has("error"));
    }

    @Test
    public void messengerHandsTheClientsJsonToThePageAndReplies() throws Exception {
        module.jsmethod_messenger(page);
        // jsmethod_messenger runs before the service is even created; onBind is called directly to
        // get the binder a client would receive.
        IBinder binder = Robolectric.buildService(MessengerService.class).create().get().onBind(new Intent());
        final List<String> replies = new ArrayList<String>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(reply.getData().getString("e"));
            }
        });

        for (String text : new String[]{"{\"gpio\":\"3\"}", "not json"}) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", text);
            Message message = Message.obtain(null, 272);
            message.obj = bundle;
            message.replyTo = replyTo;
            new Messenger(binder).send(message);
        }
        ShadowLooper.idleMainLooper();

        // Both messages must get e = 2; the valid JSON must reach the page unchanged, while the
        // text that is not JSON must still give gpio 5.
        assertEquals("[2, 2]", replies.toString());
        assertEquals("[{\"gpio\":\"3\"}, {\"gpio\":\"5\"}]", answers.toString());
    }
}
