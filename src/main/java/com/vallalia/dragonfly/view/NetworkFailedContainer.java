package com.vallalia.dragonfly.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's failed-network panel in loading_view: the framework's container under the app's package.
 */
public class NetworkFailedContainer extends com.lantalio.framework.view.stateview.NetworkFailedContainer {

    public NetworkFailedContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
