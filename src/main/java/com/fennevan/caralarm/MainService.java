/*
 * Runs a foreground service that arms a motion alarm from accelerometer readings and emails a
 * report with GPS and cell positions when movement exceeds a calibrated threshold. The sensor,
 * battery, location and audio helpers call back into this instance, and their callbacks update
 * shared fields such as movement, gpsLocation and cellLocation that the timing loops read.
 * Calibration, arming, pre-alarm, email waiting and bluetooth polling each run as a self-reposting
 * Runnable tied to a Handler field, and nulling that field stops the loop. State reaches a UI
 * through broadcasts of one reused status intent, and it is persisted in shared preferences so a
 * restart can re-arm. loadPreferences needs emailSender and alarmScheduler to exist, because it
 * configures the sender and may start bluetooth proximity monitoring, which disarms when a client
 * connects and arms when none is left.
 */
package com.fennevan.caralarm;

import alarm.AlarmScheduler;
import battery.BatteryListener;
import battery.BatteryMonitor;
import app.bluetooth.BluetoothServerManager;
import email.EmailSender;
import app.location.GpsTracker;
import app.location.LocationCallback;
import app.location.LocationInfo;
import app.location.NetworkLocationTracker;
import notification.NotificationHelper;
import permissions.PermissionChecker;
import service.AudioController;
import service.ServiceStateListener;
import sensor.AccelerationListener;
import sensor.AccelerometerMonitor;
import util.NumberRounder;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements four callback interfaces so the helpers created in onCreate can report back here; the
 * fields below are shared between those callbacks and the Handler loops.
 */
public class MainService extends Service implements LocationCallback, AccelerationListener, BatteryListener, ServiceStateListener {

    /**
     * Handed to in-process clients in onBind; LocalBinder.getService returns this instance so a
     * bound UI can call toggleAlarm, broadcastStatus and the other public methods directly.
     */
    IBinder binder = new LocalBinder();

    private boolean bound = false;
    /**
     * Replaced in onCreate; when false, onCreate stops before creating anything, onStartCommand
     * stops the service and onDestroy skips all cleanup.
     */
    private boolean permissionsGranted = true;

    private GpsTracker locationSensor;
    private NetworkLocationTracker cellSensor;
    private AccelerometerMonitor accelerometer;
    private BatteryMonitor batteryMonitor;
    private AudioController audioController;
    private BluetoothServerManager bluetoothManager;
    private EmailSender emailSender;

    private SharedPreferences preferences;
    private Intent statusIntent;

    private String emailAddress = null;
    private String emailUsername = null;
    private String emailPassword = null;
    private String emailHost = null;
    private int emailPort = 465;
    private boolean emailAuth = false;
    private boolean emailStartTls = false;

    private int armDelay = 0;
    private long unusedTime = 0;
    /**
     * Seconds between an alarm email and re-arming; the default -1 gives a negative delay, which
     * Handler treats as zero.
     */
    private int sendFrequency = -1;
    private boolean enabled = true;
    private boolean keepSilence = false;
    private boolean batteryInfoEnabled = true;
    private boolean cellLocationEnabled;

    /**
     * Formats the timestamp that getDateTimeText appends to each email.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock dimNowWakeLock;
    private PowerManager.WakeLock dimDelayedWakeLock;

    private AlarmScheduler alarmScheduler;

    /**
     * Previous accelerometer sample; onAcceleration measures the change from it, so the very first
     * reading is compared with (0, 0, 0).
     */
    private double lastX = 0;
    private double lastY = 0;
    private double lastZ = 0;
    /**
     * Latest change magnitude, scaled by ten; calibration reads it to find the largest movement
     * while the device rests.
     */
    private double movement = 0;

    private boolean calibrated = false;
    private boolean calibrating = false;
    private boolean calibrationPending = false;

    /**
     * Movement threshold. During calibration it holds the largest movement seen; loadPreferences
     * then replaces it with the stored value raised by sensitivity.
     */
    private double calibrationValue;
    /**
     * Calibration length in seconds; sampling covers seconds 2 through 60 of the calibration loop.
     */
    private static int calibrationDuration = 60;
    /**
     * Fraction added on top of the stored calibration value; 0.3 turns a stored 2.0 into a
     * threshold of 2.6.
     */
    private static double sensitivity = 0.3;
    /**
     * Seconds the pre-alarm window stays open before it resets and the alarm reports itself armed
     * again.
     */
    private static int preAlarmLimit = 30;

    /**
     * Each Handler drives one self-reposting loop; the loop checks its field on each run and ends
     * once the field is null, which is how disarm and onDestroy cancel them.
     */
    private Handler armingHandler;
    private Handler emailHandler;
    private Handler preAlarmHandler;
    private Handler calibrationHandler;
    /**
     * Created with the service so the bluetooth poll loop can post to it; onDestroy nulls it to
     * end that loop.
     */
    private Handler pollHandler = new Handler();

    /**
     * Latest fixes from onGpsFix and onCellFix; sendAlarmEmail uses them only if their timestamp
     * is at most a minute older than the start of its wait.
     */
    private LocationInfo gpsLocation = null;
    private LocationInfo cellLocation = null;

    private boolean bluetoothEnabled = false;
    private boolean armed = false;
    private boolean preAlarmRunning = false;
    private boolean preAlarmTriggered = false;
    private boolean alarmTriggered = false;
    private boolean unusedFlag = false;

    /**
     * -1 means no battery report has arrived yet, so the first report never sends a health email.
     */
    private int lastBatteryState = -1;
    private int lastBatteryLevel = -1;
    private int batteryVoltage = 0;
    private double batteryTemperature = -1;

    private NotificationHelper notificationHelper;
    private PermissionChecker permissionChecker;

    /**
     * Shared by the notification helper and startForeground so both refer to the same
     * notification.
     */
    private final int notificationId = 9424;

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Only records the binding; each client gets the same LocalBinder.
        bound = true;

        return binder;
    }

    @Override
    public void onCreate() {

        permissionChecker = new PermissionChecker(this);

        // Needs permissionChecker assigned just above; without location permission the service
        // creates no helpers, wake locks or receivers.
        permissionsGranted = checkPermissions();

        if(!permissionsGranted){
            return;
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Full wake locks for the screen: the first turns it on at once and is held while a cell
        // location is fetched; the second keeps it on a little after release and is held during
        // calibration.
        dimNowWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Examplesoft:DIMNowWakeLockTag");
        dimDelayedWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "Examplesoft:DIMDelayedWakeLockTag");

        // Partial wake lock held for the whole service life so the CPU keeps running the loops;
        // released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Examplesoft:WakeLockTag");

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // One intent reused by each broadcast to the UI; senders set ACTION and extras, then
        // broadcast a copy.
        statusIntent = new Intent();
        statusIntent.setAction("com.fennevan.MainService.OUT");

        // The sensor, battery and audio helpers get this instance as both context and callback, so
        // their events arrive in the callback methods of this class.
        locationSensor = new GpsTracker(this, this, true);
        cellSensor = new NetworkLocationTracker(this, this);
        accelerometer = new AccelerometerMonitor(this, this);
        batteryMonitor = new BatteryMonitor(this, this);
        audioController = new AudioController(this, this);
        alarmScheduler = new AlarmScheduler(this);

        // Receives the daily BLUETOOTH_OFF broadcast scheduled by startBluetoothMonitoring; unlike
        // bluetoothStateReceiver it stays registered for the service life, and from Android 13 it
        // is registered as not exported.
        IntentFilter localIntentFilter = new IntentFilter();

        localIntentFilter.addAction("com.fennevan.common.BLUETOOTH_OFF");
        localIntentFilter.addAction("com.fennevan.common.BLUETOOTH_ON");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(bluetoothOffReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            this.registerReceiver(bluetoothOffReceiver, localIntentFilter);
        }

        // emailSender and preferences must exist before loadPreferences, which configures the
        // sender and may start bluetooth monitoring.
        emailSender = new EmailSender(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        loadPreferences();

        notificationHelper = new NotificationHelper(this, this.notificationId, Main.class, this.getString(R.string.app_name));

        // Promotes the service to the foreground so it keeps running while armed.
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {

        // Matches the early return in onCreate: nothing was created or registered then, so
        // unregisterReceiver below would throw.
        if(!permissionsGranted){
            return;
        }

        stopForeground(true);

        // Nulling the handlers makes every self-posting loop exit on its next run. Clearing armed
        // keeps a pending re-arm from starting again; the stored flag stays for a restart.
        pollHandler = null;
        armingHandler = null;
        preAlarmHandler = null;
        calibrationHandler = null;
        emailHandler = null;
        armed = false;

        // The location sources are stopped whether or not they delivered a fix.
        if (locationSensor != null) {
            locationSensor.cancelPolling();
        }

        if (cellSensor != null) {
            cellSensor.stop();
        }

        if (accelerometer != null) {
            accelerometer.release();
        }

        if(emailSender != null){
            emailSender.close();
        }

        if(batteryMonitor != null) {
            batteryMonitor.release();
        }

        if(alarmScheduler != null) {
            alarmScheduler.release();
        }

        if (audioController != null) {
            audioController.release();
        }

        // Monitoring exists only if loadPreferences started it, so its receiver, scheduled alarm
        // and manager are torn down only then.
        if(this.bluetoothEnabled) {
            stopBluetoothMonitoring();
        }

        this.unregisterReceiver(this.bluetoothOffReceiver);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (dimDelayedWakeLock != null) {
            releaseDelayedWakeLock();
        }

        if (dimNowWakeLock != null) {
            releaseDimWakeLock();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // enabled comes from the general_enabled preference read in onCreate.
        if(permissionsGranted && this.enabled) {

            // Gmail addresses and incomplete mail settings switch the service off.
            if(TextUtils.isEmpty(emailAddress) || (!TextUtils.isEmpty(emailAddress) && ((emailAddress.toLowerCase().contains("gmail")) )) || TextUtils.isEmpty(emailUsername) || TextUtils.isEmpty(emailHost)) {

                // Turning general_enabled off persists the refusal, and REFRESH_PREFERENCES tells
                // the UI to reload; control then falls through to stopSelf.
                SharedPreferences.Editor editor = preferences.edit();

                editor.putBoolean("general_enabled", false);
                editor.commit();

                statusIntent.putExtra("ACTION", "REFRESH_PREFERENCES");
                sendBroadcast(new Intent(statusIntent));
            }else {

                // Checks bluetooth about once a second. The first run happens on a new thread; it
                // reposts itself to pollHandler before polling, so later runs happen on
                // pollHandler's looper and the loop ends only when pollHandler is nulled.
                Runnable bluetoothPollRunnable = new Runnable() {

                    @Override
                    public void run() {

                        if (pollHandler != null) {

                            pollHandler.postDelayed(this, 1000);
                            pollBluetooth();
                        }
                    }
                };

                new Thread(bluetoothPollRunnable).start();

                // Restores the alarm after a restart: a persisted armed or alarmed flag re-arms,
                // unless the alarm is already armed or arming.
                if ((isArmed() || isAlarmed()) && !armed && armingHandler == null) {
                    startAlarmCountdown();
                }

                // START_STICKY asks the system to recreate the service if it is killed, which is
                // when the persisted flags above matter.
                return Service.START_STICKY;
            }
        }

        // Reached when permissions are missing, the service is disabled, or the mail settings were
        // rejected.
        stopSelf();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Calibration only sees movement if the accelerometer is already running, since
     * startCalibration keeps it on but never starts it.
     */
    public void restartAccelerometer() {

        accelerometer.startMonitoring();
    }

    @Override
    public void onBatteryChanged(BatteryMonitor.BatteryStatus status) {

        String message = null;

        // Emails only on a change into over-voltage, dead or overheat; the first report and
        // repeats of the same health send nothing. Example: GOOD then OVERHEAT sends once, a
        // second OVERHEAT sends nothing.
        switch (status.health) {

            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:

                if(lastBatteryState != -1 && lastBatteryState != status.health) {
                    message = this.getResources().getString(R.string.battery_overvoltage);
                }

                break;

            case BatteryManager.BATTERY_HEALTH_DEAD:

                if(lastBatteryState != -1 && lastBatteryState != status.health) {
                    message = this.getResources().getString(R.string.battery_dead);
                }

                break;

            case BatteryManager.BATTERY_HEALTH_OVERHEAT:

                if(lastBatteryState != -1 && lastBatteryState != status.health) {
                    message = this.getResources().getString(R.string.battery_overheating);
                }

                break;

            default:
        }

        // Other health values leave message null, so no email is sent.
        if (!TextUtils.isEmpty(message)) {

            message = message + getDateTimeText();

            emailSender.send(message);
        }

        // Stored after the check so the next report is compared with this one.
        batteryVoltage = status.voltage;
        lastBatteryState = status.health;
        batteryTemperature = status.temperature / 10;
        lastBatteryLevel = status.level;
    }

    @Override
    public void onBatteryLow() {

        // Unlike the health emails above, low-battery emails obey the battery info preference.
        if (batteryInfoEnabled) {
            emailSender.send(this.getResources().getString(R.string.battery_low_lewel) + getDateTimeText());
        }
    }

    @Override
    public void onAcceleration(AccelerometerMonitor.AccelerationReading reading) {

        double value;

        // Distance between this sample and the previous one, times ten, passed through
        // NumberRounder.round with 1. Example: previous (0, 0, 9.8) and current (0.3, 0.4, 9.8)
        // give a distance of 0.5 and a value of 5.0.
        value = NumberRounder.round(Math.sqrt(Math.pow(reading.x - lastX, 2) + Math.pow(reading.y - lastY, 2) + Math.pow(reading.z - lastZ, 2)) * 10, 1);

        this.movement = value;

        this.lastX = reading.x;
        this.lastY = reading.y;
        this.lastZ = reading.z;

        // Readings count only while armed and before an alarm has fired; during calibration armed
        // is false, so only movement is updated.
        if (armed && !alarmTriggered && value > calibrationValue) {

            // Excess over the threshold in percent. Example: threshold 2.6 and value 6.0 give 230
            // - 100 = 130, which fires the alarm at once; value 4.0 gives 53, which only opens the
            // pre-alarm.
            int percentage = (int) ((value) * 100 / calibrationValue) - 100;

            // Once the pre-alarm window has counted a second, any reading above the threshold
            // fires the alarm regardless of percentage.
            if (preAlarmTriggered || percentage > 100) {

                // Fires only when address, username and host were loaded; otherwise the reading is
                // ignored.
                if (emailAddress != null && emailUsername != null && emailHost != null) {

                    triggerAlarm(percentage);
                }
            } else if (!preAlarmRunning) {

                // A first smaller excess opens the pre-alarm window; preAlarmRunning keeps further
                // readings from starting a second one.
                String message = this.getResources().getString(R.string.alarm_pre_alarmed).replace("{0}", String.valueOf(percentage));
                sendInfo(message);

                startPreAlarm();
            }
        }
    }

    @Override
    public void onGpsFix(LocationInfo location) {
        // Kept for sendAlarmEmail, which decides whether the fix is recent enough.
        gpsLocation = location;
    }

    public void startCalibration(){

        // Clears any arming or alarm state but leaves the accelerometer running so movement keeps
        // updating.
        disarm(false);

        // Starts the maximum search from zero; the value stored in preferences stays unless this
        // run completes.
        resetCalibration();

        calibrationHandler = new Handler();

        // Keeps the screen on for the calibration; released when the loop ends.
        acquireDelayedWakeLock();

        // Runs back to back through calibrationHandler.post with no delay, counting a second
        // whenever more than 1000 ms passed since the last tick. With the default 60, sampling and
        // a countdown from 59 to 1 run while seconds is 2 to 60, and at 61 the loop marks itself
        // completed.
        Runnable calibrationRunnable = new Runnable() {

            long now = System.currentTimeMillis();
            long lastTick = System.currentTimeMillis();
            int seconds = 0;
            Boolean completed = false;

            @Override
            public void run() {

                // Null after completion or when toggleAlarm or disarm cancels; the else branch
                // then runs once to finish up.
                if (calibrationHandler != null) {

                    // Reposted before the work, so one more run still comes after the handler is
                    // nulled below and does the cleanup.
                    calibrationHandler.post(this);

                    now = System.currentTimeMillis();

                    if (seconds > 1 && seconds < calibrationDuration + 1) {

                        // The start message and broadcast go out once, about two seconds in.
                        if (!calibrating) {

                            calibrating = true;

                            sendInfo(getResources().getString(R.string.alarm_acc_adjustement));

                            statusIntent.putExtra("ACTION", "CALIBRATION_STARTED");

                            sendBroadcast(new Intent(statusIntent));
                        }

                        // Keeps the largest movement seen while the device should be still.
                        if (movement > calibrationValue) {
                            calibrationValue = NumberRounder.round(movement, 1);
                        }

                        sendCountDown(calibrationDuration - seconds + 1);
                    }

                    if (seconds >= calibrationDuration + 1) {

                        calibrationHandler = null;
                        completed = true;
                    }

                    if (now - lastTick > 1000) {
                        seconds++;
                        lastTick = now;
                    }
                } else {

                    // completed is true only when the full duration elapsed, so a cancelled
                    // calibration keeps the previous stored value; a zero result is not saved
                    // either.
                    releaseDelayedWakeLock();

                    if (completed && calibrationValue != 0) {

                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putFloat("calibration_value", (float) calibrationValue);

                        editor.commit();
                    }

                    sendCountDown(-1);

                    calibrating = false;
                    calibrationPending = false;

                    sendInfo(getResources().getString(R.string.alarm_disarmed));

                    statusIntent.putExtra("ACTION", "CALIBRATION_FINISHED");
                    // result reports whether a new value was saved.
                    statusIntent.putExtra("result", completed && calibrationValue != 0);

                    sendBroadcast(new Intent(statusIntent));

                    accelerometer.stopMonitoring();

                    // Reloading turns the saved maximum into the working threshold and sets
                    // calibrated.
                    loadPreferences();
                }
            }
        };

        new Thread(calibrationRunnable).start();
    }

    @Override
    public void onCellFix(LocationInfo location) {
        cellLocation = location;
    }

    /**
     * calibrationPending is only a flag for clients; markCalibrationPending sets it, and it is
     * cleared here or when calibration ends.
     */
    public void clearCalibrationPending() {
        calibrationPending = false;
    }

    @Override
    public void onAvailabilityChanged(boolean enabled) {

        // Forwards location provider availability to the UI as CHECK_GPS_STATE.
        statusIntent.putExtra("enabled", enabled);
        statusIntent.putExtra("ACTION", "CHECK_GPS_STATE");

        sendBroadcast(new Intent(statusIntent));
    }

    @Override
    public void onRingerChanged(int ringerType) {

        // Keeps the phone silent while keepSilence is on by switching back whenever another mode
        // is set.
        if (keepSilence && ringerType != AudioManager.RINGER_MODE_SILENT) {
            audioController.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    /**
     * Public form of disarm that also stops the accelerometer; used by toggling, bluetooth clients
     * and the arming starts.
     */
    public void disarmAlarm() {
        disarm(true);
    }

    public void toggleAlarm() {

        // Cancels a running calibration, which then finishes unsaved; calibrating only turns true
        // about two seconds into calibration.
        if (calibrating) {
            calibrationHandler = null;
            sendInfo(this.getResources().getString(R.string.alarm_disarmed));

        } else if (armingHandler != null || armed) {
            disarmAlarm();
        } else {
            startArming();
        }
    }

    /**
     * Reacts to bluetooth events: re-enables the adapter when it gets switched off,
     * disarms when a client connects and arms when no client is left.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            // The event type travels in the ACTION extra, not the intent action; this receiver is
            // registered for the bluetooth receiver action in startBluetoothMonitoring.
            String action = intent.getStringExtra("ACTION");

            switch(action)
            {
                case "STATE_CHANGED":

                    boolean isBluetoothEnabled = intent.getBooleanExtra("IS_ENABLED", false);

                    if (!isBluetoothEnabled) {

                        // Turns the adapter back on while proximity monitoring is enabled.
                        bluetoothManager.enableAdapter();
                    }

                    break;

                // If a client is connected and the alarm is enabled, disable the alarm.
                case "CLIENT_CONNECTED":

                    if(bluetoothManager.getConnectedAddresses().size() > 0 && (armed || armingHandler != null)){

                        disarmAlarm();
                    }

                    break;

                // If no clients are connected and the alarm is disabled, enable it.
                case "CLIENT_DISCONNECTED":

                    if(bluetoothManager.getConnectedAddresses().size() < 1 && (!armed && armingHandler == null)){

                        // startArming still refuses when uncalibrated or calibrating, and reports
                        // why.
                        startArming();
                    }

                    break;
            }
        }
    };

    public boolean isCalibrated() {
        return this.calibrated;
    }

    public boolean isCalibrating() {
        return this.calibrating;
    }

    public boolean isCalibrationPending() {
        return this.calibrationPending;
    }

    /**
     * True from the start of an arming countdown; the arming loop leaves armingHandler set after
     * arming, so this stays true until disarm.
     */
    public boolean isAlarmActive() {
        return (armingHandler != null || armed);
    }

    /**
     * Switches the bluetooth adapter off when the scheduled BLUETOOTH_OFF broadcast arrives
     * while bluetooth proximity monitoring is enabled.
     */
    private BroadcastReceiver bluetoothOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

                // Ignores the broadcast when proximity monitoring is off; BLUETOOTH_ON is
                // registered but takes no action here.
                if (bluetoothEnabled) {

                    if (bluetoothManager != null &&  action.equals("com.fennevan.common.BLUETOOTH_OFF")) {

                        bluetoothManager.disableAdapter();
                    }
                }
        }
    };

    /**
     * Starts Bluetooth server monitoring
     */
    private void startBluetoothMonitoring() {

        // Runs once per enable; a call while the manager exists does nothing.
        if (bluetoothManager == null) {

            bluetoothManager = new BluetoothServerManager(this);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(bluetoothStateReceiver, new IntentFilter("com.fennevan.common.bluetooth.receiver"), Context.RECEIVER_NOT_EXPORTED);
            }else{
                this.registerReceiver(bluetoothStateReceiver, new IntentFilter("com.fennevan.common.bluetooth.receiver"));
            }

            bluetoothManager.setAllowedAddress(preferences.getString("general_allowed_bluetooth", null));

            bluetoothManager.stopAcceptThread();

            boolean isBluetoothEnabled = bluetoothManager.isEnabled();

            if (!isBluetoothEnabled) {

                bluetoothManager.enableAdapter();
            }

            // Schedule BLUETOOTH_OFF daily at midnight

            Calendar calendar = Calendar.getInstance();

            // Next midnight, keeping the current seconds. Example: at 14:25:37 the calendar
            // becomes 00:00:37 today, which has passed, so 24 hours are added and BLUETOOTH_OFF
            // first fires at 00:00:37 tomorrow, then daily.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                calendar.add(Calendar.HOUR, 24);
            }
                alarmScheduler.schedule("com.fennevan.common.BLUETOOTH_OFF", calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY);
        }
    }

    private void stopBluetoothMonitoring(){

        if (bluetoothManager != null) {

            // The null check keeps this unregistration from running twice, matching the single
            // registration in startBluetoothMonitoring.
            unregisterReceiver(bluetoothStateReceiver);

            alarmScheduler.cancel();
            bluetoothManager.release();

            bluetoothManager = null;
        }
    }

    /**
     * Persisted flags: triggerAlarm sets alarm_alarmed, announceArmed sets alarm_armed, and disarm
     * clears both.
     */
    private boolean isAlarmed() {
        return preferences.getBoolean("alarm_alarmed", false);
    }

    private boolean isArmed() {
        return preferences.getBoolean("alarm_armed", false);
    }

    /**
     * Refuses while calibrating or without a stored calibration, reporting why; otherwise it
     * resets state and starts the arm-delay countdown.
     */
    private void startArming() {

        String message;

        if (calibrating) {

            message = this.getResources().getString(R.string.alarm_acc_calibration_in_progress);

        } else if (calibrated) {

            // Resets any previous state, including armingHandler, before starting the
            // accelerometer and a new countdown.
            disarmAlarm();
            accelerometer.startMonitoring();

            // Cycle responsible for enabling the alarm (if listening has not been previously activated)
            if(armingHandler == null) {
                message = this.getResources().getString(R.string.alarm_arming);
                sendInfo(message);

                armingHandler = new Handler();

                // Reposts itself with no delay until armDelay seconds have passed. With armDelay
                // 10, countdowns 10 to 1 are sent, then -1 and the arm announcement; with 0 it
                // arms on the first run.
                Runnable task = new Runnable() {

                    long now = System.currentTimeMillis();
                    long lastTick = System.currentTimeMillis();
                    int seconds = 0;

                    @Override
                    public void run() {

                        if (armingHandler != null) {

                            now = System.currentTimeMillis();

                            if (seconds < armDelay) {
                                sendCountDown(armDelay - seconds);
                            }

                            // Not reposting ends the loop; armingHandler stays non-null, which
                            // isAlarmActive counts as active.
                            if (seconds >= armDelay) {

                                sendCountDown(-1);
                                announceArmed();

                            } else {
                                armingHandler.post(this);
                            }

                            if (now - lastTick > 1000) {
                                seconds++;
                                lastTick = now;
                            }
                        }
                    }
                };

                new Thread(task).start();
            }

            return;

        } else {

            message = this.getResources().getString(R.string.alarm_acc_not_calibrated);
        }

        sendInfo(message);
    }

    /**
     * Only the location permissions are checked, and only from Android 6, where runtime
     * permissions exist.
     */
    private boolean checkPermissions(){
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            permissionChecker.addPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionChecker.addPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);

            return permissionChecker.hasPermissions();

        }else{

            return true;
        }
    }

    /**
     * stopAccelerometer controls whether the accelerometer stops. Calibration passes false to
     * keep it running. The cleared handlers end the countdown, email and pre-alarm loops, and the
     * persisted flags keep a restart from re-arming.
     */
    private void disarm(boolean stopAccelerometer) {

        String message;

        if (stopAccelerometer) {
            accelerometer.stopMonitoring();
        }

        armed = false;
        preAlarmRunning = false;
        preAlarmTriggered = false;
        alarmTriggered = false;
        calibrating = false;

        // -1 tells the UI to hide any countdown.
        sendCountDown(-1);

        message = this.getResources().getString(R.string.alarm_disarmed);
        sendInfo(message);

        this.armingHandler = null;
        this.emailHandler = null;
        this.preAlarmHandler = null;
        this.calibrationHandler = null;

        statusIntent.putExtra("ACTION", "ALARM_DISARMED");
        sendBroadcast(new Intent(statusIntent));

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("alarm_alarmed", false);
        editor.putBoolean("alarm_armed", false);

        editor.commit();
    }

    /**
     * The persisted alarm_armed flag lets onStartCommand re-arm after a restart.
     */
    private void announceArmed(){

        String message = this.getResources().getString(R.string.alarm_armed);
        sendInfo(message);

        statusIntent.putExtra("ACTION", "ALARM_ARMED");
        sendBroadcast(new Intent(statusIntent));

        armed = true;

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("alarm_armed", true);

        editor.commit();
    }

    /**
     * Applied on each preference load; onRingerChanged keeps it in force.
     */
    private void updateSilence() {

        if (keepSilence) {
            audioController.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    private String currentTimestamp() {

        return dateFormat.format(new Date());
    }

    /**
     * The date text is a template with the timestamp substituted for {0}; it ends each email.
     */
    private String getDateTimeText() {

        String text = this.getResources().getString(R.string.date_time_email);
        text = text.replace("{0}", currentTimestamp());

        return text;
    }

    private void releaseDelayedWakeLock() {

        if (dimDelayedWakeLock.isHeld()) {
            dimDelayedWakeLock.release();
        }
    }

    /**
     * Releasing first keeps at most one hold on the reference-counted wake lock, so a single
     * release frees it; acquireDimWakeLock works the same way.
     */
    private void acquireDelayedWakeLock() {

        if (dimDelayedWakeLock.isHeld()) {
            dimDelayedWakeLock.release();
        }

        dimDelayedWakeLock.acquire();
    }

    private void releaseDimWakeLock() {

        if (dimNowWakeLock.isHeld()) {
            dimNowWakeLock.release();
        }
    }

    private void acquireDimWakeLock() {

        if (dimNowWakeLock.isHeld()) {
            dimNowWakeLock.release();
        }

        dimNowWakeLock.acquire();
    }

    /*
     Waits up to about one minute, checking once per second, for fresh GPS and cell locations,
      then sends the alarm email and, after the send frequency delay, re-arms the alarm if it
       is still active.
     */
    private void sendAlarmEmail(final int percentage) {

        // GPS is started only if enabled; otherwise gpsReady turns true on the first run.
        if (this.locationSensor.isGpsEnabled()) {

            this.locationSensor.start();
        }

        // The screen wake lock turns the screen on while a cell location is fetched; it is
        // released once a cell text is built or when the email is sent.
        if (cellLocationEnabled) {

            this.cellSensor.scheduleRefresh();
            acquireDimWakeLock();
        }

        // Clearing emailHandler, as disarm does, ends the wait early; the email is then sent with
        // whatever text was found.
        this.emailHandler = new Handler();

        Runnable task = new Runnable() {

            int attempts = 0;
            long startTime = System.currentTimeMillis();

            String cellText = "";
            String gpsText = "";
            String body = "";

            boolean cellReady = false;
            boolean gpsReady = false;

            @Override
            public void run() {

                // Each run reposts itself one second later, so 60 attempts bound the wait to about
                // a minute; setting attempts to 60 sends on the next run.
                if (emailHandler != null && attempts < 60) {

                    emailHandler.postDelayed(this, 1000);

                    if (cellLocationEnabled) {

                        // Accepts a fix at most a minute older than the start of the wait, and
                        // builds the text only once.
                        if (cellLocation != null && cellLocation.timestamp > startTime - 60 * 1000 && TextUtils.isEmpty(cellText)) {

                            // We have a cell location.
                            if (cellLocation.provider == LocationInfo.Provider.GSM) {

                                // Regular cell tower info/location.
                                cellText = getResources().getString(R.string.lbs_location_email);
                                cellText = cellText.replace("{0}", String.valueOf(cellLocation.cellId));
                                cellText = cellText.replace("{1}", String.valueOf(cellLocation.lac));
                                cellText = cellText.replace("{2}", String.valueOf(cellLocation.mnc));
                                cellText = cellText.replace("{3}", String.valueOf(cellLocation.mcc));
                            } else {
                                // Cell location given as coordinates.
                                cellText = getResources().getString(R.string.lbs_gps_location_email);
                                cellText = cellText.replace("{0}", String.valueOf(cellLocation.latitude));
                                cellText = cellText.replace("{1}", String.valueOf(cellLocation.longitude));
                            }

                            // Turn screen off
                            releaseDimWakeLock();
                        }

                        if (!TextUtils.isEmpty(cellText)) {
                            cellReady = true;
                        }
                    } else {

                        cellReady = true;
                    }

                    if (gpsLocation != null && gpsLocation.timestamp > startTime - 60 * 1000 && TextUtils.isEmpty(gpsText)) {

                        gpsText = getResources().getString(R.string.gps_location_email);
                        gpsText = gpsText.replace("{0}", String.valueOf(gpsLocation.latitude));
                        gpsText = gpsText.replace("{1}", String.valueOf(gpsLocation.longitude));
                    }

                    // With GPS disabled the wait does not depend on a GPS fix.
                    if (!locationSensor.isGpsEnabled() || !TextUtils.isEmpty(gpsText)) {

                        gpsReady = true;
                    }

                    if (cellReady && gpsReady) {

                        attempts = 60;

                    } else {

                        attempts++;
                    }
                } else {

                    body = getResources().getString(R.string.alarm_email_triggered);
                    body = body.replace("{0}", String.valueOf(percentage));

                    // Both parts missing gives a single unavailable line; otherwise a missing GPS
                    // part is replaced by its unavailable text, and the cell text, possibly empty,
                    // follows.
                    if (TextUtils.isEmpty(cellText) && TextUtils.isEmpty(gpsText)) {

                        body += getResources().getString(R.string.unavailable_location_email);

                    } else {

                        body += TextUtils.isEmpty(gpsText) ? getResources().getString(R.string.gps_location_unavailable_email) : gpsText;
                        body += cellText;
                    }

                    body += getDateTimeText();

                    emailSender.send(body);

                    if (cellLocationEnabled) {
                        releaseDimWakeLock();
                    }

                    // Arm cycle

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // Re-arms only if the alarm was not disarmed meanwhile;
                            // startAlarmCountdown clears alarmTriggered so motion is watched
                            // again. The delay is sendFrequency seconds, e.g. 300 for five
                            // minutes.
                            if (isAlarmActive()) {
                                startAlarmCountdown();
                            }
                        }
                    }, sendFrequency * 1000);
                }
            }
        };

        // The first run happens on a new thread; later runs are posted to emailHandler.
        new Thread(task).start();
    }

    /**
     * Opens a window of preAlarmLimit seconds in which any reading above the threshold fires the
     * alarm.
     */
    private void startPreAlarm() {

        preAlarmRunning = true;

        preAlarmHandler = new Handler();

        Runnable task = new Runnable() {

            long now = System.currentTimeMillis();
            long lastTick = System.currentTimeMillis();
            int seconds = 0;

            @Override
            public void run() {

                // Stops when disarmed, when the alarm fires, or when the window closes below; the
                // else branch then clears preAlarmHandler.
                if (preAlarmHandler != null && armed && !alarmTriggered && preAlarmRunning) {

                    preAlarmHandler.post(this);

                    now = System.currentTimeMillis();

                    // From the first counted second on, onAcceleration treats any excess as a full
                    // alarm; during the first second only an excess above 100 percent fires.
                    if (seconds > 0 && !preAlarmTriggered) {
                        preAlarmTriggered = true;
                    }

                    // After 30 seconds with the default limit, both flags reset so the next excess
                    // opens a fresh pre-alarm, and the next run exits.
                    if (seconds >= preAlarmLimit) {

                        preAlarmRunning = false;
                        preAlarmTriggered = false;

                        String message = getResources().getString(R.string.alarm_armed);

                        sendInfo(message);
                    }

                    if (now - lastTick > 1000) {
                        seconds++;
                        lastTick = now;
                    }

                } else {

                    preAlarmHandler = null;
                }
            }
        };

        new Thread(task).start();
    }

    public void markCalibrationPending()
    {
        calibrationPending = true;
    }

    /**
     * alarmTriggered blocks further triggers and ends the pre-alarm loop; the accelerometer stays
     * off until startAlarmCountdown restarts it after the email.
     */
    private void triggerAlarm(int percentage) {

        alarmTriggered = true;

        accelerometer.stopMonitoring();

        SharedPreferences.Editor editor = preferences.edit();

        // Persisted so a restart re-arms through onStartCommand.
        editor.putBoolean("alarm_alarmed", true);
        editor.commit();

        String message = getResources().getString(R.string.alarm_triggered).replace("{0}", String.valueOf(percentage));

        sendInfo(message);

        sendAlarmEmail(percentage);
    }

    private void pollBluetooth() {

        // Exceptions from the manager are swallowed; the loop has already reposted itself, so
        // polling goes on.
        try {

            if (this.bluetoothEnabled && this.bluetoothManager != null) {

                if (this.bluetoothManager.isEnabled()) {

                    if (this.bluetoothManager.getState() == 0) {

                        this.bluetoothManager.startListening();
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Disarms first so the triggered flags and persisted state are cleared, then arms after one
     * second, without the arm-delay countdown and without setting armingHandler.
     */
    private void startAlarmCountdown() {

        disarmAlarm();

        accelerometer.startMonitoring();

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                announceArmed();
            }

        }, 1000);
    }

    private void resetCalibration() {

        movement = 0;
        calibrationValue = 0;
    }

    private void showForegroundNotification(){

        Resources res = getResources();
        String message = this.getString(R.string.app_status);

        notificationHelper.update(R.drawable.notification_icon, BitmapFactory.decodeResource(res, R.mipmap.ic_launcher), this.getString(R.string.app_name), message);

        // From Android 13 the foreground service type is declared as location.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(notificationId, this.notificationHelper.build());
        }else{
            startForeground(notificationId, this.notificationHelper.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
    }

    /**
     * Lets a newly bound client learn the state; an unfinished arming countdown reports as
     * disarmed because armed is still false.
     */
    public void broadcastStatus(){

        if (armed) {

            String message;

            if(alarmTriggered){
                message = this.getResources().getString(R.string.alarm_was_triggered);
            }else {
                message = this.getResources().getString(R.string.alarm_armed);
            }

            sendInfo(message);

            statusIntent.putExtra("ACTION", "ALARM_ARMED");
            sendBroadcast(new Intent(statusIntent));

        } else {

            String message = this.getResources().getString(R.string.alarm_disarmed);
            sendInfo(message);

            statusIntent.putExtra("ACTION", "ALARM_DISARMED");
            sendBroadcast(new Intent(statusIntent));
        }
    }

    /**
     * Extras set here stay on the shared intent, so later broadcasts still carry the last info,
     * countDownTimer and other extras; receivers go by ACTION.
     */
    private void sendInfo(String message) {

        statusIntent.putExtra("ACTION", "ALARM_INFO");
        statusIntent.putExtra("info", message);
        sendBroadcast(new Intent(statusIntent));
    }

    /**
     * Values above zero are seconds left; -1 ends the countdown.
     */
    private void sendCountDown(int timer) {

        statusIntent.putExtra("ACTION", "COUNT_DOWN");
        statusIntent.putExtra("countDownTimer", timer);

        sendBroadcast(new Intent(statusIntent));
    }

    /**
     * Reads each setting into fields and pushes the mail settings into emailSender; called from
     * onCreate, after calibration and by clients. Numeric settings are stored as strings, so a
     * non-numeric value makes Integer.valueOf or Double.valueOf throw.
     */
    public void loadPreferences(){

        this.enabled = preferences.getBoolean("general_enabled", false);
        // -1 marks that no calibration was ever saved.
        this.calibrated = preferences.getFloat("calibration_value", -1) != -1;

        emailAddress = preferences.getString("general_email", null);
        emailUsername = preferences.getString("general_email_username", null);
        emailPassword = preferences.getString("general_email_password", null);
        emailHost = preferences.getString("general_email_host", null);
        emailPort = Integer.valueOf(preferences.getString("general_email_port", "465"));
        emailAuth = Integer.valueOf(preferences.getString("general_email_auth", "1")) == 1;
        emailStartTls = Integer.valueOf(preferences.getString("general_email_starttls", "0")) == 1;

        armDelay = Integer.valueOf(preferences.getString("general_arm_delay", "10"));
        sendFrequency = Integer.valueOf(preferences.getString("general_send_freq", "-1"));
        sensitivity = Double.valueOf(preferences.getString("general_sensitivity", "0.3"));

        cellLocationEnabled = Integer.valueOf(preferences.getString("general_gsm_location_enabled", "0")) == 1;
        batteryInfoEnabled = Integer.valueOf(preferences.getString("general_battery_info_enabled", "1")) == 1;

        // Threshold is the stored maximum plus sensitivity times it: stored 2.0 and sensitivity
        // 0.3 give 2.6. With no calibration the result is negative, but startArming refuses to arm
        // then.
        this.calibrationValue = NumberRounder.round((preferences.getFloat("calibration_value", -1) + preferences.getFloat("calibration_value", -1) * sensitivity), 1);

        keepSilence = preferences.getBoolean("general_keep_silence_enabled", true);

        updateSilence();

        emailSender.setSubject(this.getResources().getString(R.string.email_subject));
        emailSender.setUsername(emailUsername);
        emailSender.setPassword(emailPassword);
        emailSender.setFromAddress(emailAddress);
        // Alarm emails are sent from and to the same configured address.
        emailSender.setToAddress(emailAddress);
        emailSender.setHost(emailHost);
        emailSender.setPort(emailPort);
        emailSender.setAuth(emailAuth);
        emailSender.setStartTls(emailStartTls);

        boolean newBluetoothEnabled = preferences.getBoolean("general_bluetooth_proximity_enabled", false);

        // Starts or stops monitoring only on a change, before updating the flag; an unchanged
        // enabled setting just refreshes the allowed address on the existing manager.
        if(this.bluetoothEnabled != newBluetoothEnabled) {

            if(newBluetoothEnabled) {
                startBluetoothMonitoring();
            } else {
                stopBluetoothMonitoring();
            }

            this.bluetoothEnabled = newBluetoothEnabled;
        } else if (newBluetoothEnabled) {
            bluetoothManager.setAllowedAddress(preferences.getString("general_allowed_bluetooth", null));
        }
    }

    /**
     * Gives in-process clients direct access to the running service.
     */
    public class LocalBinder extends Binder {

        public MainService getService() {

            return MainService.this;
        }
    }
}
