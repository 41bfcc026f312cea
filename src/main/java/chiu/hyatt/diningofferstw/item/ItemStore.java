/*
 * Holds one store's display data: title, URL, sid, update date, hit count, drawable resource id, a
 * has flag, a Bitmap, type and official URL. It also carries isAds, awsNew, chkNew, change, save
 * and news values that default to zero or false.
 */
package chiu.hyatt.diningofferstw.item;

import android.graphics.Bitmap;

public class ItemStore {
    public String title, url, sid, uDate;
    /**
     * hit and drawableId have no initializer, but both constructors set them. isAds and awsNew
     * stay 0 unless the twelve-argument constructor is used.
     */
    public int hit , drawableId , isAds = 0 , awsNew = 0;
    /**
     * has is set by both constructors, while chkNew and change are set by neither and stay false
     * until assigned directly.
     */
    public boolean has , chkNew = false , change = false;
    public Bitmap bitmap;
    public String officialUrl;
    public String type;
    /**
     * save and news are not set by either constructor and stay 0 until assigned.
     */
    public int save = 0;
    public int news = 0;

    public ItemStore(String title, int drawableId, String sid, String url, int hit, boolean has, String uDate, Bitmap bitmap, String type , String officialUrl) {
        this.drawableId = drawableId;
        this.title = title;
        this.sid = sid;
        this.url = url;
        this.hit = hit;
        this.has = has;
        this.uDate = uDate;
        // The Bitmap is stored by reference, not copied.
        this.bitmap = bitmap;
        this.officialUrl = officialUrl;
        this.type = type;
    }

    /**
     * Sets the same fields as the shorter constructor, then also sets isAds and awsNew.
     */
    public ItemStore(String title, int drawableId, String sid, String url, int hit, boolean has, String uDate, Bitmap bitmap, String type , String officialUrl , int isAds , int awsNew) {
        this.drawableId = drawableId;
        this.title = title;
        this.sid = sid;
        this.url = url;
        this.hit = hit;
        this.has = has;
        this.uDate = uDate;
        this.bitmap = bitmap;
        this.type = type;
        this.officialUrl = officialUrl;
        this.isAds = isAds;
        this.awsNew = awsNew;
    }
}
