/*
 * Lists recorded videos and shows interstitial ads between viewings. onCreate wires the views, ads
 * and buttons, and shows a grant prompt when storage reading is not allowed. onResume reloads the
 * list on a background thread and may show an ad. Opening a video sets needToShowAd, so coming
 * back runs maybeShowAd, which waits out an interval since MainActivity.lastAdShownTime before
 * showAdIfNeeded shows or re-requests the ad. A grant reported to onRequestPermissionsResult hides
 * the prompt and loads the list.
 */
package com.rendavo.controlcenterios.activtities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.adapters.VideoAdapter;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import java.util.ArrayList;

public class ListVideoActivity extends AppCompatActivity {
    /**
     * Request code used by requestWritePermission; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_PERMISSION_CODE = 112;
    private RecyclerView rcv;
    private ProgressBar progressBar;
    private TextView emptyTxt;
    private TextView txtDesPermission;
    private TextView txtGrantPermission;
    private ArrayList<Object> listVideo = new ArrayList<>();
    InterstitialAd interstitialAd;
    /**
     * Set when a video is opened and cleared only after an ad is actually shown, so a resume with
     * no ad ready tries again on a later resume.
     */
    boolean needToShowAd = false;
    private VideoAdapter videoAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, ListVideoActivity.class);
    }

    private void getListVideoRecorded() {
        // AsyncTask.execute runs the scan off the UI thread; without read permission it stops
        // quietly, leaving the prompt from onCreate on screen.
        AsyncTask.execute(() -> {
            if (ContextCompat.checkSelfPermission(ListVideoActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            runOnUiThread(() -> progressBar.setVisibility(View.VISIBLE));
            // Each load fills a list and an adapter of its own, and only the UI thread puts them on
            // show, so a second load never changes the list that the shown adapter reads.
            ArrayList<Object> videos = new ArrayList<>();
            // The adapter's refresh callback notifies whichever adapter is in the field at that
            // moment, after hopping to the UI thread.
            VideoAdapter adapter = new VideoAdapter(ListVideoActivity.this, videos, (path, uri) -> {
                needToShowAd = true;
                startActivity(VideoViewActivity.createIntent(ListVideoActivity.this, path, uri));
            }, () -> ListVideoActivity.this.runOnUiThread(() -> videoAdapter.notifyDataSetChanged()));

            // From Android Q on, the adapter's getVideoUris supplies the items; on older releases
            // getVideoFiles does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videos.addAll(adapter.getVideoUris());
            } else {
                videos.addAll(adapter.getVideoFiles());
            }

            ListVideoActivity.this.runOnUiThread(() -> {
                listVideo = videos;
                videoAdapter = adapter;
                progressBar.setVisibility(View.GONE);
                // An empty result shows the empty-state text; the layout manager is set only when
                // there are videos, while the adapter is attached either way.
                if (listVideo.size() == 0) {
                    emptyTxt.setVisibility(View.VISIBLE);
                } else {
                    emptyTxt.setVisibility(View.GONE);
                    rcv.setLayoutManager(new LinearLayoutManager(ListVideoActivity.this, LinearLayoutManager.VERTICAL, false));
                }
                rcv.setAdapter(videoAdapter);
            });
        });

    }

    private void requestAd() {
        // Users with a saved purchase or an active premium flag get no ad request at all.
        if (ControlCenterSettings.loadOrCreate(this) != null && (ControlCenterSettings.loadOrCreate(this).isPurchase() ||
                QuickToggles.isPremiumActive()))
            return;
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void setupAds() {
        interstitialAd = new InterstitialAd(this);
        // The cast expects the stored value for this key to be a String, the same type as the
        // default.
        String adsId = (String) PreferencesStore.getValue("ID_LIST_VIDEO_ADS", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdUnitId(adsId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        requestAd();
    }

    private void setupBackButtons() {
        findViewById(R.id.textView12).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.imageView).setOnClickListener(v -> onBackPressed());
    }

    private void setupListeners() {
        findViewById(R.id.txt_open).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The picker gets the recording folder under external storage as a plain path URI with
            // any MIME type, wrapped in a chooser.
            Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Control Center/");
            intent.setDataAndType(uri, "*/*");
            startActivity(Intent.createChooser(intent, "Open Screen Recorded folder"));
        });

        txtGrantPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestWritePermission();
            }
        });
        // setupAds runs here, inside onCreate, so interstitialAd already exists when the first
        // onResume reaches showAdIfNeeded.
        setupBackButtons();
        setupAds();
        QuickToggles.clearNewScreenRecordingVideo();
    }

    public void showAdIfNeeded() {
        if (needToShowAd) {
            // Showing needs a loaded ad, a live activity and no saved purchase; after a show the
            // flag resets and the shared time stamp moves, restarting the interval that
            // maybeShowAd checks.
            if (interstitialAd.isLoaded() && !isFinishing() && !ControlCenterSettings.loadOrCreate(this).isPurchase()) {
                interstitialAd.show();
                needToShowAd = false;
                MainActivity.lastAdShownTime = System.currentTimeMillis();
            } else if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) {
                requestAd();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_video);
        rcv = findViewById(R.id.rcv);
        progressBar = findViewById(R.id.progressBar);
        emptyTxt = findViewById(R.id.txt_empty);
        txtDesPermission = findViewById(R.id.txt_des_grant_permission);
        txtGrantPermission = findViewById(R.id.txt_grant_permission);

        String folder = "Internal storage";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            folder = "Videos";
        }
        String html = getString(R.string.your_video_is_in) + "<br/>" + getString(R.string.go_to) + " <font color=#0336FF>File Manager</font> -> <font color=#0336FF>" + folder + "</font> -> <font color=#0336FF>Control Center</font>";
        ((TextView) findViewById(R.id.textView18)).setText(Html.fromHtml(html + "<br />" + getString(R.string.view_video_on_gallery)));

        // Without read permission the grant button and its text appear and the spinner is hidden;
        // the list stays empty until a later load succeeds.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Don't have permission
            txtGrantPermission.setVisibility(View.VISIBLE);
            txtDesPermission.setText(String.format("%s WRITE_EXTERNAL_STORAGE", getString(R.string.please_grant_permissions)));
            txtDesPermission.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        setupListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_PERMISSION_CODE == requestCode) {
            // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE, the first
            // entry in the array requestWritePermission sends.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                txtGrantPermission.setVisibility(View.GONE);
                txtDesPermission.setVisibility(View.GONE);
                getListVideoRecorded();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also covers the first display, since onResume follows
        // onCreate.
        getListVideoRecorded();
        maybeShowAd();
    }

    public void requestWritePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Write and read access are asked for in one request, sent only when read access is
            // missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
        }
    }

    public void maybeShowAd() {
        // Zero means no ad has been shown yet, so the check runs at once; otherwise more than
        // INTERVAL_SHOW_ADS milliseconds (default 20000) must pass: 15000 ms after the last ad
        // nothing happens, at 25000 ms showAdIfNeeded runs.
        if (MainActivity.lastAdShownTime == 0) {
            showAdIfNeeded();
        } else if ((System.currentTimeMillis() - MainActivity.lastAdShownTime) > (long) PreferencesStore.getValue("INTERVAL_SHOW_ADS", 20000L)) {
            showAdIfNeeded();
        }
    }
}
