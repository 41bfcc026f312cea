// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served by any registry here): picking an image (gallery chooser) and its permission checks.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.InputStream;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011;

    private CropImage() {
    }

    /** Opens a chooser of the apps that pick an image; the result comes back with PICK_IMAGE_CHOOSER_REQUEST_CODE. */
    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Select source"), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** The picked image's Uri, null when the result has none. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /** True only when READ_EXTERNAL_STORAGE is not granted and the Uri cannot be opened without it. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (uri == null) return false;
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in != null) in.close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** The picker offers no camera, so no camera permission is ever needed. */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        return false;
    }
}
