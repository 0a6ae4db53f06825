// Stand-in for Baidu's location SDK, which no registry serves. It hands on to Android's LocationManager:
// GPS fixes at the option's scan span go to the registered listeners, coordinates as they come.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    private final LocationListener gps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix keeps the provider's coordinates and accuracy unchanged, whereas the Baidu
            // SDK returns coordinates in the type chosen with setCoorType, which this stub's
            // LocationClientOption ignores.
            BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            for (BDLocationListener listener : listeners) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void start() {
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gps, Looper.getMainLooper());
    }

    public void stop() {
        locationManager().removeUpdates(gps);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
