/*
 * Callbacks for when a floating ad loads and when it is dismissed.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnADLoad {
    void onAd2FloatLoaded();
    void onAd2FloatDismissed();
}
