/*
 * A LinearLayout that inflates the network-failure layout into itself and keeps its retry button.
 * The loading views cast the inflated failure view to this type and reach the button through
 * getBtnNetworkFailed.
 */
package com.lantalio.hy.browserfree.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lantalio.hy.browserfree.R;

public class NetworkFailedContainer extends LinearLayout {
    private Button btnNetworkFailed;

    public Button getBtnNetworkFailed() {
        return btnNetworkFailed;
    }

    /**
     * Only the XML constructor exists, so this view is created by layout inflation.
     */
    public NetworkFailedContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bf_state_network_failed, this);
        btnNetworkFailed = (Button) findViewById(R.id.bf_btn_retry);
    }
}
