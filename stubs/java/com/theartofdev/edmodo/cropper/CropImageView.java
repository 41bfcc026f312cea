// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served by any registry here): shows an image and crops its centre at the set aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Bitmap bitmap;
    private Uri imageUri;
    private int minCropResultWidth = 40;
    private int minCropResultHeight = 40;
    private int maxCropResultWidth = 99999;
    private int maxCropResultHeight = 99999;
    private boolean fixAspectRatio = false;
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private OnSetImageUriCompleteListener onSetImageUriCompleteListener;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Stored but never read here, so no minimum crop size is kept, unlike the library, which stops
     * the crop window from shrinking below it.
     */
    public void setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
        this.minCropResultWidth = minCropResultWidth;
        this.minCropResultHeight = minCropResultHeight;
    }

    public void setMaxCropResultSize(int maxCropResultWidth, int maxCropResultHeight) {
        this.maxCropResultWidth = maxCropResultWidth;
        this.maxCropResultHeight = maxCropResultHeight;
    }

    /** Fixes the crop to aspectRatioX : aspectRatioY. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        this.fixAspectRatio = true;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        this.onSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.onCropImageCompleteListener = listener;
    }

    /**
     * Loads the image through the ContentResolver and shows it; the listener hears of it (with the error, if any)
     * on the main looper.
     */
    public void setImageUriAsync(final Uri uri) {
        // Decodes on the calling thread before returning, unlike the library, which loads the
        // image in the background; only the listener call is posted.
        Exception error = null;
        Bitmap loaded = null;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            loaded = in == null ? null : BitmapFactory.decodeStream(in);
            if (loaded == null) {
                error = new IOException("Failed to decode image: " + uri);
            }
        } catch (Exception e) {
            error = e;
        }
        if (loaded != null) {
            imageUri = uri;
            setBitmap(loaded);
        }
        final Exception result = error;
        handler.post(() -> {
            if (onSetImageUriCompleteListener != null) {
                onSetImageUriCompleteListener.onSetImageUriComplete(this, uri, result);
            }
        });
    }

    /**
     * The largest centre part of the image at the aspect ratio (the whole image when none is fixed), scaled down to
     * fit the max result size; null when no image is loaded.
     */
    public Bitmap getCroppedImage() {
        // There is no crop window the user can move: the centre is cut at the aspect ratio,
        // whereas the library crops the rectangle the user has set.
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixAspectRatio) {
            float ratio = aspectRatioX / (float) aspectRatioY;
            if (width / (float) height > ratio) {
                width = Math.max(1, Math.round(height * ratio));
            } else {
                height = Math.max(1, Math.round(width / ratio));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
        if (width > maxCropResultWidth || height > maxCropResultHeight) {
            float scale = Math.min(maxCropResultWidth / (float) width, maxCropResultHeight / (float) height);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }

    /** Crops now and hands the result to the listener on the main looper. */
    public void getCroppedImageAsync() {
        // Crops on the calling thread before posting, unlike the library, which crops in a
        // background task.
        final CropResult result = new CropResult(getCroppedImage(), imageUri);
        handler.post(() -> {
            if (onCropImageCompleteListener != null) {
                onCropImageCompleteListener.onCropImageComplete(this, result);
            }
        });
    }

    public void flipImageHorizontally() {
        Matrix matrix = new Matrix();
        matrix.postScale(-1, 1);
        transform(matrix);
    }

    public void flipImageVertically() {
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        transform(matrix);
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        transform(matrix);
    }

    private void transform(Matrix matrix) {
        if (bitmap == null) return;
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Uri originalUri;

        CropResult(Bitmap bitmap, Uri originalUri) {
            this.bitmap = bitmap;
            this.originalUri = originalUri;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
