package com.lantalio.hy.context;

import android.content.Intent;

/**
 * Page (and its activity) lifecycle callbacks delivered to a hybrid web view.
 */
public interface IHyPageStatus {

    void onBeforeShow();

    void onShow();

    void onBeforeHide();

    void onHide();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onNewIntent(Intent intent);
}
