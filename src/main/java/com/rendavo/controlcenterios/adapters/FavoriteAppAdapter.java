/*
 * Feeds a RecyclerView of favorite entries: setItems swaps in the list and getItemViewType splits
 * shortcuts from apps. onCreateViewHolder tints the logo of shortcut rows, and each holder's bind
 * fills icon and label from AppShortcuts. Tapping a row hands its StatusInfo back to the dialog's
 * AppSelectListener.
 */
package com.rendavo.controlcenterios.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.FavoriteAppsDialog;
import com.rendavo.controlcenterios.model.StatusInfo;
import com.rendavo.controlcenterios.screencapture.AppShortcuts;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists StatusInfo entries for the favorites dialog; shortcut entries show a built-in icon and
 * label, the rest are shown as installed apps.
 */
public class FavoriteAppAdapter extends RecyclerView.Adapter<FavoriteAppAdapter.FavoriteViewHolder> {
    private Context context;
    /**
     * Starts empty so counting and binding work before setItems is called; a list passed to
     * setItems is held by reference, not copied.
     */
    private List<StatusInfo> items;
    private FavoriteAppsDialog.AppSelectListener listener;
    /**
     * Built once per adapter from the constructor's context and used for every icon and label
     * lookup.
     */
    private AppShortcuts iconLoader;

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole list and redraws every row; no per-item change is reported.
     */
    public void setItems(List<StatusInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public FavoriteAppAdapter(Context context, FavoriteAppsDialog.AppSelectListener listener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.listener = listener;
        this.iconLoader = new AppShortcuts(context);
    }

    @NonNull
    @Override
    public FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_favorite_app, parent, false);
        // The tint is set only when the view is created, and RecyclerView reuses a view only for
        // the same view type, so app rows never pick up the gray tint.
        switch (viewType) {
            case 1:
                // Shortcut items get a gray tint on their logo
                ((ImageView) view.findViewById(R.id.img_logo)).setColorFilter(ContextCompat.getColor(context, R.color.gray), PorterDuff.Mode.MULTIPLY);
                break;
            case 0:
                break;
        }
        return new FavoriteViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 means a shortcut and 0 means an app; it must agree with the isShortcut branch
        // in bind.
        if (items.get(position).isShortcut()) {
            return 1;
        }
        return 0;
    }

    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        ImageView logoView;
        TextView nameView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.img_logo);
            nameView = itemView.findViewById(R.id.txt_name);
        }

        /**
         * For shortcuts the title is the key for both the built-in icon and label; for apps the
         * title looks up the app icon while the detail text becomes the shown name.
         */
        public void bind(StatusInfo statusInfo) {
            if (statusInfo.isShortcut()) {
                logoView.setImageDrawable(iconLoader
                        .getShortcutIcon(statusInfo.getTitle()));
                nameView.setText(iconLoader.getShortcutLabel(statusInfo.getTitle()));
            } else {
                logoView.setImageDrawable(iconLoader
                        .getAppIcon(statusInfo.getTitle()));
                nameView.setText(statusInfo.getDetail());
            }
            // The listener is set again on every bind, so a recycled view always reports the item
            // it now shows.
            itemView.setOnClickListener(v -> listener.onAppSelected(statusInfo));
        }
    }
}
