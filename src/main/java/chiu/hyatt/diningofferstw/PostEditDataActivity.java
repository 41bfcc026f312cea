/*
 * An editing screen opened for a result, whose mode comes from the "type" extra: free text, one
 * entry picked from the app-wide area or type arrays, or a cropped photo. initData reads the
 * extras first, then setUI builds the view for that mode, and onCreateOptionsMenu uses the same
 * type to show the photo-only menu items. Pressing finish returns RESULT_OK with "value" and
 * "countUploadImage". In photo mode the crop runs asynchronously and onCropImageComplete stores
 * two scaled copies before returning. Images are files named "upload_image_" plus o, c or m, the
 * index and ".jpg": the o file is loaded into the cropper, and the c and m files are written from
 * the crop.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import chiu.hyatt.diningofferstw.dialog.ConfirmDialog;
import chiu.hyatt.diningofferstw.face.OnConfirm;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.RequestCode;
import chiu.hyatt.diningofferstw.ui.UI;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostEditDataActivity extends BaseAppCompatActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener, OnConfirm {
    private LinearLayout llMain;
    private EditText etContent;
    /**
     * Index of the tapped grid cell; it stays 0 if nothing is tapped, so finishing without a tap
     * returns the first array entry.
     */
    private int indexItem = 0;
    private CropImageView cropImageView;
    /**
     * Which numbered image set this screen edits; countUploadImage is returned unchanged by every
     * finish path except delete, which lowers it by one.
     */
    private int indexUploadImage = 0;
    private int countUploadImage = 0;
    /**
     * Holds every grid cell so a tap can reset them all to black before it highlights one.
     */
    private List<TextView> listTV = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        llMain = UI.getVerticalLayout(context);
        llMain.setGravity(Gravity.TOP);
        scrollView.addView(llMain, UI.MPMP);
        rlContainer.addView(scrollView, UI.MPMP);
        // initData must run before setUI, because setUI branches on type.
        initData();
        setUI();
        FireBase.selectContent(context, "onCreate", "view post edit data");
    }

    /**
     * Taken from the "type" extra and defaults to 0; setUI, the menu and the finish handler all
     * branch on it.
     */
    private int type = 0;

    private void initData() {
        type = getIntent().getIntExtra("type", 0);
        indexUploadImage = getIntent().getIntExtra("indexUploadImage", 0);
        countUploadImage = getIntent().getIntExtra("countUploadImage", 0);
    }

    private void setUI() {
        String title = "";
        String value = getIntent().getStringExtra("value");
        // Each text mode sets the action bar title; the photo branch leaves it empty.
        if (type == RequestCode.EDIT_CONTENT) {
            title = "內容編寫";
            etContent = UI.getEditText(context, "需要輸入 50 以上字數內容", Gravity.TOP, true);
            etContent.setSingleLine(false);
            etContent.setText(value);
            // The 2048-character cap applies while typing, but the 50-character minimum is checked
            // only when finish is pressed.
            etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
            llMain.addView(etContent, UI.MPMP);
        } else if (type == RequestCode.EDIT_AREA) {
            title = "選擇縣市";
            setItem(((GlobalVar) getApplicationContext()).arrPostArea);
        } else if (type == RequestCode.EDIT_TYPE) {
            title = "選擇類別";
            setItem(((GlobalVar) getApplicationContext()).arrPostType);
        } else if (type == RequestCode.EDIT_PHOTO) {
            setPhoto();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /**
     * Lays items out in rows of three, with each cell's tag holding its array index. For 7 items,
     * new rows start at i = 0, 3 and 6, so the grid has three rows and the last row holds one
     * item.
     */
    private void setItem(String[] items) {
        float scale = C.getScreenScale();
        LinearLayout llGrid = UI.getVerticalLayout(context, new int[]{10, 10, 10, 10});
        LinearLayout llRow = UI.getHorizontalLayout(context);
        for (int i = 0; i < items.length; i++) {
            if (i % 3 == 0) {
                llRow = UI.getHorizontalLayout(context);
                llGrid.addView(llRow, UI.MPWC);
            }
            TextView tv = UI.getTextView(context, items[i], 16, Color.BLACK, Gravity.CENTER, 10, 0, 0, Color.WHITE);
            tv.setTag(i);
            tv.setOnClickListener(clickItem);
            // The cell height is 40 scaled by the screen scale, so cells keep a similar physical
            // size across densities.
            int height = (int) (40 * scale);
            llRow.addView(tv, UI.getAutoWidthParams(height, 1.0f, 10, 10, 10, 10));
            listTV.add(tv);
            if (i == items.length - 1) {
                // pad the last row up to three cells
                int count = (3 - items.length % 3) % 3;
                for (int j = 0; j < count; j++) {
                    llRow.addView(new View(context), UI.getAutoWidthParams(height, 1.0f));
                }
            }

        }
        this.llMain.addView(llGrid);
    }

    /**
     * Leaves exactly one cell highlighted and records its tag as indexItem, which the finish
     * handler uses to index the same array.
     */
    private View.OnClickListener clickItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (TextView textView : listTV) {
                textView.setTextColor(Color.BLACK);
            }
            TextView textView = (TextView) v;
            textView.setTextColor(HColor.bluelight);
            indexItem = ((Integer) v.getTag());
        }
    };

    /**
     * Locks the crop frame to 4:3 with a minimum crop result of 720x540. The o file for this index
     * is loaded asynchronously only if it exists; otherwise the cropper stays empty.
     */
    private void setPhoto() {
        cropImageView = new CropImageView(context);
        llMain.addView(cropImageView, UI.MPMP);
        cropImageView.setBackgroundColor(Color.BLACK);
        cropImageView.setMinCropResultSize(720, 540);
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnCropImageCompleteListener(this);
        cropImageView.setAspectRatio(4, 3);
        File imageFile = C.getOutputMediaFile("upload_image_o" + indexUploadImage + ".jpg", context);
        if (imageFile != null && imageFile.exists()) {
            Uri uri = Uri.parse("file://" + imageFile.getAbsolutePath());
            cropImageView.setImageUriAsync(uri);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_edit_data, menu);
        // The delete, flip and rotation items are shown in photo mode only.
        menu.findItem(R.id.item_delete).setVisible(type == RequestCode.EDIT_PHOTO);
        menu.findItem(R.id.item_flip).setVisible(type == RequestCode.EDIT_PHOTO);
        menu.findItem(R.id.item_rotation).setVisible(type == RequestCode.EDIT_PHOTO);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        String value = "";
        switch (item.getItemId()) {
            case R.id.item_finish:
                C.keyboardHide(this);
                // Trimmed text under 50 characters opens ConfirmDialog with code 1 and keeps the
                // screen open; onConfirmed handles the answer.
                if (type == RequestCode.EDIT_CONTENT) {
                    value = etContent.getText().toString().trim();
                    if (value.length() < 50) {
                        ConfirmDialog dialog = new ConfirmDialog((Activity) context, this, "必須輸入 50 以上字數內容", new String[]{"取消編輯", "繼續輸入"}, 1);
                        dialog.show();
                        return true;
                    }
                } else if (type == RequestCode.EDIT_AREA) {
                    value = ((GlobalVar) getApplicationContext()).arrPostArea[indexItem];
                } else if (type == RequestCode.EDIT_TYPE) {
                    value = ((GlobalVar) getApplicationContext()).arrPostType[indexItem];
                } else if (type == RequestCode.EDIT_PHOTO) {
                    // Photo mode sets no result here; onCropImageComplete finishes the activity
                    // once the crop is ready.
                    cropImageView.getCroppedImageAsync();
                    return true;
                }
                intent.putExtra("countUploadImage", countUploadImage);
                intent.putExtra("value", value);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            case R.id.item_delete:
                // Deleting renames each later o, c and m file one index down, overwriting the
                // deleted slot. With count 3 and index 1, i runs 2, 3, 4, giving 2→1, 3→2 and 4→3.
                // When index is not below the count, nothing is renamed, but the count still drops
                // by one.
                int index = indexUploadImage;
                if (index < countUploadImage) {
                    for (int i = index + 1; i <= countUploadImage + 1; i++) {
                        C.renameImage(context, "upload_image_o" + i + ".jpg", "upload_image_o" + (i - 1) + ".jpg");
                        C.renameImage(context, "upload_image_c" + i + ".jpg", "upload_image_c" + (i - 1) + ".jpg");
                        C.renameImage(context, "upload_image_m" + i + ".jpg", "upload_image_m" + (i - 1) + ".jpg");
                    }
                }
                countUploadImage -= 1;
                intent.putExtra("countUploadImage", countUploadImage);
                setResult(RESULT_OK, intent);
                this.finish();
                return true;
            case R.id.item_flip_horizontal:
                cropImageView.flipImageHorizontally();
                return true;
            case R.id.item_flip_vertical:
                cropImageView.flipImageVertically();
                return true;
            case R.id.item_rotation:
                // Each press turns the image 90 degrees counterclockwise.
                cropImageView.rotateImage(-90);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        // Load failures are only logged; the cropper stays empty and no result is set.
        if (error != null) {
            Log.e("MM", "Failed to load image by URI" + error.getMessage(), error);
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        try {
            Bitmap bitmap = view.getCroppedImage();

            Bitmap resizeBitmap;
            int width = bitmap.getWidth() > 1440 ? 1440 : bitmap.getWidth();
            int height = (width / 4) * 3;
            resizeBitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            Bitmap bmpSmall = ThumbnailUtils.extractThumbnail(bitmap, 280, 210);

            // The large copy goes to the c file and the small copy to the m file, under the same
            // index as the source o file.
            C.storeImage(resizeBitmap, "upload_image_c" + indexUploadImage + ".jpg", context);
            C.storeImage(bmpSmall, "upload_image_m" + indexUploadImage + ".jpg", context);
        } catch (Exception e) {
            e.printStackTrace();
            // not stored: the result stays RESULT_CANCELED, so the caller takes no new photo
            finish();
            return;
        }
        // The photo result carries only the count, with no "value" extra.
        Intent intent = new Intent();
        intent.putExtra("countUploadImage", countUploadImage);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Code 1 is the short-content dialog. Result 0, its first button, closes without setResult, so
     * the caller sees RESULT_CANCELED; any other answer keeps editing.
     */
    @Override
    public void onConfirmed(int code, int result) {
        if (code == 1) {
            if (result == 0) {
                finish();
            }
        }
    }
}
