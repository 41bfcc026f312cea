/*
 * Shows the rejection history of one post, whose id comes from the "idp" extra. It fetches JSON
 * from "/a/refuse?idp=", parses it with Jackson into ItemRefuse, draws each reason or appeal as a
 * chat-style bubble, and then adds an appeal button below the scroll area. A submitted appeal
 * comes back through onAppealed and is appended locally. The delete menu item asks for
 * confirmation with code 1. delete then posts status 8 to "/refuse" with a loading dialog, and
 * counts the exact body "9000" as success. The record id used by delete comes from the fetched
 * response, so delete can't run until parsing has succeeded.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.dialog.AppealDialog;
import chiu.hyatt.diningofferstw.dialog.ConfirmDialog;
import chiu.hyatt.diningofferstw.dialog.FinishDialog;
import chiu.hyatt.diningofferstw.dialog.LoadingDialog;
import chiu.hyatt.diningofferstw.face.OnAppeal;
import chiu.hyatt.diningofferstw.face.OnConfirm;
import chiu.hyatt.diningofferstw.face.OnLoading;
import chiu.hyatt.diningofferstw.item.ItemRefuse;
import chiu.hyatt.diningofferstw.item.ItemRefuseReason;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.HashMap;
import java.util.Map;

public class RefuseActivity extends BaseAppCompatActivity implements OnConfirm, OnAppeal, OnLoading {

    /**
     * id is the refusal record id from the server and stays 0 until setRefuse parses it; idp is
     * the post id from the intent.
     */
    private int id = 0;
    private int idp = 0;
    private LinearLayout llMain, llMainContainer;
    private ItemRefuse itemRefuse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llMainContainer = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));
        ScrollView scrollView = new ScrollView(context);
        llMain = UI.getVerticalLayout(context);
        llMain.setGravity(Gravity.TOP);
        scrollView.addView(llMain, UI.MPMP);
        // The scroll view gets weight 1 inside the vertical container, so the appeal bar added
        // later with wrap-content height sits below it.
        llMainContainer.addView(scrollView, UI.getAutoHeightParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        rlContainer.addView(llMainContainer, UI.MPMP);
        init();
        FireBase.selectContent(context, "onCreate", "view refuse");
    }

    private void init() {
        idp = getIntent().getIntExtra("idp", 0);
        // A missing idp shows FinishDialog and skips the title and the request.
        if (idp == 0) {
            new FinishDialog((Activity) context).show();
            return;
        }
        setActionBar(getString(R.string.titlebar_refuse), true);
        String url = context.getString(R.string.config_post_base) + "/a/refuse?idp=" + idp;
        // Ion makes the request asynchronously. A failed call, where result is null, or any status
        // other than 200 leaves the screen empty with no message.
        Ion.with(context).load("POST", url).noCache().asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if (result != null && result.getHeaders().code() == 200) {
                    setRefuse(result.getResult());
                }
            }
        });
    }

    /**
     * A parse or rendering error is only printed. In that case no appeal button is added, and
     * itemRefuse may stay null, which keeps the appeal click inert.
     */
    private void setRefuse(String data) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            itemRefuse = mapper.readValue(data, ItemRefuse.class);
            id = itemRefuse.id;
            for (ItemRefuseReason itemRefuseReason : itemRefuse.listRefuseReasons) {
                addItem(itemRefuseReason.r, itemRefuseReason.t, itemRefuseReason.c);
            }
            setUIAppeal();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type "0" is a reason: red, start-aligned, with the time after the label. Any other type is
     * an appeal: blue, end-aligned, with the time before the label. Bubbles are capped at 70% of
     * screen width, so a 1080-pixel screen gives 756.
     */
    private void addItem(String type, String time, String msg) {
        int maxWidth = (int) (C.getScreenWidth() * 0.7);
        LinearLayout linearLayout = UI.getVerticalLayout(context);
        String title = type.equals("0") ? "原因 " + time : time + " 申訴";
        int color = type.equals("0") ? HColor.red : HColor.blue;
        int gravity = type.equals("0") ? Gravity.START : Gravity.END;
        linearLayout.addView(UI.getTextView(context, title, 12, Color.BLACK, gravity,
                new int[]{C.getDP(15), C.getDP(5), C.getDP(15), 0}), UI.MPWC);
        LinearLayout vll = UI.getVerticalLayout(context);
        vll.setGravity(gravity);
        LinearLayout llMessage = UI.getVerticalLayout(context, new int[]{20, 0, 20, 10});
        llMessage.setGravity(gravity);
        TextView tv = UI.getTextView(context, msg, 16, Color.WHITE, gravity,
                new int[]{C.getDP(10), C.getDP(5), C.getDP(10), C.getDP(5)},
                C.getDP(10), 0, 0, color);
        llMessage.addView(tv, UI.WCWC);
        vll.addView(llMessage, UI.getParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(vll, UI.MPWC);
        llMain.addView(linearLayout, UI.MPWC);
    }

    private void setUIAppeal() {
        LinearLayout linearLayout = UI.getVerticalLayout(context, 0f, 1, Color.GRAY, Color.WHITE);
        TextView tv = UI.getTextView(context, "申　訴", 16, Color.WHITE, Gravity.CENTER,
                new int[]{10, 10, 10, 10}, 0f, 1, Color.GRAY, HColor.primary);
        tv.setOnClickListener(clickAppeal);
        linearLayout.addView(tv, UI.getMarginsParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                C.getDP(20), C.getDP(5), C.getDP(20), C.getDP(5)));
        llMainContainer.addView(linearLayout, UI.MPWC);
    }

    private View.OnClickListener clickAppeal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemRefuse != null) {
                // The dialog receives both the post id and the record id from the parsed response.
                AppealDialog appealDialog = new AppealDialog((Activity) context, (OnAppeal) context, idp, itemRefuse.id);
                appealDialog.show();
            }
        }
    };

    /**
     * Blocks a second delete while one is in flight; the callback clears it whether the call
     * succeeds or fails.
     */
    boolean isSending = false;

    private void delete() {
        // Both ids must be non-zero, so deleting does nothing before the record has loaded.
        if (id != 0 && idp != 0 && !isSending) {
            isSending = true;
            // The map is turned into JSON by C.getJson and sent as the single "data" body
            // parameter.
            Map<String, Object> map = new HashMap<>();
            map.put("os", "Android");
            map.put("id", id);
            map.put("idu", C.A(context).USER_ID);
            map.put("idp", idp);
            map.put("status", 8);
            map.put("reason", "");
            LoadingDialog loadingDialog = new LoadingDialog((Activity) context, this, "投稿刪除");
            loadingDialog.show();
            Builders.Any.U u = Ion.with(context).load(context.getString(R.string.config_post_base) + "/refuse").noCache().setBodyParameter("data", C.getJson(map));
            u.asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    isSending = false;
                    // On failure the loading dialog stays open showing a busy message; on success
                    // it is dismissed and FinishDialog reports the deletion.
                    if (result != null && result.getHeaders().code() == 200 && result.getResult().equals("9000")) {
                        loadingDialog.dismiss();
                        new FinishDialog((Activity) context, "投稿刪除成功").show();
                    } else {
                        loadingDialog.setLoaded("系統忙碌中，請稍後再試");
                    }
                }
            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_delete) {
            // Code 1 links this dialog to the delete branch in onConfirmed; button index 1 is the
            // confirm choice.
            new ConfirmDialog((Activity) context, this, "確定要刪除這篇投稿嗎？", new String[]{"取消", "確定"}, 1).show();
            return true;
        }
        // Any other item closes the screen before super handles it.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfirmed(int type, int result) {
        // Deletion runs only when the second button of the code-1 dialog is pressed.
        if (result == 1) {
            if (type == 1) {
                delete();
            }
        }
    }

    @Override
    public void onLoaded(int type) {

    }

    @Override
    public void onAppealed(String msg) {
        // The new appeal is drawn with type "1", so it shows as an appeal bubble without
        // refetching the history.
        addItem("1", "剛剛", msg);
    }
}
