/*
 * Builds a row of equal-width text tabs from an array of titles and keeps one of them highlighted.
 * The constructors inflate a layout and keep its inner LinearLayout. setViewTitle adds a left-edge
 * tab, any middle tabs and a right-edge tab to that inner layout, and records each tab in mList in
 * the same order. setCurrentPosition swaps the look of the old and new selected tab. Each tab's
 * click handler calls it with the tab's index, then passes that index to the registered listener.
 * setViewTitle must run before setCurrentPosition, because the latter reads entries of mList.
 */
package com.lantalio.hy.debug.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.hy.base.R;

import java.util.ArrayList;
import java.util.List;

public class TopNavigation extends LinearLayout
{
    /**
     * Index into mList of the highlighted tab; it starts at 0, so the first tab is selected once
     * setViewTitle finishes.
     */
    private int mCurrentPosition = 0;
    private TopItemClickListener mListener;
    private List<TextView> mList = new ArrayList<>();
    private String[] mTitleText;
    private Context mContext;
    /**
     * Number of titles; setCurrentPosition compares positions against mViewNum - 1 to pick the
     * right-edge backgrounds.
     */
    private int mViewNum;
    private LinearLayout mLinear;

    public TopNavigation(Context context) {
        super(context);
        mContext = context;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View rootView = inflate(context,R.layout.pub_hy_widget_ln_top_navigation,null);
        // mLinear, not this view, is the parent of the tabs, so the click handler's indexOfChild
        // on it gives a tab's position.
        mLinear = (LinearLayout) rootView.findViewById(R.id.pub_hy_ln_top_navigation_content);
        addView(rootView, lp);
    }

    public TopNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View rootView = inflate(context,R.layout.pub_hy_widget_ln_top_navigation,null);
        mLinear = (LinearLayout) rootView.findViewById(R.id.pub_hy_ln_top_navigation_content);
        addView(rootView, lp);
    }
    //添加监听
    public void  setOnTopItemClickListener(TopItemClickListener listener)
    {
        mListener =listener;
    }

    //初始化控件
    public void setViewTitle(String[] titleText) {
        mTitleText = titleText;
        mViewNum = titleText.length;

        // Count of titles between the first and the last. With 4 titles, centerNum is 2 and the
        // middle tabs show titles 1 and 2. With 2 titles it is 0, so only the edge tabs are made.
        // With 1 title it is -1, and addFirstView and addLastView both read index 0, so both tabs
        // show that title.
        int centerNum = mViewNum - 2;
        if (centerNum < 1) {
            addFirstView();
            addLastView();
        } else {
            addFirstView();
            for (int i = 0; i < centerNum; ++i) {
                addCenterView(i);
            }
            addLastView();
        }
        // Listeners are attached only after every tab exists, since setMyListener walks mList; the
        // highlight is then applied to the current index.
        setMyListener();
        setCurrentPosition(mCurrentPosition);
    }

    //创建第一个视图
    private void addFirstView() {
        TextView bt = new TextView(mContext);
        // Width 0 with weight 1 splits the row evenly among all tabs.
        LayoutParams btLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        btLp.weight = 1;
        btLp.gravity = Gravity.CENTER;
        bt.setLayoutParams(btLp);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bt.setTextColor(getResources().getColor(R.color.pub_hy_white));
        bt.setGravity(Gravity.CENTER);
        bt.setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_left_green);
        bt.setText(mTitleText[0]);
        mLinear.addView(bt);
        mList.add(bt);
    }

    //创建中间视图
    private void addCenterView(int position) {
        TextView bt = new TextView(mContext);
        LayoutParams btLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        // A 1 dp left margin leaves a gap between this tab and the one before it; the first tab
        // gets no margin.
        btLp.setMargins(dp2px(mContext, 1), 0, 0, 0);
        btLp.weight = 1;
        btLp.gravity = Gravity.CENTER;
        bt.setLayoutParams(btLp);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bt.setTextColor(getResources().getColor(R.color.pub_hy_white));
        bt.setGravity(Gravity.CENTER);
        bt.setBackgroundResource(R.color.pub_hy_main_green);
        // position counts middle tabs from 0, so the title index is one higher to skip the first
        // title.
        bt.setText(mTitleText[position+1]);
        mLinear.addView(bt);
        mList.add(bt);
    }

    //创建最后一个视图
    private void addLastView() {
        TextView bt = new TextView(mContext);
        LayoutParams btLp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        btLp.weight = 1;
        btLp.gravity = Gravity.CENTER;
        btLp.setMargins(dp2px(mContext, 1), 0, 0, 0);
        bt.setLayoutParams(btLp);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bt.setTextColor(getResources().getColor(R.color.pub_hy_white));
        bt.setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_right_green);
        bt.setGravity(Gravity.CENTER);
        bt.setText(mTitleText[mViewNum - 1]);
        mLinear.addView(bt);
        mList.add(bt);
    }

    //设置当前选中位置
    public void setCurrentPosition(int position) {
        // First restore the previously selected tab to white text on a green background. The
        // background's shape depends on whether the tab is at the left edge, the right edge or in
        // between. Index 0 is tested first, so with a single title the left shape wins.
        mList.get(mCurrentPosition).setTextColor(getResources().getColor(R.color.pub_hy_white));
        if (mCurrentPosition == 0) {
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_left_green);
        } else if (mCurrentPosition == mViewNum - 1) {
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_right_green);
        } else {
            mList.get(mCurrentPosition).setBackgroundResource(R.color.pub_hy_main_green);
        }
        mCurrentPosition = position;

        // Then give the new tab the inverse colors, green text on white, using the same edge
        // rules.
        mList.get(mCurrentPosition).setTextColor(getResources().getColor(R.color.pub_hy_main_green));
        if (mCurrentPosition == 0) {
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_left_white);
        } else if (mCurrentPosition == mViewNum - 1) {
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_right_white);
        } else {
            mList.get(mCurrentPosition).setBackgroundResource(R.color.pub_hy_white);
        }
    }

    //添加监听事件
    private void setMyListener()
    {
        for (int i=0;i<mList.size();i++)
        {
            mList.get(i).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tab's index in mLinear matches its index in mList as long as
                            // mLinear holds only the tabs added here, in order. The highlight is
                            // updated before the listener is told.
                            setCurrentPosition(mLinear.indexOfChild(v));
                            if (mListener!=null)
                                mListener.onTopItemClickListener(mLinear.indexOfChild(v));
                        }
                    }
            );
        }
    }

    public String[] getmTitleText() {
        return mTitleText;
    }

    /**
     * 将dp转换为与之相等的px
     */
    private int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 2.0, 1 dp gives
        // 2.5, which truncates to 2; at density 1.5 it gives 2.0, so 2.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Receives the index of the tapped tab, counted from 0 left to right.
     */
    public interface TopItemClickListener{
         void onTopItemClickListener(int position);
    }

}
