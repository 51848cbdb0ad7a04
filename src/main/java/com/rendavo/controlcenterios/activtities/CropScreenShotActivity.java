/*
 * Shows the screenshot whose path comes in the SCREEN_SHOT_PATH extra inside a photo editor and
 * lets the user draw, add text, clear edits and save. onCreate reads the path, bindViews loads the
 * bitmap and builds the editor, then setupToolListeners wires the four tool buttons. The brush and
 * text tools open dialogs whose listeners receive this activity, the pressed button and the
 * dialog. Saving writes the edited image back to the same path.
 */
package com.rendavo.controlcenterios.activtities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.dialog.BrushDialog;
import com.rendavo.controlcenterios.dialog.TextToolDialog;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;

public class CropScreenShotActivity extends AppCompatActivity {
    String screenshotPath;
    PhotoEditorView photoEditorView;
    PhotoEditor photoEditor;

    ImageView brushButton, clearButton, colorButton, saveButton;
    /**
     * Current brush settings; they are passed to the dialogs as starting values and pushed into
     * the editor by applyBrushSettings.
     */
    int brushColor = Color.RED, brushSize = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_screen_shot);
        Intent intent = getIntent();
        screenshotPath = intent.getStringExtra("SCREEN_SHOT_PATH");
        bindViews();
        setupToolListeners();
    }

    private void bindViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        brushButton = findViewById(R.id.imageView6);
        clearButton = findViewById(R.id.imageView7);
        colorButton = findViewById(R.id.imageView8);
        saveButton = findViewById(R.id.imageView9);

        // A missing file leaves the editor's source image empty; the editor is still built, so the
        // tools stay usable.
        File imageFile = new File(screenshotPath);
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            photoEditorView.getSource().setImageBitmap(bitmap);
        }
        PhotoEditor.Builder builder = new PhotoEditor.Builder(this, photoEditorView);
        builder.setPinchTextScalable(true);
        photoEditor = builder.build();
    }

    /**
     * Clears the highlight on all four tools, so only the one the caller selects next stays
     * marked.
     */
    void deselectToolButtons() {
        brushButton.setSelected(false);
        clearButton.setSelected(false);
        colorButton.setSelected(false);
        saveButton.setSelected(false);
    }

    void applyBrushSettings() {
        photoEditor.setBrushDrawingMode(true);
        photoEditor.setBrushSize(brushSize);
        photoEditor.setBrushColor(brushColor);
    }

    private void setupToolListeners() {
        brushButton.setOnClickListener(view -> {
            BrushDialog dialog = new BrushDialog(this, brushColor, brushSize);
            // Only the tool that was just used stays highlighted; the listener closes the dialog.
            dialog.setListener(new BrushSelectListener(this, view, dialog));
            dialog.show();
        });

        clearButton.setOnClickListener(view -> {
            deselectToolButtons();
            view.setSelected(true);
            // Removes every drawing and text added in the editor.
            photoEditor.clearAllViews();
        });

        colorButton.setOnClickListener(view -> {
            TextToolDialog dialog = new TextToolDialog(this, brushColor);
            dialog.setListener(new TextSelectListener(this, view, dialog));
            dialog.show();
        });

        saveButton.setOnClickListener(view -> {
            deselectToolButtons();
            view.setSelected(true);
            // Without storage permission nothing is written and only a message is shown.
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.fail_to_save_your_image), Toast.LENGTH_LONG).show();
            } else {
                // Overwrites the original screenshot file; the outcome goes to
                // ScreenshotSaveListener.
                photoEditor.saveAsFile(screenshotPath, new ScreenshotSaveListener(this));
            }
        });
    }
}
