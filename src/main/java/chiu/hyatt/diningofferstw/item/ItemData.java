/*
 * Plain holder for one offer, with strings for sid, store title and URL, start and end dates,
 * content, file name and activity URL, plus a save count and a comment flag.
 */
package chiu.hyatt.diningofferstw.item;

public class ItemData {
    public String sid, storeTitle, storeUrl, sDate, eDate, content, fileName, activityUrl;
    public int save = 0;
    public boolean canComment = false;

    /**
     * Leaves save at 0 and canComment false; only the ten-argument constructor below sets those
     * two fields.
     */
    public ItemData(String sid, String storeTitle, String storeUrl, String sDate, String eDate, String content, String fileName, String activityUrl) {
        this.sid = sid;
        this.storeTitle = storeTitle;
        this.storeUrl = storeUrl;
        this.sDate = sDate;
        this.eDate = eDate;
        this.content = content;
        this.fileName = fileName;
        this.activityUrl = activityUrl;
    }

    /**
     * Takes the same eight strings in the same order as the shorter constructor, then sets save
     * and canComment.
     */
    public ItemData(String sid, String storeTitle, String storeUrl, String sDate, String eDate, String content, String fileName, String activityUrl , int save , boolean canComment) {
        this.sid = sid;
        this.storeTitle = storeTitle;
        this.storeUrl = storeUrl;
        this.sDate = sDate;
        this.eDate = eDate;
        this.content = content;
        this.fileName = fileName;
        this.activityUrl = activityUrl;
        this.save = save;
        this.canComment = canComment;
    }
}
