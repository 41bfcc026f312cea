/*
 * Shows a web page inside a WebView, using the address, an optional second address to load after
 * the first page, a title and flags taken from the launching intent's extras. init reads the
 * extras and sets up the action bar. setWebView then configures the WebView, installs its
 * callbacks and starts the first load. Navigation to http(s) stays inside the WebView, while tel:,
 * intent: and market: links go to other apps through decodeUrl. After a page finishes, injected
 * script sends the contents of the element with id "official" back through the HTMLOUT bridge, and
 * a found link swaps the action bar menu through handlerMenu. onHtml renders a list of store items
 * as generated HTML, and timeoutHandler shows error text in the same WebView.
 */
package chiu.hyatt.diningofferstw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import chiu.hyatt.diningofferstw.face.OnMainTask;
import chiu.hyatt.diningofferstw.item.ItemCVS;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.FireBase;
import chiu.hyatt.diningofferstw.model.FormatCVSData;
import chiu.hyatt.diningofferstw.model.Lang;
import chiu.hyatt.diningofferstw.ui.AdvancedWebView;
import chiu.hyatt.diningofferstw.ui.PB;
import chiu.hyatt.diningofferstw.ui.UI;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebActivity extends BaseAppCompatActivity implements OnMainTask {

    /**
     * Assigned to this in onCreate before init runs, because init and setWebView build their views
     * with it.
     */
    Context context;
    /**
     * Kept from onCreateOptionsMenu; both menu handlers do nothing while it is still null.
     */
    Menu menu;
    private PB pb;
    /**
     * Address of the first load; onHtml also uses it to choose a parser and as the prefix for
     * relative item links.
     */
    private String url = "";
    /**
     * Filled by OnWebViewJS from the page; once set it stays set for the life of this activity and
     * is opened by the official menu item.
     */
    private String officialUrl = "";
    /**
     * An empty string means there is no second address to load.
     */
    private String redirect = "";
    private String title = "";
    private AdvancedWebView wv = null;
    /**
     * With the value 1, onPageFinished clears the WebView cache after every finished page.
     */
    private int saveType = 1;
    /**
     * Set by onHtml once content arrives; timeoutRunnable shows its message only while this is
     * still false.
     */
    private boolean isLoading = false;
    /**
     * Makes the redirect load happen once; the redirected page's own finish then takes the script
     * branch instead of loading the redirect again.
     */
    private boolean isRedirect = false;
    /**
     * Stays false when there are no extras, but init treats a missing key as true when extras
     * exist.
     */
    private boolean alignLeft = false;
    private boolean isSetXRequest = true;
    /**
     * When true, the menu is replaced by a single link item one second after the first load
     * starts.
     */
    private boolean isLink = false;
    boolean isDestroy = false;
    boolean debug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Must run before the inset listener is attached, because init creates rlMain.
        init();

        // Pads only the bottom of rlMain by the navigation bar inset and keeps the other paddings;
        // the insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rlMain, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    insets.bottom
            );
            return windowInsets;
        });

        FireBase.selectContent(context, "onCreate", "view web");
    }

    private void init() {
        rlMain = new RelativeLayout(context);
        rlContainer.addView(rlMain, UI.MPMP);

        // Without extras, url and title stay empty strings and no redirect happens.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            redirect = bundle.getString("redirect", "");
            title = bundle.getString("title");
            alignLeft = bundle.getBoolean("alignLeft", true);
            isSetXRequest = bundle.getBoolean("isSetXRequest", true);
            isLink = bundle.getBoolean("isLink", false);
        }
        if (alignLeft) {
            setActionBarAlignLeft(title);
        } else {
            setActionBar(title, true);
        }

        // Must follow the extras read, because setWebView uses url, isSetXRequest and isLink.
        setWebView();

        // Builds a horizontal progress bar across the full width and 5 dp tall; the page callbacks
        // show, update and hide it.
        pb = new PB(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal));
        rlContainer.addView(pb.pb, ViewGroup.LayoutParams.MATCH_PARENT, C.getDP(5));
    }

    private void setWebView() {

        wv = new AdvancedWebView(context);
        rlMain.addView(wv, UI.MPMP);
        WebSettings webSettings = wv.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // JavaScript is needed for the HTMLOUT bridge and for the javascript: URLs built by js.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // The page's script sees OnWebViewJS as window.HTMLOUT.
        wv.addJavascriptInterface(new OnWebViewJS(), "HTMLOUT");

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                DEV("shouldOverrideUrlLoading 21 url = " + url);

                if (url.startsWith("http") || url.startsWith("https")) {
                    if (url.contains("???p")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url.replace("???p", "")));
                        startActivity(i);
                        return true;
                    }

                    return false;
                }
                else {
                    // The current page is reloaded for every non-http scheme, including schemes
                    // that decodeUrl does not handle.
                    view.reload();
                    DEV("shouldOverrideUrlLoading 21 decode");
                    if (decodeUrl(url)) {
                        return true;
                    }
                    DEV("shouldOverrideUrlLoading 21 end");
                }

                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DEV("shouldOverrideUrlLoading url = " + url);

                if (url.startsWith("http") || url.startsWith("https")) {
                    if (url.contains("???p")) {
                        url = url.replace("???p", "");
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                        finish();
                        return true;
                    }

                    return false;
                }
                else {
                    view.reload();
                    if (decodeUrl(url)) {
                        return true;
                    }
                    DEV("shouldOverrideUrlLoading end");
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DEV("onPageStarted");

                pb.showStart();

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pb.pb.setVisibility(View.GONE);

                if (saveType == 1) {
                    wv.clearCache(true);
                }

                if (redirect.length() > 0 && !isRedirect) {
                    isRedirect = true;
                    wv.loadUrl(redirect);
                }
                else {
                    // If the page has no element with that id, getElementById returns null and
                    // reading innerHTML throws inside the page script, so processHTML is not
                    // called.
                    wv.loadUrl(js("document.getElementById(\"official\").innerHTML",1));
                }
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A hidden bar comes back only for progress below 80. A new load reporting 10
                // shows it again, while a report of 95 leaves it hidden and only updates the
                // value.
                if (pb.pb.getVisibility() == View.GONE && newProgress < 80) {
                    pb.pb.setVisibility(View.VISIBLE);
                }
                pb.pb.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        // These headers go only with this initial request; later navigations inside the WebView do
        // not carry them.
        Map<String, String> extraHeaders = new HashMap<>();
        if (isSetXRequest) {
            extraHeaders.put("X-Requested-With", "");
        }
        wv.loadUrl(url, extraHeaders);

        // The handler skips its work while menu is null, so the link item appears only if
        // onCreateOptionsMenu has run within this second.
        if (isLink) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handlerMenuLink.sendMessage(new Message());
                }
            }, 1000);
        }

    }

    /**
     * Returns true when the scheme is tel:, intent: or market:, even if starting the target
     * activity failed, so the caller consumes the navigation. Any other scheme returns false.
     */
    private boolean decodeUrl(String url) {
        if (url.startsWith("tel:")) {
            DEV("shouldOverrideUrlLoading tel:");

            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (url.startsWith("intent:")) {
            try {
                // The URL is decoded as UTF-8 before parsing. The new browsable intent copies only
                // the action, data and package from the parsed one, so extras and any component in
                // the URI are not passed on.
                Intent MyIntent = Intent.parseUri(URLDecoder.decode(url, "UTF-8"), Intent.URI_INTENT_SCHEME);

                try {
                    DEV("action = " + MyIntent.getAction() + " data = " + MyIntent.getDataString() + " package = " + MyIntent.getPackage());

                    Intent newIntent = new Intent(MyIntent.getAction());
                    newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    newIntent.setData(MyIntent.getData());
                    newIntent.setPackage(MyIntent.getPackage());
                    context.startActivity(newIntent);
                } catch (Exception e) {
                    Log.e("MM", "shouldOverrideUrlLoading intent:" + "ActivityNotFoundException");
                    String packageURI = "http://play.google.com/store/apps/details?id=" + MyIntent.getPackage();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageURI));
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        else if (url.startsWith("market:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("MM", "shouldOverrideUrlLoading market:" + "ActivityNotFoundException");
                Uri u = Uri.parse(url);
                url = "http://play.google.com/store/apps/" + u.getHost() + "?" + u.getQuery();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
            return true;
        }
        return false;
    }

    /**
     * The element text is inserted as a raw script expression, not a quoted string. For example,
     * js("x", 1) gives javascript:window.HTMLOUT.processHTML(x,1).
     */
    private String js(String element, int type) {
        return "javascript:window.HTMLOUT.processHTML(" + element + "," + type + ")";
    }

    /**
     * processHTML runs on a JavaScript bridge thread and not the UI thread, so the menu change is
     * passed through this handler, which was created on the UI thread with the activity. It
     * replaces all items with the official and search items and forces every item into the action
     * bar.
     */
    private Handler handlerMenu = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (menu != null){
                menu.clear();

                menu.add(0, R.id.item_official, 0, Lang.getString(context, R.string.item_official))
                        .setIcon(R.drawable.ic_menu_home);
                menu.add(0, R.id.item_search, 0, Lang.getString(context, R.string.item_search))
                        .setIcon(R.drawable.ic_menu_pin);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            return false;
        }
    });

    /**
     * Replaces all items with a single link item shown in the action bar.
     */
    private Handler handlerMenuLink = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (menu != null){
                menu.clear();

                menu.add(0, R.id.item_link, 0, "link")
                        .setIcon(R.drawable.ic_menu_link);
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            return false;
        }
    });

    /**
     * Wraps the head content and body in a full document with a device-width viewport and a body
     * with no padding. For example, formatHtml("", "<p>x</p>") gives <!DOCTYPE
     * HTML><html><head><meta …/></head><body style='padding:0;margin:0
     * auto'><p>x</p></body></html>.
     */
    private String formatHtml(String head, String html) {
        String h = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0,target-densityDpi=device-dpi\" />"
                + head + "</head>";

        return "<!DOCTYPE HTML><html>" + h + "<body style='padding:0;margin:0 auto'>" + html + "</body></html>";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wv != null) {
            wv.onResume();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused before the activity's own pause runs.
        if (wv != null) {
            wv.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;

        if (wv != null) {
            wv.destroy();
        }

        // Removes any pending timeoutRunnable, so it cannot post to a destroyed WebView.
        timeoutHandler.removeCallbacks(timeoutRunnable);

        super.onDestroy();
    }

    /**
     * Stores the menu but adds no items; items appear only when one of the menu handlers fills it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_official:
                // The new screen gets only a title and an address, so inside it alignLeft and
                // isSetXRequest default to true, isLink to false, and there is no redirect.
                Bundle b = new Bundle();
                b.putString("title", title + " " + Lang.getString(context, R.string.item_official));
                b.putString("url", officialUrl);
                Intent i = new Intent();
                i.setClass(context, WebActivity.class);
                i.putExtras(b);
                startActivity(i);
                break;
            case R.id.item_link:
                DEV("item_link");

                if (url != null && url.length() > 0) {
                    // URLUtil.guessUrl completes the stored address into a full URL, and the view
                    // intent starts only when an app can resolve it.
                    String urls = URLUtil.guessUrl(url);
                    Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(urls));
                    if (i2.resolveActivity(getPackageManager()) != null) {
                        startActivity(i2);
                    }
                }

                break;
            case R.id.item_search:
                C.openMap(context, title);
                break;
            // Any other item, including the home button, closes the screen.
            default:
                finish();
                break;
        }
        return true;
    }

    private class OnWebViewJS {

        @JavascriptInterface
        public void processHTML(final String html, int type) {
            wv.post(new Runnable() {
                @Override
                public void run() {
                    DEV("index = " + type + " html = " + html);
                }
            });

            Log.e("MM", "OnWebViewJS");

            if (html.contains("前往官網")) {
                String[] parts = html.trim().split("http");

                if (parts.length == 2) {
                    String[] linkParts = parts[1].split("\">");

                    if (linkParts.length == 2) {
                        officialUrl = "http" + linkParts[0];
                    }
                }
            }

            // Because officialUrl is never cleared, each later page also triggers the menu update
            // once a link has been found.
            if (officialUrl.length() > 0) {
                handlerMenu.sendMessage(new Message());
            }
        }
    }

    @Override public void onVersion(String html) {}

    @Override public void onNew(String html) {}

    @Override
    public void onHtml(final String html) {
        try {
            if (html.length() > 0) {
                // Marks content as arrived, so timeoutRunnable will not show its unstable-network
                // message afterwards.
                isLoading = true;

                List<Object> list = null;

                if (url.endsWith(getString(R.string.config_cvs_711_base))) {
                    list = FormatCVSData.format711Xml(html);
                }
                else if (url.endsWith(getString(R.string.config_cvs_family_base))) {
                    list = FormatCVSData.formatFamilyJson(html);
                }
                else if (url.endsWith(getString(R.string.config_cvs_ok_base))) {
                    list = FormatCVSData.formatOKHtml(html);
                }
                else if (url.endsWith(getString(R.string.config_cvs_hilife_base))) {
                    list = FormatCVSData.formatHilifeHtml(html);
                }

                StringBuilder sb = new StringBuilder();
                if (list != null) {
                    for (ItemCVS item : (List<ItemCVS>)(List) list) {
                        if (item.image.equals("")) {
                            sb.append("<div class=\"container\">" +
                                    "<div class=\"date\">" +
                                    item.date +
                                    "</div>" +
                                    "<div class=\"content\">" +
                                    item.content +
                                    "</div>" +
                                    "</div>");
                        }
                        else {
                            if (!item.link.contains("http")) {
                                item.link = String.format("%s/%s", url, item.link);
                            }
                            if (!item.image.contains("http")) {
                                item.image = String.format("%s/%s", url, item.image);
                            }
                            String imgStyle = "width:100%;";

                            // Family and OK images use a 50% minimum width; images from the other
                            // sources fill the width.
                            if (url.endsWith(getString(R.string.config_cvs_family_base)) || url.endsWith(getString(R.string.config_cvs_ok_base))) {
                                imgStyle = "min-width:50%;";
                            }

                            sb.append("<div class=\"container\">" +
                                    "<div class=\"date center\">" +
                                    item.date +
                                    "</div>" +
                                    "<div class=\"imageDiv center\">" +
                                    "<a href=\"" + item.link + "\">" +
                                    "<img style=\"margin-bottom:-2px;" + imgStyle + "\"  src=\"" + item.image + "\" />" +
                                    "</a>" +
                                    "</div>" +
                                    "<div class=\"content\">" +
                                    item.content +
                                    "</div>" +
                                    "</div>");
                        }
                    }
                }

                String head = "<style>*{margin:0} .container{margin:0px 0px 20px 0px;border:1px solid #dddddd; padding:3px; background:-webkit-linear-gradient(#ffffff, #eeeeee);}.date{font-size:24px;font-weight:bold;color:#34c849; padding:3px;} .content{font-size:20px; padding:3px; width:100%}.center{text-align:center;} .imageDiv{background:#000000; padding: 0}</style>";
                String html2 = formatHtml(head, sb.toString());

                // With an empty base URL, relative references in the generated page cannot
                // resolve, which is why item links and images are made absolute above.
                wv.loadDataWithBaseURL("", html2, "text/html", "utf-8", "");
            }
            else {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = Lang.getString(context, R.string.label_cannot_detect_internet_please_set_your_network);
                timeoutHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the unstable-network message only while no content has arrived; onDestroy removes it
     * if it is still pending.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isLoading) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = Lang.getString(context, R.string.label_network_is_unstable_please_try_again_later);
                timeoutHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the activity. For what 2, obj is shown as centered red bold text, 28 px on tablets and 18 px
     * otherwise; any other value loads obj as a complete HTML page.
     */
    public Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String html = (String) msg.obj;

            switch (msg.what) {
                case 2:
                    int fontSize = getResources().getBoolean(R.bool.is_tablet) ? 28 : 18;
                    String html2 = formatHtml("", "<div style='margin: 100px auto;text-align:center;font-size:" + fontSize + "px;font-weight:bold;color:red'>" + html + "</div>");
                    wv.loadDataWithBaseURL("", html2, "text/html", "utf-8", "");
                    break;
                default:
                    wv.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
                    break;
            }
        }
    };

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        System.gc();
        super.finish();
    }

    private void DEV(String msg) {
        // debug is false here, so DEV logs nothing unless that field is changed.
        if (debug) {
            Log.e("MM", "Web::" + msg);
        }
    }
}
