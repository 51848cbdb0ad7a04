package adapters;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.controlcenterios.R;

/**
 * Lists the permissions the app requests with their current state. Tapping one that is not
 * granted asks for it; the screen builds a fresh adapter after the answer, so the states are read
 * once here.
 */
public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder> {
    private static final int REQUEST_CODE = 10112;
    private final Activity activity;
    private String[] permissions = new String[0];

    public PermissionAdapter(Activity activity) {
        this.activity = activity;
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                permissions = info.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @NonNull
    @Override
    public PermissionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_permission, parent, false);
        return new PermissionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PermissionViewHolder holder, int position) {
        String permission = permissions[position];
        boolean granted = ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
        holder.txtName.setText(permission.substring(permission.lastIndexOf('.') + 1));
        holder.txtState.setText(granted ? R.string.permission_granted : R.string.permission_not_granted);
        holder.txtState.setSelected(granted);
        holder.itemView.setOnClickListener(v -> {
            if (!granted) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
            }
        });
    }

    @Override
    public int getItemCount() {
        return permissions.length;
    }

    static class PermissionViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtState;

        PermissionViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_permission_name);
            txtState = itemView.findViewById(R.id.txt_permission_state);
        }
    }
}
