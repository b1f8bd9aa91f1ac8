/*
 * Empty bodies for every IHyPageStatus callback, so a subclass overrides only the lifecycle events
 * it handles; it holds no state and must be subclassed before it can be registered.
 */
package com.lantalio.hy.context;

import android.content.Intent;

public abstract class AbstractHyPageStatus implements IHyPageStatus {

    @Override
    public void onBeforeShow() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onBeforeHide() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
