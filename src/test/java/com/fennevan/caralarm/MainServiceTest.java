/*
 * Robolectric tests of MainService against real collaborators. Preferences live in the default
 * SharedPreferences, the accelerometer, location and telephony are shadows, and mail goes to a
 * GreenMail SMTP server. setUp writes a complete mail account, a one-step arm delay and a stored
 * calibration value of 2. It also records every OUT broadcast of the service into seen. Each
 * started service's controller is kept so tearDown can destroy it. Every wait has a real-time
 * limit, so a condition that never holds ends in a failed assertion rather than a hang.
 */
package com.fennevan.caralarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import app.location.GpsTracker;
import app.location.LocationInfo;
import app.location.NetworkLocationTracker;

/**
 * The alarm service started (and for calibration bound to Main) as the app does it, with an SMTP
 * server on this machine as the mail peer. The service counts real seconds, so the main looper is
 * pumped task by task against the wall clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private GreenMail greenMail;
    private Sensor sensor;
    private LocationManager locations;
    /**
     * Filled by the OUT receiver as the main looper delivers broadcasts; tests that restart the
     * service clear it first.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Every controller created by start. A test that destroys one early removes it here so it is
     * not destroyed twice.
     */
    private final List<ServiceController<MainService>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Location and Bluetooth-connect permissions are granted up front; one test later revokes
        // location again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        // dynamicPort picks a free port, and that port is written into the preferences below
        // instead of a fixed one.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        // The account matches the address, username and password written to the preferences, so
        // the service's SMTP login succeeds.
        greenMail.setUser("owner@example.com", "owner", "secret");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // An arm delay of 1 makes the count-down a single step, seen as T1. The calibration value
        // of 2 lets arming skip calibration, which one test removes to force it.
        prefs.edit().putBoolean("general_enabled", true).putBoolean("first_config", false)
                .putString("general_email", "owner@example.com").putString("general_email_username", "owner")
                .putString("general_email_password", "secret").putString("general_email_host", "127.0.0.1")
                .putString("general_email_port", String.valueOf(greenMail.getSmtp().getPort()))
                .putString("general_email_auth", "1").putString("general_arm_delay", "1")
                .putFloat("calibration_value", 2f).commit();
        // A shadow accelerometer is added to the SensorManager, so the service finds a default
        // sensor and move can feed it events.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        // GPS starts enabled; tests that need the position to come from network or cell switch it
        // off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Receives the service's OUT broadcasts. RECEIVER_NOT_EXPORTED limits it to broadcasts
        // from inside the app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String action = i.getStringExtra("ACTION");
                // ALARM_INFO becomes its info text and COUNT_DOWN becomes T plus the counter, e.g.
                // T1. Anything else is stored as its action, which may be null, hence the null
                // checks in the stream assertions.
                seen.add("ALARM_INFO".equals(action) ? i.getStringExtra("info")
                        : "COUNT_DOWN".equals(action) ? "T" + i.getIntExtra("countDownTimer", 0) : action);
            }
        }, new IntentFilter("com.fennevan.MainService.OUT"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Every service still running is destroyed before the mail server stops.
        for (ServiceController<MainService> c : controllers)
            c.destroy();
        greenMail.stop();
    }

    private MainService start() {
        // create followed by onStartCommand with flags 0 and start id 1, the same order the system
        // uses.
        ServiceController<MainService> c = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        controllers.add(c);
        return c.get();
    }

    /** Restarts an armed alarm with the phone lying still. */
    private MainService armed() {
        prefs.edit().putBoolean("alarm_armed", true).commit();
        MainService service = start();
        move(0, 0, 9.8f);
        // The reading just sent, with only gravity on z at 9.8, is the still position; the tests
        // move away from it along x.
        pumpUntil(() -> prefs.getBoolean("alarm_armed", false), 3000);
        return service;
    }

    private void move(float x, float y, float z) {
        // The event is handed straight to the registered listeners on the test thread, so the
        // service sees it before move returns.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle runs everything queued on the main looper, so the receivers have handled the
        // broadcast by the time send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent health(int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_HEALTH, health);
    }

    /** Runs the main looper's tasks one by one until done holds or the real time is up. */
    static void pumpUntil(BooleanSupplier done, long millis) {
        // Example: with millis 3000 the loop stops after three real seconds even if done never
        // holds. Callers assert afterwards, so a timeout appears as a failed assertion.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the next queued task. The 1 ms sleep lets real time pass between checks, since
            // the service measures time itself.
            shadowOf(Looper.getMainLooper()).runOneTask();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private String mail(int count) throws Exception {
        // Mails are sent from EmailSender's background thread, so the looper keeps being pumped
        // for up to 10 s while waiting.
        pumpUntil(() -> greenMail.getReceivedMessages().length >= count, 10000);
        assertEquals(count, greenMail.getReceivedMessages().length);
        // Returns the newest mail's body with CRLF turned into LF, so assertions can use plain
        // line breaks.
        return ((String) greenMail.getReceivedMessages()[count - 1].getContent()).replace("\r\n", "\n");
    }

    @Test
    public void runsInTheForegroundWithANotificationThatOpensMain() {
        MainService service = start();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification id is fixed by the service; the test pins that exact value.
        assertEquals(9424, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Car Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.app_status), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Main.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Starting the service must leave it running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void incompleteOrGmailMailSettingsSwitchTheAlarmOffAndStop() {
        // Without a host the mail settings are incomplete. The service switches general_enabled
        // off, stops itself and broadcasts REFRESH_PREFERENCES.
        prefs.edit().remove("general_email_host").commit();
        MainService service = start();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("general_enabled", true));
        // The REFRESH_PREFERENCES broadcast arrives only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.contains("REFRESH_PREFERENCES"));

        // A gmail.com address written in mixed case is refused the same way, so the domain check
        // ignores case.
        prefs.edit().putBoolean("general_enabled", true).putString("general_email_host", "127.0.0.1")
                .putString("general_email", "owner@GMail.com").commit();
        assertTrue(shadowOf(start()).isStoppedBySelf());
        assertFalse(prefs.getBoolean("general_enabled", true));
    }

    @Test
    public void armsAfterTheCountDownAndStaysArmedAcrossARestart() {
        MainService service = start();
        // toggleAlarm starts the count-down. isAlarmActive is true at once, while ALARM_ARMED and
        // alarm_armed follow after the single step.
        service.toggleAlarm();
        assertTrue(service.isAlarmActive());
        pumpUntil(() -> seen.contains("ALARM_ARMED"), 3000);
        assertTrue(seen.contains("T1"));
        assertTrue(prefs.getBoolean("alarm_armed", false));

        // Destroying and starting again shows that the armed state is restored from alarm_armed in
        // the preferences.
        controllers.remove(0).destroy();
        seen.clear();
        MainService restarted = start();
        pumpUntil(() -> seen.contains("ALARM_ARMED"), 3000);
        assertTrue(restarted.isAlarmActive());
        assertTrue(prefs.getBoolean("alarm_armed", false));
    }

    @Test
    public void movementGivesThePreAlarmAndAfterASecondTheAlarm() {
        armed();
        // 0.4 on x is over the threshold but below twice it, so this first hit gives only the
        // pre-alarm.
        move(0.4f, 0, 9.8f);
        move(0, 0, 9.8f);
        // A condition that is never true just runs the looper for the given time.
        pumpUntil(() -> false, 300);
        assertTrue(seen.contains("Movement 53% over the threshold: pre-alarm."));
        assertFalse(prefs.getBoolean("alarm_alarmed", false));

        pumpUntil(() -> false, 1200);
        move(0.4f, 0, 9.8f);
        // alarm_alarmed is already set when move returns, before the alarm text has been
        // broadcast.
        assertTrue(prefs.getBoolean("alarm_alarmed", false));
        pumpUntil(() -> seen.contains("Movement 53% over the threshold: alarm!"), 1000);
        assertTrue(seen.contains("Movement 53% over the threshold: alarm!"));
    }

    @Test
    public void thresholdAndPercentage_belowNothingOverTwiceAnAlarmAtOnce() {
        armed();
        // 0.25 stays under the threshold, so no Movement message appears at all.
        move(0.25f, 0, 9.8f);
        move(0, 0, 9.8f);
        pumpUntil(() -> false, 200);
        assertFalse(seen.stream().anyMatch(s -> s != null && s.startsWith("Movement")));

        // 0.6 is 130% over, more than twice the threshold, so the pre-alarm is skipped and the
        // alarm comes at once.
        move(0.6f, 0, 9.8f);
        pumpUntil(() -> seen.contains("Movement 130% over the threshold: alarm!"), 1000);
        assertTrue(seen.contains("Movement 130% over the threshold: alarm!"));
        assertFalse(seen.stream().anyMatch(s -> s != null && s.endsWith("pre-alarm.")));
    }

    /**
     * Conscrypt is turned off for this test, so the JDK's TLS providers serve the default
     * SSLContext swapped in below.
     */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void alarmMailOverSslCarriesGpsAndCellLocationThenReArms() throws Exception {
        // The settings' default port 465 is SMTP over SSL; GreenMail's own certificate is trusted here only.
        greenMail.stop();
        // The fixed port 465 matches the port the service falls back to once general_email_port is
        // removed; EmailSender turns on SSL for that port.
        greenMail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        greenMail.start();
        greenMail.setUser("owner@example.com", "owner", "secret");
        // The default SSLContext is replaced by one that accepts any server certificate, and the
        // finally block below restores it after the mail.
        SSLContext trusting = SSLContext.getInstance("TLS"), original = SSLContext.getDefault();
        trusting.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) {}
            public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) {}
            public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLContext.setDefault(trusting);
        // general_gsm_location_enabled 1 adds the cell line to the mail. Removing the port makes
        // the service use its default port.
        prefs.edit().putString("general_gsm_location_enabled", "1").remove("general_email_port").commit();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The operator code 26201 is split into MCC 262 and MNC 01, which the mail shows as MNC 1.
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        MainService service = armed();
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 56 and cell id 1234 reappear in the mail's Cell line.
        cell.setLacAndCid(56, 1234);
        shadowOf(telephony).setCellLocation(cell);

        // The alarm starts a GPS request, and the fix simulated next is the one that ends up in
        // the mail.
        move(0.6f, 0, 9.8f);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        shadowOf(locations).simulateLocation(fix);

        String body;
        try {
            body = mail(1);
        } finally {
            SSLContext.setDefault(original);
        }
        assertTrue(body, body.startsWith("The car alarm was triggered: movement 130% over the threshold.\n"
                + "GPS location: https://maps.google.com/?q=52.5,13.4\nCell: id 1234, LAC 56, MNC 1, MCC 262\n"));
        assertEquals("Car alarm", greenMail.getReceivedMessages()[0].getSubject());
        // Afterwards the service clears alarm_alarmed and arms again; the test waits until both
        // flags show that state.
        pumpUntil(() -> !prefs.getBoolean("alarm_alarmed", true) && prefs.getBoolean("alarm_armed", false), 3000);
        assertTrue(service.isAlarmActive());
        assertTrue(prefs.getBoolean("alarm_armed", false));
    }

    @Test
    public void networkFixFeedsTheMailWhileTheGpsShotTimesOut() throws Exception {
        // Turns on the network and cell part of the alarm mail.
        prefs.edit().putString("general_gsm_location_enabled", "1").commit();
        armed();
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(48.1);
        network.setLongitude(11.6);
        // A network fix delivered before the alarm is kept and mailed while GPS supplies nothing.
        shadowOf(locations).simulateLocation(network);

        move(0.6f, 0, 9.8f);
        // Exactly one GPS listener exists while the alarm mail waits for a fix.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        String body = mail(1);
        assertTrue(body, body.contains("GPS location unavailable.\nNetwork location: https://maps.google.com/?q=48.1,11.6\n"));
        // Once the GPS attempt times out, its listener is removed again.
        pumpUntil(() -> shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 2000);
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void cdmaCellPositionIsMailedInDegrees() throws Exception {
        prefs.edit().putString("general_gsm_location_enabled", "1").commit();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("31000");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // With GPS off, the position in the mail has to come from the CDMA cell.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        armed();
        CdmaCellLocation cell = new CdmaCellLocation();
        // Base station latitude and longitude are in quarter arc seconds: 854342 / 14400 =
        // 59.3293… and 260188 / 14400 = 18.0686… degrees, the values the mail is expected to
        // carry.
        cell.setCellLocationData(7, 854342, 260188, 1, 2);
        shadowOf(telephony).setCellLocation(cell);

        move(0.6f, 0, 9.8f);
        String body = mail(1);
        assertTrue(body, body.contains("Network location: https://maps.google.com/?q=59.32930555555556,18.06861111111111\n"));
    }

    @Test
    public void destroyWhileTheAlarmMailIsPreparedStopsLocationAndDoesNotReArm() throws Exception {
        armed();
        move(0.6f, 0, 9.8f);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Destroying the service while the alarm mail waits for a location must remove both the
        // GPS and the network listener at once.
        controllers.remove(0).destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // The mail is still delivered after the service was destroyed.
        mail(1);
        pumpUntil(() -> false, 1500);
        // 1.5 s later no sensor listener remains, so the destroyed service did not arm again.
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    @Test
    public void gpsUpdatesGoOnWhileFixesComeAndNetworkNeedsThePermission() {
        // The tracker is built and driven directly, without a service.
        GpsTracker tracker = new GpsTracker(app, null, false);
        tracker.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Seventy fixes one simulated second apart keep the single GPS listener registered beyond
        // a minute of updates.
        for (int i = 0; i < 70; i++) {
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        tracker.cancelPolling();

        // With both location permissions denied, stop on a new network tracker must not throw and
        // must leave no network listener.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new NetworkLocationTracker(app, null).stop();
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void locationFreshness_aFixOlderThanAMinuteIsNotReported() throws Exception {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainService service = armed();
        LocationInfo stale = new LocationInfo();
        stale.provider = LocationInfo.Provider.GPS;
        stale.latitude = 1;
        stale.longitude = 2;
        stale.valid = true;
        // The fix is two minutes old, beyond the one-minute freshness limit, so the mail reports
        // the location as unavailable.
        stale.timestamp = System.currentTimeMillis() - 2 * 60 * 1000;
        // Passed straight to the service's GPS callback, as a tracker would deliver it.
        service.onGpsFix(stale);

        move(0.6f, 0, 9.8f);
        assertTrue(mail(1).contains("threshold.\nLocation unavailable.\n"));
    }

    @Test
    public void calibrationFromMainStoresThePeakAndArmingUsesIt() throws Exception {
        Field duration = MainService.class.getDeclaredField("calibrationDuration");
        duration.setAccessible(true);
        // 60 real seconds otherwise: the peak is sampled in second 2 only, and it ends in second 3.
        duration.setInt(null, 2);
        try {
            // Without a stored calibration, toggleAlarm refuses and broadcasts a message instead
            // of arming.
            prefs.edit().remove("calibration_value").commit();
            MainService service = start();
            service.toggleAlarm();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(seen.contains("Calibrate the sensor before arming."));
            // Binding routes to this service's binder, so Main talks to the same instance the test
            // holds.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MainService.class), service.onBind(null));
            Robolectric.buildActivity(Main.class).setup();
            // Main offers calibration in an AlertDialog once the service reports it as pending.
            pumpUntil(service::isCalibrationPending, 1000);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            // A still reading is delivered before the offer is accepted.
            move(0, 0, 9.8f);
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            pumpUntil(service::isCalibrating, 4000);
            // A movement of 0.2 on x during the sampled second; the peak is then stored as 2.
            move(0.2f, 0, 9.8f);
            // The outcome appears in a new dialog, which takes the offer's place as the latest
            // one.
            pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer, 3000);
            assertEquals(2f, prefs.getFloat("calibration_value", -1), 0);
            assertTrue(service.isCalibrated());
            assertEquals(app.getString(R.string.alarm_acc_adjustement_done),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            service.toggleAlarm();
            pumpUntil(() -> seen.contains("ALARM_ARMED"), 3000);
            // With the peak stored by calibration, 0.5 on x is 15% over the threshold, which gives
            // a pre-alarm.
            move(0.5f, 0, 9.8f);
            pumpUntil(() -> seen.contains("Movement 15% over the threshold: pre-alarm."), 1000);
            assertTrue(seen.contains("Movement 15% over the threshold: pre-alarm."));
        } finally {
            // The field is static, so it is set back to 60 for the other tests.
            duration.setInt(null, 60);
        }
    }

    @Test
    public void lowBatteryAndAHealthChangeAreMailed() throws Exception {
        start();
        // The first GOOD reading sets the baseline; only the change to OVERHEAT is mailed.
        send(health(BatteryManager.BATTERY_HEALTH_GOOD));
        send(health(BatteryManager.BATTERY_HEALTH_OVERHEAT));
        assertTrue(mail(1).startsWith("The phone's battery is overheating.\nDate and time: "));
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        assertTrue(mail(2).startsWith("The phone's battery is low.\nDate and time: "));
    }

    @Test
    public void batteryTransitions_onlyAChangeIntoABadStateAndLowWhenSwitchedOn() throws Exception {
        // Battery info is switched off here, so the low-battery broadcast is not mailed.
        prefs.edit().putString("general_battery_info_enabled", "0").commit();
        start();
        send(new Intent(Intent.ACTION_BATTERY_LOW));
        send(health(BatteryManager.BATTERY_HEALTH_DEAD));
        send(health(BatteryManager.BATTERY_HEALTH_DEAD));
        send(health(BatteryManager.BATTERY_HEALTH_GOOD));
        send(health(BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE));
        // Of all these broadcasts, only the change to OVER_VOLTAGE produces a mail, and mail(1)
        // also checks that no second mail arrived.
        assertTrue(mail(1).startsWith("The phone's battery is over voltage."));
    }

    @Test
    public void keepSilenceForcesTheRingerBackToSilent() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        start();
        // With these preferences, starting the service sets the ringer to silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The service answers this change broadcast by setting the ringer back to silent.
        send(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    /** Keeps the RFCOMM server socket the service opens, so the test can connect devices. */
    @Implements(BluetoothAdapter.class)
    public static class RecordingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * volatile because the thread that opens the socket may differ from the test thread that
         * polls it.
         */
        static volatile BluetoothServerSocket server;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // The socket is recorded and still returned, so the service works as it would without
            // the shadow.
            return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Test
    @Config(shadows = RecordingBluetoothAdapter.class)
    public void onlyTheChosenPhoneDisarmsAndItsLeavingArms() throws Exception {
        // The field is static, so it is cleared before the test.
        RecordingBluetoothAdapter.server = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Bluetooth proximity is switched on; allowed addresses are separated by |.
        prefs.edit().putBoolean("general_bluetooth_proximity_enabled", true)
                .putString("general_allowed_bluetooth", "00:11:22:33:44:55").commit();
        MainService service = armed();
        pumpUntil(() -> RecordingBluetoothAdapter.server != null, 3000);
        // The chosen phone is added in Settings; the service reloads when Main gets back.
        prefs.edit().putString("general_allowed_bluetooth", "00:11:22:33:44:55|AA:BB:CC:DD:EE:01").commit();
        service.loadPreferences();

        // A device not on the list gets its socket closed and does not disarm.
        BluetoothSocket stranger = shadowOf(RecordingBluetoothAdapter.server)
                .deviceConnected(ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"));
        BluetoothSocket chosen = shadowOf(RecordingBluetoothAdapter.server)
                .deviceConnected(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01"));
        // The connection of the listed phone disarms the alarm.
        pumpUntil(() -> !service.isAlarmActive(), 3000);
        assertFalse(service.isAlarmActive());
        assertFalse(stranger.isConnected());
        assertTrue(chosen.isConnected());
        // The same phone connecting a second time gets its new socket closed.
        BluetoothSocket again = shadowOf(RecordingBluetoothAdapter.server)
                .deviceConnected(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01"));
        // A second connection from the same phone has its new socket closed while the first one
        // stays open.
        pumpUntil(() -> !again.isConnected(), 3000);
        assertFalse(again.isConnected());
        assertTrue(chosen.isConnected());

        // The phone walks away: the next keep-alive byte, at most 10 s later, fails.
        shadowOf(chosen).getOutputStreamSink().close();
        // Closing the sink makes the service's next keep-alive write fail, after which it arms
        // again; the wait allows up to 15 s of real time.
        pumpUntil(() -> prefs.getBoolean("alarm_armed", false), 15000);
        assertTrue(service.isAlarmActive());

        // The adapter is switched off daily at midnight.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Read while the alarm is armed; the next scheduled alarm is the repeating daily one.
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, midnight.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(midnight.getTriggerAtMs());
        // The sum of hour and minute is 0 only when both are 0, so the alarm fires at midnight.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) + at.get(Calendar.MINUTE));
        // Firing the alarm delivers its broadcast; once the looper has run, the adapter has been
        // switched off.
        alarms.fireAlarm(midnight);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isEnabled());
    }
}
