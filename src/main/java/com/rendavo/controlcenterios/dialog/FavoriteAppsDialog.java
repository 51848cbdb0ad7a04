/*
 * Shows a list of apps in a vertical RecyclerView so the user can pick one. The title view is
 * hidden when the title is null or empty. The second constructor also takes a package name array,
 * which goes to the list builder together with includeSystemApps (true by default). The list is
 * built off the main thread by AppShortcuts. The items are then handed to the adapter on the UI
 * thread and the progress bar is hidden.
 */
package com.rendavo.controlcenterios.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.adapters.FavoriteAppAdapter;
import com.rendavo.controlcenterios.model.StatusInfo;
import com.rendavo.controlcenterios.screencapture.AppShortcuts;

import java.util.List;

public class FavoriteAppsDialog extends Dialog {
    private Activity activity;
    private AppSelectListener listener;
    private String title = null;
    private boolean includeSystemApps = true;
    private String[] packageNames = null;

    public interface AppSelectListener {
        void onAppSelected(StatusInfo appInfo);
    }

    public FavoriteAppsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public FavoriteAppsDialog(Activity activity, String title, String[] packageNames) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.packageNames = packageNames;
    }

    public void setIncludeSystemApps(boolean includeSystemApps) {
        this.includeSystemApps = includeSystemApps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorite_activity);
        TextView txtTitle = findViewById(R.id.txt_title);
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }

        RecyclerView rcvFavoriteApp = findViewById(R.id.rcv_favorite_app);
        // The listener is captured when the adapter is built in onCreate, which runs on first
        // show. setListener therefore has to come before show, since a later call doesn't reach
        // the adapter.
        FavoriteAppAdapter favoriteAppAdapter = new FavoriteAppAdapter(activity, listener);
        rcvFavoriteApp.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        rcvFavoriteApp.setAdapter(favoriteAppAdapter);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        // AsyncTask.execute runs the list building on a shared background executor. Only the
        // adapter update and the progress bar change are posted back, because views may only be
        // touched on the UI thread.
        AsyncTask.execute(() -> {
            List<StatusInfo> favoriteAppInfoList = new AppShortcuts(activity).buildAppList(includeSystemApps, packageNames);
            activity.runOnUiThread(() -> {
                favoriteAppAdapter.setItems(favoriteAppInfoList);
                progressBar.setVisibility(View.GONE);
            });
        });
    }

    public void setListener(AppSelectListener listener) {
        this.listener = listener;
    }
}
