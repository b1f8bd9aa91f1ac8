package com.lantalio.hy.util.scheme;

import android.app.Activity;
import android.content.Context;

import com.lantalio.core.basectx.SchemeDispatcher;

/**
 * Holds the host app's scheme dispatcher and standalone schemes. When the host set no dispatcher,
 * getHySchemeDispatcher returns a default one that sends the URL through SchemeDispatcher (the
 * app's own scheme is routed to its hybrid pages by the activity registered for it).
 */
public class SchemeDispatcherControler {

    private static final SchemeDispatcherControler instance = new SchemeDispatcherControler();

    private static final IHySchemeDispatcher DEFAULT_DISPATCHER = new IHySchemeDispatcher() {
        @Override
        public void sendScheme(Context context, String url) {
            SchemeDispatcher.sendScheme(context, url);
        }

        @Override
        public void sendSchemeForResult(Context context, String url, int requestCode) {
            if (context instanceof Activity) {
                SchemeDispatcher.sendSchemeForResult((Activity) context, url, requestCode);
            } else {
                SchemeDispatcher.sendScheme(context, url);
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
