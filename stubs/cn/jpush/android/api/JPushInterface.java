/*
 * Stand-in for the JPush Android client SDK (cn.jpush.android.api.JPushInterface), which is not served here.
 * It reaches no push server: setDebugMode and init do nothing, addTags only records the tags.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

    private static final Set<String> tags = new LinkedHashSet<>();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void addTags(Context context, int sequence, Set<String> newTags) {
        tags.addAll(newTags);
    }

    public static Set<String> getTags() {
        return tags;
    }
}
