/*
 * Opens an existing post for editing in a PostFragment; the parsed "post" extra is set on the
 * fragment before it is attached, so its form starts filled. Results of the edit request codes and
 * of the image chooser arrive in onActivityResult and are forwarded to the fragment. A chosen
 * image that needs storage permission waits in uriImage until onRequestPermissionsResult. The
 * delete menu item calls deletePost, and onLoaded hands over to resetPost.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import chiu.hyatt.diningofferstw.dialog.FinishDialog;
import chiu.hyatt.diningofferstw.face.OnLoading;
import chiu.hyatt.diningofferstw.fragment.PostFragment;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.model.RequestCode;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.theartofdev.edmodo.cropper.CropImage;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * Edits one's own pending post (status 0) in a PostFragment. Extra "post" = JSON of ItemPost.
 */
public class PostEditActivity extends FragmentAppCompatActivity implements OnLoading {

    /**
     * Null when the extra failed to parse; every callback checks it before use.
     */
    private PostFragment postFragment;
    /**
     * Chosen image URI held while storage permission is being asked for.
     */
    private Uri uriImage;
    /**
     * Identifies the storage permission request in onRequestPermissionsResult; a value equal to
     * the camera code would run both branches there.
     */
    private static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        C.initImageLoader(context);
        setActionBar(Lang.getString(context, R.string.titlebar_food_post), true);

        ItemPost itemPost = null;
        try {
            // A missing or malformed extra is caught here and leaves itemPost null.
            itemPost = new ObjectMapper().readValue(getIntent().getStringExtra("post"), ItemPost.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a valid post no fragment is attached, so postFragment stays null.
        if (itemPost == null || itemPost.id == null) {
            new FinishDialog((Activity) context).show();
            return;
        }

        // the post is set before the fragment builds its form, so it opens in edit mode
        postFragment = new PostFragment();
        postFragment.setItemPost(itemPost);
        getSupportFragmentManager().beginTransaction().replace(R.id.ft, postFragment).commit();
        FireBase.selectContent(context, "onCreate", "view post edit");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, and any result arriving when no fragment exists, are ignored.
        if (resultCode != Activity.RESULT_OK || postFragment == null) {
            return;
        }
        if (requestCode == RequestCode.EDIT_CONTENT || requestCode == RequestCode.EDIT_AREA || requestCode == RequestCode.EDIT_TYPE) {
            // The three text fields share one extra, "value", and the fragment tells them apart by
            // requestCode.
            postFragment.setETValue(requestCode, data.getStringExtra("value"));
        } else if (requestCode == RequestCode.EDIT_PHOTO) {
            // Photo count from the photo screen; a missing extra counts as 0.
            postFragment.setPhoto(data.getIntExtra("countUploadImage", 0));
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // A URI that can't be read without storage permission is held and passed on only after
            // the grant.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                uriImage = imageUri;
                requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                postFragment.setImageUri(imageUri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A camera grant reopens the chooser so the user can pick again; a denial is only logged.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Log.e("MM", "Cancelling, required CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE permissions are not granted");
            }
        }
        // If permission is granted and the held URI and the fragment both exist, the URI is passed
        // on; otherwise the chosen image is dropped.
        if (requestCode == PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (uriImage != null && postFragment != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                postFragment.setImageUri(uriImage);
            } else {
                Log.e("MM", "Cancelling, required PICK_IMAGE_PERMISSIONS_REQUEST_CODE permissions are not granted");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No delete item appears when the post failed to load.
        if (postFragment != null) {
            getMenuInflater().inflate(R.menu.menu_post_edit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_delete) {
            if (postFragment != null) {
                postFragment.deletePost();
            }
            return true;
        }
        // Any other item closes the screen.
        finish();
        return true;
    }

    /**
     * After the LoadingDialog of an update or a delete: as MainActivity.onLoaded, resetPost, which in edit mode
     * clears the update dates, reopens MainActivity and finishes this screen.
     */
    @Override
    public void onLoaded(int requestCode) {
        // Skipped when no fragment was created.
        if (postFragment != null) {
            postFragment.resetPost();
        }
    }
}
