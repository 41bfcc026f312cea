/*
 * Startup screen that starts Mobile Ads initialization and a background alarm and resets the
 * language once per process from the saved or device country. It then routes through a privacy
 * consent dialog before opening MainActivity after a one-second delay. Consent is kept in the
 * "PRIVACY_SET" preference, so the dialog returns on each launch until the user agrees, and
 * disagreeing closes the screen. The app-open ad manager is created on the main thread from the
 * ads initialization callback, and only when a first-use date was stored on an earlier launch and
 * C.compareBeforeDays returns -1 for it.
 */
package chiu.hyatt.diningofferstw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.service.AlarmReceiver;
import chiu.hyatt.diningofferstw.ui.AppOpenManager;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends ComponentActivity {
    private static AppOpenManager mAppOpenManager;
    Context context;
    AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        context = this;
        initAdmob();
        new AlarmReceiver().setAlarm(context);// 背景檢查新優惠
        setContentView(R.layout.activity_splash);// 載入布局文件
        C.resetViewCount((Activity) context);
        // INIT_LOCALE lives on the application object, so setCountry runs only on the first splash
        // of the process.
        if (!((GlobalVar) getApplicationContext()).INIT_LOCALE) {// 每次開APP重選一次預設語言
            ((GlobalVar) getApplicationContext()).INIT_LOCALE = true;
            setCountry();
            Log.e("MM", "onCreate INIT_LOCALE return");
        }
        next();
    }

    private void next() {
        ((GlobalVar) getApplicationContext()).INIT_LOCALE_NEXT = true;
        // --------------------進入App流程--------------------
        SharedPreferences sp = C.SP(context);
        if (sp.getBoolean("PRIVACY_SET", false)) {// 已同意
            goMain();
        } else {
            showPrivacy();
        }
    }

    private void setCountry() {
        SharedPreferences sp = C.SP(SplashActivity.this);
        // The filter is reset every time setCountry runs, even when the early return follows.
        sp.edit().putInt("FILTER_TYPE", 0).apply();// 清除渠道篩選記憶
        String countrySave = sp.getString("COUNTRY", "");
        String countryNow = Locale.getDefault().getCountry();
        // An unchanged country keeps the current language. Otherwise the saved country wins,
        // falling back to the device country when none is saved: saved "JP" with device "US" gives
        // setJP, and any other country, such as "KR", gives setTW.
        if (countrySave.equals(countryNow)) {
            Log.e("MM", "countrySave == countryNow");
            return;
        }
        countrySave = countrySave != null && countrySave.length() > 0 ? countrySave : countryNow;
        if ("JP".equals(countrySave)) {
            new Lang(SplashActivity.this).setJP();
        } else if ("US".equals(countrySave)) {
            new Lang(SplashActivity.this).setUS();
        } else {
            new Lang(SplashActivity.this).setTW();
        }
    }

    /**
     * Delay in milliseconds used by goMain.
     */
    int SPLASH_TIME_OUT = 1 * 1000;// 1sec
    private void initAdmob() {
        SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.config_sp_id), Context.MODE_PRIVATE);
        // 記錄第一次使用此APP日期，來判斷要不要開啟開屏廣告
        String dateFirstUse = sp.getString("DATE_FIRST_USE", "");
        Log.e("MM", "MobileAds initialize dateFirstUse = " + dateFirstUse);
        // dateFirstUse keeps the value read before this write, so on the very first launch the
        // app-open manager is not created.
        if (dateFirstUse.length() == 0) {// 第一次使用
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sp.edit().putString("DATE_FIRST_USE", sdf.format(new Date())).apply();
        }
        List<String> testDeviceIds = new ArrayList<>();
        // Initialization runs on a new thread; its completion callback does the rest.
        new Thread(
                () -> {
                    InitializationConfig initConfig = new InitializationConfig.Builder(context.getString(R.string.ads_id_app)).build();
                    // Initialize the Mobile Ads SDK on a background thread.
                    MobileAds.initialize(context, initConfig, initializationStatus -> {
                        Log.e("MM", "MobileAds initialize");
                        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                        MobileAds.setRequestConfiguration(requestConfiguration);
                        // 回到主執行緒建立開屏廣告
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Hands control back to the main looper so AppOpenManager is built on the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The manager is kept in a static field, so it lives on after this
                                // activity finishes.
                                if (dateFirstUse.length() > 0 && C.compareBeforeDays(dateFirstUse, 3) == -1) {
                                    mAppOpenManager = new AppOpenManager(context);
                                    Log.e("MM", "MobileAds appOpenManager start");
                                }
                            }
                        });
                    });
                }).start();
    }
    private void initAppLovin() {
    }

    private void initMopub() {
    }

    private void showPrivacy() {
        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setTitle(Lang.getString(context,R.string.drawer_private_policy));
        dialog.setMessage(Lang.getString(context,R.string.drawer_private_policy_desc));
        dialog.setCancelable(false);// 點對話框回傳鍵，並不會使對話框消失
        dialog.setCanceledOnTouchOutside(false);// 點對話框以外的部分，並不會使對話框消失
        // 設定對話框按鈕：
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, Lang.getString(context,R.string.button_agree), (dialog, which) -> {
            dialog.dismiss();
            // The flag is saved before goMain, so later launches skip the dialog.
            C.SP(context).edit().putBoolean("PRIVACY_SET", true).apply();
            goMain();
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Lang.getString(context,R.string.button_disagree), (dialog, which) -> {
            dialog.dismiss();
            ((Activity)context).finish();
        });
        dialog.show();
    }

    private void goMain() {
        // This Handler uses the calling thread's looper, which is the main thread here.
        new Handler().postDelayed(() -> {// 經過x秒後,跳轉到指定頁面
            // 建立Intent物件,參數代表 原本的頁面, 要跳轉過去的頁面
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);// 啟動intent
            // Finishing removes the splash screen, so Back from MainActivity does not return to
            // it.
            finish();// 關閉LOGO頁面
        }, SPLASH_TIME_OUT);
    }
    @Override
    protected void onDestroy() {
        Log.e("MM", "SA onDestroy");
        // Dismissing the dialog keeps it from leaking its window when the activity is destroyed
        // while it is showing.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
