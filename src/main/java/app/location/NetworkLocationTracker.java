/*
 * Reports position from two sources to a LocationCallback's onCellFix: network-provider location
 * updates and cell changes from the telephony service. The constructor registers the network
 * listener (only with location permission), the cell listener and a broadcast receiver for a
 * refresh action, and prepares a PendingIntent and the alarm service for that action.
 * scheduleRefresh sets an alarm that broadcasts the action, and the receiver then drops and
 * re-adds the cell listener. Cell changes go through buildCellInfo, which returns null on any
 * failure or unsupported phone type, so only valid cell results reach the callback. stop undoes
 * the three registrations.
 */
package app.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.content.ContextCompat;

public class NetworkLocationTracker {

	public LocationCallback callback;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private AlarmManager alarmManager;
	private PendingIntent refreshIntent;
	private Context context;
	private boolean hasPermission;

	public NetworkLocationTracker(Context context,LocationCallback callback) {
		this.callback=callback;
		this.context=context;
		hasPermission=ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;
		locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Zero time and distance limits deliver every update the network provider makes. Requesting
		// them needs the location permission.
		if (hasPermission)
			locationManager.requestLocationUpdates("network", 0, 0, networkListener);
		telephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.fennevan.common.telephony.telephony.REFRESH_CELL_LOCATION");
		// From Android 14 a receiver registered at runtime must state whether it is exported;
		// older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			context.registerReceiver (refreshReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(refreshReceiver, filter);
		}
		// The broadcast carries the same action the receiver filters on. Newer Android versions
		// require the mutability flag, and FLAG_UPDATE_CURRENT reuses any existing PendingIntent
		// for this action and request code 0.
		refreshIntent=PendingIntent.getBroadcast(context,0,new Intent("com.fennevan.common.telephony.telephony.REFRESH_CELL_LOCATION"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}

	private int refreshCount=0;
	private Handler handler=new Handler();
	private boolean started=false;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("com.fennevan.common.telephony.telephony.REFRESH_CELL_LOCATION".equals(intent.getAction())) {
				// Dropping to LISTEN_NONE first makes the second call a fresh registration of the
				// same listener.
				telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
				telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}
		}
	};

	private PhoneStateListener cellListener = new PhoneStateListener() {
        public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			// A null location, a missing callback or an invalid or null result sends nothing.
			if (location!=null && NetworkLocationTracker.this.callback!=null) {
				LocationInfo info=buildCellInfo(location);
				if (info!=null && info.valid)
					NetworkLocationTracker.this.callback.onCellFix(info);
			}
		}
    };

	private LocationInfo buildCellInfo(CellLocation location) {
		try {
			// The operator string is the MCC followed by the MNC: an operator of 12345 gives mcc
			// 123 and mnc 45. A string shorter than three characters or with non-digits throws,
			// and the catch returns null.
			String operator=telephonyManager.getNetworkOperator();
			if (operator==null) return null;
			if (location!=null) {
				LocationInfo info = new LocationInfo();
				info.timestamp = System.currentTimeMillis();
				info.mcc= Integer.parseInt(operator.substring(0,3));
				info.mnc= Integer.parseInt(operator.substring(3));
				// If the CellLocation is not the class the phone type implies, the cast throws and
				// the catch returns null.
				switch (telephonyManager.getPhoneType()) {
					case TelephonyManager.PHONE_TYPE_GSM:
						GsmCellLocation gsmLoc = (GsmCellLocation) location;
						info.lac = gsmLoc.getLac();
						info.cellId = gsmLoc.getCid();
						info.provider= LocationInfo.Provider.GSM;
						break;
					case TelephonyManager.PHONE_TYPE_CDMA:
						CdmaCellLocation cdmaLoc = (CdmaCellLocation) location;
						info.latitude = cdmaLoc.getBaseStationLatitude();
						info.longitude = cdmaLoc.getBaseStationLongitude();
						// Tagging CDMA results GPS makes the validity check below test coordinates
						// instead of cell ids.
						info.provider= LocationInfo.Provider.GPS;
						break;
					default:
						return null;
				}
				// GSM needs all four cell fields moved off their -1 defaults; the other branch
				// needs both coordinates off the Integer.MAX_VALUE sentinel, which is checked
				// before scaling.
				info.valid = (info.provider== LocationInfo.Provider.GSM) ? (
						info.mnc != -1 && info.mcc != -1 && info.lac != -1 && info.cellId != -1) :
						(info.latitude != Integer.MAX_VALUE && info.longitude != Integer.MAX_VALUE);
				if (info.valid) {
					// A CDMA base station's position comes in quarter seconds of arc: into degrees.
					if (info.provider == LocationInfo.Provider.GPS) { info.latitude /= 14400; info.longitude /= 14400; }
					return info;
				}
			}
		} catch (Exception e) {};
		return null;
	}

	private LocationListener networkListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (location!=null) {
				if (callback!=null) {
					// valid stays false and no accuracy or altitude is copied; unlike the cell
					// path, nothing here checks validity before calling onCellFix.
					LocationInfo info=new LocationInfo();
					info.provider= LocationInfo.Provider.GPS;
					info.longitude=location.getLongitude();
					info.latitude=location.getLatitude();
					info.timestamp=System.currentTimeMillis();
					callback.onCellFix(info);
				}
			}
		}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	public void stop() {
		// Listener removal is skipped when permission is missing, as nothing was requested then.
		if (hasPermission)
			locationManager.removeUpdates(networkListener);
		telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so a second stop fails here after the listeners are already dropped.
		context.unregisterReceiver(refreshReceiver);
	}

	public void scheduleRefresh() {
		// Trigger time 0 on the elapsed-realtime clock is already past, so the alarm fires as soon
		// as the system allows, waking the device, and broadcasts the refresh action. Setting it
		// again with the same PendingIntent replaces an alarm still pending.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, refreshIntent);
	}

}
