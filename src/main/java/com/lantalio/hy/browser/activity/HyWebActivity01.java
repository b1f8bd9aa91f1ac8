package com.lantalio.hy.browser.activity;

import com.lantalio.hy.browser.HyWebBaseActivity;

/**
 * One class of HyActivityManager's pool of twenty; all behaviour is in HyWebBaseActivity.
 */
public class HyWebActivity01 extends HyWebBaseActivity {
}
