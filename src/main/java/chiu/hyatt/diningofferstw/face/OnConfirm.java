/*
 * Callback carrying a caller code together with the chosen option.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnConfirm {
    void onConfirmed(int code, int choose);
}
