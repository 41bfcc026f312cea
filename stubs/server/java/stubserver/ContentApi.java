// Stand-in for the app's servers: the read-only content. The coupon mirror (/cdn/: update page, store
// pages, AES data2.js coupon lists, slides, convenience-store offers, icons and coupon images), the
// JP/US update pages (/offers/), card campaigns (/campaign/) and the price list (/ifind/).
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.PostApi.i;
import static stubserver.PostApi.num;
import static stubserver.PostApi.s;

final class ContentApi {
    private static final Pattern UPDATE = Pattern.compile("/offers/diningoffers/update([A-Z]*)\\.html");

    private final StubServer server;
    private final JsonNode stores, cvs, campaigns, ifind;
    /** Store folder under /cdn/ ("S001_mcd" for a built-in store, "Ads/3001" for an ad store) -> store. */
    private final Map<String, JsonNode> folders = new LinkedHashMap<>();
    private final List<String> campaignReports = new ArrayList<>();

    ContentApi(StubServer server) {
        this.server = server;
        stores = StubServer.readJson("stores.json");
        cvs = StubServer.readJson("cvs.json");
        campaigns = StubServer.readJson("campaigns.json");
        ifind = StubServer.readJson("ifind.json");
        stores.path("stores").forEach(n -> folders.put(s(n, "folder"), n));
        stores.path("ads").forEach(n -> folders.put("Ads/" + s(n, "sid"), n));
    }

    Res handle(Req r) {
        String p = r.path;
        Matcher m = UPDATE.matcher(p);
        if (p.equals("/cdn/update.html")) return Res.html(updatePage("TW"));
        if (m.matches()) return Res.html(updatePage(m.group(1).isEmpty() ? "TW" : m.group(1)));
        if (p.startsWith("/cdn/")) return cdn(r, p.substring(5));
        if (p.startsWith("/campaign/")) return campaign(r, p.substring(10));
        if (p.equals("/ifind/v1/items.php")) return ifind(r);
        if (p.startsWith("/ifind/img/") && p.endsWith(".jpg")) return server.placeholder("ifind");
        return null;
    }

    // ---- coupon mirror

    /**
     * Lines that AnalysisData.getNewCount reads: "<yyyy-MM-dd> <n>" for built-in store dsd00n (TW only),
     * "<uDate> <sid> <eDate> <title> <type> <version>" for an ad store of the country.
     */
    private String updatePage(String country) {
        StringBuilder sb = new StringBuilder();
        if (country.equals("TW")) {
            for (JsonNode n : stores.path("stores")) {
                sb.append("<li>").append(s(n, "u")).append(' ').append(num(s(n, "sid").substring(3))).append("</li>\n");
            }
        }
        for (JsonNode n : stores.path("ads")) {
            if (!s(n, "country").equals(country)) continue;
            sb.append("<li>").append(String.join(" ", s(n, "u"), s(n, "sid"), s(n, "e"), s(n, "title"), s(n, "type"),
                    s(n, "version"))).append("</li>\n");
        }
        return StubServer.page("update " + country, "<ul>\n" + sb + "</ul>");
    }

    private Res cdn(Req r, String rest) {
        String[] parts = rest.split("/");
        if (parts.length == 2 && parts[0].equals("icon") && parts[1].endsWith(".jpg")) {
            return folders.values().stream().anyMatch(n -> parts[1].equals(s(n, "sid") + ".jpg")) ? server.placeholder("icon") : null;
        }
        if (parts.length == 3 && parts[0].equals("ads")) {
            JsonNode slides = stores.path("slides").get(parts[1]);
            boolean chain = cvs.path("chains").has(parts[1]);
            if (parts[2].equals("data2.js") && slides != null) return aes(r, js(slides, "", r.base));
            if (parts[2].equals("data2.js") && chain) return aes(r, cvsJson(parts[1]));
            if (parts[2].endsWith(".jpg") && (slides != null || chain)) return server.placeholder(chain ? "cvs" : "slide");
            return null;
        }
        if (parts.length == 2 && parts[0].equals("web") && parts[1].endsWith(".html")) {
            return Res.html(StubServer.page("優惠活動", "<p>本機測試伺服器的活動頁面：" + parts[1] + "</p>"));
        }
        int slash = rest.lastIndexOf('/');
        JsonNode shop = slash < 0 ? null : folders.get(rest.substring(0, slash));
        if (shop == null) return null;
        String folder = rest.substring(0, slash), file = rest.substring(slash + 1), title = s(shop, "title");
        switch (file) {
            case "":
            case "index.html":
                String link = "${base}/cdn/" + folder + "/official.html";
                return Res.html(StubServer.page(title, "<div id=\"officialUrl\"><a href=\"" + link + "\">" + title
                        + " 官方網站</a></div>\n<div id=\"official\"><a href=\"" + link + "\">前往官網</a></div>\n"
                        + "<script src=\"data2.js\"></script>"));
            case "official.html":
                return Res.html(StubServer.page(title + " 官方網站", "<p>" + title + " 的官方網站（本機測試頁面）。</p>"));
            case "data2.js":
                // the price list's store (config_3098_base) reads plain ItemIFind JSON, the first page of /ifind/
                if (folder.equals("Ads/3098")) return ifind(r);
                return aes(r, js(stores.path("rows"), title, r.base));
            default:
                return file.endsWith(".jpg") ? server.placeholder(file.equals("icon.jpg") ? "icon" : "coupon") : null;
        }
    }

    /**
     * The text that AnalysisData.analysisStoreData parses: data.push(['uDate','eDate','title']); where the
     * title is <img src="x.jpg"/>, optionally <br/> + the URL-encoded activity link (a URL or a store sid),
     * or a text row; "???t" marks a row that takes comments. No commas inside the fields.
     */
    private static String js(JsonNode rows, String title, String base) {
        StringBuilder sb = new StringBuilder("var data = new Array();\n");
        for (JsonNode row : rows) {
            String t;
            if (row.has("img")) {
                t = "<img src=\"" + s(row, "img") + "\"/>";
                if (!s(row, "link").isEmpty()) {
                    t += "<br/>" + URLEncoder.encode(s(row, "link").replace("${base}", base), StandardCharsets.UTF_8);
                }
            } else {
                t = s(row, "text").replace("{title}", title);
            }
            if (row.path("comment").asBoolean()) t += "???t";
            sb.append("data.push(['").append(s(row, "u")).append("','").append(s(row, "e")).append("','").append(t).append("']);\n");
        }
        return sb.toString();
    }

    /** A JSON list of ItemCVS {title, content, date, link, image} for one chain folder (TW711 ...). */
    private String cvsJson(String chain) {
        String name = s(cvs.path("chains"), chain);
        ArrayNode out = StubServer.JSON.createArrayNode();
        for (JsonNode item : cvs.path("items")) {
            ObjectNode o = out.addObject();
            item.fields().forEachRemaining(e -> o.put(e.getKey(), e.getValue().asText().replace("{name}", name).replace("{chain}", chain)));
        }
        return out.toString();
    }

    private Res aes(Req r, String plain) {
        return Res.text(server.crypto.encrypt(r.fill(plain)));
    }

    // ---- card campaigns (plain JSON)

    private Res campaign(Req r, String rest) {
        String country = r.q("c");
        String today = LocalDate.now(StubServer.ZONE).toString();
        List<JsonNode> current = StreamSupport.stream(campaigns.path("campaigns").spliterator(), false)
                .filter(n -> s(n, "Country").equals(country) && s(n, "Edate").compareTo(today) >= 0)
                .sorted(Comparator.comparing((JsonNode n) -> s(n, "Sdate")).thenComparing(n -> i(n, "ID")).reversed())
                .collect(Collectors.toList());
        switch (rest) {
            case "a/home": {
                ObjectNode o = StubServer.JSON.createObjectNode();
                o.set("Type1", campaigns.path("Type1"));
                o.set("Companies", campaigns.path("Companies"));
                // the first page of /a/campaigns: CampaignListActivity shows these as its page 0 and reads p=1 next
                ArrayNode a = o.putArray("Recommends");
                current.stream().limit(10).forEach(n -> a.add(recommend(n)));
                return Res.json(o);
            }
            case "a/campaigns": {
                String idC = r.q("idC"), t1 = r.q("t1"), t2 = r.q("t2"), area = r.q("a");
                Predicate<JsonNode> f = n -> (idC.isEmpty() || s(n, "IDCompany").equals(idC)) && (t1.isEmpty() || s(n, "T1").equals(t1))
                        && (t2.isEmpty() || s(n, "T2").equals(t2)) && (area.isEmpty() || s(n, "Area").contains(area));
                ArrayNode a = StubServer.JSON.createArrayNode();
                current.stream().filter(f).skip(num(r.q("p")) * 10L).limit(10).forEach(n -> a.add(recommend(n)));
                return Res.json(a);
            }
            case "a/campaign": {
                int id = num(r.q("id"));
                for (JsonNode n : campaigns.path("campaigns")) {
                    if (i(n, "ID") != id || !s(n, "Country").equals(country)) continue;
                    ObjectNode o = n.deepCopy();
                    o.remove(List.of("T1", "T2", "Area", "Country"));
                    o.put("CName", company(n));
                    ArrayNode a = o.putArray("Recommends");
                    current.stream().filter(x -> i(x, "ID") != id && s(x, "T1").equals(s(n, "T1"))).limit(3).forEach(x -> a.add(recommend(x)));
                    return Res.json(o);
                }
                return Res.notFound();
            }
            case "campaignReport": {
                String msg = r.form.getOrDefault("msg", "");
                if (msg.isEmpty()) return Res.text("error");
                synchronized (campaignReports) {
                    campaignReports.add(msg);
                }
                return Res.text("ok");
            }
            default:
                return rest.startsWith("static/img/") && rest.endsWith(".jpg") ? server.placeholder("campaign") : null;
        }
    }

    /** The msg of every campaign report received. */
    List<String> campaignReports() {
        synchronized (campaignReports) {
            return new ArrayList<>(campaignReports);
        }
    }

    /** ItemCampaignRecommend {ID, Title, Deals, CName, Sdate}. */
    private ObjectNode recommend(JsonNode n) {
        ObjectNode o = StubServer.JSON.createObjectNode();
        o.put("ID", i(n, "ID"));
        o.put("Title", s(n, "Title"));
        o.put("Deals", s(n, "Deals"));
        o.put("CName", company(n));
        o.put("Sdate", s(n, "Sdate"));
        return o;
    }

    private String company(JsonNode n) {
        for (JsonNode c : campaigns.path("Companies")) {
            if (i(c, "ID") == i(n, "IDCompany")) return s(c, "Name");
        }
        return "";
    }

    // ---- price list (plain JSON ItemIFind)

    private Res ifind(Req r) {
        String subject = r.q("subject_id");
        int page = Math.max(1, num(r.q("page"))), size = num(r.q("page_size")) > 0 ? num(r.q("page_size")) : 20;
        ObjectNode o = StubServer.JSON.createObjectNode();
        o.put("subject_id", subject.isEmpty() ? "0" : subject);
        o.put("subject_name", "熱門商品");
        ArrayNode cats = o.putArray("categories");
        for (JsonNode c : ifind.path("categories")) {
            ObjectNode cat = cats.addObject();
            cat.put("category_id", s(c, "category_id"));
            cat.put("category_name", s(c, "category_name"));
            ArrayNode subs = cat.putArray("subjects");
            for (JsonNode sub : c.path("subjects")) {
                String id = s(sub, "subject_id");
                if (id.equals(subject)) o.put("subject_name", s(sub, "subject_name"));
                ObjectNode so = subs.addObject();
                so.put("subject_id", id);
                so.put("subject_name", s(sub, "subject_name"));
                so.put("count", (int) StreamSupport.stream(ifind.path("items").spliterator(), false).filter(x -> s(x, "subject").equals(id)).count());
            }
        }
        ArrayNode items = o.putArray("items");
        int n = 0, index = 0;
        for (JsonNode x : ifind.path("items")) {
            n++;
            if (!subject.isEmpty() && !s(x, "subject").equals(subject)) continue;
            index++;
            if (index <= (page - 1) * size || index > page * size) continue;
            ObjectNode it = items.addObject();
            it.put("index", index);
            it.put("price", i(x, "price"));
            it.put("off_price", i(x, "off_price"));
            it.put("price_before_special_off", i(x, "price_before_special_off"));
            it.put("name", s(x, "name"));
            it.put("store", s(x, "store"));
            it.put("url", "${base}/cdn/web/ifind-" + n + ".html");
            it.put("pic_url", "${base}/ifind/img/" + n + ".jpg");
            it.put("special_ratio", s(x, "special_ratio"));
            it.put("start_date", s(x, "start_date"));
        }
        return Res.json(o);
    }
}
