/*
 * Stand-in for the JPush Android client SDK (cn.jpush.android.api.JPushInterface), which is not served here.
 * It reaches no push server: it only records the calls, so tests can read them.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    private static boolean debugMode;
    private static Context initContext;
    private static int lastSequence;
    private static final Set<String> tags = new LinkedHashSet<>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initContext = context;
    }

    public static void addTags(Context context, int sequence, Set<String> newTags) {
        lastSequence = sequence;
        tags.addAll(newTags);
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static Context getInitContext() {
        return initContext;
    }

    public static int getLastSequence() {
        return lastSequence;
    }

    public static Set<String> getTags() {
        return tags;
    }
}
