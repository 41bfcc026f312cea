/*
 * Builds a scrollable profile screen in code: a white card with three counters (posts, popularity,
 * score) and one button. When the stored COUNTRY is "TW", it also adds a LinearLayoutPost area
 * that lists the user's posts. onAttach keeps the Context, onCreateView makes the root column, and
 * onViewCreated runs init and then setLoginedStatus, which needs the views init created.
 * setLoginedStatus fills the screen from the object C.A(context) returns, first loading its USER_*
 * fields from SharedPreferences when USER_ID is 0, and may call getMY to refresh the counters from
 * the server. After a login through the dialog, onLoggedIn runs setLoginedStatus again.
 */
package chiu.hyatt.diningofferstw.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import chiu.hyatt.diningofferstw.MyEditActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.dialog.LoginDialog;
import chiu.hyatt.diningofferstw.face.OnLogin;
import chiu.hyatt.diningofferstw.item.ItemUser;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.HColor;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.LinearLayoutPost;
import chiu.hyatt.diningofferstw.ui.UI;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.util.Charsets;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

/**
 * Serves as the OnLogin listener handed to LoginDialog, so a finished login redraws this screen.
 */
public class MyFragment extends Fragment implements OnLogin {
    /**
     * Set in onAttach and cleared in onDetach, which is why setLoginedStatus and the network
     * callback check it for null.
     */
    private Context context;
    private TextView tvPosts, tvViews,tvScore, tvButton;
    private LinearLayoutPost llp;
    private LinearLayout llMain;
    /**
     * Chooses the action from the button's current text rather than from USER_ID, so it relies on
     * setLoginedStatus keeping the text in step: the sign-in label opens the login dialog, and any
     * other label opens the profile editor.
     */
    private View.OnClickListener clickProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView view = (TextView) v;
            if (view.getText().equals(Lang.getString(context, R.string.button_sign_in))) {
                // The cast requires the host to be an Activity; passing this fragment as the
                // listener routes the login result to onLoggedIn.
                new LoginDialog((Activity) context, MyFragment.this).show();
                return;
            }
            startActivity(new Intent(context, MyEditActivity.class));
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(context);
        // Lets the column stretch to the full screen height, so the posts area, given weight 1 in
        // init, fills whatever space the profile card leaves.
        sv.setFillViewport(true);
        llMain = UI.getVerticalLayout(context);
        llMain.setBackgroundColor(Color.parseColor("#f1f2f3"));
        llMain.setGravity(Gravity.TOP);
        // Tapping blank space in the column hides the soft keyboard.
        llMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                C.keyboardHide((Activity) context);
            }
        });
        sv.addView(llMain, UI.MPMP);
        return sv;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run first, because setLoginedStatus writes into tvPosts, tvViews, tvScore,
        // tvButton and llp, which init creates.
        init();
        setLoginedStatus();
    }

    private void init() {
        View view = getView();
        if (view != null) {
            LinearLayout llProfile = UI.getVerticalLayout(context, new int[]{10, 10, 10, 10}, Color.WHITE);
            llMain.addView(llProfile, UI.MPWC);
            LinearLayout llProfileDetail = UI.getHorizontalLayout(context, new int[]{10, 10, 10, 10});
            llProfile.addView(llProfileDetail, UI.MPWC);
            tvPosts = UI.getTextView(context, "0", 20, Color.GRAY, Gravity.CENTER, new int[]{10, 0, 10, 0});
            tvViews = UI.getTextView(context, "0", 20, Color.GRAY, Gravity.CENTER, new int[]{10, 0, 10, 0});
            tvScore = UI.getTextView(context, "0", 20, Color.GRAY, Gravity.CENTER, new int[]{10, 0, 10, 0});
            setLLProfile(llProfileDetail, Lang.getString(context, R.string.label_posts), tvPosts);
            setLLProfile(llProfileDetail, Lang.getString(context, R.string.label_popularity), tvViews);
            setLLProfile(llProfileDetail, Lang.getString(context, R.string.label_scores), tvScore);
            // Starts with the sign-in label; clickProfile compares against this exact string, and
            // setLoginedStatus switches it to the edit-profile label once a user id is known.
            tvButton = UI.getTextView(context, Lang.getString(context, R.string.button_sign_in), 16, Color.WHITE, Gravity.CENTER, 10.0f, 1, Color.GRAY, HColor.primary);
            tvButton.setPadding(0, C.getDP(6), 0, C.getDP(6));
            tvButton.setOnClickListener(clickProfile);
            llProfile.addView(tvButton, UI.getMarginsParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, C.getDP(10), C.getDP(6), C.getDP(10), C.getDP(6)));

            View shadow = UI.getShadow(context);
            llMain.addView(shadow, UI.getMarginsParams(LinearLayout.LayoutParams.MATCH_PARENT, 10, 0, 0, 0, 20));

            // llp is created only here and only for "TW", which is also the default when COUNTRY
            // is unset; setLoginedStatus repeats the same check before it touches llp.
            if (C.SP(context).getString("COUNTRY", "TW").equals("TW")) {
                LinearLayoutPost lltips = new LinearLayoutPost(context);
                llp = lltips;
                TextView tips = UI.getTextView(context, Lang.getString(context, R.string.label_posts_will_be_displayed_here_after_you_post), 14, Color.BLACK, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                lltips.addView(tips, UI.MPMP);
                llMain.addView(lltips, UI.getAutoHeightParams(LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            }
        }
    }

    /**
     * Adds one counter column, the number above its caption; each column has weight 1, so the
     * three split the row evenly.
     */
    private void setLLProfile(LinearLayout layout, String title, TextView text) {
        int[] pading = new int[]{10, 10, 10, 10};
        LinearLayout llProfileItem = UI.getVerticalLayout(context, pading);
        llProfileItem.addView(text, UI.WCWC);
        TextView tvTitle = UI.getTextView(context, title, 12, Color.GRAY, Gravity.CENTER, new int[]{10, 0, 10, 0});
        llProfileItem.addView(tvTitle, UI.WCWC);
        layout.addView(llProfileItem, UI.getAutoWidthParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
    }

    public void setLoginedStatus() {
        if(context != null){
            try {
                // A USER_ID of 0 means the shared object holds no user, so the saved login is read
                // back; missing keys give id 0, sex "2" and empty counter strings.
                if (C.A(context).USER_ID == 0) {
                    SharedPreferences sp = C.SP(context);
                    C.A(context).USER_ID = sp.getInt("USER_ID", 0);
                    C.A(context).USER_NAME = sp.getString("USER_NAME", "");
                    C.A(context).USER_SEX = sp.getString("USER_SEX", "2");
                    C.A(context).USER_VIEWS = sp.getString("USER_VIEWS", "");
                    C.A(context).USER_POSTS = sp.getString("USER_POSTS", "");
                    C.A(context).USER_SCORE = sp.getString("USER_SCORE", "");
                    if (C.A(context).USER_ID > 0) {//已存登入資料時,略過第一次載入我的資料
                        C.A(context).FIRST_LOGIN_NOT_LOAD_MY = true;
                    }
                }

                // An id still 0 after the reload means logged out: the counters reset to "0" and
                // the posts area shows only the hint text again.
                if (C.A(context).USER_ID == 0) {
                    tvPosts.setText("0");
                    tvViews.setText("0");
                    tvScore.setText("0");
                    tvButton.setText(Lang.getString(context, R.string.button_sign_in));
                    if (C.SP(context).getString("COUNTRY","TW").equals("TW")){
                        llp.removeAllViews();
                        TextView tips = UI.getTextView(context, Lang.getString(context, R.string.label_posts_will_be_displayed_here_after_you_post), 14, Color.BLACK, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        llp.addView(tips, UI.MPMP);
                    }
                } else {
                    tvPosts.setText(C.getNumUnit(C.A(context).USER_POSTS));
                    tvViews.setText(C.getNumUnit(C.A(context).USER_VIEWS));
                    tvScore.setText(C.getNumUnit(C.A(context).USER_SCORE));
                    tvButton.setText(Lang.getString(context, R.string.button_edit_profile));
                    if (!C.SP(context).getString("COUNTRY","TW").equals("TW")){
                        return;
                    }
                    String data_posts_my = C.SP(context).getString("DATA_POSTS_MY", "");
                    // When checkDateReloadMy returns false there is no server reload; the cached
                    // JSON string is redrawn only if llp is not already showing this user's list
                    // (llp.idu differs), so repeated calls don't rebuild it.
                    if (!C.checkDateReloadMy(C.SP(context))) {
                        // the cached list only when no fresh one follows or came (a later list is appended to it)
                        if (data_posts_my.length() > 0 && llp.idu != C.A(context).USER_ID) {
                            llp.listItemPost = new ArrayList<>();
                            llp.setPosts(data_posts_my);
                        }
                        return;
                    }
                    getMY();
                    // getMY answers later, so this test uses the count already held. USER_POSTS is
                    // "" when nothing was saved, which is not "0", so a user without a stored
                    // count still gets a first page; only an explicit "0" skips the request.
                    // Paging restarts at page 0 with an empty list tied to this user id.
                    if (!C.A(context).USER_POSTS.equals("0")) {
                        llp.page = 0;
                        llp.listItemPost = new ArrayList<>();
                        llp.idu = C.A(context).USER_ID;
                        llp.getPost();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips exactly one call after a login restored from storage, using the flag set in
     * setLoginedStatus, and clears the flag so the next call fetches. Otherwise it posts to the
     * configured base; with USER_ID 42 the URL ends in "/a/my?id=42", and noCache keeps Ion from
     * answering from its cache.
     */
    private void getMY() {
        if (C.A(context).FIRST_LOGIN_NOT_LOAD_MY) {
            C.A(context).FIRST_LOGIN_NOT_LOAD_MY = false;
            return;
        }
        String u = getString(R.string.config_post_base) + "/a/my?id=" + C.A(context).USER_ID;
        Ion.with(context).load("POST", u).noCache().asString(Charsets.UTF_8).withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // A null result or a status other than 200 leaves the counters as they were, and
                // no error is shown.
                if (result != null) {
                    if (result.getHeaders().code() == 200) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            // The reply can arrive after onDetach has cleared context; in that
                            // case nothing is touched.
                            if (context != null) {
                                ItemUser itemUser = objectMapper.readValue(result.getResult(), ItemUser.class);
                                C.A(context).USER_VIEWS = itemUser.views;
                                C.A(context).USER_POSTS = itemUser.posts;
                                C.A(context).USER_SCORE = itemUser.score;
                                tvPosts.setText(C.getNumUnit(C.A(context).USER_POSTS));
                                tvViews.setText(C.getNumUnit(C.A(context).USER_VIEWS));
                                tvScore.setText(C.getNumUnit(C.A(context).USER_SCORE));

                                // Saving the new counters lets the next start show them from
                                // SharedPreferences before a fresh reply arrives.
                                SharedPreferences.Editor editor = C.SP(context).edit();
                                editor.putString("USER_VIEWS", itemUser.views);
                                editor.putString("USER_POSTS", itemUser.posts);
                                editor.putString("USER_SCORE", itemUser.score);
                                editor.apply();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onLoggedIn(String data) {
        setLoginedStatus();
    }
}
