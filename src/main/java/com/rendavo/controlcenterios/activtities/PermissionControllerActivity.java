/*
 * Shows the permission list screen as a vertical RecyclerView filled by a PermissionAdapter, with
 * a back image that behaves like the system back key. A new adapter is created and attached on
 * every onResume and after every permission-request result, so the list is rebuilt each time the
 * screen returns to the foreground.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.controlcenterios.R;

import adapters.PermissionAdapter;

public class PermissionControllerActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    PermissionAdapter adapter;

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    /**
     * Builds an explicit intent for this activity; the caller still has to start it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PermissionControllerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        recyclerView=findViewById(R.id.rcv_permission);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));

        findViewById(R.id.img_back).setOnClickListener(v -> {
            onBackButtonClicked(v);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code, permissions and grant results are all ignored; any result simply replaces
        // the adapter with a fresh one.
        adapter = new PermissionAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume always follows onCreate, so this is where the list first gets an adapter;
        // between setContentView and here the RecyclerView has none.
        adapter = new PermissionAdapter(this);
        recyclerView.setAdapter(adapter);
    }
}
