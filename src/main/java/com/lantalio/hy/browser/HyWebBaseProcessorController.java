package com.lantalio.hy.browser;

import android.net.Uri;

/**
 * Picks the processor for a HyWebBaseActivity. Only one processor kind exists, so every key gets
 * a new HyWebBaseProcessorImpl (it holds per-activity state).
 */
public class HyWebBaseProcessorController {

    private static final HyWebBaseProcessorController instance = new HyWebBaseProcessorController();

    private HyWebBaseProcessorController() {
    }

    public static HyWebBaseProcessorController getInstance() {
        return instance;
    }

    public static String buildProcessorKey(Uri uri) {
        return "default";
    }

    public IHyWebBaseProcessor getHyWebBaseProcessor(String key) {
        return new HyWebBaseProcessorImpl();
    }
}
