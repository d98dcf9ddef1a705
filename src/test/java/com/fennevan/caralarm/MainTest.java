/*
 * Drives the Main activity under Robolectric and checks what it does in response to seeded shared
 * preferences, granted permissions, menu clicks and results returned from started activities. It
 * reads the effects through the latest AlertDialog, recorded intents and services, views, and
 * logcat lines under given tags. The service(...) helper builds a real MainService and registers
 * its binder, so Main's bind reaches that instance. idle() drains the main looper so that posted
 * work runs before each assertion. BillingManager and FeatureManager keep static flags that
 * outlive a test, so tearDown puts them back after every test.
 */
package com.fennevan.caralarm;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import billing.BillingManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import sdk.FeatureManager;

/** The main screen as the app joins it, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The order matters: the request check compares lists in this order, and results(...) sizes
     * its arrays from this length.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file that Main reads; tests write to it with commit() so each value
     * is stored before the activity launches.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Restores the static flags that some tests change, so a premium state or disabled reporting
     * cannot leak into later tests.
     */
    @After
    public void tearDown() {
        BillingManager.setPremium(false);
        FeatureManager.setReportingEnabled(true);
    }

    /**
     * With permissions granted and no first_config stored, the first launch shows a two-line
     * status in the custom font, sizes the inner layout to the screen width, and opens Settings
     * from the first-run dialog.
     */
    @Test
    public void launchShowsFirstRunDialogHintsFontAndFittedLayout() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        TextView status = main.findViewById(R.id.lbNotification);
        assertEquals(s(R.string.service_disabled) + "\n" + s(R.string.go_to_menu), status.getText().toString());
        // The typeface is checked through its shadow's font description, whose family name is the
        // asset path it was loaded from.
        assertEquals("fonts/custom.ttf", ((ShadowLegacyTypeface) Shadow.extract(status.getTypeface()))
                .getFontDescription().getFamilyName());
        View inner = main.findViewById(R.id.innerLayout);
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, inner.getLayoutParams().width);
        // Switching to landscape and delivering the configuration change checks that the inner
        // width is fitted again, not left at the portrait value.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals(main.getResources().getDisplayMetrics().widthPixels, inner.getLayoutParams().width);

        assertEquals(s(R.string.config_message), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The default is true, so reading false proves that confirming the dialog wrote the flag.
        assertFalse(prefs.getBoolean("first_config", true));
    }

    /**
     * Without granted permissions, opening settings first requests them; a denial leads to the app
     * details screen, and a later grant opens Settings.
     */
    @Test
    public void permissionDenialOffersAppDetailsAndGrantOpensSettings() {
        configured();
        Main main = launch();
        assertTrue(text(main, R.id.lbNotification).endsWith(s(R.string.permissions_needed)));
        shadowOf(main).clickMenuItem(R.id.settings);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // answer delivers the denial for all three permissions, so Main takes the denied path.
        answer(main, PERMISSION_DENIED);
        assertEquals(s(R.string.permissions_denied), message());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details intent carries a package URI built from the app's own package name.
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(main).clickMenuItem(R.id.settings);
        // The left argument is evaluated before the assignment, so this compares the old request
        // with the new one and proves a fresh request was made.
        assertNotSame(request, request = shadowOf(main).getLastRequestedPermission());
        answer(main, PERMISSION_GRANTED);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A calibrated, enabled service is started and bound at launch, and the count-down and armed
     * state that the service reports reach the screen.
     */
    @Test
    public void monitoringStartsBindsAndShowsTheServiceBroadcasts() {
        MainService service = service(true);
        Main main = launch();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(s(R.string.alarm_disarmed), text(main, R.id.lbNotification));
        service.toggleAlarm();
        TextView countDown = main.findViewById(R.id.lbCountDown);
        MainServiceTest.pumpUntil(() -> countDown.getVisibility() == View.VISIBLE, 10000);
        // The expected text puts 1 in place of {0}, matching the arm delay of "1" that service()
        // seeds.
        assertEquals(s(R.string.count_down_timer).replace("{0}", "1"), countDown.getText().toString());
        MainServiceTest.pumpUntil(() -> s(R.string.alarm_armed).equals(text(main, R.id.lbNotification)), 10000);
        // Extra idling after the armed text appears lets any remaining posted updates run before
        // the count-down and icon are checked.
        idle();
        assertEquals(s(R.string.alarm_armed), text(main, R.id.lbNotification));
        assertEquals(View.GONE, countDown.getVisibility());
        assertEquals(R.drawable.lock, icon(main));
    }

    /**
     * With an uncalibrated service, Main offers calibration at launch and again on each action
     * press. After calibration is supplied, the first press shows an interstitial, and later
     * presses arm and disarm.
     */
    @Test
    public void actionButtonOffersCalibrationThenArmsAfterTheDueAdAndDisarms() {
        MainService service = service(false);
        Main main = launch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.config_message_calibration_on_demand), message());
        offer.cancel();
        idle();
        View action = main.findViewById(R.id.btnAction);
        action.performClick();
        // A different dialog instance proves the action press raised a new offer rather than
        // leaving the cancelled one.
        assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(s(R.string.config_message_calibration_on_demand), message());

        prefs.edit().putFloat("calibration_value", 1f).commit();
        // Writing calibration_value and reloading makes the service calibrated without running a
        // calibration.
        service.loadPreferences();
        action.performClick();
        idle();
        // This press only shows the interstitial (one DefaultAdManager line) and leaves the alarm
        // disarmed; arming needs the next press.
        assertEquals(1, logs("DefaultAdManager").size());
        assertFalse(service.isAlarmActive());
        action.performClick();
        assertTrue(service.isAlarmActive());
        assertEquals(R.drawable.lock, icon(main));
        action.performClick();
        assertFalse(service.isAlarmActive());
        assertEquals(R.drawable.unlock, icon(main));
    }

    /**
     * Calibration started from the menu runs to its end, Main then shows the adjustment error
     * dialog, and the service is no longer calibrating.
     */
    @Test
    public void calibrationFromTheMenuEndsWithTheResultDialog() {
        MainService service = service(true);
        Main main = launch();
        // The short duration lets calibration finish within the pump limit; finally writes 60 back
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(MainService.class, "calibrationDuration", 2);
        try {
            shadowOf(main).clickMenuItem(R.id.calibration);
            assertEquals(s(R.string.config_message_calibration_on_demand), message());
            click(DialogInterface.BUTTON_POSITIVE);
            MainServiceTest.pumpUntil(() -> s(R.string.alarm_acc_adjustement_error).equals(message()), 10000);
            assertEquals(s(R.string.alarm_acc_adjustement_error), message());
            assertFalse(service.isCalibrating());
        } finally {
            ReflectionHelpers.setStaticField(MainService.class, "calibrationDuration", 60);
        }
    }

    /**
     * Coming back from Settings with OK disarms an armed alarm and says so. Otherwise it shows the
     * plain restart message, and the service reloads its preferences in both cases.
     */
    @Test
    public void returnFromSettingsDisarmsOrSaysTheSettingsApplyAndReloadsTheService() {
        MainService service = service(true);
        Main main = launch();
        service.toggleAlarm();
        returnFromSettings(main);
        assertFalse(service.isAlarmActive());
        assertEquals(s(R.string.preferences_armed_restart), message());

        prefs.edit().remove("calibration_value").commit();
        returnFromSettings(main);
        assertEquals(s(R.string.preferences_restart), message());
        // The removed calibration_value shows up as uncalibrated, which proves the service reread
        // the preferences.
        assertFalse(service.isCalibrated());
    }

    /**
     * The share button and the share menu item each start a chooser for the share text. A
     * cancelled result is logged as failed and an OK result as success.
     */
    @Test
    public void shareOffersTheLinkAndLogsTheResult() {
        configured();
        Main main = launch();
        main.findViewById(R.id.social).performClick();
        shadowOf(main).clickMenuItem(R.id.share);
        // shareUrl is held as a char array, so String.valueOf turns it into the text that the send
        // intent should carry.
        String link = String.valueOf((char[]) ReflectionHelpers.getStaticField(Main.class, "shareUrl"));
        // Each pass takes one of the two recorded starts, first answering with CANCELED and then
        // with OK.
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            ShadowActivity.IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(64207, share.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
            Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
            shadowOf(main).receiveResult(share.intent, resultCode, null);
        }
        // subList(1, 5) skips the first AnalyticsTracker line and compares entries 1 through 4 in
        // logging order.
        assertEquals(Arrays.asList("event: MainActivity / Button Share Click", "event: MainActivity / Menu Share Click",
                "event: MainActivity / Share - Failed", "event: MainActivity / Share - Success"),
                logs("AnalyticsTracker").subList(1, 5));
    }

    /**
     * The exit dialog's first item finishes with result 0 and leaves the service running. Its
     * second item finishes with result 1 and stops the service.
     */
    @Test
    public void exitKeepsOrStopsTheService() {
        service(true);
        Main main = launch();
        main.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(main.isFinishing());
        assertEquals(0, shadowOf(main).getResultCode());
        // No stopped service is recorded, so choosing item 0 left MainService running.
        assertNull(shadowOf(app).getNextStoppedService());

        main = launch();
        shadowOf(main).clickMenuItem(R.id.exit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(main).getResultCode());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * About is started for a result and shows its title and version. Returning from it shows one
     * interstitial.
     */
    @Test
    public void aboutShowsNameAndVersionAndItsReturnShowsTheDueInterstitial() {
        configured();
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.about);
        ShadowActivity.IntentForResult about = shadowOf(main).getNextStartedActivityForResult();
        // Building About from the recorded intent checks the screen exactly as Main launched it.
        About screen = Robolectric.buildActivity(About.class, about.intent).setup().get();
        assertEquals(s(R.string.about), screen.getTitle().toString());
        assertEquals(s(R.string.version, "1.0"), text(screen, R.id.lbVersion));
        shadowOf(main).receiveResult(about.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, logs("DefaultAdManager").size());
    }

    /**
     * Without a completed purchase, Buy shows a dialog and logs a failure. Turning premium on
     * while Main is running hides the menu item and the banner without a relaunch.
     */
    @Test
    public void buyPremiumIsAnsweredUnpaidAndPremiumHidesItemAndAds() {
        configured();
        Main main = launch();
        View banner = ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0);
        shadowOf(main).clickMenuItem(R.id.buy_premium);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(logs("AnalyticsTracker").contains("event: MainActivity / Buy - Failed"));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.buy_premium).isVisible());

        BillingManager.setPremium(true);
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.buy_premium).isVisible());
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Revoking consent stops MainService, finishes with result 1 and turns reporting off; tearDown
     * turns it back on.
     */
    @Test
    public void revokingConsentStopsMonitoringAndCloses() {
        service(true);
        Main main = launch();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.consent).isVisible());
        shadowOf(main).clickMenuItem(R.id.consent);
        ShadowAlertDialog revoke = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(s(R.string.privacy), revoke.getTitle().toString());
        assertEquals(s(R.string.consent_revoke_info), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf(main).getResultCode());
        assertFalse(FeatureManager.isReportingEnabled());
    }

    /**
     * The first due prompt asks for a rating and also mentions the client app, and its neutral
     * button opens the app's listing. Once the date is due again, only the client prompt appears,
     * and its positive button opens the client listing.
     */
    @Test
    public void ratePromptButtonsOpenTheStoreListings() {
        service(true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        restart(controller);
        assertEquals(s(R.string.rate_application) + s(R.string.also_consider_client), message());
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.fennevan.caralarm", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // Writing 0 makes the prompt due again on the next restart.
        prefs.edit().putLong("rateAndClientNotifyDate", 0).commit();
        restart(controller);
        assertEquals(s(R.string.consider_client), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.fennevan.caralarmclient", shadowOf(controller.get()).getNextStartedActivity().getDataString());
    }

    /**
     * A stored allowed list is removed together with general_enabled, and the matching update
     * message is shown. Returning OK from the screen it opens leaves update_message at 0; the
     * default of -1 tells an absent key apart from 0.
     */
    @Test
    public void oldAllowedListIsMigratedWithItsUpdateMessage() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        prefs.edit().putBoolean("first_config", false).putBoolean("general_enabled", true)
                .putString("general_allowed_list", "+100").commit();
        Main main = launch();
        assertFalse(prefs.contains("general_enabled") || prefs.contains("general_allowed_list"));
        assertEquals(s(R.string.update_message_remove_sms), message());
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(0, prefs.getInt("update_message", -1));
    }

    /**
     * One banner child is placed and visible. Two returns from About within the interval give one
     * interstitial, and backdating the last showing makes the third return show another.
     */
    @Test
    public void bannerIsPlacedAndInterstitialsComeAtMostEverySixMinutes() {
        configured();
        Main main = launch();
        ViewGroup adView = main.findViewById(R.id.adView);
        assertEquals(1, adView.getChildCount());
        assertEquals(View.VISIBLE, adView.getChildAt(0).getVisibility());
        returnFromAbout(main);
        returnFromAbout(main);
        assertEquals(1, logs("DefaultAdManager").size());
        // Backdating by 6 × 60 × 1000 + 1 ms gives an elapsed 360001 ms, just past the six-minute
        // interval.
        ReflectionHelpers.setField(main, "lastAdShownMillis", System.currentTimeMillis() - 6 * 60 * 1000 - 1);
        returnFromAbout(main);
        assertEquals(2, logs("DefaultAdManager").size());
    }

    /**
     * Premium is set before launch, so the banner starts hidden, the Buy item is hidden, and a
     * return from About logs no interstitial.
     */
    @Test
    public void premiumGetsNeitherBannerNorInterstitial() {
        configured();
        BillingManager.setPremium(true);
        Main main = launch();
        assertEquals(View.GONE, ((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0).getVisibility());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.buy_premium).isVisible());
        returnFromAbout(main);
        assertTrue(logs("DefaultAdManager").isEmpty());
    }

    /**
     * A date one hour ahead gives no prompt. A date of 0 shows the prompt and stores a date 48
     * hours ahead. Once both the rating and the client visit are recorded, even a due date gives
     * no prompt.
     */
    @Test
    public void ratePromptComesEvery48HoursAndNotOnceBothAreVisited() {
        service(true);
        prefs.edit().putLong("rateAndClientNotifyDate", System.currentTimeMillis() + 3600 * 1000L).commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        restart(controller);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putLong("rateAndClientNotifyDate", 0).commit();
        restart(controller);
        long next = prefs.getLong("rateAndClientNotifyDate", 0) - System.currentTimeMillis();
        // Accepts a next date within 5000 ms below 172800000 ms, which allows for the time between
        // the write in Main and this read.
        assertTrue(next > 48 * 3600 * 1000L - 5000 && next <= 48 * 3600 * 1000L);
        // Clears the recorded dialogs so the last check only sees a prompt raised by the final
        // restart.
        ShadowAlertDialog.reset();

        prefs.edit().putBoolean("wasRated", true).putBoolean("wasClientAppVisited", true)
                .putLong("rateAndClientNotifyDate", 0).commit();
        restart(controller);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A Gmail address, matched despite mixed case, has both it and its password removed, with
     * update_message 2. When an allowed list is present, the address stays and update_message is
     * 1. Another domain stays as it is, and no update_message is written.
     */
    @Test
    public void gmailAddressIsMigratedAndAnAllowedListWinsOverIt() {
        prefs.edit().putBoolean("first_config", false).putString("general_email", "Me@GMail.com")
                .putString("general_email_password", "p").commit();
        launch();
        assertFalse(prefs.contains("general_email") || prefs.contains("general_email_password"));
        assertEquals(2, prefs.getInt("update_message", 0));
        assertEquals(s(R.string.update_message_remove_less_secure_apps), message());

        prefs.edit().putString("general_email", "me@gmail.com").putString("general_allowed_list", "+100").commit();
        launch();
        assertEquals("me@gmail.com", prefs.getString("general_email", null));
        assertEquals(1, prefs.getInt("update_message", 0));

        prefs.edit().clear().putBoolean("first_config", false).putString("general_email", "me@example.org").commit();
        launch();
        assertEquals("me@example.org", prefs.getString("general_email", null));
        assertFalse(prefs.contains("update_message"));
    }

    /**
     * A result with a different request code is ignored, and a single denial among grants still
     * counts as a denial.
     */
    @Test
    public void anySingleDenialCountsAndOtherRequestCodesAreIgnored() {
        configured();
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.settings);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(code + 1, PERMISSIONS, results(PERMISSION_GRANTED));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        main.onRequestPermissionsResult(code, PERMISSIONS,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals(s(R.string.permissions_denied), message());
        // Asked again while that request is still open, Android answers at once with no results.
        shadowOf(main).clickMenuItem(R.id.settings);
        assertTrue(text(main, R.id.lbNotification).endsWith(s(R.string.permissions_needed)));
    }

    /**
     * Seeds a configured, enabled setup with an arm delay of "1", and calibration_value only when
     * calibrated is true. The service is created directly and its binder is registered, so Main
     * binds to this instance.
     */
    private MainService service(boolean calibrated) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("first_config", false)
                .putBoolean("general_enabled", true).putString("general_email", "alarm@example.org")
                .putString("general_email_username", "alarm").putString("general_email_host", "localhost")
                .putString("general_arm_delay", "1");
        if (calibrated)
            editor.putFloat("calibration_value", 1f);
        editor.commit();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
        return service;
    }

    /**
     * Only skips the first-run dialog; no permissions are granted, so Main reports that
     * permissions are needed.
     */
    private void configured() {
        prefs.edit().putBoolean("first_config", false).commit();
    }

    /**
     * setup() runs create, start and resume, and idle() then runs whatever Main posted while
     * starting.
     */
    private Main launch() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /**
     * Takes the existing activity through stop and restart to resumed, so its return path runs
     * without building a new instance.
     */
    private void restart(ActivityController<Main> controller) {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /**
     * Takes the recorded About start from the queue and answers it with CANCELED, so each call
     * adds one return.
     */
    private void returnFromAbout(Main main) {
        shadowOf(main).clickMenuItem(R.id.about);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
    }

    /**
     * Answers the recorded Settings start with OK, which is the case that makes Main reload and
     * show its restart messages.
     */
    private void returnFromSettings(Main main) {
        shadowOf(main).clickMenuItem(R.id.settings);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null while no dialog exists, so pumpUntil predicates can call it before any dialog
     * has appeared.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Idles after the click so that work posted by the button handler has run before the caller
     * asserts.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Returns the resource id the action button's drawable was created from, which tests compare
     * with lock and unlock.
     */
    private static int icon(Main main) {
        return shadowOf(((ImageView) main.findViewById(R.id.btnAction)).getDrawable()).getCreatedFromResId();
    }

    /** Answers the permission request that Main has just made, as Android does. */
    private static void answer(Main main, int result) {
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results(result)));
    }

    /**
     * For example, GRANTED gives three GRANTED entries, one for each permission in PERMISSIONS.
     */
    private static int[] results(int result) {
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, result);
        return results;
    }

    /**
     * Keeps only the message text, in logging order, so tests can count entries or compare them
     * with plain strings.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList());
    }

    /**
     * With no args this is the plain resource string; with args, they fill the string's format
     * slots.
     */
    private String s(int id, Object... args) {
        return app.getString(id, args);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
