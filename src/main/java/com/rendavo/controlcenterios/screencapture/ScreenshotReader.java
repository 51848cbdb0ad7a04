package com.rendavo.controlcenterios.screencapture;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A class implementing {@link ImageReader.OnImageAvailableListener} for use
 * with {@link android.media.projection.MediaProjection}, in order to capture the result of a
 * {@link ImageReader}.
 * <p>
 * <p>Each available frame is cropped to the display size, encoded as PNG and handed to the
 * {@link ScreenCapture}.
 */

public class ScreenshotReader implements ImageReader.OnImageAvailableListener {

    private final ScreenCapture captureService;
    private final int width;
    private final int height;
    private final ImageReader imageReader;
    private Bitmap bitmap = null;

    public ScreenshotReader(ScreenCapture screenCapture) {
        this.captureService = screenCapture;
        final Display dsp = captureService.getWindowManager().getDefaultDisplay();
        final Point displaySize = new Point();
        dsp.getSize(displaySize);
        this.width = displaySize.x;
        this.height = displaySize.y;

        // Holding at most 2 images means acquireLatestImage can drop older frames instead of
        // stalling the producer.
        imageReader = ImageReader.newInstance(this.width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, screenCapture.getHandler());
    }

    public int getHeight() {
        return height;
    }

    public Surface getSurface() {
        return imageReader.getSurface();
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image lastImage = imageReader.acquireLatestImage();//getting image from buffer
        if (lastImage != null) {
            //Get bytebuffer from the image and convert to bitmap
            //image width and height are display width and display height
            Image.Plane[] planes = lastImage.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows can be wider than width * pixelStride; the extra bytes are absorbed by a wider
            // bitmap. For example, rowStride 4352 at width 1080 and 4 bytes per pixel gives 32
            // bytes of padding, which is 8 extra pixels.
            int rowPadding = rowStride - pixelStride * width;

            // create bitmap
            // Screen size change => Need re-create another bitmap with new size
            if (bitmap == null || bitmap.getWidth() != (width + rowPadding / pixelStride) || bitmap.getHeight() != height) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            }
            // The buffer must be copied before close(), since closing the image releases its
            // planes.
            bitmap.copyPixelsFromBuffer(buffer);
            if (lastImage != null) {
                lastImage.close();
            }

            // encode the cropped bitmap as PNG bytes
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            // Cropping to the display width removes the padding columns that were added above.
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, this.width, this.height);
            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
            captureService.saveScreenshot(bStream.toByteArray());
        }
    }
}
