/*
 * Builds an edit-profile screen entirely in code: a scrolling vertical column with a nickname row,
 * a three-way gender toggle, and buttons to change the password, sign out and disable the account.
 * The nickname field opens a name dialog, and that dialog reports back through onRequested, which
 * reloads the name from the application object. The gender choice is kept only as a string tag on
 * the toggle group until the finish menu item is picked. It is then compared with the stored value
 * and posted to the server, and the screen closes once the reply arrives. Disabling the account
 * goes through a confirm dialog, then a loading dialog that shows the server result, then
 * onLoaded, which signs out on request code 1.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import chiu.hyatt.diningofferstw.dialog.ConfirmDialog;
import chiu.hyatt.diningofferstw.dialog.LoadingDialog;
import chiu.hyatt.diningofferstw.dialog.NameDialog;
import chiu.hyatt.diningofferstw.dialog.PasswordDialog;
import chiu.hyatt.diningofferstw.face.OnConfirm;
import chiu.hyatt.diningofferstw.face.OnLoading;
import chiu.hyatt.diningofferstw.face.OnRequest;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.UI;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nex3z.togglebuttongroup.SingleSelectToggleGroup;
import com.nex3z.togglebuttongroup.button.CircularToggle;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialogs are given context cast to these callback interfaces, so context has to be this
 * activity for those casts to succeed.
 */
public class MyEditActivity extends BaseAppCompatActivity implements OnRequest, OnConfirm, OnLoading {
    private LinearLayout llMain;
    private EditText etName;
    /**
     * Its tag holds the current gender code as a String. It starts as USER_SEX and is rewritten by
     * the checked-change listener, and onOptionsItemSelected and updateSex read it.
     */
    private SingleSelectToggleGroup sexToggleGroup;
    private View.OnClickListener clickET = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only views tagged with the nickname label open the dialog; initLLEditText sets that
            // tag only on edit texts that are not focusable. The current text is passed so the
            // dialog starts from it.
            if(view.getTag().equals(Lang.getString(context, R.string.label_set_nickname))){
                new NameDialog((Activity) context, (OnRequest) context, etName.getText().toString()).show();
            }
        }
    };

    private View.OnClickListener clickPassword = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new PasswordDialog((Activity) context).show();
        }
    };

    private View.OnClickListener clickLogout = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // C.logout is called first and the screen is then closed.
            C.logout(context);
            finish();
        }
    };

    private View.OnClickListener clickDiableAccount = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons are listed as cancel then OK; onConfirmed acts only when which is 1, the
            // second entry.
            new ConfirmDialog((Activity) context, (OnConfirm) context,
                    Lang.getString(context, R.string.content_dialog_disable_account),
                    new String[]{Lang.getString(context, R.string.button_cancel),
                            Lang.getString(context, R.string.button_ok)}, 1).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView sv = new ScrollView(context);
        sv.setFillViewport(true);

            // llMain must exist before init and setSex run, because every row and divider is
            // appended to it.
            llMain = UI.getVerticalLayout(context, Color.parseColor("#f1f2f3"));
            llMain.setGravity(Gravity.TOP);
            sv.addView(llMain, UI.MPMP);
        rlContainer.addView(sv);

        // init must run before setData, since setData writes into etName, which init creates.
        init();
        setData();

        FireBase.selectContent(context, "onCreate", "view my edit");
    }

    private void init(){

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(Lang.getString(context, R.string.titlebar_edit_profile));
        }

        etName = UI.getEditText(context, Lang.getString(context, R.string.label_click_here_to_enter_nickname), Gravity.END, false);
        // Each block is framed by a one-pixel gray divider with a 40dp top gap above it and a
        // divider with no gap below it.
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, C.getDP(40),0,0));
        initLLEditText(Lang.getString(context, R.string.label_set_nickname), etName);
        setSex();
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, C.getDP(40),0,0));


        TextView tvPassword = UI.getTextView(context, Lang.getString(context, R.string.button_change_password), 16, Color.BLACK, Gravity.CENTER, new int[]{10,10,10,10}, Color.WHITE);
        tvPassword.setOnClickListener(clickPassword);
        llMain.addView(tvPassword, UI.getParams(-1, C.getDP(40)));

        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, 0, 0,0));
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, C.getDP(40),0,0));
        TextView tvLogout = UI.getTextView(context, Lang.getString(context, R.string.button_sign_out), 16, Color.BLACK, Gravity.CENTER, new int[]{10,10,10,10}, Color.WHITE);
        tvLogout.setOnClickListener(clickLogout);
        llMain.addView(tvLogout, UI.getParams(-1, C.getDP(40)));
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, 0, 0,0));

        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, C.getDP(40),0,0));
        TextView tvDisable = UI.getTextView(context, Lang.getString(context, R.string.button_disable_account), 16, Color.RED, Gravity.CENTER, new int[]{10,10,10,10}, Color.WHITE);
        tvDisable.setOnClickListener(clickDiableAccount);
        llMain.addView(tvDisable, UI.getParams(-1, C.getDP(40)));

        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, 0, 0,0));
    }

    /**
     * Builds the gender row and maps the stored code to a 1-based toggle position: "0" picks the
     * third toggle (female), "1" the second (male), and any other value the first (unisex).
     */
    private void setSex(){
        LinearLayout ll = UI.getHorizontalLayout(context, new int[]{20,10,10,10}, Color.WHITE);
        llMain.addView(ll, UI.MPWC);
        ll.addView(UI.getTextView(context, Lang.getString(context, R.string.label_set_gender), 16, HColor.gray, Gravity.CENTER, new int[]{5,5,5,0}), UI.WCMP);

        LinearLayout llSex = UI.getHorizontalLayout(context);
        llSex.setGravity(Gravity.END);
        sexToggleGroup = new SingleSelectToggleGroup(context);
            llSex.addView(sexToggleGroup, UI.WCWC);
        ll.addView(llSex, UI.getAutoWidthParams(-2, 1.0F));

        // The tag is compared with equals below, so USER_SEX is expected to be a non-null String
        // here.
        sexToggleGroup.setTag(((GlobalVar)context.getApplicationContext()).USER_SEX);
        // 1-based index of the toggle to check: "0" -> 3rd, "1" -> 2nd, otherwise 1st
        int sex = 1;
        if(sexToggleGroup.getTag().equals("0")){
            sex = 3;
        }else if(sexToggleGroup.getTag().equals("1")){
            sex = 2;
        }
        sexToggleGroup.setDrawingCacheBackgroundColor(HColor.primary);

        String[] laber = new String[]{
                Lang.getString(context, R.string.button_unisex),
                Lang.getString(context, R.string.button_male),
                Lang.getString(context, R.string.button_female)
        };
        for(int i=0;i<3;++i){
            CircularToggle c = new CircularToggle(context);
                c.setText(laber[i]);
            // The drawable is recolored to the primary color and used as the checked image; if it
            // is null, the toggle keeps its default look.
            GradientDrawable gd = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.bg_circle_red);
            if(gd != null){
                gd.setColor(HColor.primary);
                c.setCheckedImageDrawable(gd);
            }
            if(sexToggleGroup != null){
                // sex - 1 turns the 1-based position into a child index. For example, tag "1"
                // gives sex 2, so the toggle at i = 1 (male) is checked before it is added.
                if(sex-1 == i) {
                    c.setChecked(true);
                }
                sexToggleGroup.addView(c, UI.getParams(C.getDP(60), -2));
            }
        }
        if(sexToggleGroup != null) {
            sexToggleGroup.setOnCheckedChangeListener(new SingleSelectToggleGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(SingleSelectToggleGroup group, int checkedId) {
                    // The checked id is turned back into a child position, and the listener writes
                    // the code: index 0 gives "2", 1 gives "1", 2 gives "0". A stored value other
                    // than "0" or "1" shows as unisex, and it becomes "2" once the user picks
                    // unisex.
                    switch (group.indexOfChild(group.findViewById(checkedId))) {
                        case 0:
                            sexToggleGroup.setTag("2");
                            break;
                        case 1:
                            sexToggleGroup.setTag("1");
                            break;
                        case 2:
                            sexToggleGroup.setTag("0");
                    }
                }
            });
        }

        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, 0, 0,0));
    }

    private void setData(){
        etName.setText(((GlobalVar)getApplicationContext()).USER_NAME);
    }

    /**
     * Adds a white row with a gray label on the left and the edit text filling the rest, followed
     * by a divider. The label is stored as the row tag.
     */
    private void initLLEditText(String label, EditText et){
        LinearLayout ll = UI.getHorizontalLayout(context, new int[]{20,10,10,10}, Color.WHITE);
        ll.addView(UI.getTextView(context, label, 16, HColor.gray, Gravity.CENTER, new int[]{5,5,5,0}), UI.WCMP);
        ll.addView(et, UI.getAutoWidthParams(-2, 1.0F));
        llMain.addView(ll, UI.MPWC);
        ll.setTag(label);
        // Only non-focusable fields get the click handler, so focusable fields are edited in place
        // instead of through a dialog.
        if(!et.isFocusable()) {
            et.setTag(label);
            et.setOnClickListener(clickET);
        }
        llMain.addView(UI.getView(context, HColor.gray), UI.getMarginsParams(-1, 1, 0, 0, 0,0));
    }

    /**
     * Sends the JSON map as the "data" form parameter to the configured base URL plus "/user" with
     * action resetSex. The activity finishes when the request completes, whatever the outcome.
     */
    private void updateSex(){
        final String sex = (String) sexToggleGroup.getTag();

        Map<String, Object> map = new HashMap<>();
        map.put("os", "Android");
        map.put("id", ((GlobalVar) context.getApplicationContext()).USER_ID);
        map.put("action", "resetSex");
        map.put("sex", sex);
        Ion.with(context)
                .load(context.getString(R.string.config_post_base) + "/user")
                .noCache()
                .setBodyParameter("data", C.getJson(map))
                .asString(Charsets.UTF_8).withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Only a 200 response whose body is exactly "9000" counts as success. Then
                        // the app-wide value and the shared preference are both updated, so the
                        // choice survives a restart.
                        if(result != null && result.getHeaders().code()==200){
                            if(result.getResult().equals("9000")){
                                ((GlobalVar)context.getApplicationContext()).USER_SEX = sex;
                                C.SP(context).edit().putString("USER_SEX", sex).apply();
                                FireBase.selectContent(context, "Update", "sex ok " + ((GlobalVar)context.getApplicationContext()).USER_SEX + " to " + sex);
                            }else{
                                FireBase.selectContent(context, "Update", "sex err " + ((GlobalVar)context.getApplicationContext()).USER_SEX + " to " + sex + " " + result.getResult());
                            }
                        }
                        // This compares the stored value with the requested one instead of
                        // tracking a flag. After success they match and no toast is shown; on a
                        // null result, a non-200 status or any other body, USER_SEX is unchanged
                        // and the toast appears.
                        if(!sex.equals(((GlobalVar)context.getApplicationContext()).USER_SEX)){
                            Toast.makeText(context, Lang.getString(context, R.string.label_system_is_busy_please_try_again_later), Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_edit, menu);
        // The localized title is applied to the first item, so the finish item must come first in
        // the menu resource.
        menu.getItem(0).setTitle(Lang.getString(context, R.string.item_finish));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id != R.id.item_finish) {
            // Any item other than finish, such as the up arrow, closes the screen without sending
            // the gender.
            finish();
            return true;
        }

        GlobalVar globalVar = C.A(context);
        // The server is called only when the selection differs. For example, if USER_SEX is "1"
        // and the male toggle is still checked, the tag is still "1", so the screen just closes.
        if(!globalVar.USER_SEX.equals(sexToggleGroup.getTag())){
            updateSex();
        }else{
            finish();
        }

        return true;
    }

    @Override
    public void onRequested(String key, String value) {
        // The value argument is not used; the field is refilled from USER_NAME instead.
        if(key.equals("name")){
            etName.setText(((GlobalVar)getApplicationContext()).USER_NAME);
        }
    }

    @Override
    public void onConfirmed(int requestCode, int which) {
        // Any other button closes the confirm dialog with no request sent.
        if(which == 1) {
            final LoadingDialog ld = new LoadingDialog((Activity) context, (OnLoading) context, Lang.getString(context, R.string.button_disable_account));
            ld.show();
            Map<String, Object> map = new HashMap<>();
            map.put("os", "Android");
            map.put("id", ((GlobalVar) context.getApplicationContext()).USER_ID);
            map.put("action", "disableAccount");
            // The country comes from shared preferences and falls back to "TW" when no value is
            // stored.
            map.put("country", C.SP(context).getString("COUNTRY", "TW"));
            Ion.with(context)
                    .load(context.getString(R.string.config_post_base) + "/user")
                    .noCache()
                    .setBodyParameter("data", C.getJson(map))
                    .asString(Charsets.UTF_8).withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Success again requires status 200 and body "9000". setResult(1)
                            // marks it as success, and onLoaded below signs out only when it
                            // receives request code 1.
                            if(result != null && result.getHeaders().code()== 200 && result.getResult().equals("9000")){
                                ld.setResult(1);
                                ld.setLoaded(Lang.getString(context, R.string.label_account_disabled));
                            }else{
                                ld.setLoaded(Lang.getString(context, R.string.label_system_is_busy_please_try_again_later));
                            }
                        }
                    });
        }
    }

    @Override
    public void onLoaded(int requestCode) {
        // Any other request code, as after a failed disable, leaves the user signed in and the
        // screen open.
        if(requestCode == 1){
            C.logout(context);
            finish();
        }
    }
}
