/*
 * Callback that delivers the id of the account just logged in.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnLogin {
    void onLoggedIn(String id);
}
