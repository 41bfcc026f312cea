/*
 * Callback delivering a reply's type together with its text content.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnReply {
    void onReplyed(int type, String reply);
}
