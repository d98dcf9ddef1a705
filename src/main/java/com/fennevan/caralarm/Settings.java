/*
 * Builds a settings screen from a preference resource and keeps each preference's summary in step
 * with its stored value through one shared change listener. After the activity has posted its
 * creation, initPreferences loads the preferences and collects the ones a master checkbox makes
 * selectable or greys out. While the screen is open, a registered broadcast receiver and a
 * Bluetooth manager keep the allowed-device list current. Notification-policy access for the
 * keep-silence option is requested through a dialog and checked again on return. Pressing back
 * validates the e-mail fields, then copies the master checkbox under the key that initPreferences
 * reads next time.
 */
package com.fennevan.caralarm;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fennevan.common.preferences.MultiSelectListPreference;

import java.util.ArrayList;
import java.util.Hashtable;

import app.bluetooth.BluetoothServerManager;
import layout.LayoutHelper;

public class Settings extends PreferenceActivity
{
    private LayoutHelper layoutHelper;

    private BluetoothServerManager bluetoothHelper;

    private BroadcastReceiver stateReceiver;

    private MultiSelectListPreference allowedBluetooth;

    /**
     * Preferences that the master checkbox makes selectable or not as a group; initPreferences
     * fills this list once and then binds a summary for each entry.
     */
    private ArrayList<Preference> selectablePreferences = new ArrayList<Preference>();

    /**
     * Set to this activity in onPostCreate just before initPreferences, because the Bluetooth
     * click listener, the notification-manager lookups and onActivityResult all read it.
     */
    private Context context;

    /**
     * Static, so the static bindSummary and showMessage can use it; it returns false to reject a
     * new value, and the summary then stays as it was.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener()
    {
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            String stringValue = value.toString();
            
            if (preference instanceof MultiSelectListPreference)
            {
                MultiSelectListPreference list = (MultiSelectListPreference)preference;
                // If joining the selected entries throws, control falls through to the end and the
                // summary is cleared.
                try
                {
                    preference.setSummary(MultiSelectListPreference.joinValues(list.getSelectedEntries()));
                    return true;
                }
                catch (Exception ex)
                {
                }
            }
            else if (preference instanceof ListPreference)
            {
                if (preference.getKey().equalsIgnoreCase("general_gsm_location_enabled"))
                {
                    // The info box appears only when the preference already has a summary and the
                    // new value parses to 1.
                    if (preference.getSummary() != null)
                    {
                        if (Integer.valueOf(stringValue) == 1)
                        {
                            showMessage(preference.getContext(), R.string.pref_info_messagebox, R.string.pref_gsm_location_info);
                        }
                    }
                }

                ListPreference list = (ListPreference)preference;
                // A value that is not among the entry values, such as "" on a first bind with
                // nothing stored, gives index -1, so the summary becomes null.
                int prefIndex = list.findIndexOfValue(stringValue);
                CharSequence entry = null;
                if (prefIndex >= 0)
                {
                    entry = list.getEntries()[prefIndex];
                }
                preference.setSummary(entry);
                return true;
            }
            else
            {
                if (preference.getKey().equalsIgnoreCase("general_email"))
                {
                    if (TextUtils.isEmpty(stringValue) == false)
                    {
                        // Addresses containing either of these two domains are refused with an
                        // error box, and an empty address is refused silently; either way the old
                        // summary stays.
                        if ((stringValue.toLowerCase().contains("@gmail") || stringValue.toLowerCase().contains("@googlemail")))
                        {
                            showMessage(preference.getContext(), R.string.pref_error_messagebox, R.string.pref_email_address_wrong);
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
                else if (preference.getKey().equalsIgnoreCase("general_email_password"))
                {
                    if (TextUtils.isEmpty(stringValue) == false)
                    {
                        // Only the summary is masked; returning true still lets the real password
                        // be stored.
                        stringValue = "***************";
                    }
                    else
                    {
                        return false;
                    }
                }

                preference.setSummary(stringValue);
                return true;
            }

            preference.setSummary(null);
            return true;
        }
    };

    /**
     * Listens for state broadcasts carrying an "ACTION" extra; on "STATE_CHANGED" it shows the
     * device dialog only while "IS_ENABLED" is true and rebuilds the device list.
     */
    private BroadcastReceiver createReceiver()
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getStringExtra("ACTION");
                switch (action)
                {
                    case "STATE_CHANGED":
                        boolean available = intent.getBooleanExtra("IS_ENABLED", false);
                        if (available)
                        {
                            allowedBluetooth.suppressDialog = false;
                        }
                        else
                        {
                            allowedBluetooth.suppressDialog = true;
                        }
                        updateBluetoothDevices(allowedBluetooth);
                        break;
                }
            }
        };
    }

    /**
     * Check boxes are skipped, so the listeners attached to them in initPreferences are not
     * replaced by the summary listener.
     */
    private static void bindSummary(Preference preference)
    {
        if (preference instanceof CheckBoxPreference)
        {
            return;
        }

        preference.setOnPreferenceChangeListener(summaryListener);

        // Calls the listener once by hand with the stored string, or "" if none is stored, so the
        // summary is filled before the user changes anything; the return value is ignored here.
        summaryListener.onPreferenceChange(
            preference,
            PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(
                preference.getKey(),
                ""));
    }

    /**
     * Shown when proximity detection is switched on; OK opens the store listing through the market
     * scheme.
     */
    private void showBluetoothInfoDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.config_title);
        dialog.setMessage(R.string.pref_allowed_bluetooth_info);
        dialog.setPositiveButton(R.string.pref_allowed_bluetooth_info_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fennevan.caralarmclient")));
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    // When no app handles the market scheme, the same listing is opened as a web
                    // page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fennevan.caralarmclient")));
                }
            }
        });
        dialog.setNegativeButton(R.string.pref_allowed_bluetooth_info_cancel, new DialogInterface.OnClickListener()
        {
            // Do nothing
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        dialog.create().show();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick OK or cancel, and the keep-silence box
     * is settled either way.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPolicyAccessDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.pref_info_messagebox);
        dialog.setMessage(R.string.pref_keep_silence_info);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    // The request code must match the one checked in onActivityResult, which reads
                    // the granted state after the user returns.
                    startActivityForResult(intent, 101010);
                }
                catch (ActivityNotFoundException ansfe)
                {
                    // Without the screen access can't be granted, so the box is unchecked.
                    setKeepSilenceChecked(false);
                }
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Declining leaves the box unchecked, since access was never granted.
                setKeepSilenceChecked(false);
            }
        });
        dialog.create().show();
    }

    /**
     * Static so the static summary listener can call it with the preference's own context.
     */
    private static void showMessage(Context context, int titleId, int messageId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * When Bluetooth is off the previous entries are kept as they are; the summary is rebound in
     * every case.
     */
    private void updateBluetoothDevices(MultiSelectListPreference prefList)
    {
        if (bluetoothHelper.isEnabled())
        {
            Hashtable bluetooth = bluetoothHelper.getBondedDevices();
            String[] entries = null;
            String[] values = null;

            // Keys are the stored values, table values the shown titles
            if (bluetooth != null && bluetooth.size() > 0)
            {
                values = new String[bluetooth.size()];
                entries = new String[bluetooth.size()];
                // Both arrays are filled from the same table, so position i in values is taken to
                // match position i in entries.
                bluetooth.keySet().toArray(values);
                bluetooth.values().toArray(entries);
            }
            else
            {
                // With no bonded devices the list shows one placeholder entry, taken from the
                // first element of each resource array.
                values = new String[1];
                entries = new String[1];
                values[0] = getResources().getStringArray(R.array.pref_empty_bluetooth_values)[0];
                entries[0] = getResources().getStringArray(R.array.pref_no_pair_titles)[0];
            }
            
            prefList.setEntries(entries);
            prefList.setEntryValues(values);
        }
        // Rebinding reruns the summary listener against the new entries, so the displayed
        // selection reflects the current device names.
        bindSummary(findPreference("general_allowed_bluetooth"));
    }

    /**
     * Both branches amount to calling setSelectable(isChecked) on every listed preference.
     */
    private void setPreferencesSelectable(boolean isChecked)
    {
        if (isChecked)
        {
            for (Preference pref : selectablePreferences)
            {
                pref.setSelectable(true);
            }
        }
        else
        {
            for (Preference pref : selectablePreferences)
            {
                pref.setSelectable(false);
            }
        }
    }

    /**
     * Assumes the preference resource has already been loaded; it is called from dialog buttons
     * and onActivityResult.
     */
    private void setKeepSilenceChecked(boolean isChecked)
    {
        CheckBoxPreference keepSilence = (CheckBoxPreference)findPreference("general_keep_silence_enabled");
        keepSilence.setChecked(isChecked);
    }

    /**
     * Must run after context is set; it loads the resource, wires the listeners, registers the
     * receiver and only then binds summaries, so every listener is attached first.
     */
    private void initPreferences()
    {
        SharedPreferences preferences;
        CheckBoxPreference checkPref;
        
        // The preferences are added before the content view is replaced, and LayoutHelper is given
        // the inner layout found in that view.
        addPreferencesFromResource(R.xml.pref_general);
        setContentView(R.layout.preference);
        layoutHelper = new LayoutHelper(this, findViewById(R.id.preferenceInnerLayout), false);
        layoutHelper.refresh();

        allowedBluetooth = (MultiSelectListPreference)findPreference("general_allowed_bluetooth");

        selectablePreferences.add(findPreference("general_gsm_location_enabled"));
        selectablePreferences.add(findPreference("general_battery_info_enabled"));
        selectablePreferences.add(allowedBluetooth);
        selectablePreferences.add(findPreference("general_email"));
        selectablePreferences.add(findPreference("general_email_username"));
        selectablePreferences.add(findPreference("general_email_password"));
        selectablePreferences.add(findPreference("general_email_host"));
        selectablePreferences.add(findPreference("general_email_port"));
        selectablePreferences.add(findPreference("general_email_auth"));
        selectablePreferences.add(findPreference("general_email_starttls"));
        selectablePreferences.add(findPreference("general_send_freq"));
        selectablePreferences.add(findPreference("general_arm_delay"));
        selectablePreferences.add(findPreference("general_sensitivity"));


        // The receiver registered here is unregistered in onDestroy, and the manager is released
        // there too.
        this.bluetoothHelper = new BluetoothServerManager(this);
        this.stateReceiver = createReceiver();
        // From Android 14 on, a receiver registered at runtime for non-system broadcasts must
        // declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            registerReceiver(stateReceiver, new IntentFilter("com.fennevan.common.bluetooth.receiver"), Context.RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(stateReceiver, new IntentFilter("com.fennevan.common.bluetooth.receiver"));
        }


        // The device dialog is suppressed while Bluetooth is off, matching what the receiver does
        // on later state changes.
        if (bluetoothHelper.isEnabled())
        {
            allowedBluetooth.suppressDialog = false;
        }
        else
        {
            allowedBluetooth.suppressDialog = true;
        }
        updateBluetoothDevices(allowedBluetooth);

        //Bluetooth on click event
        allowedBluetooth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Returning false on a click when Bluetooth is off stops the default handling, so
                // the user gets the warning box and not the picker.
                if (bluetoothHelper.isEnabled() == false)
                {
                    showMessage(context, R.string.msgbox_warning_title, R.string.pref_bluetooth_unavailable);
                    return false;
                }

                return true;
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The checkbox is set from "general_enabled", which onBackPressed writes from
        // "settings_general_enabled"; both keys are needed for the switch to survive a restart.
        boolean isEnabled = preferences.getBoolean("general_enabled", false);
        checkPref = (CheckBoxPreference)findPreference("settings_general_enabled");
        checkPref.setChecked(isEnabled);
        checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // A checkbox passes a Boolean, so its text form parses straight back.
                boolean isChecked = Boolean.valueOf(newValue.toString());
                setPreferencesSelectable(isChecked);
                return true;
            }
        });

        checkPref = (CheckBoxPreference)findPreference("general_bluetooth_proximity_enabled");
        checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                if (Boolean.valueOf(newValue.toString()))
                {
                    showBluetoothInfoDialog();
                }
                return true;
            }
        });
        // Added after the first group so that it is also greyed out by the master switch.
        selectablePreferences.add(checkPref);

        checkPref = (CheckBoxPreference)findPreference("general_keep_silence_enabled");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            try
            {
              // Without policy access the stored check is cleared, and checking the box again
              // opens the access dialog; when access is already granted, no listener is attached.
              if (!notificationManager.isNotificationPolicyAccessGranted()) 
              {
                  if (checkPref.isChecked())
                  {
                      checkPref.setChecked(false);
                  }
                  checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                  {
                      @Override
                      public boolean onPreferenceChange(Preference preference, Object newValue)
                      {
                          boolean isChecked = Boolean.valueOf(newValue.toString());
                          if (isChecked)
                          {
                              showPolicyAccessDialog();
                          }
                          return true;
                      }
                  });
              }
            }
            catch (Exception e)
            {
            }

        }
        selectablePreferences.add(checkPref);
        // Applies the stored master state before binding, so the group starts greyed out when the
        // alarm is disabled.
        setPreferencesSelectable(isEnabled);

        for (Preference selectable : selectablePreferences)
        {
            bindSummary(selectable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only the result of the policy-access screen opened from showPolicyAccessDialog,
        // and only on Android 6.0 and later.
        if (requestCode == 101010 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            try
            {
                boolean isGranted = notificationManager.isNotificationPolicyAccessGranted();
                // The box follows the actual grant, so backing out of the settings screen without
                // granting unchecks it.
                setKeepSilenceChecked(isGranted);
            }
            catch (Exception e)
            {
                // If the check fails, the box is unchecked.
                setKeepSilenceChecked(false);
            }
        }
    }

    /**
     * Leaving is blocked while the alarm is enabled and any of address, username, password or host
     * is empty; the first empty one found is reported, in that order.
     */
    @Override
    public void onBackPressed()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        boolean isGeneralEnabled = preferences.getBoolean("settings_general_enabled", false);

        String emailAddress = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("general_email", null);
        if (isGeneralEnabled && TextUtils.isEmpty(emailAddress))
        {
            showMessage(this, R.string.pref_error_messagebox, R.string.pref_email_empty);
            return;
        }

        String emailusername = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("general_email_username", null);
        if (isGeneralEnabled && TextUtils.isEmpty(emailusername))
        {
            showMessage(this, R.string.pref_error_messagebox, R.string.pref_email_username_empty);
            return;
        }

        String emailpassword = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("general_email_password", null);
        if (isGeneralEnabled && TextUtils.isEmpty(emailpassword))
        {
            showMessage(this, R.string.pref_error_messagebox, R.string.pref_email_password_empty);
            return;
        }

        String emailhost = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("general_email_host", null);
        if (isGeneralEnabled && TextUtils.isEmpty(emailhost))
        {
            showMessage(this, R.string.pref_error_messagebox, R.string.pref_email_host_empty);
            return;
        }

        // Copies the master checkbox to "general_enabled" and commits synchronously before
        // finishing; the superclass back handling is not called.
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        sharedPreferencesEditor.putBoolean("general_enabled", isGeneralEnabled);
        sharedPreferencesEditor.commit();

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The helper is null if the configuration changes before onPostCreate has run
        // initPreferences.
        if (layoutHelper != null)
        {
            layoutHelper.refresh();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registration and creation done in initPreferences.
        unregisterReceiver(stateReceiver);
        bluetoothHelper.release();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The context must be assigned before initPreferences, which uses it.
        context = this;
        initPreferences();
    }
}
