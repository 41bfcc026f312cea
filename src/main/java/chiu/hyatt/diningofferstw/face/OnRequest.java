/*
 * Key and value callback; the constant supplies the "name" key.
 */
package chiu.hyatt.diningofferstw.face;

public interface OnRequest {
    void onRequested(String key, String value);

    String name = "name";
}
