/*
 * Receives an image pick's file path and size, or a failure.
 */
package app.picker;

public interface ImagePickCallback {
    void onImagePicked(String imagePath, int width, int height);

    void onError();
}
