/*
 * Callback delivering a comment's type, its picture and its text.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnCouponComment {
    void onCommented(int type, String pic, String content);
}
