/*
 * Callback reporting that loading finished for a given request code.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnLoading {
    void onLoaded(int requestCode);
}
