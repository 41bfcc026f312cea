/*
 * Turns downloaded promotion feeds for several convenience-store sources into List<Object>
 * results, with one static method per source format: an encoded JSON list, an XML document, a JSON
 * object keyed by category, and several HTML pages parsed with Jsoup. The HTML methods share one
 * pattern. Each selects the repeating container elements under the body. Inside each container it
 * reads the first match of a few selectors for title, date, description, link and image. Each
 * entry is read inside its own try block, so an entry that throws has its stack trace printed and
 * the loop goes on to the next one.
 */
package chiu.hyatt.diningofferstw.model;

import android.util.Log;

import chiu.hyatt.diningofferstw.item.ItemCVS;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static methods and no fields, so nothing is shared between calls and they can run in
 * any order.
 */
public class FormatCVSData {

    /**
     * Passes the input through AES.decrypt, then reads the result with Jackson as a JSON array of
     * ItemCVS objects. Any exception from either step is caught and the empty list created here is
     * returned instead.
     */
    public static List<Object> formatData2Encrypt(String data) {
        List<Object> temp = new ArrayList<>();
        try {
            String decryptData = AES.decrypt(data);
            Log.e("MM", decryptData);
            ObjectMapper objectMapper = new ObjectMapper();
            // The raw List cast lets the typed ItemCVS list be returned as List<Object>; the
            // elements themselves stay ItemCVS instances.
            List<Object> items = (List) objectMapper.readValue(decryptData, new TypeReference<List<ItemCVS>>() {});
            return items;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Parses the feed as XML with the DOM API and visits every element named Item at any depth
     * below the root, in document order. Parser setup and parse errors reach the caller through
     * the declared exceptions, while a failure inside one Item is caught so later items are still
     * read.
     */
    public static List<Object> format711Xml(String data) throws SAXException, IOException, ParserConfigurationException {

        List<Object> datas = new ArrayList<Object>();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Both features sit in one try, so if the parser rejects the first one the second is never
        // attempted, and parsing goes on with whatever the factory had by default.
        try {
            // keep external entities out of the downloaded feed
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // The DOM parser reads bytes here, so the string is encoded as UTF-8 first.
        Document doc = dBuilder.parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
        Element docEle = doc.getDocumentElement();

        NodeList itemList = docEle.getElementsByTagName("Item");

        for (int temp = 0; temp < itemList.getLength(); temp++) {
            Node nNode = itemList.item(temp);
            // getElementsByTagName returns only element nodes, so this cast does not throw.
            Element eItem = (Element) nNode;

            try {
                String title = "";
                String image = "";
                String content = "";
                String linkUrl = "";

                NodeList iNodes = eItem.getChildNodes();

                for (int s = 0; s < iNodes.getLength(); s++) {

                    Node iNode = iNodes.item(s);
                    // getChildNodes also returns the text and whitespace nodes between tags; the
                    // instanceof test skips them, and only direct children are checked.
                    if (iNode instanceof Element) {
                        Element e = (Element) iNode;

                        // Names are compared exactly and case-sensitively. A repeated child
                        // overwrites the earlier value, and the Period text is what goes into
                        // title. getTextContent joins all text inside the element, including text
                        // of nested tags.
                        if (e.getNodeName().equals("Image"))
                            image = e.getTextContent();
                        else if (e.getNodeName().equals("Period"))
                            title = e.getTextContent();
                        else if (e.getNodeName().equals("Content"))
                            content = e.getTextContent();
                        else if (e.getNodeName().equals("Link"))
                            linkUrl = e.getTextContent();

                    }

                }

                if (title.length() > 0) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }

    /**
     * Reads a JSON object whose arrays are looked up under the four fixed keys below, in that
     * order. An empty string skips parsing and returns the empty list; any other text that is not
     * a JSON object throws JSONException to the caller.
     */
    public static List<Object> formatFamilyJson(String data) throws JSONException {

        List<Object> datas = new ArrayList<Object>();

        if (!data.equals("")) {

            JSONObject jObj = new JSONObject(data);

            String[] values = {"hito", "hot", "service", "lottery"};
            for (int i = 0; i < values.length; i++) {
                String jKey = values[i];
                // The try covers a whole category. A missing key, or an entry lacking any of the
                // five fields, ends that category at that point. For example, if the second entry
                // of hot has no img, the first hot entry is read, the rest of hot is skipped, and
                // service is tried next.
                try {
                    JSONArray jDatass = jObj.getJSONArray(jKey);
                    for (int s = 0; s < jDatass.length(); s++) {
                        JSONObject jObj2 = jDatass.getJSONObject(s);
                        String strTitle = jObj2.getString("title");
                        String strDate = jObj2.getString("date");
                        String strDescription = jObj2.getString("description");
                        String strLinkUrl = jObj2.getString("link");
                        String strImage = jObj2.getString("img");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return datas;
    }

    /**
     * Each div with class col-md-3 anywhere in the body is one entry. From it come the text of the
     * first .card__title and .card__date, and the href and src of the first a and img.
     */
    public static List<Object> formatFamilyHtml(String data) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);
        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("div.col-md-3");

        for (int s = 0; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title = "";
                String month = "";
                String linkUrl = "";
                String imageUrl = "";

                // When a box has no match, get(0) throws IndexOutOfBoundsException. The catch then
                // skips the rest of that box only, and the same holds for every get(0) in the HTML
                // methods.
                Elements temps = box.select(".card__title");
                title = temps.get(0).text();

                temps = box.select(".card__date");
                month = temps.get(0).text();

                temps = box.select("a");
                linkUrl = temps.get(0).attr("href");

                temps = box.select("img");
                imageUrl = temps.get(0).attr("src");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }

    /**
     * Each dl with class purchaseList2 is one entry. Its title and date come from the first .name2
     * and .date2 elements, and its link and image come from the first a and img.
     */
    public static List<Object> formatOKHtml(String data) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);

        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("dl.purchaseList2");
        for (int s = 0; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title = "";
                String date = "";
                String link = "";
                String description = "";
                String image = "";

                Elements temps = box.select(".name2");
                title = temps.get(0).text();

                temps = box.select(".date2");
                date = temps.get(0).text();

                temps = box.select("a");
                link = temps.get(0).attr("href");

                temps = box.select("img");
                image = temps.get(0).attr("src");

                if (title.length() > 0) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return datas;
    }

    /**
     * The selector matches every li below any ul.activityList, across all such lists, in document
     * order.
     */
    public static List<Object> formatHilifeHtml(String data) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);

        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("ul.activityList li");
        // Starting at index 1 passes over only the very first li found. For example, two lists of
        // three items give six matches, and five of them are read.
        for (int s = 1; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title = "";
                String date = "";
                String link = "";
                String description = "";
                String image = "";

                // The first a is read twice: its text becomes date here, and its href becomes link
                // below.
                Elements temps = box.select("a");
                date = temps.get(0).text();

                temps = box.select("h3");
                title = temps.get(0).text();

                temps = box.select("p");
                description = temps.get(0).text();

                temps = box.select("a");
                link = temps.get(0).attr("href");

                temps = box.select("img");
                image = temps.get(0).attr("src");

                if (description.trim().length() > 0) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return datas;
    }

    /**
     * Each div.block gives a title from the text of the first .txt-box element, plus the first
     * link and image. Link and image values get urlHeader put in front when they look relative.
     */
    public static List<Object> formatJP711Html(String data, String urlHeader) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);

        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("div.block");
        for (int s = 0; s < boxes.size(); s++) {
            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title, linkUrl, image;

                Elements temps = box.select(".txt-box");
                title = temps.get(0).text();

                temps = box.select("a");
                linkUrl = temps.get(0).attr("href");

                temps = box.select("img");
                image = temps.get(0).attr("src");

                // The test only looks for the substring http anywhere in the value. A header H and
                // a path /img/a.png give H/img/a.png, because no slash is added between them, so
                // one of the two has to supply it.
                if (!linkUrl.contains("http"))
                    linkUrl = urlHeader + linkUrl;

                if (!image.contains("http"))
                    image = urlHeader + image;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }

    /**
     * Each div.ly-mod-layout-clm gives a title, a date and a description from three fixed p and h3
     * classes, then the first link and image with the same urlHeader prefixing as the other
     * Japanese sources.
     */
    public static List<Object> formatJPFamilyHtml(String data, String urlHeader) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);

        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("div.ly-mod-layout-clm");
        for (int s = 0; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title = "", date = "", linkUrl = "", image = "", description = "";

                Elements temps = box.select("h3.ly-mod-infoset5-ttl");
                title = temps.get(0).text();

                temps = box.select("p.ly-mod-infoset5-notes");
                date = temps.get(0).text();

                temps = box.select("p.ly-mod-infoset5-txt");
                description = temps.get(0).text();

                // The description is folded into the title after a newline. For example, Sale and
                // Two for one give Sale, a newline, then Two for one; an empty description leaves
                // the title as it was. The p.ly-mod-infoset5-txt element must exist, or get(0)
                // above has already thrown.
                if (description.length() > 0) {
                    title += "\n" + description;
                }
                temps = box.select("a");
                linkUrl = temps.get(0).attr("href");

                temps = box.select("img");
                image = temps.get(0).attr("src");

                if (!linkUrl.contains("http"))
                    linkUrl = urlHeader + linkUrl;

                if (!image.contains("http"))
                    image = urlHeader + image;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }

    public static List<Object> formatJPLAWSONHtml(String data, String urlHeader) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);

        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("ul.heightLineParent li");
        for (int s = 0; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title, linkUrl, image;

                // The title is the whole text of the li, including every nested element, joined
                // and whitespace-normalised by Jsoup's text().
                title = box.text();

                Elements temps = box.select("a");
                linkUrl = temps.get(0).attr("href");

                temps = box.select("img");
                image = temps.get(0).attr("src");

                if (!linkUrl.contains("http"))
                    linkUrl = urlHeader + linkUrl;

                if (!image.contains("http"))
                    image = urlHeader + image;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }

    /**
     * Each li under ul.campaignList gives a title, a date and a description from p.campLink,
     * p.campDay and p.campText, with the description folded into the title the same way as in
     * formatJPFamilyHtml.
     */
    public static List<Object> formatJPMiniStopHtml(String data, String urlHeader) {

        List<Object> datas = new ArrayList<Object>();

        org.jsoup.nodes.Document doc = Jsoup.parse(data);

        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("ul.campaignList li");
        for (int s = 0; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String title = "";
                String date = "";
                String description = "";
                String linkUrl = "";
                String image = "";

                Elements temps = box.select("p.campLink");
                title = temps.get(0).text();

                temps = box.select("p.campDay");
                date = temps.get(0).text();

                temps = box.select("p.campText");
                description = temps.get(0).text();

                if (description.length() > 0) {
                    title += "\n" + description;
                }
                // Only the link is optional here. An entry with no a keeps linkUrl as the empty
                // string, which fails the http test below and so becomes urlHeader alone; the
                // image is still required.
                if (box.select("a").size() > 0) {
                    temps = box.select("a");
                    linkUrl = temps.get(0).attr("href");
                }

                temps = box.select("img");
                image = temps.get(0).attr("src");

                if (!linkUrl.contains("http"))
                    linkUrl = urlHeader + linkUrl;

                if (!image.contains("http"))
                    image = urlHeader + image;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return datas;
    }

    /**
     * Each div.inner yields only its first link and image, with urlHeader prefixing; no text is
     * taken from it.
     */
    public static List<Object> formatHK711Html(String data, String urlHeader) {
        List<Object> datas = new ArrayList<Object>();
        org.jsoup.nodes.Document doc = Jsoup.parse(data);
        org.jsoup.nodes.Element block = doc.body();
        Elements boxes = block.select("div.inner");

        Log.e("MM", "formatHK711Html image box size = " + boxes.size());

        for (int s = 0; s < boxes.size(); s++) {

            org.jsoup.nodes.Element box = boxes.get(s);

            try {

                String linkUrl, image;

                Elements temps = box.select("a");
                linkUrl = temps.get(0).attr("href");

                temps = box.select("img");
                image = temps.get(0).attr("src");

                if (!linkUrl.contains("http"))
                    linkUrl = urlHeader + linkUrl;

                if (!image.contains("http"))
                    image = urlHeader + image;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return datas;
    }
}
