/*
 * Callbacks for fetched HTML, for version messages and for new-item messages.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnMainTask {
    void onHtml(String html);
    void onVersion(String msg);
    void onNew(String msg);
}
