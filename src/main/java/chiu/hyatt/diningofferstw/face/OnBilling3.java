/*
 * Callback carrying whether a subscription check reports an update.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnBilling3 {
    void onBilling3CheckSubscribe(boolean isUpdate);
}
