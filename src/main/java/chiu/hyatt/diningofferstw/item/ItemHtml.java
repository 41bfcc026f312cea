/*
 * Holds one HTML page record with a title, sid, URL, update and end dates, a type, an int version
 * and an ads flag.
 */
package chiu.hyatt.diningofferstw.item;

public class ItemHtml {
    public String title, sid, url, uDate, eDate, type;
    public int version;
    public boolean isAds;

    /**
     * Starts every string as empty rather than null and version at 0, so fields can be read before
     * they are filled.
     */
    public ItemHtml() {
        title = "";
        sid = "";
        url = "";
        uDate = "";
        eDate = "";
        type = "";
        version = 0;
        isAds = false;
    }

    /**
     * Mind the argument order: url comes after uDate and eDate, not after sid as in the field
     * list.
     */
    public ItemHtml(String title, String sid, String uDate, String eDate, String url, String type, int version , boolean isAds) {
        this.title = title;
        this.sid = sid;
        this.uDate = uDate;
        this.eDate = eDate;
        this.url = url;
        this.type = type;
        this.version = version;
        this.isAds = isAds;
    }
}
