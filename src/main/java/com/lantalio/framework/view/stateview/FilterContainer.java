/*
 * Custom LinearLayout that inflates pub_fw_state_filter_container into itself and exposes its two
 * text views and its button through getters, so callers set the text and the click handling from
 * outside. The lookups run once in the constructor, after inflation, so a getter returns null only
 * when the layout lacks that id.
 */
package com.lantalio.framework.view.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.framework.R;

public class FilterContainer extends LinearLayout {
    

    private TextView tvFilter1;
    private TextView tvFilter2;
    private Button btnFilter;
    
    public TextView getTvFilter1() {
        return tvFilter1;
    }

    public TextView getTvFilter2() {
        return tvFilter2;
    }

    public Button getBtnFilter() {
        return btnFilter;
    }


    public FilterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pub_fw_state_filter_container, this);

        tvFilter1 = (TextView) findViewById(R.id.pub_fw__tvMmsgInNoData1);
        tvFilter2 = (TextView) findViewById(R.id.pub_fw_tvMmsgInNoData2);
        btnFilter = (Button) findViewById(R.id.pub_fw_btnRefresh);
    }
    
}
