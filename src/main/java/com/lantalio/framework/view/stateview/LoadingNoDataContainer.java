/*
 * LinearLayout for the empty-data state. It inflates pub_fw_state_loading_no_data_page into
 * itself, then looks up the button, the main message and the tip view once in the constructor.
 * Callers reach them through the getters to set text and a click action; the class keeps no state
 * beyond these references.
 */
package com.lantalio.framework.view.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.framework.R;

public class LoadingNoDataContainer extends LinearLayout
{

    private Button buttonNodata;
    private TextView tvNodata;
    private TextView tvNodataTip;
    
    public Button getButtonNodata()
    {
        return buttonNodata;
    }

    public TextView getTvNodata()
    {
        return tvNodata;
    }

    public TextView getTvNodataTip()
    {
        return tvNodataTip;
    }

    public LoadingNoDataContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pub_fw_state_loading_no_data_page, this);
        
        buttonNodata = (Button)findViewById(R.id.pub_fw_btn_no_data);
        tvNodata = (TextView)findViewById(R.id.pub_fw_tv_no_data);
        tvNodataTip = (TextView)findViewById(R.id.pub_fw_tv_no_data_tip);
    }
    
}
