/*
 * Drives the app's main screen around a background MainService. onCreate loads preferences,
 * billing, ads, views, consent and permissions, then refreshEnabledState starts or stops the
 * service according to the stored enabled flag. Monitoring starts the service, binds to it and
 * registers a receiver. The service reports back through broadcasts whose ACTION extra updates the
 * status label, action icon and countdown. The action button and menu lead into Settings,
 * calibration or toggling the alarm, and request runtime permissions first when they are missing.
 * Billing callbacks switch ads and the premium menu item, and a timed dialog asks for a rating or
 * a visit to a companion app.
 */
package com.fennevan.caralarm;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;

import ads.AdManager;
import ads.DefaultAdManager;
import ads.OnAdClosedListener;
import ads.OnAdLoadedListener;
import ads.OnAdsInitializedListener;

import analytics.AnalyticsTracker;

import billing.BillingManager;

import consent.ConsentManager;
import consent.OnConsentRevokedListener;

import layout.LayoutHelper;

import permissions.PermissionChecker;

import purchases.BillingListener;

import sharing.ShareHelper;

public class Main extends Activity implements BillingListener {
    private PermissionChecker permissionHelper;
    /**
     * Cached result of the runtime permission check; while it is false, startMonitoring and
     * startSettings request permissions instead of going on.
     */
    private boolean permissionsGranted = false;
    /**
     * Set once a permission request has been sent so requestPermissionIfNeeded does not send it
     * again; callers clear it to allow a fresh request.
     */
    private boolean permissionRequested = false;
    /**
     * True while the user is on the way into Settings, so a permission result can continue into
     * Settings and onStart does not reopen the setup dialog.
     */
    private boolean pendingSettings = false;
    /**
     * Mirror of the stored general_enabled preference, refreshed by refreshEnabledState.
     */
    private boolean alarmEnabled = false;
    /**
     * True until the first Settings launch marks first_config as done.
     */
    private boolean firstRun = true;
    /**
     * Set when Settings is opened for the first time, so the next handleSettingsReturn skips the
     * restart and disarm dialogs once and then clears the flag.
     */
    private boolean suppressRestart = false;
    /**
     * 48 hours in milliseconds: 48 × 60 × 60 × 1000 = 172,800,000, the gap between rate prompts.
     */
    private long notifyIntervalMillis = 48L * 60L * 60L * 1000L;
    /**
     * 0 means no notice; 1 and 2 are set by migrateLegacyPreferences and choose which update
     * message openSettings shows.
     */
    private int updateMessageState = 0;
    private BillingManager billingManager;
    private AdManager adManager;
    /**
     * Set by the ad-loaded callback and cleared when the interstitial closes, so isAdDue only
     * reports a due ad when one is ready.
     */
    private boolean adLoaded = false;
    /**
     * Minimum gap between interstitials: 6 × 60 × 1000 = 360,000 ms.
     */
    private long adIntervalMillis = 6L * 60L * 1000L;
    /**
     * Starts at 0, so the time condition in isAdDue already holds before the first ad.
     */
    private long lastAdShownMillis = 0L;
    private static final char[] billingKeyChars = "YOUR_BILLING_PUBLIC_KEY".toCharArray();
    public static final char[] consentKeyChars = "YOUR_ADMOB_APP_ID".toCharArray();
    private static final char[] adUnitIdPrimary = "YOUR_AD_UNIT_ID_1".toCharArray();
    private static final char[] adUnitIdSecondary = "YOUR_AD_UNIT_ID_2".toCharArray();
    private LayoutHelper layoutHelper;
    private Intent serviceIntent;
    /**
     * Bound service instance, non-null only between onServiceConnected and disconnection or
     * unbinding; most UI logic branches on it.
     */
    private MainService service;
    /**
     * Result of bindService, checked so that unbindService is only called after a successful bind.
     */
    private boolean serviceBound;
    private ImageButton actionButton;
    private Menu optionsMenu;
    private ConsentManager consentForm;
    private SharedPreferences preferences;
    private AnalyticsTracker analytics;
    /**
     * Passed unchanged to ShareHelper.share by shareApp.
     */
    private static final char[] shareUrl = {'h','t','t','p','s',':','/','/','p','l','a','y','.','g','o','o','g','l','e','.','c','o','m','/','s','t','o','r','e','/','a','p','p','s','/','d','e','t','a','i','l','s','?','i','d','=','c','o','m','.','e','a','s','t','c','o','d','e','r','s','.','c','a','r','a','l','a','r','m'};

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder mainService) {
            // The cast assumes MainService returns its LocalBinder from onBind.
            MainService.LocalBinder binder = (MainService.LocalBinder) mainService;
            service = binder.getService();
            // With a service present, this asks the service to rebroadcast its status, which
            // replaces the disabled message.
            updateStatusText();
            // A freshly connected service that is not calibrated triggers the calibration offer
            // right away.
            if (service != null && !service.isCalibrated())
                offerCalibration();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // With service now null, the label falls back to the composed disabled message.
            updateStatusText();
        }
    };

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service sends every event under one intent action, so the kind of event travels
            // in the ACTION extra; an intent without that extra is ignored.
            String action = intent.getStringExtra("ACTION");
            if (action == null)
                return;
            switch (action) {
                case "CALIBRATION_FINISHED":
                    // The result extra chooses between the done and error messages; when the extra
                    // is absent it defaults to the error message.
                    showInfoDialog(context,
                            R.string.msgbox_information_title,
                            intent.getBooleanExtra("result", false)
                                    ? R.string.alarm_acc_adjustement_done
                                    : R.string.alarm_acc_adjustement_error);
                    updateActionIcon();
                    // Rereading the enabled flag after calibration starts or stops monitoring to
                    // match the stored preference.
                    refreshEnabledState();
                    break;
                case "ALARM_ARMED":
                case "ALARM_DISARMED":
                case "CALIBRATION_STARTED":
                    updateActionIcon();
                    break;
                case "ALARM_INFO":
                    ((TextView) findViewById(R.id.lbNotification)).setText(intent.getStringExtra("info"));
                    break;
                case "REFRESH_PREFERENCES":
                    refreshEnabledState();
                    break;
                case "COUNT_DOWN":
                    // A count of 0, or a missing extra, hides the countdown label.
                    showCountDown(intent.getIntExtra("countDownTimer", 0));
                    break;
            }
        }
    };

    private void initAds() {
        // All three listeners are set before initialize is called; unit IDs, the banner and the
        // first interstitial load are set up only inside the initialized callback.
        adManager = new DefaultAdManager(this);

        adManager.setOnAdLoadedListener(new OnAdLoadedListener() {
            @Override
            public void onAdLoaded(Context context) {
                adLoaded = true;
            }
        });

        adManager.setOnAdClosedListener(new OnAdClosedListener() {
            @Override
            public void onAdClosed(Context context) {
                // Closing an ad marks none as ready and loads the next one at once, which sets
                // adLoaded again through the loaded listener.
                adLoaded = false;
                adManager.loadInterstitial();
            }
        });

        adManager.setOnInitializedListener(new OnAdsInitializedListener() {
            @Override
            public void onAdsInitialized(Context context) {
                adManager.setPrimaryAdUnitId(adUnitIdPrimary);
                adManager.setSecondaryAdUnitId(adUnitIdSecondary);

                RelativeLayout adView = findViewById(R.id.adView);
                adView.addView(adManager.getBannerView());

                adManager.loadInterstitial();
                // Ads are enabled here only for non-premium users; onPremiumEnabled and
                // onPremiumDisabled switch them later.
                if (!hasPurchased() && adManager != null) {
                    adManager.enableAds();
                }
            }
        });

        adManager.initialize();
    }

    private void initConsent() {
        consentForm = ConsentManager.getInstance(this, consentKeyChars);

        consentForm.setOnConsentRevokedListener(new OnConsentRevokedListener() {
            @Override
            public void onConsentRevoked(Context context) {
                // On revoked consent the app shuts down sharing, stops and unbinds the service,
                // and closes with result 1, the same result the exit dialog uses when it also
                // stops monitoring.
                ShareHelper.shutdown();
                stopMonitoring();
                setResult(1);
                finish();
            }
        });
    }

    private void initServices() {
        ShareHelper.initialize();
    }

    private void initViews() {
        // One custom font from assets is applied to both status labels.
        Typeface fontImages = Typeface.createFromAsset(getAssets(), "fonts/custom.ttf");

        TextView lbNotification = findViewById(R.id.lbNotification);
        lbNotification.setTypeface(fontImages);

        TextView lbCountDown = findViewById(R.id.lbCountDown);
        lbCountDown.setTypeface(fontImages);

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOptionsMenu();
            }
        });

        findViewById(R.id.social).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("MainActivity", "Button Share Click");
                shareApp();
            }
        });

        actionButton = findViewById(R.id.btnAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a service connected, a tap either offers calibration, shows a due
                // interstitial, or toggles the alarm. Example: calibrated, alarm off, not premium,
                // ad loaded and 7 minutes since the last ad, so the first tap shows the ad and a
                // second tap arms the alarm.
                if (service != null) {
                    if (!service.isCalibrated() && !service.isCalibrating()) {
                        offerCalibration();
                    } else {
                        if (!service.isCalibrating() && !service.isAlarmActive() && isAdDue()) {
                            showInterstitial();
                        } else {
                            service.toggleAlarm();
                            updateActionIcon();
                        }
                    }
                } else {
                    // Without a service, an enabled alarm means permissions are what is missing,
                    // so the request flag is cleared to allow asking again; otherwise the user is
                    // sent toward Settings to enable the alarm.
                    if (alarmEnabled) {
                        permissionRequested = false;
                        requestPermissionIfNeeded();
                    } else {
                        openSettings();
                    }
                }
            }
        });

        // The helper's refresh runs again on every configuration change.
        layoutHelper = new LayoutHelper(this, findViewById(R.id.innerLayout), false);
        layoutHelper.refresh();
    }

    private void initPermissions() {
        permissionHelper = new PermissionChecker(this);
        // Must run before refreshEnabledState in onCreate, because startMonitoring reads
        // permissionsGranted and requestPermissionIfNeeded uses permissionHelper.
        permissionsGranted = checkPermissions();
    }

    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Migration runs before update_message is read, so the value read below already holds any
        // notice the migration stored.
        migrateLegacyPreferences();
        firstRun = preferences.getBoolean("first_config", true);
        updateMessageState = preferences.getInt("update_message", 0);
    }

    private void initBilling() {
        try {
            // Any exception while creating or connecting leaves billingManager null, which
            // hasPurchased treats as not premium and startPurchase skips.
            billingManager = new BillingManager(this, this, billingKeyChars);
            billingManager.startConnection();
        } catch (Exception e) {
            billingManager = null;
        }
    }

    private void initTracking() {
        analytics = new AnalyticsTracker(this);
        analytics.trackScreen("MainActivity");
    }

    private boolean hasPurchased() {
        // Without a billing manager the user counts as not premium, so ads stay enabled.
        if (billingManager != null)
            return billingManager.isPremium();
        else
            return false;
    }

    private void showInfoDialog(Context context, int title, int message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    private void openSettings() {
        // The explanatory dialog appears on first run or while a migration notice is set, and its
        // OK button continues into startSettings; otherwise Settings opens directly.
        if (firstRun || updateMessageState != 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.config_title);

            // Update states 1 and 2 pick their removal notices; any other value, which here means
            // first run, shows the general configuration message.
            int resId = updateMessageState == 1 ? R.string.update_message_remove_sms
                    : updateMessageState == 2 ? R.string.update_message_remove_less_secure_apps
                    : R.string.config_message;

            dialog.setMessage(resId);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startSettings();
                }
            });
            dialog.show();
        } else {
            startSettings();
        }
    }

    private void startSettings() {
        // Marked before the permission check, so a permission result that arrives later knows to
        // continue into Settings.
        pendingSettings = true;

        if (permissionsGranted) {
            // The first launch of Settings records first_config as done and sets suppressRestart,
            // so its return skips the restart dialogs once.
            if (firstRun) {
                markFirstConfigDone();
                suppressRestart = true;
            }

            Intent intent = new Intent(this, Settings.class);
            // Request code 1 is the one onActivityResult routes to handleSettingsReturn.
            startActivityForResult(intent, 1);
        } else {
            requestPermissionIfNeeded();
        }
    }

    private void showRatePrompt() {
        boolean alreadyRated = preferences.getBoolean("wasRated", false);
        boolean clientVisited = preferences.getBoolean("wasClientAppVisited", false);

        // Nothing is left to ask once both actions were taken.
        if (alreadyRated && clientVisited) return;

        long notifyDate = preferences.getLong("rateAndClientNotifyDate", -1);

        // On the first call the date is stored just in the past; because notifyDate stays -1
        // locally, the check below passes and the dialog shows at once.
        if (notifyDate == -1) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putLong("rateAndClientNotifyDate", System.currentTimeMillis() - 1000);
            prefsEditor.commit();
        }

        // Example: the last showing stored now plus 172,800,000, so the dialog appears again only
        // on an onStart at least two days later.
        boolean canShow = System.currentTimeMillis() > notifyDate;

        if (canShow) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            // The next showing is pushed 48 hours out before the dialog is built, so it shows at
            // most once per interval.
            prefsEditor.putLong("rateAndClientNotifyDate", System.currentTimeMillis() + notifyIntervalMillis);
            prefsEditor.commit();

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            String text = "";

            // Buttons depend on the two flags. Not rated and client visited puts rating on the
            // positive button. Not rated and not visited puts rating on neutral, leaving positive
            // free for the client page set below. Rated and not visited puts the client page on
            // positive.
            if (!alreadyRated) {
                text += getResources().getString(R.string.rate_application);

                if (clientVisited) {
                    dialog.setPositiveButton(R.string.go_to_rate_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openRatePage();
                        }
                    });

                    dialog.setNegativeButton(R.string.thanks_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                } else {
                    dialog.setNeutralButton(R.string.go_to_rate_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openRatePage();
                        }
                    });

                    dialog.setNegativeButton(R.string.thanks_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                }
            }

            if (!clientVisited) {
                dialog.setPositiveButton(R.string.go_to_client_page_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openClientApp();
                    }
                });

                if (alreadyRated) {
                    // When only the client page remains, the message is just the client
                    // suggestion; otherwise it is appended to the rating text.
                    text += getResources().getString(R.string.consider_client);
                    dialog.setNegativeButton(R.string.thanks_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                } else
                    text += getResources().getString(R.string.also_consider_client);
            }

            dialog.setMessage(text);
            dialog.create().show();
        }
    }

    private void openRatePage() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        // The rated flag is stored before the store opens, so later prompts stop offering a
        // rating.
        prefsEditor.putBoolean("wasRated", true);
        prefsEditor.commit();

        openStoreListing("com.fennevan.caralarm");
    }

    private void openClientApp() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean("wasClientAppVisited", true);
        prefsEditor.commit();

        openStoreListing("com.fennevan.caralarmclient");
    }

    private void openStoreListing(String app) {
        // The store app scheme is tried first; when no activity handles it, the web listing is
        // opened instead.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app)));
        }
    }

    private void updateActionIcon() {
        // The default unlock icon also covers the case with no service connected, and calibrating
        // takes precedence over armed.
        int resourceId = R.drawable.unlock;

        if (service != null) {
            if (service.isCalibrating())
                resourceId = R.drawable.stop;
            else if (service.isAlarmActive())
                resourceId = R.drawable.lock;
        }

        actionButton.setImageResource(resourceId);
    }

    private void showCountDown(int timer) {
        TextView lbCountDown = findViewById(R.id.lbCountDown);

        if (timer > 0) {
            lbCountDown.setVisibility(View.VISIBLE);
            // The count replaces the {0} token in the string resource; a count of 5 shows that
            // string with 5 in place of {0}.
            lbCountDown.setText(getResources().getString(R.string.count_down_timer).replace("{0}", String.valueOf(timer)));
        } else {
            lbCountDown.setVisibility(View.GONE);
        }
    }

    private boolean checkPermissions() {
        // Below Android 6 permissions are granted at install, so the check passes. On Android 12
        // and later, Bluetooth connect is added to the two location permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                permissionHelper.addPermission(Manifest.permission.BLUETOOTH_CONNECT);
            permissionHelper.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionHelper.addPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            return permissionHelper.hasPermissions();
        }
        return true;
    }

    private boolean isAdDue() {
        // All three must hold: not premium, more than 360,000 ms since the last shown ad, and an
        // interstitial loaded.
        return (!hasPurchased() && (System.currentTimeMillis() - lastAdShownMillis) > adIntervalMillis && adLoaded);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the fully qualified class name against each service the system reports as
        // running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    private void refreshEnabledState() {
        // general_enabled defaults to false, so with no stored value monitoring is stopped.
        alarmEnabled = preferences.getBoolean("general_enabled", false);

        if (alarmEnabled)
            startMonitoring();
        else
            stopMonitoring();
    }

    private void shareApp() {
        ShareHelper.share(this, shareUrl);
    }

    private void confirmExit() {
        // With a service connected, the user chooses between leaving it running (result 0) and
        // stopping it (result 1); any other item returns without finishing.
        if (service != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setItems(R.array.exit_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case 0:
                            setResult(0);
                            break;
                        case 1:
                            stopMonitoring();
                            setResult(1);
                            break;
                        default:
                            return;
                    }
                    finish();
                }
            });

            dialog.show();
        } else {
            // No service is connected, so the activity finishes with result 1 and the process
            // exits.
            setResult(1);
            finish();
            System.exit(0);
        }
    }

    private void startMonitoring() {
        if (permissionsGranted) {
            // serviceIntent doubles as the marker that monitoring has started, so repeated calls
            // do not register the receiver or bind twice.
            if (serviceIntent == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.fennevan.MainService.OUT");
                // Registered as not exported, so only broadcasts from this app reach the receiver.
                ContextCompat.registerReceiver(Main.this, statusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

                serviceIntent = new Intent(Main.this, MainService.class);
                // On Android 8 and later the service is started as a foreground service. It is
                // started only when it is not already running, and it is bound either way.
                if (!isServiceRunning(MainService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ContextCompat.startForegroundService(Main.this, serviceIntent);
                    else
                        startService(serviceIntent);
                }
                // With flags 0 the bind does not create the service itself; it connects to the
                // instance started above, and onServiceConnected then fills in service.
                serviceBound = bindService(serviceIntent, serviceConnection, 0);
            }
        } else {
            requestPermissionIfNeeded();
        }
    }

    private void startPurchase() {
        analytics.logEvent("MainActivity", "Menu Buy Click");

        // Does nothing when billing failed to initialize.
        if (billingManager != null)
            billingManager.purchasePremium();
    }

    private void offerCalibration() {
        // The pending mark is set before the dialog shows, so further calls from
        // onServiceConnected, the button or the menu do nothing until it is cleared.
        if (alarmEnabled && service != null && !service.isCalibrating() && !service.isCalibrationPending()) {
            service.restartAccelerometer();
            service.markCalibrationPending();

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.config_title);
            dialog.setMessage(R.string.config_message_calibration_on_demand);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The service can disconnect while the dialog is open, hence the check before
                    // calibration starts.
                    if (service != null)
                        service.startCalibration();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling, by back or by touching outside, clears the pending mark so
                    // calibration can be offered again.
                    service.clearCalibrationPending();
                }
            });
            dialog.show();
        }
    }

    private void revokeConsent() {
        consentForm.showRevokeDialog(
                this,
                getResources().getString(R.string.privacy),
                getResources().getString(R.string.consent_revoke_info));
    }

    private void stopMonitoring() {
        if (serviceIntent != null) {
            // Unregistering and unbinding happen before serviceIntent is cleared, because
            // releaseService uses it as its guard.
            releaseService();
            stopService(serviceIntent);
            serviceIntent = null;
            // Clears the countdown and the label; updateStatusText then writes the disabled
            // message, since service is now null.
            resetNotification();
            updateStatusText();
        }
    }

    private void releaseService() {
        if (serviceIntent != null) {
            // The receiver is registered exactly when serviceIntent is set in startMonitoring, so
            // the same guard decides when to unregister it.
            unregisterReceiver(statusReceiver);

            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
                // service is cleared here because an intentional unbind does not call
                // onServiceDisconnected.
                service = null;
            }
        }
    }

    private void updateStatusText() {
        // The service answers with an ALARM_INFO broadcast, which the receiver writes into the
        // label.
        if (service != null)
            service.broadcastStatus();
        else
            ((TextView) findViewById(R.id.lbNotification))
                    .setText(getResources().getString(R.string.service_disabled) +
                            (!alarmEnabled ? "\n" + getResources().getString(R.string.go_to_menu) : "") +
                            (!permissionsGranted ? "\n" + getResources().getString(R.string.permissions_needed) : ""));
    }

    private void migrateLegacyPreferences() {
        if (preferences == null)
            return;

        // The two legacy cases are exclusive, and the allowed list is checked first. Each case
        // removes its old keys and config_message; the list case also removes general_enabled,
        // which turns monitoring off until it is re-enabled.
        boolean legacyAllowedList = !TextUtils.isEmpty(preferences.getString("general_allowed_list", null));
        String legacyMail = preferences.getString("general_email", null);

        if (legacyAllowedList) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.remove("general_enabled");
            prefsEditor.remove("general_allowed_list");
            prefsEditor.remove("general_sms_confirm");
            prefsEditor.remove("general_send_freq");
            prefsEditor.remove("config_message");
            prefsEditor.putInt("update_message", 1);
            prefsEditor.commit();
            updateMessageState = 1;
        } else if (!TextUtils.isEmpty(legacyMail) && legacyMail.toLowerCase().contains("gmail")) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.remove("general_email");
            prefsEditor.remove("general_email_password");
            prefsEditor.remove("config_message");
            prefsEditor.putInt("update_message", 2);
            prefsEditor.commit();
            updateMessageState = 2;
        }
    }

    private void handleSettingsReturn() {
        // Returning from Settings clears any update notice and pushes the rate prompt 48 hours
        // out.
        if (updateMessageState != 0)
            resetUpdateMessage();

        permissionRequested = false;
        pendingSettings = false;

        // The enabled flag may have changed in Settings, so monitoring is started or stopped
        // before the service is inspected.
        refreshEnabledState();
        if (!suppressRestart) {
            if (service != null) {
                // An armed alarm is disarmed and the user is told to restart it; an uncalibrated
                // service gets the calibration offer instead.
                if (service.isAlarmActive()) {
                    service.disarmAlarm();
                    showInfoDialog(this, R.string.msgbox_information_title, R.string.preferences_armed_restart);
                } else if (!service.isCalibrated()) {
                    offerCalibration();
                } else {
                    showInfoDialog(this, R.string.msgbox_information_title, R.string.preferences_restart);
                }
                // Runs in every branch where a service is connected, after any disarm.
                service.loadPreferences();
            }
        } else {
            suppressRestart = false;
        }
    }

    private void resetUpdateMessage() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("update_message", 0);
        prefsEditor.putLong("rateAndClientNotifyDate", System.currentTimeMillis() + notifyIntervalMillis);
        prefsEditor.commit();

        updateMessageState = 0;
    }

    private void markFirstConfigDone() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean("first_config", false);
        prefsEditor.putLong("rateAndClientNotifyDate", System.currentTimeMillis() + notifyIntervalMillis);
        prefsEditor.commit();

        firstRun = false;
    }

    private void requestPermissionIfNeeded() {
        // Sends at most one request until a result arrives or a caller clears permissionRequested.
        if (!permissionsGranted && !permissionRequested) {
            permissionRequested = true;
            permissionHelper.requestPermissions(this);
        }
    }

    private void showInterstitial() {
        // Rechecked because onActivityResult calls this directly; the timestamp is only updated
        // when an ad is actually shown.
        if (isAdDue()) {
            adManager.showInterstitial();
            lastAdShownMillis = System.currentTimeMillis();
        }
    }

    private void resetNotification() {
        showCountDown(0);
        TextView lbNotification = findViewById(R.id.lbNotification);
        lbNotification.setText("");
    }

    private void showMessage(String text) {
        // Empty or null billing messages produce no dialog.
        if (TextUtils.isEmpty(text)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    ///system events.
    @Override
    public void onBackPressed() {
        // Back goes through the same exit dialog as the Exit menu item.
        confirmExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // layoutHelper exists only after initViews has run.
        if (layoutHelper != null)
            layoutHelper.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: preferences come before billing and views, and permissions before
        // refreshEnabledState, which may start the service or request permissions.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initServices();
        initTracking();
        loadPreferences();
        initBilling();
        initAds();
        initViews();
        initConsent();
        initPermissions();
        refreshEnabledState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        // The menu is kept so that billing callbacks can toggle the premium item later.
        optionsMenu = menu;

        // The consent item is made visible only when the consent manager reports privacy options
        // as required.
        if (consentForm.isPrivacyOptionsRequired())
            showConsentItem();

        if (hasPurchased()) {
            hidePremiumItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregisters and unbinds but does not stop the service, so a started alarm keeps running
        // after the activity is gone.
        releaseService();
        super.onDestroy();

        if (billingManager != null)
            billingManager.endConnection();

        if (adManager != null)
            adManager.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                openSettings();
                return true;
            case R.id.calibration:
                offerCalibration();
                return true;
            case R.id.share:
                analytics.logEvent("MainActivity", "Menu Share Click");
                shareApp();
                return true;
            case R.id.exit:
                confirmExit();
                return true;
            case R.id.about:
                // Request code 2 falls into the default branch of onActivityResult, which may show
                // an interstitial.
                startActivityForResult(new Intent(this, About.class), 2);
                return true;
            case R.id.buy_premium:
                startPurchase();
                return true;
            case R.id.consent:
                revokeConsent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null && requestCode == permissionHelper.getRequestCode()) {
            // A null or empty result array (an interrupted request) and any single denial count as
            // not granted.
            boolean granted = grantResults != null && grantResults.length > 0;
            if (grantResults != null) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                    }
                }
            }
            permissionsGranted = granted;
            updateStatusText();
            refreshEnabledState();

            // On the Settings path, a grant continues into Settings and a denial offers the
            // system's app details screen; both flags are cleared afterwards.
            if (pendingSettings) {
                if (permissionsGranted) {
                    startSettings();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(R.string.config_title);
                    dialog.setMessage(R.string.permissions_denied);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the system app details screen for this package, where the
                            // permissions can be granted by hand.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    });
                    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    dialog.show();
                }
                pendingSettings = false;
                permissionRequested = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (adManager != null)
            adManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adManager != null)
            adManager.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adManager != null)
            adManager.onStart();
        // Shows the settings dialog on every start until first configuration is done or the update
        // notice is cleared, but not while Settings opened from it has still to return its result.
        if (!pendingSettings && (firstRun || updateMessageState != 0)) // an update of the app requires some options to be changed, so a dialog is shown.
            openSettings();
        // Icon and status are refreshed on every start, since the service may have changed state
        // while the activity was stopped.
        updateActionIcon();
        updateStatusText();

        // The rate prompt needs first configuration done and a connected, calibrated service.
        if (!firstRun && service != null && service.isCalibrated())
            showRatePrompt();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adManager != null)
            adManager.onStop();
    }

    @Override
    public void openOptionsMenu() {// opens the menu with the screen size capped at large.
        Configuration config = getResources().getConfiguration();

        // Only the size bits are compared. For xlarge (4), which is above large (3), the whole
        // screenLayout is set to large for the super call and restored right after.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    private void showConsentItem() {
        if (optionsMenu != null)
            optionsMenu.findItem(R.id.consent).setVisible(true);
    }

    private void hidePremiumItem() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.buy_premium).setVisible(false);
        }
    }

    private void showPremiumItem() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.buy_premium).setVisible(true);
        }
    }

    ///in app billing implementations.
    @Override
    public void onPurchasePending(Purchase purchase, String message) {
        // Billing callbacks show the message supplied by the billing manager and log an event
        // named after the outcome.
        showMessage(message);
        analytics.logEvent("MainActivity", "Buy - Pending");
    }

    @Override
    public void onPurchaseFailed(int resultCode, String message) {
        showMessage(message);
        analytics.logEvent("MainActivity", "Buy - Failed");
    }

    @Override
    public void onPurchaseVoided(Purchase purchase, String message) {
        showMessage(message);
        analytics.logEvent("MainActivity", "Buy - Voided");
    }

    @Override
    public void onPremiumEnabled() {
        // Premium turns ads off and hides the buy item; the null checks cover callbacks that
        // arrive before the ad manager or the menu exist.
        if (adManager != null) {
            adManager.disableAds();
        }
        if (optionsMenu != null) {
            hidePremiumItem();
        }
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase, String message) {
        showMessage(message);
        analytics.logEvent("MainActivity", "Buy - Success");
    }

    @Override
    public void onPremiumDisabled() {
        // Losing premium turns ads back on and shows the buy item again.
        if (adManager != null)
            adManager.enableAds();

        if (optionsMenu != null) {
            showPremiumItem();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Request 1 is the Settings launch from startSettings.
                handleSettingsReturn();
                break;
            case ShareHelper.REQUEST_CODE:
                // A cancelled chooser is logged as a failed share.
                if (resultCode == RESULT_CANCELED)
                    analytics.logEvent("MainActivity", "Share - Failed");
                else
                    analytics.logEvent("MainActivity", "Share - Success");
                break;
            default:
                // Any other request, such as About with code 2, is followed by an interstitial
                // when isAdDue allows.
                showInterstitial();
        }
    }
}
