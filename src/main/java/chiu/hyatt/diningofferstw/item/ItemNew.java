package chiu.hyatt.diningofferstw.item;

/**
 * One entry of the news ticker on the main screen: a news item from the server (NEWS)
 * or the notice that a new version is available (VERSION).
 */
public class ItemNew {

    public enum Enum {
        NEWS, VERSION
    }

    public Enum type;
    public int id;
    public String title;
    public String url;

    public ItemNew(Enum type, int id, String title, String url) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.url = url;
    }
}
