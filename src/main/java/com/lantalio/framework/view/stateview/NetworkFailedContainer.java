/*
 * LinearLayout for the network-failure state. It inflates pub_fw_state_network_failed_container
 * into itself and exposes the retry button, found once in the constructor after inflation, so
 * callers can attach the retry action.
 */
package com.lantalio.framework.view.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lantalio.framework.R;

public class NetworkFailedContainer extends LinearLayout
{

    private Button btnNetworkFailed;

    public Button getBtnNetworkFailed()
    {
        return btnNetworkFailed;
    }

    public NetworkFailedContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pub_fw_state_network_failed_container, this);
        
        btnNetworkFailed = (Button)findViewById(R.id.pub_fw_btn_retry);
    }
    
}
