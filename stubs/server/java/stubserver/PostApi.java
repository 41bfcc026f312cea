// Stand-in for the app's servers: the post service under config_post_base (/post): members, food
// posts with photos, replies, refusals and appeals, reports, coupon comments, news and the rule pages.
// Records keep the JSON property names of the app's item classes; state lives in memory.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

final class PostApi {
    static final String OK = "9000", BAD = "1000", NO_USER = "1105", NOT_VERIFIED = "1106", WRONG_PASSWORD = "1107",
            DISABLED = "1108", MAIL_TAKEN = "1101", MAIL_FORMAT = "1110";
    private static final Comparator<ObjectNode> NEWEST_FIRST = Comparator
            .comparing((ObjectNode n) -> s(n, "Sdate")).thenComparing(n -> i(n, "Id")).reversed();

    private final StubServer server;
    private final List<ObjectNode> users, posts, replies, refusals, comments;
    private final List<JsonNode> reports = new ArrayList<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final JsonNode infos;

    PostApi(StubServer server) {
        this.server = server;
        JsonNode u = StubServer.readJson("users.json");
        JsonNode p = StubServer.readJson("posts.json");
        users = list(u.path("users"));
        posts = list(p.path("posts"));
        replies = list(p.path("replies"));
        refusals = list(p.path("refusals"));
        comments = list(p.path("couponComments"));
        infos = StubServer.readJson("infos.json").path("Infos");
    }

    /** C.getImageDirName(id): the folder of a post's photos under /post/static/img/ (one place to change). */
    static String imageDirName(int id) {
        return String.valueOf(id / 1000);
    }

    synchronized Res handle(Req r) {
        switch (r.path) {
            case "/post/user": return Res.text(user(data(r)));
            case "/post/post": return Res.text(post(data(r)));
            case "/post/reply": return Res.text(reply(data(r)));
            case "/post/refuse": return Res.text(refuse(data(r)));
            case "/post/report": return Res.text(report(data(r)));
            case "/post/couponComment": return Res.text(couponComment(data(r)));
            case "/post/a/info": return info();
            case "/post/a/my": return my(num(r.q("id")));
            case "/post/a/posts": return postList(r);
            case "/post/a/reply": return replyList(num(r.q("idp")), num(r.q("p")));
            case "/post/a/refuse": return refusal(num(r.q("idp")));
            case "/post/a/couponComments": return couponComments(r);
            case "/post/privacyPolicy": return Res.html(StubServer.readData("privacyPolicy.html"));
            case "/post/privacyPolicy/JP": return Res.html(StubServer.readData("privacyPolicy_JP.html"));
            case "/post/privacyPolicy/US": return Res.html(StubServer.readData("privacyPolicy_US.html"));
            case "/post/termsOfUse": return Res.html(StubServer.readData("termsOfUse.html"));
            case "/post/instructions": return Res.html(StubServer.readData("instructions.html"));
            default:
        }
        if (r.path.startsWith("/post/static/img/") && r.path.endsWith(".jpg")) {
            byte[] b = images.get(r.path.toLowerCase());
            return b != null ? Res.jpeg(b) : server.placeholder(r.path.endsWith("s.jpg") ? "thumb" : "post");
        }
        return null;
    }

    /** The form field data: AES of a JSON object (C.getJson / RegisterDialog.getJson); null if unreadable. */
    private JsonNode data(Req r) {
        try {
            JsonNode d = StubServer.JSON.readTree(server.crypto.decrypt(r.form.getOrDefault("data", "")));
            return d != null && d.isObject() ? d : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- members

    private String user(JsonNode d) {
        if (d == null) return BAD;
        String action = s(d, "action"), mail = s(d, "mail").trim();
        ObjectNode u = action.equals("register") || action.equals("login") || action.equals("forgotPassword")
                ? users.stream().filter(x -> s(x, "Mail").equalsIgnoreCase(mail)).findFirst().orElse(null)
                : find(users, i(d, "id"));
        switch (action) {
            case "register":
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return MAIL_FORMAT;
                if (u != null) return MAIL_TAKEN;
                // no e-mail verification here: a new member can sign in at once
                ObjectNode n = StubServer.JSON.createObjectNode();
                n.put("Id", nextId(users, 0));
                n.put("Mail", mail);
                n.put("Password", s(d, "password"));
                n.put("Name", s(d, "name"));
                n.put("Sex", s(d, "sex"));
                n.put("Country", s(d, "country"));
                n.put("Os", s(d, "os"));
                n.put("Status", 1);
                n.put("Sdate", StubServer.now());
                users.add(n);
                return OK;
            case "login":
                if (u == null) return NO_USER;
                if (!s(u, "Password").equals(s(d, "password"))) return WRONG_PASSWORD;
                if (i(u, "Status") == 8) return DISABLED;
                if (i(u, "Status") == 0) return NOT_VERIFIED;
                return userOut(u).toString();
            case "forgotPassword":
                return u != null ? OK : NO_USER;
            default:
        }
        if (u == null) return NO_USER;
        switch (action) {
            case "resetName": u.put("Name", s(d, "name")); return OK;
            case "resetSex": u.put("Sex", s(d, "sex")); return OK;
            case "resetPassword":
                if (!s(u, "Password").equals(s(d, "passwordOld"))) return WRONG_PASSWORD;
                u.put("Password", s(d, "password"));
                return OK;
            case "disableAccount": u.put("Status", 8); return OK;
            default: return BAD;
        }
    }

    /** ItemUser as the app reads it: Id a number, the counters strings, computed from the stored posts. */
    private ObjectNode userOut(ObjectNode u) {
        int id = i(u, "Id");
        List<ObjectNode> own = posts.stream().filter(p -> i(p, "Idu") == id && i(p, "Status") != 8).collect(Collectors.toList());
        ObjectNode o = StubServer.JSON.createObjectNode();
        o.put("Id", id);
        o.put("Status", i(u, "Status"));
        o.put("Name", s(u, "Name"));
        o.put("Sex", s(u, "Sex"));
        o.put("Mail", s(u, "Mail"));
        o.put("Views", String.valueOf(own.stream().mapToInt(p -> i(p, "Views")).sum()));
        o.put("Posts", String.valueOf(own.size()));
        o.put("Score", String.valueOf(own.stream().mapToInt(this::score).sum()));
        return o;
    }

    private Res my(int id) {
        ObjectNode u = find(users, id);
        return u == null ? Res.notFound() : Res.json(userOut(u));
    }

    // ---- posts

    private Res postList(Req r) {
        int page = num(r.q("p")), idu = num(r.q("idu"));
        String type = r.q("t"), area = r.q("a");
        ArrayNode out = StubServer.JSON.createArrayNode();
        posts.stream()
                .filter(p -> idu > 0 ? i(p, "Idu") == idu && i(p, "Status") != 8 : i(p, "Status") == 1)
                .filter(p -> type.isEmpty() || s(p, "Type").equals(type))
                .filter(p -> area.isEmpty() || s(p, "Area").equals(area))
                .sorted(NEWEST_FIRST).skip(page * 10L).limit(10)
                .forEach(p -> out.add(postOut(p)));
        return Res.json(out);
    }

    /** ItemPost with the counts taken from its replies: Positive (type 1), Neutral (0), Negative (-1). */
    private ObjectNode postOut(ObjectNode p) {
        int id = i(p, "Id");
        List<ObjectNode> rs = repliesOf(id);
        ObjectNode o = p.deepCopy();
        o.put("Replies", rs.size());
        o.put("Positive", rs.stream().filter(x -> i(x, "Type") == 1).count());
        o.put("Neutral", rs.stream().filter(x -> i(x, "Type") == 0).count());
        o.put("Negative", rs.stream().filter(x -> i(x, "Type") == -1).count());
        o.put("Score", score(p));
        o.put("ImageDir", imageDirName(id));
        o.put("UserName", userName(i(p, "Idu")));
        ArrayNode a = o.putArray("Replys");
        rs.stream().limit(3).forEach(x -> a.add(replyOut(x)));
        return o;
    }

    /** A published post scores 10, plus one per like reply, minus one per dislike reply. */
    private int score(ObjectNode p) {
        if (i(p, "Status") != 1) return 0;
        List<ObjectNode> rs = repliesOf(i(p, "Id"));
        return 10 + (int) rs.stream().filter(x -> i(x, "Type") == 1).count() - (int) rs.stream().filter(x -> i(x, "Type") == -1).count();
    }

    /** id 0 = new post (pending, status 0), id > 0 = edit (pending again), status 8 = delete. */
    private String post(JsonNode d) {
        if (d == null) return BAD;
        int id = i(d, "id"), idu = i(d, "idu"), status = i(d, "status");
        if (find(users, idu) == null) return NO_USER;
        ObjectNode p;
        if (id == 0) {
            if (status == 8) return BAD;
            p = StubServer.JSON.createObjectNode();
            p.put("Id", nextId(posts, 100));
            p.put("Idu", idu);
            p.put("Views", 0);
            p.put("Image", 0);
            p.put("Sdate", StubServer.now());
            posts.add(p);
        } else {
            p = find(posts, id);
            if (p == null || i(p, "Idu") != idu || i(p, "Status") == 8) return BAD;
        }
        p.put("Udate", StubServer.now());
        if (status == 8) {
            p.put("Status", 8);
            return OK;
        }
        p.put("Status", 0);
        p.put("Os", s(d, "os"));
        p.put("Title", s(d, "title"));
        p.put("Content", s(d, "content"));
        p.put("Tel", s(d, "tel"));
        p.put("Address", s(d, "address"));
        p.put("Area", s(d, "area"));
        p.put("Type", s(d, "type"));
        JsonNode imgs = d.path("images");
        if (imgs.isArray() && imgs.size() > 0) {
            storeImages(i(p, "Id"), imgs);
            p.put("Image", imgs.size());
        } else if (id == 0) {
            p.put("Image", i(d, "image"));
        }
        return OK;
    }

    /** Photo i (1..n) of post id: /post/static/img/<dir>/<id><md5(i)>.jpg and a 280 px wide ...s.jpg. */
    private void storeImages(int id, JsonNode imgs) {
        String prefix = "/post/static/img/" + imageDirName(id) + "/" + id;
        images.keySet().removeIf(k -> k.startsWith(prefix) && k.substring(prefix.length()).matches("[0-9a-f]{32}s?\\.jpg"));
        for (int n = 1; n <= imgs.size(); n++) {
            byte[] b = Base64.getMimeDecoder().decode(imgs.get(n - 1).asText().replace(' ', '+'));
            String name = prefix + StubServer.md5(String.valueOf(n));
            images.put(name + ".jpg", b);
            images.put(name + "s.jpg", thumbnail(b));
        }
    }

    private static byte[] thumbnail(byte[] b) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(b));
            if (src == null) return b;
            int h = Math.max(1, 280 * src.getHeight() / Math.max(1, src.getWidth()));
            BufferedImage t = new BufferedImage(280, h, BufferedImage.TYPE_INT_RGB);
            t.createGraphics().drawImage(src, 0, 0, 280, h, null);
            return StubServer.jpeg(t);
        } catch (IOException e) {
            return b;
        }
    }

    // ---- replies, refusals, reports

    private List<ObjectNode> repliesOf(int idp) {
        return replies.stream().filter(x -> i(x, "Idp") == idp && i(x, "Status") == 1).sorted(NEWEST_FIRST).collect(Collectors.toList());
    }

    private ObjectNode replyOut(ObjectNode x) {
        ObjectNode o = x.deepCopy();
        ObjectNode u = find(users, i(x, "Idu"));
        o.put("UserName", u == null ? "" : s(u, "Name"));
        o.put("UserSex", u == null ? "" : s(u, "Sex"));
        return o;
    }

    private Res replyList(int idp, int page) {
        ArrayNode out = StubServer.JSON.createArrayNode();
        repliesOf(idp).stream().skip(page * 20L).limit(20).forEach(x -> out.add(replyOut(x)));
        return Res.json(out);
    }

    /** id 0 = new reply, id > 0 = edit one's own reply, status 8 = remove it. */
    private String reply(JsonNode d) {
        if (d == null) return BAD;
        return saveOwn(replies, d, find(posts, i(d, "idp")) != null, x -> x.put("Idp", i(d, "idp")));
    }

    /**
     * A user's reply or coupon comment: id 0 adds one (when it may be added; fields puts what the kind adds),
     * id > 0 edits one's own, status 8 removes it.
     */
    private String saveOwn(List<ObjectNode> rows, JsonNode d, boolean mayAdd, Consumer<ObjectNode> fields) {
        int id = i(d, "id"), idu = i(d, "idu"), status = i(d, "status");
        if (find(users, idu) == null) return NO_USER;
        ObjectNode x;
        if (id == 0) {
            if (!mayAdd || status == 8) return BAD;
            x = StubServer.JSON.createObjectNode();
            x.put("Id", nextId(rows, 0));
            x.put("Idu", idu);
            fields.accept(x);
            x.put("Status", 1);
            x.put("Sdate", StubServer.now());
            x.put("Os", s(d, "os"));
            rows.add(x);
        } else {
            x = find(rows, id);
            if (x == null || i(x, "Idu") != idu) return BAD;
            if (status == 8) {
                x.put("Status", 8);
                return OK;
            }
        }
        x.put("Type", i(d, "type"));
        x.put("Content", s(d, "content"));
        x.put("Udate", StubServer.now());
        return OK;
    }

    /** ItemRefuse of a refused post: RefuseReasons [{T time, C text, R "0" reason / "1" appeal}]. */
    private Res refusal(int idp) {
        ObjectNode f = refusals.stream().filter(x -> i(x, "Idp") == idp).findFirst().orElse(null);
        ObjectNode p = find(posts, idp);
        if (f == null || p == null) return Res.notFound();
        ObjectNode o = f.deepCopy();
        o.put("Title", s(p, "Title"));
        o.put("UserName", userName(i(p, "Idu")));
        for (JsonNode reason : f.path("RefuseReasons")) {
            if (s(reason, "R").equals("0")) o.put("Reason", s(reason, "C"));
        }
        return Res.json(o);
    }

    /** status 0 = an appeal (adds an R "1" entry), status 8 = delete the refused post. */
    private String refuse(JsonNode d) {
        if (d == null) return BAD;
        int idp = i(d, "idp");
        ObjectNode p = find(posts, idp);
        if (p == null || i(p, "Idu") != i(d, "idu")) return BAD;
        if (i(d, "status") == 8) {
            p.put("Status", 8);
            p.put("Udate", StubServer.now());
            return OK;
        }
        ObjectNode f = refusals.stream().filter(x -> i(x, "Idp") == idp).findFirst().orElse(null);
        if (f == null || s(d, "reason").trim().isEmpty()) return BAD;
        ObjectNode reason = f.withArray("RefuseReasons").addObject();
        reason.put("T", StubServer.now());
        reason.put("C", s(d, "reason"));
        reason.put("R", "1");
        f.put("Udate", StubServer.now());
        return OK;
    }

    private String report(JsonNode d) {
        if (d == null) return BAD;
        reports.add(d);
        return OK;
    }

    // ---- coupon comments (answers are AES-encrypted)

    private Res couponComments(Req r) {
        String country = r.q("country"), ids = r.q("ids"), pic = r.q("pic");
        List<ObjectNode> all = comments.stream()
                .filter(c -> i(c, "Status") == 1 && s(c, "Ids").equals(ids))
                .filter(c -> country.isEmpty() || s(c, "Country").isEmpty() || s(c, "Country").equals(country))
                .sorted(NEWEST_FIRST).collect(Collectors.toList());
        ArrayNode out = StubServer.JSON.createArrayNode();
        if (!pic.isEmpty()) {
            // one image: all its comments, 20 a page
            List<ObjectNode> of = all.stream().filter(c -> s(c, "Pic").equals(pic)).collect(Collectors.toList());
            out.add(commentGroup(pic, of, num(r.q("p")) * 20, 20));
        } else {
            // the store page: one entry per commented image, with its latest 5
            Map<String, List<ObjectNode>> byPic = new LinkedHashMap<>();
            all.forEach(c -> byPic.computeIfAbsent(s(c, "Pic"), k -> new ArrayList<>()).add(c));
            byPic.forEach((k, v) -> out.add(commentGroup(k, v, 0, 5)));
        }
        return Res.text(server.crypto.encrypt(r.fill(out.toString())));
    }

    private ObjectNode commentGroup(String pic, List<ObjectNode> of, int from, int n) {
        ObjectNode g = StubServer.JSON.createObjectNode();
        g.put("Count", of.size());
        g.put("CountLike", of.stream().filter(c -> i(c, "Type") == 1).count());
        g.put("CountFair", of.stream().filter(c -> i(c, "Type") == 0).count());
        g.put("CountDislike", of.stream().filter(c -> i(c, "Type") == -1).count());
        g.put("Pic", pic);
        ArrayNode a = g.putArray("Comments");
        of.stream().skip(from).limit(n).forEach(c -> {
            ObjectNode o = replyOut(c);
            o.remove("Country");
            a.add(o);
        });
        return g;
    }

    /** id 0 = new comment, id > 0 = edit one's own, status 8 = remove it. */
    private String couponComment(JsonNode d) {
        if (d == null) return BAD;
        return saveOwn(comments, d, !s(d, "ids").isEmpty() && !s(d, "pic").isEmpty(), c -> {
            c.put("Ids", s(d, "ids"));
            c.put("Pic", s(d, "pic"));
            c.put("Country", s(d, "country"));
        });
    }

    /** {"Infos": "<a JSON array as a string>"} of {Id, Title, Url, Sdate, Edate}. */
    private Res info() {
        ObjectNode o = StubServer.JSON.createObjectNode();
        o.put("Infos", infos.toString());
        return Res.json(o);
    }

    // ---- helpers

    private static List<ObjectNode> list(JsonNode array) {
        List<ObjectNode> l = new ArrayList<>();
        array.forEach(n -> l.add((ObjectNode) n));
        return l;
    }

    private static ObjectNode find(List<ObjectNode> l, int id) {
        return l.stream().filter(x -> i(x, "Id") == id).findFirst().orElse(null);
    }

    /** The id after the highest one, or after none when there are no rows. */
    private static int nextId(List<ObjectNode> l, int none) {
        return 1 + l.stream().mapToInt(x -> i(x, "Id")).max().orElse(none);
    }

    private String userName(int id) {
        ObjectNode u = find(users, id);
        return u == null ? "" : s(u, "Name");
    }

    static int i(JsonNode n, String field) {
        return n.path(field).asInt(0);
    }

    static String s(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return v == null || v.isNull() ? "" : v.asText();
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
