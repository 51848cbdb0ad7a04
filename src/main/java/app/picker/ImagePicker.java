/*
 * Lets the user take a photo or choose one from the gallery, and reports the resulting file path
 * and pixel size through an ImagePickCallback. showChooser opens a two-item dialog. Each choice
 * first checks its runtime permission; if it has to ask, the flow resumes in
 * onRequestPermissionsResult, which the host activity must forward. Camera and gallery both start
 * an activity under the same IMAGE_PICK code, and fromCamera and photoPath carry over to
 * onActivityResult, which the host must also forward. There the image is decoded. When processing
 * is set it is also scaled, rotated and re-saved as a new JPEG. Its size is then adjusted for EXIF
 * orientation and the callback fires.
 */
package app.picker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImagePicker {

    /**
     * Host activity used for dialogs, permission requests, starting pickers and locating the app's
     * external Pictures directory.
     */
    private Activity activity;
    private ImagePickCallback callback;
    /**
     * FileProvider authority used to turn the camera output file into a content Uri the camera app
     * can write to.
     */
    private String authority;

    /**
     * Path of the file most recently made by createImageFile or createResizedImageFile.
     * onActivityResult reads it as the camera output, so it must keep its value until the camera
     * returns.
     */
    private String photoPath;
    /**
     * Path of the image being handled and the path reported to the callback; resetState sets it
     * back to empty.
     */
    private String imagePath;

    /**
     * launchCamera sets this and launchGallery clears it. onActivityResult sees the same
     * IMAGE_PICK code for both, so this flag is what tells the sources apart.
     */
    private boolean fromCamera;

    /**
     * Read only in the processing branch of onActivityResult, where it enables rotateBitmap after
     * any scaling.
     */
    private boolean autoRotate = false;
    private Bitmap bitmap = null;
    /**
     * Current pixel size of bitmap. Scaling and rotation update these to match the new bitmap, and
     * they are the values the callback receives.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Zero means no fixed target. scaleToTargetSize runs only when both are non-zero and maxSize
     * is zero.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;
    /**
     * Limit on the longest side in pixels. Zero disables it, and a non-zero value takes precedence
     * over the target size.
     */
    private int maxSize = 0;
    /**
     * JPEG quality passed to Bitmap.compress on its 0 to 100 scale; resetState leaves it
     * unchanged.
     */
    private int quality = 100;

    /**
     * When true, onActivityResult scales, rotates and re-encodes the image into a new file before
     * reporting it; resetState clears the flag after the report.
     */
    private boolean processing = false;

    private static final int IMAGE_PICK = 111;
    private static final int CAMERA_PERMISSION = 112;
    private static final int GALLERY_PERMISSION = 110;

    private static final int STORAGE_PERMISSION = 113;


    public ImagePicker(Activity a, String authorityStr) {
        activity = a;
        authority = authorityStr;
        imagePath = "";
    }

    private void rotateBitmap() {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the EXIF read above failed, exif is null and this call throws into the ignored catch,
        // so the bitmap and dimensions stay unchanged.
        try {
            String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag counts as normal, which gives a rotation angle of 0.
            int orientation = (orientationValue != null) ? Integer.parseInt(orientationValue) : ExifInterface.ORIENTATION_NORMAL;
            int rotationAngle;

            // EXIF orientation: 6 = 90°, 3 = 180°, 8 = 270°
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            } else {
                rotationAngle = 0;
            }

            Matrix matrix = new Matrix();
            // Rotation is about the centre, and createBitmap sizes the result to the rotated
            // bounds: a 4000x3000 image tagged 6 becomes 3000x4000.
            matrix.setRotate(rotationAngle, imageWidth / 2.0f, imageHeight / 2.0f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);

            // Only a quarter turn swaps width and height
            if (rotationAngle == 90 || rotationAngle == 270) {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates a uniquely named empty JPEG in the app-specific external Pictures directory and
     * records its path in photoPath for the camera to fill.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        photoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Creates the destination for the re-encoded image in the same directory. It also records the
     * path in photoPath, which onActivityResult then copies into imagePath.
     */
    private File createResizedImageFile() throws IOException {
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyy`yMMdd_HHmmss").format(new Date()) + "_";
        File resizedStorageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File resizedFile = File.createTempFile(imageFileName + "resize", ".jpg", resizedStorageDir);
        photoPath = resizedFile.getAbsolutePath();
        return resizedFile;
    }

    /**
     * The bounds-only pass fills outWidth and outHeight without keeping pixels. The separate full
     * decode loads bitmap, which is null when the file cannot be decoded.
     */
    private void decodeImageBounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        bitmap = BitmapFactory.decodeFile(imagePath);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
    }

    /**
     * Adjusts imageWidth and imageHeight in place from the EXIF tag of the file at imagePath; a
     * 4000x3000 file tagged 6 is reported as 3000x4000.
     */
    private void fixDimensionsForOrientation() {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            String value = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation = value != null ? Integer.parseInt(value) : ExifInterface.ORIENTATION_NORMAL;
            // Orientations 6 and 8 are quarter turns, so width and height swap
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                int temp = imageWidth;
                imageWidth = imageHeight;
                imageHeight = temp;
            }
        } catch (Exception ignored) {
            imageWidth = 0;
            imageHeight = 0;
        }
    }

    /**
     * Does nothing, and calls no callback, when no app handles image capture or the output file
     * cannot be created.
     */
    private void launchCamera() {
        fromCamera = true;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {

            }

            if (photoFile != null) {
                // The camera app writes into photoFile through this Uri, so the path is known in
                // advance and the result intent's data is not needed.
                Uri photoUri = FileProvider.getUriForFile(activity, authority, photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                activity.startActivityForResult(takePictureIntent, IMAGE_PICK);
            }
        }
    }

    /**
     * Returns true when the camera may be used now. Otherwise it starts a permission request, and
     * the flow resumes in onRequestPermissionsResult. Below Android 6.0 it always returns true.
     */
    private boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Same pattern for read access before the gallery opens, with the check made through
     * ContextCompat.
     */
    private boolean checkGalleryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_PERMISSION);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Same pattern for write access. It is consulted only after a camera permission grant, and its
     * own grant resumes launchCamera.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Clears the processing options after a processed pick so the next pick starts plain; quality,
     * fromCamera, photoPath and the bitmap fields keep their values.
     */
    private void resetState() {
        autoRotate = false;
        targetWidth = 0;
        targetHeight = 0;
        maxSize = 0;
        processing = false;
        imagePath = "";
    }

    /**
     * Removes the file at imagePath if it exists; the boolean result of delete is ignored.
     */
    private void deleteImageFile() {
        File photoFile = new File(imagePath);
        if (photoFile.exists()) {
            photoFile.delete();
        }
    }

    /**
     * Scales so the longer side equals maxSize, keeping the aspect ratio and truncating the
     * shorter side. For example, maxSize 1000 with 4000x3000 gives a ratio of 0.25 and a size of
     * 1000x750. A square image takes the width branch. Images already within maxSize are left
     * untouched.
     */
    private void scaleToMaxSize() {
        if (imageHeight > maxSize || imageWidth > maxSize) {
            float dimensionRatio;

            int height;
            int width;

            if (imageHeight > imageWidth) {
                dimensionRatio = (float) maxSize / imageHeight;
                height = maxSize;
                width = (int) (dimensionRatio * imageWidth);
            } else {
                dimensionRatio = (float) maxSize / imageWidth;
                width = maxSize;
                height = (int) (dimensionRatio * imageHeight);
            }

            imageHeight = height;
            imageWidth = width;

            bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
        }
    }

    /**
     * Stretches the image to exactly targetWidth by targetHeight, with no regard for aspect ratio.
     */
    private void scaleToTargetSize() {
        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        imageWidth = targetWidth;
        imageHeight = targetHeight;
    }

    /**
     * Opens the system picker over external image media; the chosen item comes back as a content
     * Uri in the result intent.
     */
    private void launchGallery() {
        fromCamera = false;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, IMAGE_PICK);
    }

    /**
     * A null cameraPath means the path is resolved from the content Uri instead.
     */
    private void resolveImagePath(String cameraPath, Uri data) {
        if (cameraPath == null) {
            // The gallery returns a content Uri, so the file path comes from
            // UriPathResolver.getPath.
            imagePath = UriPathResolver.getPath(activity, data);
        } else {
            imagePath = cameraPath;
        }
    }

    /**
     * Null or empty labels fall back to the StringIds camera, gallery and cancel strings. Returns
     * this so calls can be chained.
     */
    public ImagePicker showChooser(String cameraButtonText, String galleryButtonText, String cancelButtonText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);

        String cameraButtonTextDef = cameraButtonText == null || cameraButtonText.equals("") ? activity.getString(StringIds.camera) : cameraButtonText;
        String galleryButtonTextDef = galleryButtonText == null || galleryButtonText.equals("") ? activity.getString(StringIds.gallery) : galleryButtonText;
        String cancelButtonTextDef = cancelButtonText == null || cancelButtonText.equals("") ? activity.getString(StringIds.cancel) : cancelButtonText;

        arrayAdapter.add(cameraButtonTextDef);
        arrayAdapter.add(galleryButtonTextDef);

        alertDialogBuilder.setNegativeButton(cancelButtonTextDef, (dialog, which) -> dialog.dismiss());

        // Position 0 is the camera item, which was added first above; any other position opens the
        // gallery.
        alertDialogBuilder.setAdapter(arrayAdapter, (dialog, which) -> {
            if (which == 0) {
                startCamera();
            } else {
                startGallery();
            }
        });

        alertDialogBuilder.show();

        return this;
    }

    private void startCamera() {
        if (checkCameraPermission()) {
            launchCamera();
        }
    }

    /**
     * The callback may stay null, since every call site checks it before use.
     */
    public void setCallback(ImagePickCallback callback) {
        this.callback = callback;
    }


    private void startGallery() {
        if (checkGalleryPermission()) {
            launchGallery();
        }
    }

    /**
     * Must be forwarded by the host activity. Only the first grant result is checked, and a denial
     * ends the flow with no callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (CAMERA_PERMISSION): {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // After a camera grant, write access is also required. If it has to be
                    // requested, launchCamera runs from the STORAGE_PERMISSION case instead.
                    if (checkStoragePermission()) {
                        launchCamera();
                    }
                }
                break;
            }

            case (GALLERY_PERMISSION): {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    launchGallery();

                }
                break;
            }

            case (STORAGE_PERMISSION): {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    launchCamera();
                }
                break;
            }
        }
    }

    /**
     * Must be forwarded by the host activity; a non-OK result or any other request code is
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if ((resultCode == Activity.RESULT_OK) && (requestCode == IMAGE_PICK)) {
            if (fromCamera) {
                // The camera wrote to the file made in launchCamera, whose path is held in
                // photoPath.
                resolveImagePath(photoPath, null);
            } else if (returnedIntent.getData() != null) {
                Uri imageUri = returnedIntent.getData();
                if (imageUri != null) {
                    resolveImagePath(null, imageUri);
                }
            }

            // If a gallery result carries no data, imagePath keeps its previous value and that
            // file is decoded.
            decodeImageBounds();

            if (processing) {
                // A failed decode reports an error and returns early, so resetState does not run.
                if (bitmap == null) {
                    if (callback != null) {
                        callback.onError();
                    }
                    return;
                }
                // maxSize wins over the target size. Scaling comes before rotation so that
                // rotateBitmap uses the scaled dimensions.
                if (maxSize != 0) { scaleToMaxSize(); } else if (targetWidth != 0 && targetHeight != 0) { scaleToTargetSize(); }
                if (autoRotate) { rotateBitmap(); }
                // Deletes the camera original while imagePath still points at it; imagePath is
                // replaced by the new file's path just below.
                if (fromCamera) { deleteImageFile(); }

                File resizedFile = null;
                try {
                    resizedFile = createResizedImageFile();
                    // From here on, imagePath names the re-encoded file that the callback reports.
                    imagePath = photoPath;
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onError();
                    }
                    e.printStackTrace();
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(resizedFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    out.flush();
                    // The bitmap is recycled only when compress and flush complete without
                    // throwing.
                    bitmap.recycle();
                } catch (Exception ignored) {
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }

            // Applies to whichever file imagePath now names, processed or not.
            fixDimensionsForOrientation();

            if (callback != null) {
                callback.onImagePicked(imagePath, imageWidth, imageHeight);
            }

            // Options are cleared only after a processed pick reaches this point.
            if (processing) {
                resetState();
            }
        }
    }



}
