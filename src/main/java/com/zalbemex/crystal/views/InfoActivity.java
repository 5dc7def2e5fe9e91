/*
 * Shows an information screen with a version line and two rows that open web pages in the default
 * viewer. onCreate binds the views, sets the toolbar as the action bar with an Up button, wires
 * the row clicks, and fills in the version text. The Up button closes the screen.
 */
package com.zalbemex.crystal.views;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zalbemex.crystal.R;

import java.util.Formatter;
import java.util.Locale;

import timber.log.Timber;

// Displays app version, etc.
public class InfoActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView versionText;
    private View websiteHolder;
    private View twitterHolder;

    private void onWebsiteClick(View view) {
        openUrl("http://website.example");
    }

    private void onTwitterClick(View view) {
        openUrl("https://twitter.com/example_user");
    }

    private void openUrl(String url) {
        // ACTION_VIEW with a web URI lets the system choose an app to show the page.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    private void showVersionInfo() {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            // The app looks up its own package, so the version comes from the installed build.
            packageInfo = pm.getPackageInfo(getPackageName(), 0);

            String version = packageInfo.versionName;

            Formatter formatter = new Formatter();
            // Positional specifiers fill the version, a fixed string and the API version resource.
            // Locale.ENGLISH keeps the formatting the same on every device locale.
            formatter.format(Locale.ENGLISH, "Crystal v%1$s built for Sketch %2$s\nusb api v%3$s", version, "69",  getString(R.string.accessory_api_version));

            versionText.setText(formatter.toString());

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        versionText = (TextView) findViewById(R.id.version_textview);
        websiteHolder = (View) findViewById(R.id.website_holder);
        twitterHolder = (View) findViewById(R.id.twitter_holder);

        setSupportActionBar(toolbar);

        setTitle("Info");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        websiteHolder.setOnClickListener(this::onWebsiteClick);
        twitterHolder.setOnClickListener(this::onTwitterClick);

        showVersionInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the toolbar's Up button, enabled in onCreate. It closes this activity,
        // and other items go to the default handling.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume");
    }
}
