/*
 * Asks the system location service for updates on behalf of an activity and passes each non-null
 * fix to a callback. The constructor starts updates at once, and they only begin when fine
 * location permission is already granted. The network provider is tried first, and GPS is
 * requested only when the network has no cached fix. A lifecycle observer removes the updates when
 * the activity is destroyed. It is built with an activity and a callback rather than bound, and
 * onBind returns null.
 */
package com.prirovio.alquran.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.prirovio.alquran.interfaces.GPSTrackerInterface;

public class GPSTracker extends Service implements LocationListener {
    /**
     * Serves as the context for the permission check and the system service, and its lifecycle
     * decides when updates stop.
     */
    public final AppCompatActivity activity;
    public final GPSTrackerInterface callback;
    /**
     * Stays null until permission is granted, which is why the ON_DESTROY observer checks it
     * before removing updates.
     */
    public LocationManager locationManager;
    public Location lastLocation;
    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;
    /**
     * Set to true when either provider is enabled at start; nothing in this class sets it back to
     * false.
     */
    public boolean providerAvailable = false;

    public GPSTracker(AppCompatActivity activity, GPSTrackerInterface callback) {
        this.activity = activity;
        this.callback = callback;
        this.startLocationUpdates();
        // The updates end with the owning activity.
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && this.locationManager != null) this.locationManager.removeUpdates(this);
        });
    }

    public final void startLocationUpdates() {
        Context context = this.activity;
        try {
            boolean isFineOk = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Without the permission this returns with every field left at its default, so no
            // updates are requested.
            if (!isFineOk) return;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // If no manager comes back, both provider flags stay false and the request block below
            // is skipped.
            if (this.locationManager != null) {
                this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            if (this.gpsEnabled || this.networkEnabled) {
                this.providerAvailable = true;
                if (this.networkEnabled) {
                    // Asks for updates no more often than every 60000 ms (one minute) and only
                    // after a move of at least 10 metres.
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10.0f, this);
                    if (this.locationManager != null) {
                        // Fills lastLocation from the cached network fix, so callers can have a
                        // value before the first callback; this may be null.
                        Location lCell = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        this.lastLocation = lCell;
                        if (lCell != null) {
                            lCell.getLatitude();
                            this.lastLocation.getLongitude();
                        }
                    }
                }
                // Fall back to GPS only when the network gave no last known location
                if (this.gpsEnabled && this.lastLocation == null) {
                    // When both providers are enabled and the network already has a cached fix,
                    // GPS updates are never requested.
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10.0f, this);
                    if (this.locationManager != null) {
                        Location locationGps = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        this.lastLocation = locationGps;
                        if (locationGps != null) {
                            locationGps.getLatitude();
                            this.lastLocation.getLongitude();
                        }
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Null fixes are dropped, so the callback never overwrites lastLocation with null.
        if (location != null) {
            this.lastLocation = location;
            this.callback.onGPSTrackerLocationChanged(location);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final IBinder onBind(Intent arg0) {
        return null;
    }
}
