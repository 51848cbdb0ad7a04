/*
 * Plays a recorded video and lets the user share or delete it. The video comes from a file path,
 * or from a content URI when createIntent was given one. In that case a non-null videoUri moves
 * playback, sharing and deletion onto the URI instead of the file. After the player is prepared
 * the view is resized to keep the video's aspect ratio, and again on every reported size change. A
 * delete asks for confirmation first, and a successful one leaves the screen.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.ConfirmDialog;
import com.rendavo.controlcenterios.model.Action;

import java.io.File;

public class VideoViewActivity extends AppCompatActivity {
    VideoView videoView;
    /**
     * Path from the SCREEN_SHOT_PATH extra; it is used only when videoUri is null.
     */
    String videoPath;
    /**
     * Set only when a non-empty VIDEO_URI extra arrived; null selects the file-path branches
     * below.
     */
    Uri videoUri;

    /**
     * The URI travels as a string and is left out when null, so onCreate finds no VIDEO_URI extra
     * and falls back to the path.
     */
    public static Intent createIntent(Context context, String videoPath, Uri videoUri) {
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra("SCREEN_SHOT_PATH", videoPath);
        if (videoUri != null) {
            intent.putExtra("VIDEO_URI", videoUri.toString());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView = findViewById(R.id.video_view);
        videoPath = getIntent().getStringExtra("SCREEN_SHOT_PATH");
        String videoUriStr = getIntent().getExtras().getString("VIDEO_URI");
        // TextUtils.isEmpty treats a missing and an empty string alike, so either one plays from
        // the file path.
        if (TextUtils.isEmpty(videoUriStr)) {
            videoView.setVideoPath(videoPath);
        } else {
            videoUri = Uri.parse(videoUriStr);
            videoView.setVideoURI(videoUri);
        }

        MediaController mediaController = new MediaController(this);
        // The anchor places the controller's play and seek bar over the video view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);


        // Playback starts once the media is ready. The first resize uses the prepared player's
        // dimensions, and the size-change listener repeats it whenever the stream reports new
        // ones.
        videoView.setOnPreparedListener(mp -> {
            videoView.start();
            // rearrange to match with aspect ratio
            resizeVideoView(mp.getVideoWidth(), mp.getVideoHeight());
            mp.setOnVideoSizeChangedListener((mp1, width, height) -> {
                // rearrange to match with aspect ratio
                resizeVideoView(width, height);
            });
        });

        // imageView12 goes back, imageView10 shares and imageView11 deletes. The delete passes
        // onBackPressed as the action, so only a successful delete closes the screen.
        findViewById(R.id.imageView12).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.imageView10).setOnClickListener(v -> {
            shareVideo();
        });
        findViewById(R.id.imageView11).setOnClickListener(v -> {
            confirmDelete(this::onBackPressed);
        });
    }

    /**
     * Fits the video inside the view's current size and keeps its aspect ratio. A video narrower
     * than the view keeps the full height and shrinks the width; otherwise the width stays full
     * and the height shrinks. Both orientation branches use the same formulas. For example, a
     * 1080x1920 view (ratio 0.5625) showing a 1920x1080 video (1.778) keeps width 1080 and gets
     * height 1920 × 0.5625 / 1.778 ≈ 607.
     */
    private void resizeVideoView(int videoWidth, int videoHeight) {
        int screenWidth = videoView.getWidth();
        int screenHeight = videoView.getHeight();

        // Calculate aspect ratios
        float screenAspectRatio = (float) screenWidth / screenHeight;
        float videoAspectRatio;

        ConstraintLayout.LayoutParams layoutParams;

        if (screenAspectRatio > 1) {
            // Landscape mode
            videoAspectRatio = (float) videoWidth / videoHeight;
            // Example: a 1920x1080 view (1.778) with a 1080x1920 video (0.5625) keeps height 1080
            // and gets width 1920 × 0.5625 / 1.778 ≈ 607.
            if (videoAspectRatio < screenAspectRatio) {
                layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.height = screenHeight;
                layoutParams.width = (int) (screenWidth * videoAspectRatio / screenAspectRatio);
            } else {
                layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (screenHeight * screenAspectRatio / videoAspectRatio);
            }
        } else {
            // Portrait mode
            videoAspectRatio = (float) videoWidth / videoHeight;
            if (videoAspectRatio < screenAspectRatio) {
                layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.height = screenHeight;
                layoutParams.width = (int) (screenWidth * videoAspectRatio / screenAspectRatio);
            } else {
                layoutParams = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.width = screenWidth;
                layoutParams.height = (int) (screenHeight * screenAspectRatio / videoAspectRatio);
            }
        }
        // Apply the layout parameters
        videoView.setLayoutParams(layoutParams);
    }

    private void shareVideo() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (videoUri == null) {
            //Create a URI from the absolute file path through the app's file provider
            File f = new File(videoPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider", and it has to match a
                // provider declared in the manifest.
                Uri fileUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        f);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            }
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        }
        shareIntent.setType("video/mp4");
        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_video)));
    }

    /**
     * Shows a confirm dialog and, on confirm, deletes the video. It removes the file directly, or
     * for a content URI goes through the content resolver. The action runs only after a successful
     * delete; a failure shows a toast and the screen stays.
     */
    private void confirmDelete(Action action) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.delete_video), getString(R.string.are_your_sure_to_delete_video));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                //delete video
                confirmDialog.dismiss();
                boolean delete = false;
                if (videoUri == null) {
                    File file = new File(videoPath);
                    delete = file.delete();
                } else {
                    try {
                        int r = getContentResolver().delete(videoUri, null, null);
                        // Only exactly one removed row counts as success; zero rows or a thrown
                        // exception leave delete false.
                        if (r == 1) {
                            delete = true;
                        }
                    } catch (Exception e) {
                    }
                }
                if (delete) {
                    Toast.makeText(VideoViewActivity.this, getString(R.string.delete_video), Toast.LENGTH_LONG).show();
                    action.execute();
                } else {
                    Toast.makeText(VideoViewActivity.this, getString(R.string.unable_to_delete_video), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Showing a dialog on a finishing activity can throw a window token error, so the dialog
        // is skipped then.
        if (!isFinishing())
            confirmDialog.show();
    }
}
