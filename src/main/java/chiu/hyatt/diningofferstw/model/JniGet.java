package chiu.hyatt.diningofferstw.model;

import android.util.Log;

public class JniGet {

    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    public void testAes() {
        try {
            String test = "中文olaris@studygolang";
            String encrypt = AES.encrypt(test);
            Log.e("MM", "test encrypt = " + encrypt);
            String decrypt = AES.decrypt(encrypt);
            Log.e("MM", "test decrypt = " + decrypt);
        } catch (Exception e) {e.printStackTrace();}
    }

    public String encrypt(String seed) {
        try {
            return AES.encrypt(seed);
        } catch (Exception e) {e.printStackTrace();}
        return "";
    }

    public String decrypt(String seed) {
        try {
            return AES.decrypt(seed);
        } catch (Exception e) {e.printStackTrace();}
        return "";
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();
}
