/*
 * Looks up the device position through Android's LocationManager, trying the network provider
 * first and the GPS provider only if no fix has been found yet. Although it extends Service, it is
 * built directly with a Context, and the constructor runs the lookup at once. The getters read the
 * location stored by the latest getLocation call. That lookup also registers this object for
 * updates, which stopUsingGPS removes again.
 */
package chiu.hyatt.diningofferstw.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class GPSTracker extends Service implements LocationListener {

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * Set to true only after a provider is enabled and a location permission is granted; nothing
     * sets it back to false.
     */
    boolean canGetLocation = false;
    Location location;
    double latitude;
    double longitude;
    /**
     * Updates are requested at most once per 60000 ms (1000 * 60 * 1) and only after a move of at
     * least 10 metres.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
    protected LocationManager locationManager;
    private final Context context;

    public GPSTracker(Context context) {
        this.context = context;
        getLocation();
    }

    @SuppressLint("MissingPermission")
    public Location getLocation() {
        try {
            // LOCATION_SERVICE is the constant inherited from Context. The manager comes from the
            // passed context rather than from this Service instance.
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            // With both providers off, only a log line is written, and location keeps its earlier
            // value, which is null on the first call.
            if (!isGPSEnabled && !isNetworkEnabled) {
                Log.e( "Location", "NO Network & GPS Enabled" );
            } else {
                // Either fine or coarse permission is enough to go on. With neither, the method
                // returns before canGetLocation is set.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return location;
                }
                this.canGetLocation = true;
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.e("Location", "Network Enabled");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }

                if (isGPSEnabled) {
                    // GPS is only queried while location is still null, for example when the
                    // network provider is off or has no last known fix. On a repeat call an
                    // earlier fix still held in location also skips this step.
                    if (location == null) {
                        locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this );
                        Log.e( "Location", "GPS Enabled" );
                        if (locationManager != null) {
                            Log.e( "Location", "GPS Enabled locationManager not null" );
                            location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                Log.e( "Location", "GPS Enabled " + latitude + " " + longitude);
                            }
                            else {
                                Log.e( "Location", "location null");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Unregisters this listener from every provider it was registered with. It does nothing if no
     * manager was obtained.
     */
    public void stopUsingGPS() {
        if (locationManager!=null) {
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Refreshes the cached latitude from location when there is one; otherwise it returns the
     * cached value, which is 0.0 if no fix was ever found.
     */
    public double getLatitude(){
        if(location != null){
            latitude = location.getLatitude();
        }
        return latitude;
    }

    /**
     * Works like getLatitude for the longitude.
     */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
        return longitude;
    }

    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported, so a null binder is returned.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.e( "Location", "onLocationChanged" );
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e( "Location", "onProviderDisabled" );
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e( "Location", "onProviderEnabled" );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e( "Location", "onStatusChanged" );
    }
}
