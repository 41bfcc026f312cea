/*
 * Callback carrying whether a subscription check reports an update.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnIabHelper {
    void onIabHelperCheckSubscribe(boolean isUpdate);
}
