/*
 * Builds and runs a form for creating or editing a post: six text fields, a photo grid and a
 * submit button, all made in code inside a scroll view. Photos flow through numbered names: a
 * picked image goes to C.storeImage uncropped, then into a 4:3 CropImageView, and its crop and a
 * 270x270 thumbnail go under the same 1-based index that countUploadImage tracks; when editing,
 * the post's server images are downloaded under those same names. After each change, setPhoto
 * redraws the grid from the thumbnail names and validation runs again. Submitting validates, needs
 * a nonzero USER_ID and asks for confirmation, and onConfirmed routes the answer to post(),
 * delete() or the rules page. The host must be an Activity that implements OnLoading, since the
 * context is cast to both.
 */
package chiu.hyatt.diningofferstw.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import chiu.hyatt.diningofferstw.MainActivity;
import chiu.hyatt.diningofferstw.PostEditDataActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.WebActivity;
import chiu.hyatt.diningofferstw.dialog.ConfirmDialog;
import chiu.hyatt.diningofferstw.dialog.FinishDialog;
import chiu.hyatt.diningofferstw.dialog.LoadingDialog;
import chiu.hyatt.diningofferstw.dialog.LoginDialog;
import chiu.hyatt.diningofferstw.face.OnConfirm;
import chiu.hyatt.diningofferstw.face.OnLoading;
import chiu.hyatt.diningofferstw.item.ItemPost;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.RequestCode;
import chiu.hyatt.diningofferstw.ui.DialogEditText;
import chiu.hyatt.diningofferstw.ui.RelativeLayoutRemoveFix;
import chiu.hyatt.diningofferstw.ui.ShadowImageView;
import chiu.hyatt.diningofferstw.ui.UI;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both CropImageView callbacks so the crop view's async load and crop results come back
 * here, and OnConfirm so every ConfirmDialog built here reports its button choice to onConfirmed.
 */
public class PostFragment extends Fragment implements
        CropImageView.OnSetImageUriCompleteListener,
        CropImageView.OnCropImageCompleteListener, OnConfirm {

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that span; every dialog,
     * intent and file call below uses it.
     */
    Context context;
    /**
     * Non-null when an existing post is being edited; it decides the button label, the request id,
     * which confirmation dialog is shown and whether resetPost returns to MainActivity.
     */
    ItemPost itemPost;
    private CropImageView cropImageView;
    private DialogEditText detTitle, detContent, detAddress, detTel,
            detArea, detType;
    private LinearLayout llPhoto, llMain, llErrPhoto;
    /**
     * rowCount is the number of thumbnails per grid row (5 on tablets, 3 otherwise, set in init).
     * countUploadImage is how many photos the form holds; photo names run from 1 to
     * countUploadImage, so the next photo added takes index countUploadImage + 1.
     */
    private int rowCount = 3, countUploadImage = 0;
    float scale = 1f;
    /**
     * isSending blocks a second network request until the callback of the first resets it;
     * isCreated turns true only at the end of initPhoto, so setData can tell whether the fields
     * exist yet.
     */
    boolean isSending = false, isCreated = false, debug = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        // fillViewport lets the form stretch to the screen height even when its content is
        // shorter.
        scrollView.setFillViewport(true);

        llMain = UI.getVerticalLayout(getActivity());
        llMain.setGravity(Gravity.TOP);
        // Taps on empty parts of the form hide the soft keyboard.
        llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C.keyboardHide((Activity) context);
            }
        });

        scrollView.addView(llMain, UI.MPMP);

        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run before setData, because setData writes into the DialogEditText fields that
        // init creates.
        init();
        setData();
    }

    /**
     * May be called before the view exists: setData then returns early, and onViewCreated fills
     * the form later.
     */
    public void setItemPost(ItemPost itemPost) {
        this.itemPost = itemPost;
        setData();
    }

    public void deletePost() {
        // With no post there is nothing to delete, so a FinishDialog is shown instead. The
        // trailing 1 given to ConfirmDialog is the from code that onConfirmed maps to delete()
        // when button index 1 is chosen.
        if (itemPost == null) {
            (new FinishDialog((Activity) context)).show();
            return;
        }
        ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, this,
                "確定要刪除這篇投稿嗎？", new String[]{"取消", "確定"}, 1);
        confirmDialog.show();
    }

    /**
     * Uses the same /post endpoint as post(), but with status 8 and the current field values and
     * no image data. Success needs HTTP 200 and a body equal to "9000"; anything else, including a
     * null result, shows the busy message.
     */
    private void delete() {
        if (isSending)
            return;
        isSending = true;

        Map<String, Object> jsonData = new HashMap<>();
        jsonData.put("os", "Android");
        jsonData.put("id", itemPost.id);
        jsonData.put("idu", C.A(context).USER_ID);
        jsonData.put("status", 8);
        jsonData.put("title", detTitle.etContent.getText().toString().trim());
        jsonData.put("content", detContent.etContent.getText().toString().trim());
        jsonData.put("tel", detTel.etContent.getText().toString().trim());
        jsonData.put("address", detAddress.etContent.getText().toString().trim());
        jsonData.put("area", detArea.etContent.getText().toString().trim());
        jsonData.put("type", detType.etContent.getText().toString().trim());
        final LoadingDialog loadingDialog = new LoadingDialog((Activity) context, (OnLoading) context, "投稿刪除");
        loadingDialog.show();
        Ion.with(context)
                .load(context.getString(R.string.config_post_base) + "/post")
                .noCache()
                .setBodyParameter("data", C.getJson(jsonData))
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Cleared before the result is checked, so a failed attempt can be tried
                        // again.
                        isSending = false;
                        if (result != null && result.getHeaders().code() == 200 && result.getResult().equals("9000"))
                            loadingDialog.setLoaded("投稿刪除成功");
                        else
                            loadingDialog.setLoaded("系統忙碌中，請稍後再試");
                    }
                });
    }

    private void setData() {
        // Returns until init has built the fields and a post has been set; whichever of
        // onViewCreated and setItemPost comes second does the work.
        if (!isCreated || itemPost == null)
            return;

        detTitle.etContent.setText(itemPost.title);
        detContent.etContent.setText(itemPost.content);
        detAddress.etContent.setText(itemPost.address);
        detTel.etContent.setText(itemPost.tel);
        detArea.etContent.setText(itemPost.area);
        detType.etContent.setText(itemPost.type);

        //增加圖片
        for (int i = 1; i <= itemPost.image; i++) {
            String subDir = C.getImageDirName(itemPost.id) + "/";
            loadImage(getString(R.string.config_post_base) + "/static/img/"
                    + subDir + itemPost.id + C.MD5(i + "") + ".jpg", i);
        }
    }


    /**
     * Downloads one existing image and hands it to C.storeImage under the given index, so it is
     * handled like a newly added photo: the full bitmap goes under both upload_image_o and
     * upload_image_c, and a 270x270 center-cropped thumbnail under upload_image_m. A failed
     * download shows a FinishDialog.
     */
    private void loadImage(String s, final int index) {
        ImageLoader.getInstance().loadImage(s, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                Log.e("MM", "onLoadingStarted");
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("MM", "onLoadingFailed");
                (new FinishDialog((Activity) context)).show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.e("MM", "onLoadingComplete s = " + imageUri + " " + index);
                try {
                    Bitmap bitmap_mid = ThumbnailUtils.extractThumbnail(loadedImage, 270, 270);
                    C.storeImage(loadedImage, "upload_image_o" + index + ".jpg", context);
                    C.storeImage(loadedImage, "upload_image_c" + index + ".jpg", context);
                    C.storeImage(bitmap_mid, "upload_image_m" + index + ".jpg", context);
                    // Pre-increment: each finished download raises the count by one before the
                    // grid is redrawn, and setPhoto stores that count back.
                    setPhoto(++countUploadImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.e("MM", "onLoadingCancelled");
            }
        });
    }

    private void init() {
        // init adds views to llMain, which onCreateView creates, so it stops when there is no
        // view.
        if (getView() == null)
            return;

        rowCount = getResources().getBoolean(R.bool.is_tablet) ? 5 : 3;
        // Margins below are fixed values times scale, rounded; with a scale of 2.5, 40 becomes
        // 100.
        scale = C.getScreenScale();

        // Each DialogEditText gets a label, a hint, a length limit and the shared clickET
        // listener, which checks tags against these labels.
        detTitle = new DialogEditText(context, "標題", "點擊這裡輸入標題",
                64, true, clickET);
        detContent = new DialogEditText(context, "內容", "點擊這裡輸入內容",
                512, false, clickET);
        detAddress = new DialogEditText(context, "地址", "點擊這裡輸入地址",
                128, true, clickET);
        detTel = new DialogEditText(context, "電話", "點擊這裡輸入電話",
                32, true, clickET);
        // The phone field uses the numeric input class.
        detTel.etContent.setInputType(InputType.TYPE_CLASS_NUMBER);
        detArea = new DialogEditText(context, "縣市", "點擊這裡選擇縣市",
                12, false, clickET);
        detType = new DialogEditText(context, "類別", "點擊這裡選擇類別",
                12, false, clickET);

        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, Math.round(40 * scale), 0, 0));
        llMain.addView(detTitle, UI.MPWC);
        llMain.addView(detContent, UI.MPWC);
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, Math.round(40 * scale), 0, 0));

        initPhoto();

        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, Math.round(40 * scale), 0, 0));
        llMain.addView(detArea, UI.MPWC);
        llMain.addView(detAddress, UI.MPWC);
        llMain.addView(detType, UI.MPWC);
        llMain.addView(detTel, UI.MPWC);

        // The button reads 更新 when editing and 投稿 when creating; clickPost handles it.
        TextView textView = UI.getTextView(context, itemPost != null ?
                "更新" : "投稿", 18, Color.WHITE, Gravity.CENTER,
                new int[]{5, 20, 5, 20}, HColor.primary);
        textView.setOnClickListener(clickPost);
        llMain.addView(textView, UI.getMarginsParams(-1, -2,
                Math.round(40 * scale), Math.round(20 * scale),
                Math.round(40 * scale), Math.round(20 * scale)));
        // Added last and hidden until setImageUri shows it.
        initCropImageView();
    }

    /**
     * Photo section: llPhoto holds the grid that setPhoto redraws, the gray button runs
     * clickAddPhoto, and llErrPhoto is a hidden warning that checkDataValid shows when there is no
     * photo.
     */
    private void initPhoto() {
        LinearLayout container = UI.getVerticalLayout(context,
                new int[]{20 , 20, 20, 20}, Color.WHITE);
        container.addView(llPhoto = UI.getVerticalLayout(context,
                new int[]{0, 0, 0, 0}), UI.MPWC);

        TextView textView = UI.getTextView(context, "新增圖片", 18, Color.WHITE, Gravity.CENTER,
                new int[]{5, 20, 5, 20}, Color.GRAY);
        textView.setOnClickListener(clickAddPhoto);
        container.addView(textView, UI.getMarginsParams(-1, -2,
                Math.round(40 * scale), Math.round(10 * scale),
                Math.round(40 * scale), Math.round(10 * scale)));

        llErrPhoto = UI.getVerticalLayout(context,
                new int[]{20 , 0, 20, 10}, Color.WHITE);
        llErrPhoto.addView(UI.getView(context, HColor.primary),
                UI.getMarginsParams(-1, 1, 0, 0, 0, 0));
        LinearLayout llErr = UI.getHorizontalLayout(context);
        ImageView imageView = UI.getImageView(context, R.drawable.ic_warning_black_24dp);
        imageView.setColorFilter(HColor.primary);
        int size = Math.round(16 * scale);
        llErr.addView(imageView, size, size);
        llErr.addView(UI.getTextView(context, "必須新增圖片", 12,
                HColor.primary, Gravity.START, new int[]{5, 5, 5, 5}), UI.MPWC);
        llErrPhoto.addView(llErr, UI.MPWC);
        llErrPhoto.setVisibility(View.GONE);
        container.addView(llErrPhoto);
        llMain.addView(container, UI.MPWC);
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, 0, 0, 0));
        // All six DialogEditText fields are created before initPhoto runs, and llPhoto exists from
        // here on, so setData and setPhoto can proceed once this is true.
        isCreated = true;
    }

    private void initCropImageView() {
        // A square crop area as wide as the screen, with a green background; crops are locked to
        // 4:3, with result sizes between 720x540 and 1440x1080.
        cropImageView = new CropImageView(getActivity());
        cropImageView.setBackgroundColor(Color.GREEN);
        llMain.addView(cropImageView, UI.getParams(C.getScreenWidth(), C.getScreenWidth()));
        cropImageView.setMaxCropResultSize(1440, 1080);
        cropImageView.setMinCropResultSize(720, 540);
        cropImageView.setOnSetImageUriCompleteListener(this);
        cropImageView.setOnCropImageCompleteListener(this);
        cropImageView.setAspectRatio(4, 3);
        cropImageView.setVisibility(View.GONE);
    }

    /**
     * Redraws the grid for photos 1..count and makes count the new countUploadImage. Each cell is
     * size pixels square, where size = (window width - 70) / rowCount; a 1080-pixel window at 3
     * per row gives 1010 / 3 = 336. A new row starts whenever i is a multiple of rowCount, so 7
     * photos at 3 per row fill rows of 3, 3 and 1.
     */
    public void setPhoto(int count) {
        this.countUploadImage = count;
        llPhoto.removeAllViews();
        int size = (UI.getWindowSize(context).x - 70)/ rowCount;
        LinearLayout layout = null;

        for (int i = 0; i < count; i++) {
            if (i % rowCount == 0) {
                layout = UI.getHorizontalLayout(context, new int[]{0,0,0,0});
                llPhoto.addView(layout, UI.MPWC);
            }

            // Every cell gets a placeholder; a clickable thumbnail is laid over it only when the
            // upload_image_m name for that index resolves to an existing file.
            ShadowImageView shadowImageView = new ShadowImageView(context);
            shadowImageView.setImageResource(R.drawable.empty);
            RelativeLayoutRemoveFix rl = new RelativeLayoutRemoveFix(context);
            rl.addView(shadowImageView, UI.MPMP);

            File file = C.getOutputMediaFile("upload_image_m" + (i + 1) + ".jpg", context);
            if (file != null && file.exists()) {
                ImageView imageView = new ImageView(context);
                // The tag holds the 1-based photo index that clickImage passes to
                // PostEditDataActivity.
                imageView.setTag(i + 1);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(clickImage);
                imageView.setImageURI(Uri.parse("file://" + file.getAbsolutePath()));
                rl.addView(imageView, UI.getMarginsParamsR(-1, -1, 8, 2, 8, 6));
            }
            if (layout != null)
                layout.addView(rl, UI.getMarginsParams(size, size, 15, 10, 5, 10));
        }
        // Validates again so the missing-photo warning follows the new count.
        checkDataValid();
    }

    /**
     * type is one of the three RequestCode values that clickET sends; any other type changes no
     * field and only validates.
     */
    public void setETValue(int type, String value) {
        if (type == RequestCode.EDIT_CONTENT)
            detContent.etContent.setText(value);
        else if (type == RequestCode.EDIT_AREA)
            detArea.etContent.setText(value);
        else if (type == RequestCode.EDIT_TYPE)
            detType.etContent.setText(value);

        checkDataValid();
    }

    /**
     * Adds one photo: the count is raised first, so the new photo's index equals countUploadImage,
     * and the uncropped bitmap goes under upload_image_o with it. onCropImageComplete later uses
     * the same index, and onSetImageUriComplete takes the count back down if loading fails. If
     * getBitmap throws, the error is only printed and cropping still goes ahead.
     */
    public void setImageUri(final Uri uriImage) {
        cropImageView.setVisibility(View.VISIBLE);
        countUploadImage++;

        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uriImage);
            C.storeImage(bitmap, "upload_image_o" + countUploadImage + ".jpg", context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted to the crop view's message queue, so the async load starts after the view has
        // been made visible.
        cropImageView.post(new Runnable() {
            @Override
            public void run() {
                cropImageView.setImageUriAsync(uriImage);
            }
        });
    }

    /**
     * Clears every field, empties the grid and sets the count to 0; any earlier image names past
     * the count are no longer shown. When editing, it also blanks DATE_UPDATE and DATE_RELOAD_MY,
     * then opens MainActivity with CLEAR_TOP and finishes the host Activity.
     */
    public void resetPost() {
        detTitle.etContent.setText("");
        detContent.etContent.setText("");
        detTel.etContent.setText("");
        detAddress.etContent.setText("");
        countUploadImage = 0;
        llPhoto.removeAllViews();
        detArea.etContent.setText("");
        detType.etContent.setText("");

        if (itemPost != null) {
            SharedPreferences SP = C.SP(context);
            SP.edit().putString("DATE_UPDATE", "").apply();
            SP.edit().putString("DATE_RELOAD_MY", "").apply();
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            ((Activity) context).finish();
        }
    }

    private View.OnClickListener clickET = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only the tags 內容, 縣市 and 類別 open PostEditDataActivity, with the current text as
            // value and a request code equal to the type extra; any other tag does nothing.
            String tag = (String) view.getTag();
            Intent intent = new Intent(context, PostEditDataActivity.class);

            switch (tag) {
                case "內容":
                    intent.putExtra("type", RequestCode.EDIT_CONTENT);
                    intent.putExtra("value", detContent.etContent.getText().toString());
                    ((Activity) context).startActivityForResult(intent, RequestCode.EDIT_CONTENT);
                    break;
                case "縣市":
                    intent.putExtra("type", RequestCode.EDIT_AREA);
                    intent.putExtra("value", detArea.etContent.getText().toString());
                    ((Activity) context).startActivityForResult(intent, RequestCode.EDIT_AREA);
                    break;
                case "類別":
                    intent.putExtra("type", RequestCode.EDIT_TYPE);
                    intent.putExtra("value", detType.etContent.getText().toString());
                    ((Activity) context).startActivityForResult(intent, RequestCode.EDIT_TYPE);
                    break;
            }
        }
    };

    /**
     * All errors are cleared first, so a field that has been fixed loses its message. Every rule
     * is then checked with no early exit, so each failing field shows its message at once. Content
     * needs at least 50 characters after trimming, so 49 fails. No photo also gives false and
     * shows llErrPhoto.
     */
    private boolean checkDataValid() {
        boolean isValid = true;
        llErrPhoto.setVisibility(View.GONE);

        detTitle.setError2("");
        detContent.setError2("");
        detArea.setError2("");
        detAddress.setError2("");
        detType.setError2("");
        detTel.setError2("");

        if (detTitle.etContent.getText().toString().trim().length() == 0) {
            detTitle.setError2("必須輸入標題");
            isValid = false;
        }

        if (detContent.etContent.getText().toString().trim().length() < 50) {
            detContent.setError2("必須輸入內容，需要 50 以上字數");
            isValid = false;
        }

        if (detArea.etContent.getText().toString().trim().length() == 0) {
            detArea.setError2("必須選擇縣市");
            isValid = false;
        }

        if (detAddress.etContent.getText().toString().trim().length() == 0) {
            detAddress.setError2("必須輸入地址");
            isValid = false;
        }

        if (detType.etContent.getText().toString().trim().length() == 0) {
            detType.setError2("必須輸入類別");
            isValid = false;
        }

        if (detTel.etContent.getText().toString().trim().length() == 0) {
            detTel.setError2("必須輸入電話");
            isValid = false;
        }

        if (countUploadImage <= 0) {
            isValid = false;
            llErrPhoto.setVisibility(View.VISIBLE);
        }
        return isValid;
    }

    private View.OnClickListener clickAddPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If any of the camera, write-storage or read-storage permissions is missing, requests
            // go out, all with code 100; the handler does not wait for the answer and goes on to
            // the limit check.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.CAMERA},
                        100);

                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        100);

                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        100);
            }

            // The limit is 10 photos on tablets and 9 otherwise; at the limit, a one-button dialog
            // with from code 9 is shown, and onConfirmed does not act on it.
            int maxCount = getResources().getBoolean(R.bool.is_tablet) ? 10 : 9;

            if (countUploadImage >= maxCount) {
                ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, PostFragment.this,
                        "最多只能新增 " + maxCount + " 張照片", new String[]{"確定"}, 9);
                confirmDialog.show();
                return;
            }

            // Otherwise the picker is started from the host Activity, so its result goes to that
            // Activity's onActivityResult, not to this fragment.
            if (CropImage.isExplicitCameraPermissionRequired(context)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
            } else {
                CropImage.startPickImageActivity((Activity) context);
            }
        }
    };

    private View.OnClickListener clickPost = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Invalid input stops first, then a USER_ID of 0 opens a LoginDialog, and only after
            // that is confirmation asked.
            if (!checkDataValid())
                return;

            if (C.A(context).USER_ID == 0) {
                LoginDialog loginDialog = new LoginDialog((Activity) context, null);
                loginDialog.show();
                return;
            }

            // From code 0 (取消/確定) posts on select 1; from code 2 (取消/規則/確定) opens the rules page
            // on select 1 and posts on select 2.
            if (itemPost != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, PostFragment.this,
                        "投稿編輯後需要經過審核才會開放", new String[]{"取消", "確定"}, 0);
                confirmDialog.show();
            } else {
                ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, PostFragment.this,
                        "投稿需要經過審核才會開放", new String[]{"取消", "規則", "確定"}, 2);
                confirmDialog.show();
            }
        }
    };

    private View.OnClickListener clickImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the tapped photo's index, read from its tag, together with the current count.
            Intent intent = new Intent(context, PostEditDataActivity.class);
            intent.putExtra("type", RequestCode.EDIT_PHOTO);
            intent.putExtra("indexUploadImage", (int) view.getTag());
            intent.putExtra("countUploadImage", countUploadImage);
            ((Activity) context).startActivityForResult(intent, RequestCode.EDIT_PHOTO);
        }
    };

    /**
     * Each upload_image_c name from 1 to countUploadImage is decoded as ARGB_4444, which takes two
     * bytes per pixel instead of four, turned into text by C.getBitmapBase64, and recycled before
     * the next one. Names with no decodable file are skipped, so images can hold fewer entries
     * than the image count sent with it.
     */
    private void post() {
        if (isSending)
            return;
        isSending = true;

        List<String> listBase64 = new ArrayList<>();

        for (int i = 0; i < countUploadImage; i++) {
            File file = C.getOutputMediaFile("upload_image_c" + (i + 1) + ".jpg", context);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            if (file == null)
                continue;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) // no cropped photo on disk
                continue;
            listBase64.add(C.getBitmapBase64(bitmap));
            bitmap.recycle();
        }

        String[] images = listBase64.toArray(new String[listBase64.size()]);

        Map<String, Object> jsonData = new HashMap<>();
        jsonData.put("os", "Android");
        // An id of 0 is sent for a new post, and status 0 here, where delete() sends 8.
        jsonData.put("id", itemPost == null ? 0 : itemPost.id);
        jsonData.put("idu", C.A(context).USER_ID);
        jsonData.put("status", 0);
        jsonData.put("title", detTitle.etContent.getText().toString().trim());
        jsonData.put("content", detContent.etContent.getText().toString().trim());
        jsonData.put("tel", detTel.etContent.getText().toString().trim());
        jsonData.put("address", detAddress.etContent.getText().toString().trim());
        jsonData.put("image", countUploadImage);
        jsonData.put("images", images);
        jsonData.put("area", detArea.etContent.getText().toString().trim());
        jsonData.put("type", detType.etContent.getText().toString().trim());

        final LoadingDialog loadingDialog = new LoadingDialog((Activity) context, (OnLoading) context, "投稿");
        loadingDialog.show();
        Ion.with(context)
                .load(context.getString(R.string.config_post_base) + "/post")
                .noCache()
                .setBodyParameter("data", C.getJson(jsonData))
                .asString(Charsets.UTF_8)
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        isSending = false;
                        // Only HTTP 200 with a body of 9000 counts as success. A 200 with any
                        // other body is passed to FireBase.selectContent with that body, and every
                        // failure ends in the busy message.
                        if (result != null && result.getHeaders().code() == 200) {
                            if (result.getResult().equals("9000")) {
                                // The image URLs built in setData depend only on the post id and
                                // index, so both ImageLoader caches are cleared; otherwise an
                                // edited post could show its old cached images.
                                ImageLoader.getInstance().clearMemoryCache();
                                ImageLoader.getInstance().clearDiskCache();
                                loadingDialog.setLoaded(itemPost != null ? "投稿編輯成功" : "投稿成功");
                                C.SP(context).edit().putString("DATE_RELOAD_MY", "").apply();
                                FireBase.selectContent(context, "Post", itemPost != null ? "update ok" : "create ok");
                                return;
                            } else
                                FireBase.selectContent(context, "Post", (itemPost != null ? "update err " : "create err ") + result.getResult());
                        }
                        loadingDialog.setLoaded("系統忙碌中，請稍後再試");
                    }
                });
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error == null) {
            // A successful load at once asks for the crop, which arrives in onCropImageComplete.
            cropImageView.getCroppedImageAsync();
        } else {
            DEV("Failed to load image by URI" + error.getMessage());
            countUploadImage--; // the photo counted in setImageUri is not added
            Toast.makeText(getActivity(), "新增照片失敗", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
        try {
            Bitmap bitmap = view.getCroppedImage();
            Bitmap bitmap_mid = ThumbnailUtils.extractThumbnail(bitmap, 270, 270);
            C.storeImage(bitmap, "upload_image_c" + countUploadImage + ".jpg", context);
            C.storeImage(bitmap_mid, "upload_image_m" + countUploadImage + ".jpg", context);
            setPhoto(countUploadImage);
            cropImageView.setVisibility(View.GONE);

            Intent intent = new Intent(context, PostEditDataActivity.class);
            intent.putExtra("type", RequestCode.EDIT_PHOTO);
            intent.putExtra("indexUploadImage", countUploadImage);
            intent.putExtra("countUploadImage", countUploadImage);
            ((Activity) context).startActivityForResult(intent, RequestCode.EDIT_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs under the tag PF only when debug is true.
     */
    private void DEV(String s) {
        if (debug)
            Log.d("PF", s);
    }

    /**
     * from tells which dialog answered (0 edit, 1 delete, 2 new post, 9 limit notice) and select
     * is the button index; any other pair, such as a cancel or from 9, does nothing.
     */
    @Override
    public void onConfirmed(int from, int select) {
        if (from == 0 && select == 1)
            post();
        else if (from == 1 && select == 1) {
            delete();
        } else if (from == 2 && select == 1) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The rules page is config_post_base + /instructions, opened in WebActivity with the
            // title 使用規則.
            bundle.putString("url", context.getString(R.string.config_post_base) + "/instructions");
            bundle.putString("title", "使用規則");
            intent.putExtras(bundle);
            intent.setClass(context, WebActivity.class);
            context.startActivity(intent);
        } else if (from == 2 && select == 2)
            post();

    }
}
