/*
 * Shows an about screen with the app's version name and a text that includes the current year, and
 * closes itself when the back arrow is tapped. The version is read through getVersionName, with a
 * fixed fallback when it cannot be read.
 */
package com.weldator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class AboutActivity extends WeldatorBaseActivity {
    private ImageView btnBack;
    private TextView tvAndroidVersion;
    private TextView tvAbout;

    /**
     * Reads versionName from the package info of the context's own package. Returns null when the
     * lookup throws NameNotFoundException, so callers must handle null.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        this.btnBack = (ImageView) findViewById(R.id.back_arrow);
        this.tvAndroidVersion = (TextView) findViewById(R.id.about_android_version);
        this.tvAbout = (TextView) findViewById(R.id.about_text);
        String versionName = getVersionName(this);
        // A null result from getVersionName is replaced by a fixed version string.
        if (versionName == null) {
            versionName = "1.0.0";
        }
        String format = String.format(getString(R.string.about_version), versionName);
        this.tvAndroidVersion.setText(format);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The year has a floor of 2020, so a device clock set to, say, 2015 still shows 2020 in
        // the about text.
        if (year < 2020) {
            year = 2020;
        }
        this.tvAbout.setText(String.format(getString(R.string.about_text), year));
        this.btnBack.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });
    }
}
