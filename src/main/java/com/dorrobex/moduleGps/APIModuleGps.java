/*
 * Exposes location to the JavaScript side of a UZModule web view through two independent paths,
 * plus two hooks into background services. jsmethod_gps registers a platform LocationManager
 * listener on the GPS provider and answers once with the last known position. It then repeats the
 * latest fix every 8 s from a Timer. jsmethod_getLoc runs a Baidu LocationClient, converts each
 * fix with bdToGaoDe and pushes the stored result every 5 s. Each path keeps its listener or
 * client and its timer in fields, so a repeat call tears down the previous ones first;
 * jsmethod_server and jsmethod_messenger hand a callback context to Server and MessengerService.
 */
package com.dorrobex.moduleGps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleGps extends UZModule {
    static final int ACTIVITY_REQUEST_CODE_A = 100;

    public APIModuleGps(UZWebView webView) {
        super(webView);
    }

    /**
     * Set to true by the first non-null GPS fix and never reset, so the 8 s timer stays silent
     * until a fix arrives. After that it sends on every tick, including for timers created by
     * later jsmethod_gps calls.
     */
    boolean cycle;

    /**
     * Listener and timer from the last jsmethod_gps call, kept so the next call can unregister and
     * cancel them before installing new ones.
     */
    LocationListener gpsListener;
    java.util.Timer gpsTimer;
    /**
     * Baidu client and its 5 s timer from the last jsmethod_getLoc call; both are assigned in the
     * same call, so whenever locationClient is non-null locationTimer is too.
     */
    LocationClient locationClient;
    java.util.Timer locationTimer;

    /**
     * Last GPS coordinates; they start at 0 and are only overwritten by a non-null Location, so an
     * answer sent before any fix reports 0, 0 or the values from an earlier call.
     */
    double latitude = 0;
    double longitude = 0;

    @Override
    protected void initPlatform(Context context) {
        // Location, storage and phone-state permissions are asked for as soon as the platform
        // context is set.
        super.initPlatform(context);
        requestPermissions();
    }

    public void jsmethod_gps(final UZModuleContext moduleContext) {
        // Either fine or coarse location permission lets the call proceed; with neither, the
        // method returns without ever calling moduleContext.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //用户已同意定位权限
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // One JSON object is shared by the listener, the immediate answer and the timer task,
            // so each timer tick sends whatever the listener last wrote into it.
            final JSONObject jsonobj = new JSONObject();

            LocationListener listener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        System.out.println("Location changed : Lat: "
                                + location.getLatitude() + " Lng: "
                                + location.getLongitude());
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                        double altitude = location.getAltitude();
                        cycle = true;

                        try {
                            jsonobj.put("latitude", latitude);
                            jsonobj.put("longitude", longitude);
                            jsonobj.put("cycle", cycle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Unregister the previous call's listener first; otherwise each call would add another
            // listener writing to the same fields.
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
            gpsListener = listener;
            // Updates come at most every 5000 ms with a 0 m distance filter, so distance moved
            // does not gate delivery; callbacks arrive on the calling thread's Looper.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000, // 5s
                    0,
                    listener
            );

            //获取位置
            // 2 定义一个Location对象
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                double altitude = location.getAltitude();
            }
            // This first answer is sent at once, before any listener callback, and carries no
            // cycle key.
            try {
                jsonobj.put("latitude", latitude);
                jsonobj.put("longitude", longitude);
                moduleContext.success(jsonobj, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //定位到之后，每隔八秒给moudleContext发送GPS的定位结果
            TimerTask task = new TimerTask() {
                public void run() {
                    if (cycle == true) {
                        moduleContext.success(jsonobj, false);
                    }
                }
            };
            // Cancel the previous timer so only one task of this module keeps sending GPS results.
            if (gpsTimer != null) {
                gpsTimer.cancel();
            }
            gpsTimer = new java.util.Timer();
            // First run at delay 0 and then every 8000 ms on the Timer's own thread; ticks before
            // the first fix send nothing because cycle is still false.
            gpsTimer.schedule(task, 0, 1000 * 8);
        }
    }

    public void jsmethod_getLoc(final UZModuleContext moduleContext) {
        final JSONObject jsonObject = new JSONObject();
        Toast.makeText(mContext, "jsmethod_getLocation go before", Toast.LENGTH_SHORT).show();
        // A repeat call stops the previous Baidu client and its timer before creating new ones.
        if (locationClient != null) {
            locationClient.stop();
            locationTimer.cancel();
        }
        // 声明LocationClient类
        final LocationClient mLocationClient = new LocationClient(mContext);
        locationClient = mLocationClient;
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Fixes come in Baidu bd09ll coordinates, which is why each one goes through bdToGaoDe
        // before being stored.
        option.setCoorType("bd09ll");// 设置定位结果类型
        option.setScanSpan(2000);// 设置发起定位请求的间隔时间为2000ms
        // 地址描述
        option.setIsNeedAddress(true);
        // 是否打开GPS
        option.setOpenGps(true);
        option.setLocationNotify(true);
        // 是否支持位置描述规则
        option.setIsNeedLocationDescribe(true);
        // 是否支持poi
        option.setIsNeedLocationPoiList(true);
        // 设置是否在stop的时候杀死这个进程
        option.setIgnoreKillProcess(false);
        // 设置是否打开gps进行定位
        option.setOpenGps(true);
        // 是否收集Crash信息
        option.SetIgnoreCacheException(false);
        //设置是否需要过滤GPS仿真结果，默认需要，即参数为false
        option.setEnableSimulateGps(false);
        //设置locationClientOption
        mLocationClient.setLocOption(option);

        BDLocationListener myListener = new BDLocationListener() {
            public void onReceiveLocation(BDLocation location) {

                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MyLocationData locData;
                locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                        .direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();

                LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                // bdToGaoDe returns longitude at index 0 and latitude at index 1, hence the
                // crossed indices below.
                double[] gd_lon_lat = bdToGaoDe(location.getLatitude(), location.getLongitude());

                try {
                    //百度转高德
                    jsonObject.put("latitude", gd_lon_lat[1]);
                    jsonObject.put("longitude", gd_lon_lat[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The toast shows the unconverted Baidu coordinates, not the values just stored.
                Toast.makeText(mContext, "latitude纬度:" + location.getLatitude() + ",longitude经度：" + location.getLongitude(), Toast.LENGTH_SHORT).show();
            }
        };

        mLocationClient.registerLocationListener(myListener); // 注册监听函数
        mLocationClient.start(); // 开始定位

        // Unlike in jsmethod_gps, this task sends on every tick, so ticks before the first fix
        // send an empty object. The toast is posted to the UI thread because run executes on the
        // Timer thread.
        TimerTask task = new TimerTask() {
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, "timerTask go", Toast.LENGTH_SHORT).show();
                    }
                });
                moduleContext.success(jsonObject, false);
            }
        };
        locationTimer = new java.util.Timer();
        // First tick at once, then every 5000 ms, while the client itself locates every 2000 ms.
        locationTimer.schedule(task, 0, 1000 * 5);


        Toast.makeText(mContext, "jsmethod_getLocation go last", Toast.LENGTH_SHORT).show();
    }

    public void jsmethod_server(final UZModuleContext moduleContext) {
        // The flag is read before getInstance, so the check reflects the state before this call;
        // if it was already set, the method returns after getInstance without starting another
        // thread.
        boolean started = Server.running;
        final Server server = Server.getInstance(moduleContext);
        if (started) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Gives the new thread a Looper, which Android requires before a Handler can be
                // created on it; Looper.loop is not called here.
                Looper.prepare();
                server.receive();
            }
        }).start();
    }

    public void jsmethod_messenger(UZModuleContext moduleContext) {
        // Stores the context in a static field that MessengerService reads; a later call replaces
        // it, so only the most recent caller receives forwarded messages.
        MessengerService.moduleContext = moduleContext;
    }

    /**
     * 将百度坐标转换到高德坐标
     */
    private double[] bdToGaoDe(double bd_lat, double bd_lon) {
        // Subtracts fixed offsets from the input and turns the result into a radius and an angle,
        // each adjusted by a small sine or cosine term. It then converts back to Cartesian form,
        // giving the output as {longitude, latitude}, the reverse of the parameter order.
        double[] gd_lon_lat = new double[2];
        double x_pi = Math.PI * 3000.0 / 180.0;
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        gd_lon_lat[0] = z * Math.cos(theta);
        gd_lon_lat[1] = z * Math.sin(theta);
        return gd_lon_lat;
    }


    /**
     * If any one of the three permissions is missing, all three are requested together with
     * request code 1; the rationale toast only adds a message and does not stop the request.
     */
    public void requestPermissions() {
        //检查权限（NEED_PERMISSION）是否被授权 PackageManager.PERMISSION_GRANTED表示同意授权
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED
                ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.ACCESS_FINE_LOCATION)||
                    ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)||
                    ActivityCompat.shouldShowRequestPermissionRationale(mContext, Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(mContext, "需要定位位置权限,手机电话权限和存储权限才可以正常工作", Toast.LENGTH_SHORT).show();

            }
            //申请定位、存储和电话权限
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }


}
