/*
 * Base for the debug screens. onCreate builds a vertical rootLinear holding only an inflated title
 * bar, tints the status bar, and makes the back arrow finish the activity. It never calls
 * setContentView, so subclasses add their content to rootLinear and set it as content themselves.
 */
package com.lantalio.hy.debug.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.hy.base.R;
import com.lantalio.hy.platform.HyBaseActivity;
import com.lantalio.tools.ImmersiveStatusBarUtils;

public class DebugBaseActivity extends HyBaseActivity implements View.OnClickListener {
    private LinearLayout mLinearTitle;
    private ImageView mIvBack;
    private TextView mTextTitle;
    /**
     * Holds the title bar first; subclasses append content below it.
     */
    protected LinearLayout rootLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLinear = new LinearLayout(this);
        rootLinear.setOrientation(LinearLayout.VERTICAL);
        mLinearTitle = (LinearLayout) getLayoutInflater().inflate(R.layout.pub_hy_debug_title, null);
        rootLinear.addView(mLinearTitle);
        mIvBack = (ImageView) mLinearTitle.findViewById(R.id.pub_hy_debug_title_back);
        mTextTitle = (TextView) mLinearTitle.findViewById(R.id.pub_hy_debug_title_name);
        mIvBack.setOnClickListener(this);
        ImmersiveStatusBarUtils.setStatusBarBgColorAndOffset(this, getResources().getColor(R.color.pub_hy_main_green));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pub_hy_debug_title_back) {
            finish();
        }
    }

    /**
     * Usable only after super.onCreate has run, because mTextTitle is assigned there.
     */
    public void setTitleText(String title) {
        mTextTitle.setText(title);
    }
}
