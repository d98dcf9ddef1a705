/*
 * Drives the Settings preference screen under Robolectric the way a user would, and checks what
 * reaches the default shared preferences. setUp grants the permissions, switches a shadow
 * Bluetooth adapter on and pairs two phones, so every test opens Settings with a two-entry device
 * list. The helpers do four things: tap rows only when the list would accept the tap, pick rows in
 * open list dialogs, type into edit dialogs, and press buttons of the latest alert dialog. After
 * each of these they idle the main looper, so posted work and dialogs have run before the next
 * assertion.
 */
package com.fennevan.caralarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fennevan.common.preferences.MultiSelectListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The entry values of the allowed-device list come from a HashSet, so their order is not
     * fixed; index-based checks read the values back instead of assuming A comes first.
     */
    private static final String A = "00:11:22:33:44:AA", B = "00:11:22:33:44:BB";
    private Application app;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Main opens Settings only once these are granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Both phones must be bonded before open(), because the allowed-device list is read right
        // after Settings starts; a test that needs an empty set calls pair() with no devices.
        pair(device(A, "Phone A"), device(B, "Phone B"));
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void pair(BluetoothDevice... devices) {
        // Replaces the whole bonded set rather than adding to it, so pair() with no arguments
        // unpairs everything.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private static void idle() {
        // Runs everything queued on the main looper; without it, dialogs, broadcasts and other
        // work posted by a click would not be visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings with the intent Main starts it with. */
    private Settings open() {
        // setup() takes the activity through create, start and resume, so the preference list and
        // its adapter exist when the helpers search it.
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class)).setup().get();
        idle();
        return settings;
    }

    /** Taps the preference's row as the list does: a row that is not selectable takes no tap. */
    private static boolean tap(Settings settings, String key) {
        // Rows are matched by identity with the Preference object, so the index found is the
        // adapter position that performItemClick expects.
        ListAdapter rows = settings.getListView().getAdapter();
        int i = 0;
        while (rows.getItem(i) != settings.findPreference(key))
            i++;
        // A row that reports not enabled, such as the rows the tests expect to be locked while the
        // main switch is off, is left untouched; the false result is how tests see that gating.
        if (rows.isEnabled(i)) {
            settings.getListView().performItemClick(null, i, i);
            idle();
        }
        // Read again after the click, so the result reports whether the row is enabled now, not
        // before the tap.
        return rows.isEnabled(i);
    }

    private static AlertDialog dialogOf(Settings settings, String key) {
        // Gives null when the preference has no dialog showing, which tests use to tell that a
        // pick closed it or that a tap opened none.
        return (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
    }

    /** Taps a row of the preference's open list dialog. */
    private static void tapRow(Settings settings, String key, int row) {
        ((ListView) dialogOf(settings, key).findViewById(android.R.id.list)).performItemClick(null, row, row);
        idle();
    }

    /** Types into an EditTextPreference's dialog and presses OK. */
    private static void enter(Settings settings, String key, String text) {
        // Asserting the tap first keeps text from being typed into a preference whose dialog never
        // opened.
        assertTrue(tap(settings, key));
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        // The positive button closes the dialog as a confirmed edit, so the text goes through the
        // screen's change handling, which may refuse it and show an error dialog instead of
        // storing it.
        dialogOf(settings, key).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void press(int button) {
        // Acts on whichever alert dialog was shown last, so it must follow the tap that opened the
        // intended dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String text(int id) { return app.getString(id); }

    private static String summary(Settings settings, String key) {
        // String.valueOf turns a null summary into the text "null" rather than throwing, so a
        // missing summary fails the comparison instead of crashing the test.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    @Test
    public void listsOptionsSwitchGatesThemAndListDialogsSave() {
        Settings settings = open();
        // Default summaries before anything is changed; each pair is a key and the text its row
        // must show.
        String[][] shown = {{"general_gsm_location_enabled", "Off"}, {"general_battery_info_enabled", "On"},
                {"general_email_port", "465"}, {"general_email_auth", "On"}, {"general_email_starttls", "Off"},
                {"general_send_freq", "At once"}, {"general_arm_delay", "10 seconds"}, {"general_sensitivity", "Medium"}};
        for (String[] option : shown)
            assertEquals(option[0], option[1], summary(settings, option[0]));
        // Pins the number of rows the list adapter reports, so adding or removing a row of the
        // screen fails here.
        assertEquals(16, settings.getListView().getAdapter().getCount());

        // While the main switch is off, these rows refuse taps.
        for (String locked : new String[] {"general_arm_delay", "general_bluetooth_proximity_enabled", "general_keep_silence_enabled"})
            assertFalse(locked, tap(settings, locked));
        // Turning the main switch on unlocks the dependent rows.
        assertTrue(tap(settings, "settings_general_enabled"));
        assertTrue(tap(settings, "general_arm_delay"));
        // Row 1 of the arm-delay list stores the entry value 30, and the single pick closes the
        // dialog, so getDialog then gives null.
        tapRow(settings, "general_arm_delay", 1);
        assertNull(dialogOf(settings, "general_arm_delay"));
        assertEquals("30", prefs.getString("general_arm_delay", null));
        assertEquals("30 seconds", summary(settings, "general_arm_delay"));

        assertTrue(tap(settings, "general_allowed_bluetooth"));
        MultiSelectListPreference allowed = (MultiSelectListPreference) settings.findPreference("general_allowed_bluetooth");
        // Rows are tapped in the order 1 then 0, yet the stored text joins the values in entry
        // order with a bar, so the stored order follows the list, not the taps.
        tapRow(settings, "general_allowed_bluetooth", 1);
        tapRow(settings, "general_allowed_bluetooth", 0);
        // Cancelling still keeps the checked rows: the stored value is read after a cancel, with
        // no OK pressed.
        dialogOf(settings, "general_allowed_bluetooth").cancel();
        idle();
        String stored = prefs.getString("general_allowed_bluetooth", null);
        assertEquals(allowed.getEntryValues()[0] + "|" + allowed.getEntryValues()[1], stored);
        assertEquals(allowed.getEntries()[0] + "|" + allowed.getEntries()[1], summary(settings, "general_allowed_bluetooth"));

        // A second tap switches the main switch off again and relocks the email row.
        assertTrue(tap(settings, "settings_general_enabled"));
        assertFalse(tap(settings, "general_email"));
    }

    @Test
    public void refusesGmailAndEmptyMasksPasswordAndBackValidates() {
        Settings settings = open();
        tap(settings, "settings_general_enabled");
        // A gmail address is refused with an error dialog and nothing is stored, so the key stays
        // absent.
        enter(settings, "general_email", "me@gmail.com");
        assertEquals(text(R.string.pref_email_address_wrong), message());
        assertNull(prefs.getString("general_email", null));
        enter(settings, "general_email", "me@example.com");
        // An empty entry is not stored over an accepted address; the earlier address remains in
        // both the preference and the summary.
        enter(settings, "general_email", "");
        assertEquals("me@example.com", prefs.getString("general_email", null));
        assertEquals("me@example.com", summary(settings, "general_email"));

        enter(settings, "general_email_password", "secret");
        assertEquals("secret", prefs.getString("general_email_password", null));
        // The six-letter password shows as fifteen asterisks, so the summary does not give away
        // its length.
        assertEquals("***************", summary(settings, "general_email_password"));

        // Username is checked right after the stored address, so its error comes first even though
        // the host is also empty; the screen stays open.
        settings.onBackPressed();
        assertEquals(text(R.string.pref_email_username_empty), message());
        assertFalse(settings.isFinishing());
        enter(settings, "general_email_username", "me");
        enter(settings, "general_email_host", "localhost");
        settings.onBackPressed();
        // With address, username, password and host all set, back finishes the screen and stores
        // the main switch as on under general_enabled, a different key from the switch row's
        // settings_general_enabled.
        assertTrue(settings.isFinishing());
        assertTrue(prefs.getBoolean("general_enabled", false));
    }

    private static void adapterState(int state) {
        // Both steps are needed: the broadcast is what Settings reacts to, and the shadow state is
        // what the adapter reports when it is asked afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void bluetoothListFollowsAdapterAndProximityLinksClientApp() {
        Settings settings = open();
        tap(settings, "settings_general_enabled");
        MultiSelectListPreference allowed = (MultiSelectListPreference) settings.findPreference("general_allowed_bluetooth");
        // Compared as sets because the entries are built from the HashSet of bonded devices, whose
        // iteration order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(A, B)), new HashSet<>(Arrays.asList(allowed.getEntryValues())));
        assertEquals(new HashSet<>(Arrays.asList("Phone A", "Phone B")), new HashSet<>(Arrays.asList(allowed.getEntries())));

        // Switching the adapter off and then unpairing both phones lets the next steps show that
        // an off adapter does not rebuild the list.
        adapterState(BluetoothAdapter.STATE_OFF);
        pair();
        tap(settings, "general_allowed_bluetooth");
        // With the adapter off, the tap opens no dialog, shows the unavailable message and leaves
        // the two old entries in place.
        assertNull(dialogOf(settings, "general_allowed_bluetooth"));
        assertEquals(text(R.string.pref_bluetooth_unavailable), message());
        assertEquals(2, allowed.getEntries().length);

        adapterState(BluetoothAdapter.STATE_ON);
        // Switching on rebuilds the list from the now-empty bonded set, leaving one placeholder
        // entry whose value is -1, and the dialog opens again.
        assertArrayEquals(new CharSequence[] {"No paired devices"}, allowed.getEntries());
        assertArrayEquals(new CharSequence[] {"-1"}, allowed.getEntryValues());
        tap(settings, "general_allowed_bluetooth");
        assertNotNull(dialogOf(settings, "general_allowed_bluetooth"));

        tap(settings, "general_bluetooth_proximity_enabled");
        // Turning proximity on shows an info dialog; its OK button opens the store page of the
        // client app, and the switch stays on.
        assertEquals(text(R.string.pref_allowed_bluetooth_info), message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals("market://details?id=com.fennevan.caralarmclient", store.getDataString());
        assertTrue(prefs.getBoolean("general_bluetooth_proximity_enabled", false));
    }

    @Test
    public void keepSilenceNeedsPolicyAccessAndGsmLocationInforms() {
        // Stored as on before opening; with no notification policy access granted, opening
        // Settings clears both the checkbox and the stored value.
        prefs.edit().putBoolean("general_keep_silence_enabled", true).commit();
        Settings settings = open();
        CheckBoxPreference silence = (CheckBoxPreference) settings.findPreference("general_keep_silence_enabled");
        assertFalse(silence.isChecked());
        assertFalse(prefs.getBoolean("general_keep_silence_enabled", true));

        tap(settings, "settings_general_enabled");
        tap(settings, "general_keep_silence_enabled");
        assertEquals(text(R.string.pref_keep_silence_info), message());
        // Declining the info dialog leaves the box unchecked and starts no activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(silence.isChecked());
        assertNull(shadowOf(settings).getNextStartedActivity());

        tap(settings, "general_keep_silence_enabled");
        // Accepting opens the system page for notification policy access; once access is granted
        // and the result comes back, the box is checked and the value stored.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent access = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", access.getAction());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // Settings.RESULT_OK is the constant inherited from Activity, and the result is delivered
        // for the intent the screen started, as on a return from that page.
        shadowOf(settings).receiveResult(access, Settings.RESULT_OK, null);
        assertTrue(silence.isChecked());
        assertTrue(prefs.getBoolean("general_keep_silence_enabled", false));

        tap(settings, "general_gsm_location_enabled");
        // Picking row 1 stores the value 1 and shows the GSM location info message.
        tapRow(settings, "general_gsm_location_enabled", 1);
        assertEquals(text(R.string.pref_gsm_location_info), message());
        assertEquals("1", prefs.getString("general_gsm_location_enabled", null));
    }

    @Test
    public void parseAndJoinValues() {
        // Null and empty input both give no values, and a trailing bar adds no empty value.
        assertEquals(0, MultiSelectListPreference.parseValues(null).length);
        assertEquals(0, MultiSelectListPreference.parseValues("").length);
        assertArrayEquals(new String[] {"a", "b"}, MultiSelectListPreference.parseValues("a|b|"));
        // Joining nothing gives the empty string, and a join followed by a parse gives back the
        // same addresses in the same order.
        assertEquals("", MultiSelectListPreference.joinValues());
        assertEquals(A + "|" + B, MultiSelectListPreference.joinValues(A, B));
        assertArrayEquals(new String[] {A, B},
                MultiSelectListPreference.parseValues(MultiSelectListPreference.joinValues(A, B)));

        // Entries set before their values; a styled entry is no String.
        MultiSelectListPreference list = new MultiSelectListPreference(app, null);
        // A SpannedString is a CharSequence but not a String, so the comparison goes through
        // toString.
        list.setEntries(new CharSequence[] {new SpannedString("Phone A")});
        list.setEntryValues(new CharSequence[] {A});
        list.setValue(A);
        assertEquals("Phone A", list.getSelectedEntries()[0].toString());
    }

    @Test
    public void dialogsCheckTheStoredValues() {
        // The stored list names B plus a value that no paired device has; the send frequency is
        // stored as 300.
        prefs.edit().putString("general_allowed_bluetooth", B + "|gone").putString("general_send_freq", "300").commit();
        Settings settings = open();
        // The unknown value is left out of the summary, which shows only Phone B.
        assertEquals("Phone B", summary(settings, "general_allowed_bluetooth"));
        tap(settings, "settings_general_enabled");
        tap(settings, "general_allowed_bluetooth");
        MultiSelectListPreference allowed = (MultiSelectListPreference) settings.findPreference("general_allowed_bluetooth");
        ListView rows = dialogOf(settings, "general_allowed_bluetooth").findViewById(android.R.id.list);
        // Only the row whose value is B is checked; the loop reads the entry values instead of
        // assuming B is row 1.
        for (int i = 0; i < 2; i++)
            assertEquals(B.equals(allowed.getEntryValues()[i]), rows.isItemChecked(i));
        dialogOf(settings, "general_allowed_bluetooth").cancel();
        idle();
        // Cancelling rewrites the stored list from the checked rows, so the unknown value is
        // dropped.
        assertEquals(B, prefs.getString("general_allowed_bluetooth", null));

        tap(settings, "general_send_freq");
        rows = dialogOf(settings, "general_send_freq").findViewById(android.R.id.list);
        // The stored 300 must select position 2 of the send-frequency list.
        assertEquals(2, rows.getCheckedItemPosition());
    }

    @Test
    public void backChecksFieldsInOrderOnlyWhileSwitchedOn() {
        Settings settings = open();
        // With the main switch off, back finishes at once without checking the email fields and
        // stores the switch as off.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertFalse(prefs.getBoolean("general_enabled", true));

        settings = open();
        tap(settings, "settings_general_enabled");
        // Fields in the order back checks them, each paired with the error it shows while that
        // field is the first empty one.
        String[][] order = {{"general_email", "me@example.com"}, {"general_email_username", "me"},
                {"general_email_password", "pw"}, {"general_email_host", "localhost"}};
        int[] errors = {R.string.pref_email_empty, R.string.pref_email_username_empty,
                R.string.pref_email_password_empty, R.string.pref_email_host_empty};
        for (int i = 0; i < order.length; i++) {
            settings.onBackPressed();
            assertEquals(text(errors[i]), message());
            assertFalse(settings.isFinishing());
            // Written straight to the preferences rather than through the dialogs, so back must
            // read the stored values.
            prefs.edit().putString(order[i][0], order[i][1]).commit();
        }
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Only once all four fields are set does back finish and store the switch as on.
        assertTrue(prefs.getBoolean("general_enabled", false));
    }
}
