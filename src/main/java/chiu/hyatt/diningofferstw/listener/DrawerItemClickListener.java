/*
 * Handles taps on navigation drawer rows by reading the tapped row's content text from the
 * application-wide DRAWER_DATA list and comparing it, in order, with labels fetched through
 * Lang.getString; the first match picks the action. Most branches first log a
 * FireBase.selectContent event under "DrawerList". They then hand the request to the MainActivity
 * held in ma, open an in-app WebActivity through startWebActivity, or launch an external store
 * page or share intent. The saved "COUNTRY" preference, defaulting to "TW", picks region-specific
 * URLs. A row whose text matches no label does nothing.
 */
package chiu.hyatt.diningofferstw.listener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import chiu.hyatt.diningofferstw.MainActivity;
import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.WebActivity;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.GlobalVar;
import chiu.hyatt.diningofferstw.model.Lang;

public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Activity that receives the locale, one-off purchase and subscription requests; it is set
     * once by the constructor and never replaced.
     */
    private MainActivity ma;

    public DrawerItemClickListener(MainActivity ma) {
        this.ma = ma;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // Dispatch depends on the row's text, not its position or id. The position only indexes
        // DRAWER_DATA, so the adapter must show that same list in the same order. Two rows with
        // identical text would run the same branch. The cast requires the application object to be
        // a GlobalVar.
        String content = ((GlobalVar) view.getContext().getApplicationContext()).DRAWER_DATA.get(position).content;
        final Context applicationContext = view.getContext().getApplicationContext();
        // Read once per tap. For the privacy policy, only "TW" and "JP" get their own URL; for the
        // form links, only "TW" does, and every other value takes the generic branch.
        String country = C.SP(applicationContext).getString("COUNTRY", "TW");

        // Every comparison fetches its label again through Lang.getString. A row only matches if
        // DRAWER_DATA was built with the same label text that Lang returns at tap time.
        if (content.equals(Lang.getString(applicationContext, R.string.drawer_notify))) {
            // The three settings rows all click the tb_setting view, which is looked up inside the
            // tapped row view, and they log no analytics event. If the row layout lacks that id,
            // findViewById returns null and performClick throws.
            view.findViewById(R.id.tb_setting).performClick();
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_show_alert_when_close_app))) {
            view.findViewById(R.id.tb_setting).performClick();
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_ui_setting))) {
            view.findViewById(R.id.tb_setting).performClick();
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_locale_setting))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list show dialog locale show");
            ma.showDialogLocale();
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_remove_ad))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list pay no ads");
            ma.payNoADS();
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_remove_ad_subscribe_one_month))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list subscribe no ads 1 month");
            // The three subscription product ids differ only by month count: 1, 6 and 12.
            ma.subscribeNoADS("subscribe_no_ads_1");
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_remove_ad_subscribe_six_months))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list subscribe no ads 6 months");
            ma.subscribeNoADS("subscribe_no_ads_6");
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_remove_ad_subscribe_one_year))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list subscribe no ads 1 year");
            ma.subscribeNoADS("subscribe_no_ads_12");
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_instructions))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list instructions");
            startWebActivity(
                    Lang.getString(applicationContext, R.string.drawer_instructions),
                    view.getContext().getString(R.string.config_post_base) + "/termsOfUse",
                    parent);
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_private_policy))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list privacy policy");
            // Path by country: "TW" gives "/privacyPolicy", "JP" gives "/privacyPolicy/JP", and
            // any other value, such as "KR", gives "/privacyPolicy/US".
            if(country.equals("TW")){
                startWebActivity(
                        Lang.getString(applicationContext, R.string.drawer_private_policy),
                        view.getContext().getString(R.string.config_post_base) + "/privacyPolicy",
                        parent);
            } else if(country.equals("JP")){
                startWebActivity(
                        Lang.getString(applicationContext, R.string.drawer_private_policy),
                        view.getContext().getString(R.string.config_post_base) + "/privacyPolicy/JP",
                        parent);
            } else {
                startWebActivity(
                        Lang.getString(applicationContext, R.string.drawer_private_policy),
                        view.getContext().getString(R.string.config_post_base) + "/privacyPolicy/US",
                        parent);
            }
        } else if (content.equals("速報交通APP")) {
            try {
                FireBase.selectContent(parent.getContext(), "DrawerList","list visit fueltw app");
                // The market: URI needs an installed store app. When no activity handles it,
                // ActivityNotFoundException sends control to the http store page instead; the
                // analytics event has already been logged by then.
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.fueltw")));
            } catch (ActivityNotFoundException e) {
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.example.fueltw")));
            }
        } else if (content.equals("樂透一下APP")) {
            try {
                FireBase.selectContent(parent.getContext(), "DrawerList","list visit lottotw app");
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.lottotw")));
            } catch (ActivityNotFoundException e) {
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.example.lottotw")));
            }
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_share_this_app))) {
            try {
                FireBase.selectContent(parent.getContext(), "DrawerList","list share this app");
                // The subject ends in a newline; the chooser title is the same text without it.
                // The body appends a store link built from config_app_id.
                String shareSubject = Lang.getString(applicationContext, R.string.button_share) + " - " +
                        Lang.getString(applicationContext, R.string.app_name) + "\n";
                String shareBody = Lang.getString(applicationContext, R.string.msg_share_app_content) +
                        "\nhttp://play.google.com/store/apps/details?id=" + view.getContext().getString(R.string.config_app_id);
                String shareTitle = Lang.getString(applicationContext, R.string.button_share) + " - " +
                        Lang.getString(applicationContext, R.string.app_name);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // createChooser makes the app picker appear on every share. Any exception is only
                // printed, so a failed share shows the user nothing.
                parent.getContext().startActivity(Intent.createChooser(sharingIntent, shareTitle));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_more_app))) {
            try {
                // The event label embeds config_author_id, so an id of "abc" logs "list visit
                // abc's app"; the same id is the store search query.
                FireBase.selectContent(parent.getContext(), "DrawerList","list visit " + view.getContext().getString(R.string.config_author_id) + "'s app");
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=" + view.getContext().getString(R.string.config_author_id))));
            } catch (ActivityNotFoundException e) {
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/search?q=" + view.getContext().getString(R.string.config_author_id))));
            }
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_cooperation_proposal))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list ask case");
            // Only "TW" gets the "-tw" form; every other country gets the generic one. The coupon,
            // suggestion and question rows below use the same pattern.
            startWebActivity(
                    Lang.getString(applicationContext, R.string.drawer_cooperation_proposal),
                    (country.equals("TW"))?"https://forms.example/cooperation-tw":"https://forms.example/cooperation",
                    parent);
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_provide_coupon))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list coupon offer");
            startWebActivity(
                    Lang.getString(applicationContext, R.string.drawer_provide_coupon),
                    (country.equals("TW"))?"https://forms.example/coupon-tw":"https://forms.example/coupon",
                    parent);
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_suggestion))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list suggestion");
            startWebActivity(
                    Lang.getString(applicationContext, R.string.drawer_suggestion),
                    (country.equals("TW"))?"https://forms.example/suggestion-tw":"https://forms.example/suggestion",
                    parent);
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_use_question))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list use question");
            startWebActivity(
                    Lang.getString(applicationContext, R.string.drawer_use_question),
                    (country.equals("TW"))?"https://forms.example/question-tw":"https://forms.example/question",
                    parent);
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_facebook_fan_group))) {
            FireBase.selectContent(parent.getContext(), "DrawerList","list visit facebook");
            startWebActivity(
                    "範例FB粉絲團",
                    "http://fanpage.example/page",
                    parent);
        } else if (content.equals(Lang.getString(applicationContext, R.string.drawer_give_us_encouragement))) {
            try {
                FireBase.selectContent(parent.getContext(), "DrawerList","list vote app");
                // Opens this app's own store listing, found by config_app_id, and falls back to
                // the web listing when no store app is present.
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + view.getContext().getString(R.string.config_app_id))));
            } catch (ActivityNotFoundException e) {
                parent.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + view.getContext().getString(R.string.config_app_id))));
            }
        }
    }

    /**
     * Passes the URL and title as the "url" and "title" extras, so WebActivity must read exactly
     * these keys. The activity starts from parent's context.
     */
    private void startWebActivity(String title, String url, AdapterView<?> parent){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        intent.putExtras(bundle);
        intent.setClass(parent.getContext(), WebActivity.class);
        parent.getContext().startActivity(intent);
    }

}
