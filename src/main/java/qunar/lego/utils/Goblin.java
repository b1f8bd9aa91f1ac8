/*
 * Declares native methods backed by the goblin_3_0_1 JNI library, which is loaded once when the
 * class is first initialized. The Java side only forwards strings and byte arrays to the library
 * and returns its results.
 */
package qunar.lego.utils;

import android.util.Log;

public class Goblin {
    /**
     * 加载JNI库
     */
    static {
        String libName = "goblin_3_0_1";

        // If loading fails, the error is only logged, so the class still initializes and each
        // native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            String err = "failed";
            Log.d("JNI", err);
        }
    }

    public static native int getCrc32(String s);

    public static native String roller(String s);

    static native byte[] drift(byte[] origin);

    static native byte[] sand(byte[] origin);

    public static native String e(String s, String random);

    public static native String d(String s, String random);

    public static native String es(String s);

    public static native String espirt(String s);

    public static native String duch(String s);

    public static native String version();

    public static native byte[] eg(byte[] s);

    public static native byte[] da(byte[] s);

    public static native byte[] ea(byte[] s);

    public static native String dn(byte[] s, String key);

    public static native byte[] dn1(byte[] s, String key);

    public static native String getPayKey();

    public static native String ePoll(String s);

    public static native String dPoll(String s);

    public static native String SHR();
}
