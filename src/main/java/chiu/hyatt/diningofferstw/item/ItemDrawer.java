/*
 * Holds one drawer entry: an int type, content and description text, an enabled flag, and an
 * initSet string that starts empty and is not set by the constructor.
 */
package chiu.hyatt.diningofferstw.item;

public class ItemDrawer {
    public String content;
    public String descript;
    public boolean enable;
    public int type;
    public String initSet = "";

    public ItemDrawer(int type , String content, String descript, boolean enable) {
        this.type = type;
        this.content = content;
        this.descript = descript;
        this.enable = enable;
    }

}
