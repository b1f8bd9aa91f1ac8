/*
 * LinearLayout for the not-logged-in state. The constructor inflates
 * pub_fw_state_login_failed_container into this view and then looks up the login button and two
 * message views. Callers use the getters to set the messages and the login click action; the
 * lookups must follow inflation, or they would return null.
 */
package com.lantalio.framework.view.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.framework.R;

public class NoLoginContainer extends LinearLayout
{

    private Button btnLogin;
    private TextView tvLogin1;
    private TextView tvLogin2;
    
    public Button getBtnLogin()
    {
        return btnLogin;
    }

    public TextView getTvLogin1()
    {
        return tvLogin1;
    }

    public TextView getTvLogin2()
    {
        return tvLogin2;
    }

    public NoLoginContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pub_fw_state_login_failed_container, this);
        
        btnLogin = (Button)findViewById(R.id.pub_fw_btn_login);
        tvLogin1 = (TextView)findViewById(R.id.pub_fw_tv_login_msg);
        tvLogin2 = (TextView)findViewById(R.id.pub_fw_tv_login_tip);
    }
    
}
