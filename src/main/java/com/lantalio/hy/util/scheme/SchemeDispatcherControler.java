package com.lantalio.hy.util.scheme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lantalio.hy.util.LogUtil;

/**
 * Holds the host app's scheme dispatcher and standalone schemes. When the host set no dispatcher,
 * getHySchemeDispatcher returns a default one that opens the URL with an ACTION_VIEW intent (the
 * app's own scheme is routed to its hybrid pages by the activity registered for it).
 */
public class SchemeDispatcherControler {

    private static final SchemeDispatcherControler instance = new SchemeDispatcherControler();

    private static final IHySchemeDispatcher DEFAULT_DISPATCHER = new IHySchemeDispatcher() {
        @Override
        public void sendScheme(Context context, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.e("SchemeDispatcher", "no activity for " + url);
            }
        }

        @Override
        public void sendSchemeForResult(Context context, String url, int requestCode) {
            if (!(context instanceof Activity)) {
                sendScheme(context, url);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                LogUtil.e("SchemeDispatcher", "no activity for " + url);
            }
        }
    };

    private volatile IHySchemeDispatcher hySchemeDispatcher;
    private volatile IHyStandaloneScheme hyStandaloneScheme;

    private SchemeDispatcherControler() {
    }

    public static SchemeDispatcherControler getInstance() {
        return instance;
    }

    public void setHySchemeDispatcher(IHySchemeDispatcher hySchemeDispatcher) {
        this.hySchemeDispatcher = hySchemeDispatcher;
    }

    public IHySchemeDispatcher getHySchemeDispatcher() {
        IHySchemeDispatcher dispatcher = hySchemeDispatcher;
        return dispatcher == null ? DEFAULT_DISPATCHER : dispatcher;
    }

    public void setHyStandaloneScheme(IHyStandaloneScheme hyStandaloneScheme) {
        this.hyStandaloneScheme = hyStandaloneScheme;
    }

    public IHyStandaloneScheme getHyStandaloneScheme() {
        return hyStandaloneScheme;
    }
}
