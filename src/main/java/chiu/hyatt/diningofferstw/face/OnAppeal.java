/*
 * Callback that delivers the text content of a submitted appeal.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnAppeal {
    void onAppealed(String content);
}
