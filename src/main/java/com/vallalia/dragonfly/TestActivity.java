/*
 * Turns the JSON in the cn.jpush.android.EXTRA extra of its starting intent into an hy scheme URL
 * built from the type, dpt, arr and dptDate fields. It hands that URL to SchemeDispatcher and then
 * closes without showing anything.
 */
package com.vallalia.dragonfly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lantalio.core.basectx.SchemeDispatcher;
import com.vallalia.dragonfly.base.QEnvironment;
import com.vallalia.dragonfly.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With no extras there is nothing to parse, so the activity closes at once.
        if (bundle == null) {
            finish();
            return;
        }
        parseBundle(bundle);
        // Closes also when the extra is missing, empty or not JSON and nothing was sent.
        finish();


    }


    private void parseBundle(Bundle bundle) {
        // These defaults hold for fields missing from the JSON: type 2 selects the detail page,
        // and the empty strings leave the detail values blank.
        String type = "2";
        String dpt = "";
        String arr = "";
        String dptDate = "";
        //解析bundle的通知参数
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.EXTRA")) {
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Logger.i("jpush_TestActivity", "This message has no Extra data");
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();
                    // Only the four known keys replace the defaults; any other key is ignored.
                    while (it.hasNext()) {
                        String myKey = it.next();
                        String myValue = json.optString(myKey);
                        if ("type".equals(myKey)) {
                            type = myValue;
                        } else if ("dpt".equals(myKey)) {
                            dpt = myValue;
                        } else if ("arr".equals(myKey)) {
                            arr = myValue;
                        } else if ("dptDate".equals(myKey)) {
                            dptDate = myValue;
                        }
                    }

                    //拼接SchemeUrl启动宿主
                    StringBuilder sb = new StringBuilder("qunardragonfly://hy?");
                    try {
                        sb.append("url=").append(URLEncoder.encode("https://sparrow-host.example/sparrow/index", "UTF-8"));
                        if ("1".equals(type)) {
                            // Encoded like the detail suffix, so it stays inside the url parameter.
                            sb.append(URLEncoder.encode("#/?initialState=" + type, "UTF-8"));
                        } else {
                            // The field values go into the suffix raw and are encoded once
                            // together with it by the one-argument URLEncoder.encode, which uses
                            // the platform default charset.
                            String suffix = "#/detail?arriveCity=" + arr
                                    + "&date=" + dptDate + "&departCity=" + dpt + "&gid=" + QEnvironment.getUniqueId(this);
                            sb.append("?hybridid=").append(URLEncoder.encode("f_sprrow_hy", "UTF-8")).append(URLEncoder.encode(suffix));
                        }
                        sb.append("&type=").append(URLEncoder.encode("navibar-none", "UTF-8"));
                        SchemeDispatcher.sendScheme(this, sb.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the activity whether or not the URL was sent.
                        this.finish();
                    }
                    Log.i("jpush_TestActivity", "type:" + type + "arr:" + arr + "dpt:" + dpt + "dptDate:" + dptDate);
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and onCreate still closes the activity.
                    Logger.e("jpush_TestActivity", "Get message extra JSON error!");
                }
            }
        }
    }
}
