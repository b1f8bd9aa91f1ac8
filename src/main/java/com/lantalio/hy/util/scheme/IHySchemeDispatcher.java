package com.lantalio.hy.util.scheme;

import android.content.Context;

/**
 * Opens app-scheme URLs (for example qunardragonfly://hy?url=...).
 */
public interface IHySchemeDispatcher {

    void sendScheme(Context context, String url);

    void sendSchemeForResult(Context context, String url, int requestCode);
}
