/*
 * Watches the GPS provider for a LocationCallback: it reports when GPS turns on or off and turns
 * each GPS fix into a LocationInfo. In polling mode the constructor starts a once-a-second
 * availability check that runs until cancelPolling clears pollHandler. start registers for GPS
 * updates and runs a once-a-second timeout loop that removes them after about a minute without a
 * fix; in single-shot mode the first fix removes them instead. locationManager stays null without
 * permission, and isGpsEnabled and the stopped flag keep the other methods from reaching it then.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public class GpsTracker {

	public LocationCallback callback;

	private LocationManager locationManager;
	private Context context;
	private Handler timeoutHandler;
	/**
	 * Passes of the timeout loop since start or the last fix, about one per second.
	 */
	private int fixAttempts=0;
	private boolean singleShot=false;
	private boolean hasPermission;


	public GpsTracker(Context context,LocationCallback callback,boolean singleShot) {
		this.singleShot=singleShot;
		this.callback=callback;
		this.context=context;
		hasPermission=ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) return;
		locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (!singleShot) {
			checkAvailability();
			// The first pass runs on a new thread. Each pass then posts itself to pollHandler, so
			// later passes run about a second apart on that handler's looper.
			Runnable r = new Runnable() {
				public void run() {
					if (pollHandler!=null)
						pollHandler.postDelayed(this, 1000);
					checkAvailability();
				}
			};
			new Thread(r).start();
		}
	}

	/**
	 * Field initializers run before the constructor body, so this is set before the polling loop
	 * reads it. Nulling it ends the loop after one more pass.
	 */
	private Handler pollHandler = new Handler();
	private boolean lastAvailable=false;

	private void checkAvailability() {
		// lastAvailable starts false, so the first callback fires only once GPS is found enabled.
		if (lastAvailable!=isGpsEnabled()) {
			lastAvailable=isGpsEnabled();
			if (callback!=null)
				callback.onAvailabilityChanged(lastAvailable);
		}
	}

	private void stopUpdates() {
		if (!stopped) {
			locationManager.removeUpdates(gpsListener);
			stopped=true;
		}
	}

	/**
	 * True while no updates are registered; it guards both register and remove so neither happens
	 * twice.
	 */
	private boolean stopped=true;

	private void startUpdates() {
		if (!stopped) return;
		if (!isGpsEnabled()) return;
		// Permission is checked again because it can be revoked after construction.
		if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) return;
		locationManager.requestLocationUpdates("gps", 0, 0, gpsListener);
		stopped=false;
	}

	private LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location!=null) {
				// A fix restarts the count, so the time-out only ends a minute without one.
				fixAttempts=0;
				if (callback!=null) {
					LocationInfo info=new LocationInfo();
					info.provider= LocationInfo.Provider.GPS;
					info.accuracy=location.getAccuracy();
					info.altitude=location.getAltitude();
					info.longitude=location.getLongitude();
					info.latitude=location.getLatitude();
					info.speed=location.getSpeed();
					info.timestamp=System.currentTimeMillis();
					// Integer.MAX_VALUE is the unset-coordinate sentinel from LocationInfo.
					info.valid=info.latitude!= Integer.MAX_VALUE && info.longitude!=Integer.MAX_VALUE;
					if (info.valid)
						callback.onGpsFix(info);
				}
				if (singleShot) {
					stopUpdates();
					timeoutHandler=null;
				}
			}
		}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public boolean isGpsEnabled() {
		if (!hasPermission) return false;
		return locationManager.isProviderEnabled("gps");
	}

	public void cancelPolling() {
		if (!hasPermission) return;
		if (pollHandler != null) {
			pollHandler =null;
		}
		stopUpdates();
	}

	public void start() {
		// In single-shot mode the timeout loop runs even with GPS off, though startUpdates then
		// registers nothing.
		if (!isGpsEnabled() && !singleShot)
			return;
		fixAttempts =0;
		startUpdates();
		// Only one timeout loop runs at a time. A repeated start only resets the counter.
		if (timeoutHandler ==null) {
			timeoutHandler = new Handler();
			final Handler handler = timeoutHandler;
			// Trace: start sets the count to 0, and each pass checks before adding one, so the
			// pass that sees 61 stops updates, about 61 seconds after start or the last fix.
			Runnable r = new Runnable() {
				public void run() {
					// A single-shot fix nulls timeoutHandler, and that ends this loop early; so does
					// the handler of a new loop that a later start began.
					if (timeoutHandler == handler) {
						handler.postDelayed(this, 1000);
						// give up after about a minute without a fix
						if (fixAttempts > 60) {
							stopUpdates();
							timeoutHandler = null;
						}
					}
					// Still counts on the final pass after the loop ends. start resets it.
					fixAttempts++;
				}
			};
			new Thread(r).start();
		}
	}

}
