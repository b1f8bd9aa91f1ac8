/*
 * RelativeLayout that hosts a LoadingView and its caption TextView, inflated from
 * pub_fw_state_loading_container. The constructor reads the two timing thresholds from XML
 * attributes and pushes them, with the caption view, into the LoadingView. After that, each setter
 * updates its local field and forwards the value, which keeps this class and the LoadingView in
 * step. The three captions start with built-in defaults, and the constructor does not pass them
 * on; they reach the LoadingView only when their setters are called.
 */
package com.lantalio.framework.view.stateview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantalio.framework.R;
import com.lantalio.framework.view.LoadingView;

public class LoadingContainer extends RelativeLayout{

    private CharSequence normalText = new SpannableString("努力加载中...");
    private CharSequence fastText = new SpannableString("疯狂加载中...");

    private CharSequence veryFastTest = new SpannableString("玩命加载中...");

    
    /**
     * Thresholds handed to LoadingView. The styleable attributes pub_fw_timeToRunFast and
     * pub_fw_timeToRunVeryFast override them from XML.
     */
    private int timeToRunFast = 2800;
    private int timeToRunVeryFast = 5500;
    public void setNormalText(CharSequence normalText) {
        this.normalText = normalText;
        loadingView.setNormalText(normalText);
    }

    public void setFastText(CharSequence fastText) {
        this.fastText = fastText;
        loadingView.setFastText(fastText);
    }

    public void setChangeAni(boolean changeAni) {
        loadingView.setChangeAni(changeAni);
    }

    public void setVeryFastText(CharSequence veryFastTest) {
        this.veryFastTest = veryFastTest;
        loadingView.setVeryFastText(veryFastTest);
    }

    private LoadingView loadingView;
    private TextView tvLoaindgText;

    public LoadingContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.pub_fw_LodingContainer);
        // Missing attributes fall back to the same defaults as the field initializers, 2800 and
        // 5500. recycle() must follow both reads, because the TypedArray may not be used
        // afterwards.
        if(ta != null){
            timeToRunFast = ta.getInt(R.styleable.pub_fw_LodingContainer_pub_fw_timeToRunFast, 2800);
            timeToRunVeryFast = ta.getInt(R.styleable.pub_fw_LodingContainer_pub_fw_timeToRunVeryFast, 5500);
            ta.recycle();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pub_fw_state_loading_container, this);
        loadingView = (LoadingView) findViewById(R.id.pub_fw_loading_view);
        tvLoaindgText = (TextView) findViewById(R.id.pub_fw_state_loading_text);
        // This has to come after inflate, since the views only exist then. The LoadingView gets
        // the caption view and both thresholds straight away.
        loadingView.setTvLoadingText(tvLoaindgText);
        loadingView.setTimeToRunfast(timeToRunFast);
        loadingView.setTimeToRunVeryfast(timeToRunVeryFast);
    }
    
    public void setTimeToRunFast(int timeToRunFast) {
        this.timeToRunFast = timeToRunFast;
        loadingView.setTimeToRunfast(timeToRunFast);
    }

    public void setTimeToRunVeryFast(int timeToRunVeryFast) {
        this.timeToRunVeryFast = timeToRunVeryFast;
        loadingView.setTimeToRunVeryfast(timeToRunVeryFast);
    }

    /**
     * color is "#AARRGGBB" (or "#RRGGBB").
     */
    public void setLoadingBackgroundColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and the
        // background is then left unchanged.
        setBackgroundColor(Color.parseColor(color));
    }

    /**
     * "#AARRGGBB"; white while no colour background is set.
     */
    public String getLoadingBackgroundColor() {
        Drawable bg = getBackground();
        // A background that is not a plain colour also reports white. %08X prints the int as eight
        // unsigned hex digits, so Color.WHITE gives #FFFFFFFF and a colour set from #FF0000 gives
        // #FFFF0000.
        int color = bg instanceof ColorDrawable ? ((ColorDrawable) bg).getColor() : Color.WHITE;
        return String.format("#%08X", color);
    }
    
}
