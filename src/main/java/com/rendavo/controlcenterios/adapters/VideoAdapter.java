/*
 * Shows the app's screen recordings in a RecyclerView and lets the user open, share or delete each
 * one. The list holds content Uris on Android Q and later and Files before that. onBindViewHolder
 * picks bindUri or bindFile by the same version check, so the caller must fill the list with the
 * matching type, which getVideoUris and getVideoFiles supply. The popup menu from each row's more
 * button routes to openInFileManager, shareVideo or confirmDelete. A confirmed delete removes the
 * entry from the shared list and calls DeleteCallback.
 */
package com.rendavo.controlcenterios.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.ConfirmDialog;
import com.rendavo.controlcenterios.model.Action;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    private Context context;
    private VideoClickListener clickListener;
    /**
     * Shared with the caller, not copied; entries are Uri or File depending on the Android
     * version, and a delete removes from this same list.
     */
    private ArrayList<Object> videos;
    /**
     * Told after a delete has succeeded and the entry has been removed from videos; the adapter
     * itself sends no change notice.
     */
    private DeleteCallback deleteCallback;

    public VideoAdapter(Context context, ArrayList<Object> videos, VideoClickListener clickListener, DeleteCallback deleteCallback) {
        this.context = context;
        this.videos = videos;
        this.clickListener = clickListener;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Queries MediaStore for videos whose relative path contains "Control Center", newest
     * modification first, and turns each row's _ID into a content Uri under the external video
     * collection. A null cursor gives an empty list; below Android Q the method returns null, not
     * an empty list.
     */
    public ArrayList<Uri> getVideoUris() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.RELATIVE_PATH
            };
            // The % wildcards on both sides let the folder name match anywhere in the path, so for
            // example Movies/Control Center/ matches.
            String selection = MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?";
            String[] selectionArgs = {
                    "%Control Center%"
            };
            String sortOrder =
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC";
            Cursor cursor = context.getContentResolver().query(collection, projection, selection, selectionArgs, sortOrder);
            ArrayList<Uri> videos = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    long id = cursor.getInt(idColumn);
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    videos.add(contentUri);
                }
                cursor.close();
            }
            return videos;
        }
        return null;
    }

    /**
     * Scans the "Control Center" folder on external storage and returns playable mp4 files, newest
     * first. Returns an empty list if the folder is missing or can't be listed.
     */
    public ArrayList<File> getVideoFiles() {
        String path = Environment.getExternalStorageDirectory().getPath() + "/Control Center";
        File folder = new File(path);
        if (!folder.exists()) {
            return new ArrayList<>();
        }
        // listFiles returns null if the folder can't be read.
        File[] entries = folder.listFiles();
        if (entries == null) {
            return new ArrayList<>();
        }
        // Sorting is ascending by last-modified time, so the reverse at the end puts the newest
        // first; below Android N no sort runs and the result is just the listing order reversed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Arrays.sort(entries, Comparator.comparingLong(File::lastModified));
        }
        ArrayList<File> files = new ArrayList<>(Arrays.asList(entries));
        // Keep only mp4 files whose metadata can be read
        for (int i = 0; i < files.size(); i++) {
            String fileName = files.get(i).getName();
            if (!QuickToggles.getFileExtension(fileName).equals("mp4")) {
                files.remove(i);
                i--;
                continue;
            }

            // Opening the file is a probe only: files that fail are dropped, and the retriever is
            // released either way.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, Uri.fromFile(new File(files.get(i).getAbsolutePath())));
            } catch (Exception exception) {
                files.remove(i);
                i--;
            } finally {
                releaseQuietly(retriever);
            }
        }
        Collections.reverse(files);
        return files;
    }

    /** Releases a retriever; a failure to release changes nothing for the caller. */
    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // This version check must match the one used to fill the list, or the cast fails with a
        // ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = (Uri) videos.get(position);
            holder.bindUri(uri);
        } else {
            File file = (File) videos.get(position);
            holder.bindFile(file);
        }
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        // Rows of type 1 are marked selected at creation, and since views are reused only within
        // their type, every odd row keeps that state: position 3 gives 3 % 2 = 1, position 4 gives
        // 0.
        view.setSelected(viewType == 1);
        return new VideoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView durationView;
        TextView timeView;
        ImageView moreButton;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.img_thumb);
            nameView = itemView.findViewById(R.id.txt_name);
            durationView = itemView.findViewById(R.id.txt_duration);
            timeView = itemView.findViewById(R.id.txt_time);
            moreButton = itemView.findViewById(R.id.img_more);
        }


        /**
         * Loads the thumbnail with Glide, reads duration and size from the file's metadata, and
         * shows the last-modified time. Clicks pass the absolute path with a null Uri so the
         * listener can tell the two sources apart.
         */
        public void bindFile(File file) {
            Glide.with(context).load(Uri.fromFile(file)).into(thumbView);
            nameView.setText(file.getName());
            MediaMetadataRetriever retriever = null;
            try {
                String timeString = null;
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, Uri.fromFile(new File(file.getAbsolutePath())));
                // A missing metadata key makes parse throw, which hides the duration line and
                // releases the retriever in the catch.
                long timeInMilliseconds = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                retriever.release();
                timeString = QuickToggles.formatDuration(timeInMilliseconds);
                // Shows, for example, "1920x1080 - " followed by the formatted duration.
                durationView.setText(width + "x" + height + " - " + timeString);
                // A recycled holder may have hidden the line for an earlier file.
                durationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                durationView.setVisibility(View.INVISIBLE);
                if (retriever != null) {
                    releaseQuietly(retriever);
                }
            }
            // The time text joins the locale's medium date with a 24-hour HH:mm:ss time of the
            // file's last modification.
            String pattern = "HH:mm:ss";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            Date dt = new Date();
            dt.setTime(file.lastModified());
            timeView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(dt) + " - " + simpleDateFormat.format(file.lastModified()));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onVideoClick(file.getAbsolutePath(), null);
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(file, null, moreButton);
                }
            });
        }

        /**
         * Reads name, size, duration and modified time from a MediaStore query on the item's own
         * Uri. Each field sits in its own try, so one missing column blanks only that view, and
         * the cursor is closed in finally even if reading throws. Clicks pass the Uri with a null
         * path.
         */
        public void bindUri(Uri uri) {
            Glide.with(context).load(uri).into(thumbView);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        String displayName =
                                cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        nameView.setText(displayName);
                    } catch (Exception e){
                        nameView.setText("");
                    }
                    try {
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        String durationString = QuickToggles.formatDuration(duration);
                        int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.WIDTH));
                        int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT));
                        // Locale.US keeps the digits ASCII whatever the device locale, giving for
                        // example "1280x720 - " plus the duration.
                        durationView.setText(String.format(Locale.US, "%dx%d - %s", width, height, durationString));
                    } catch (Exception e){
                        durationView.setText("");
                    }

                    try {
                        String pattern = "HH:mm:ss";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                        // DATE_MODIFIED is stored in seconds
                        long modifiedTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                        Date dt = new Date();
                        // Multiplying by 1000 turns seconds into the milliseconds Date expects: 90
                        // s becomes 90000 ms.
                        dt.setTime(modifiedTime * 1000L);
                        timeView.setText(String.format("%s - %s", DateFormat.getDateInstance(DateFormat.MEDIUM).format(dt), simpleDateFormat.format(dt)));
                    } catch (Exception e){
                        timeView.setText("");
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onVideoClick(null, uri);
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(null, uri, moreButton);
                }
            });
        }
    }

    /**
     * Builds a three-item menu whose ids 1, 2 and 3 map to open, share and delete in the click
     * handler; exactly one of file and uri is non-null, matching how the row was bound.
     */
    private void showPopupMenu(File file, Uri uri, ImageView anchorView) {
        PopupMenu popup = new PopupMenu(context, anchorView);
        popup.getMenu().add(0, 1, 0, R.string.open_in_file_manager);
        popup.getMenu().add(1, 2, 1, R.string.share);
        popup.getMenu().add(2, 3, 2, R.string.delete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        openInFileManager(file, uri);
                        break;
                    case 2:
                        shareVideo(file, uri);
                        break;
                    case 3:
                        // This removal runs only after the delete succeeded; remove matches by
                        // equals against the entries of videos, which hold the same File or Uri
                        // that was bound.
                        confirmDelete(file, uri, () -> {
                            if (file != null) {
                                videos.remove(file);
                            } else {
                                videos.remove(uri);
                            }
                            deleteCallback.onDeleted();
                        });
                        break;
                }
                // Returning false leaves the click unconsumed; the chosen action has already run.
                return false;
            }
        });
        popup.show();
    }

    private void shareVideo(File file, Uri videoUri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (videoUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        } else {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        file);
            } else {
                uri = Uri.fromFile(file);
            }
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        sendIntent.setType("video/mp4");
        context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.share_video)));
    }

    private void openInFileManager(File file, Uri videoUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (videoUri == null) {
            // As in shareVideo, on N and later the file goes out through the FileProvider.
            Uri selectedUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            intent.setDataAndType(selectedUri, "*/*");
        } else {
            intent.setDataAndType(videoUri, "*/*");
        }
        // The read grant lets the chosen app open the content or FileProvider Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.open_in_file_manager)));
    }

    /**
     * Asks before deleting. On confirm a File is removed with File.delete and a Uri through the
     * ContentResolver, which counts as success only when exactly one row goes. A thrown exception
     * leaves result false, so the user sees the failure toast and deleteCallback is not run.
     */
    private void confirmDelete(File file, Uri videoUri, Action deleteCallback) {
        ConfirmDialog dialog = new ConfirmDialog(context,
                context.getString(R.string.delete_video),
                context.getString(R.string.are_your_sure_to_delete_video));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                        boolean result = false;
                        if (videoUri == null) {
                            result = file.delete();
                        } else {
                            try {
                                result = context.getContentResolver().delete(videoUri, null, null) == 1;
                            } catch (Exception e) {

                            }
                        }
                        if (result) {
                            Toast.makeText(context, context.getString(R.string.delete_video),
                                    Toast.LENGTH_LONG).show();
                            deleteCallback.execute();
                        } else {
                            Toast.makeText(context, context.getString(R.string.unable_to_delete_video),
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                });
        // Any exception from showing the dialog is caught, so nothing is deleted and no callback
        // runs.
        try {
            dialog.show();
        } catch (Exception e) {

        }

    }

    /**
     * Called after an entry was deleted and removed from the adapter's list.
     */
    public interface DeleteCallback {
        void onDeleted();
    }

    /**
     * Exactly one argument is set: a path for File rows, a Uri for MediaStore rows.
     */
    public interface VideoClickListener {
        void onVideoClick(String path, Uri videoUri);
    }
}
