/*
 * Shows the about layout and fills the version label from the installed package's versionName
 * through the version string format.
 */
package com.fennevan.caralarm;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen: the app's name, version and what it does. Back returns to Main.
 */
public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail. If it does, the label is
            // still set, just without a version number.
            version = "";
        }
        ((TextView) findViewById(R.id.lbVersion)).setText(getString(R.string.version, version));
    }
}
