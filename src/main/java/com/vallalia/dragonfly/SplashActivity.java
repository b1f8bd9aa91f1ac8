/*
 * Picks the first screen after launch from the stored first_open flag. When the flag is false, it
 * asks OpenInstall for install data, which may send an invitation request, and opens
 * WelcomeGuideActivity after two seconds. When the flag is true, it tags the device for JPush,
 * keeps the splash up for at least 1.8 seconds, asks for storage permission and then opens the hy
 * page by scheme URL. The dispatcher handler holds whichever delayed step is pending so that
 * onDestroy can cancel it.
 */
package com.vallalia.dragonfly;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;
import com.lantalio.hy.constants.Hosts;
import com.vallalia.dragonfly.base.QEnvironment;
import com.vallalia.dragonfly.utils.SpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set in both branches of onCreate; onDestroy relies on it being non-null.
     */
    private Handler dispatcher;
    private long startupTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so that layout inflation counts toward the 1800 ms minimum
        // in onPreloadCompleted.
        startupTime = System.currentTimeMillis(); //进入欢迎界面的记录时间
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
        boolean isFirstOpen = SpUtils.getBoolean(this, "first_open");
        // A false flag leads to the guide; only a true flag goes straight on to the hy page.
        if (!isFirstOpen) {
            handleOpenInstallParam();
            //延时2秒
            dispatcher = new Handler();
            dispatcher.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, WelcomeGuideActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        } else {
            setJPushTag();
            onPreloadCompleted();
        }

    }

    //获取openinstall的参数，注册
    private void handleOpenInstallParam() {
        // The bound data must be a JSON object with a fuid string. If fuid is absent, getString
        // throws, the exception is only printed and no request is sent.
        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData appData) {
                appData.getChannel();
                String bindData = appData.getData();
                try {
                    JSONObject jasonObject = new JSONObject(bindData);
                    String fuid = jasonObject.getString("fuid");
                    if(!TextUtils.isEmpty(fuid)){
                        requestInvitation(fuid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void setJPushTag() {
        //使用设备唯一标示作为标签
        String uniqueId = QEnvironment.getUniqueId(this);
        Set<String> set = new LinkedHashSet<>();
        set.add(uniqueId);
        // A null or blank id is caught by the uniqueId test, so it is only logged and no tag is
        // sent.
        if (TextUtils.isEmpty(uniqueId) || set.isEmpty()) {
            Log.i("SplashActivity", "setJPushTag:获取用户手机的唯一标示错误！");
        } else {
            // The 1 is the sequence number that JPush hands back in its tag callback.
            JPushInterface.addTags(SplashActivity.this, 1, set);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends drops the pending step, so no next screen opens after that.
        dispatcher.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void onPreloadCompleted() {
        // The splash stays up for at least 1800 ms counted from startupTime. If setup took 500 ms,
        // duration is 1300 ms; if it took 2000 ms, duration stays 0 and the permission step is
        // posted at once.
        long duration = 0;
        long startupInterval = System.currentTimeMillis() - startupTime;
        if (startupInterval < 1800) { //加载进度条的时间
            duration = 1800 - startupInterval; //进度条加载时间与启动时间的差
        }
        dispatcher = new Handler();
        dispatcher.postDelayed(new Runnable() {
            public void run() {
                sdCardPermissions(SplashActivity.this);
            }
        }, duration);
    }

    private void sdCardPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog's outcome comes back in onRequestPermissionsResult with request code 0.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            startHyActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Goes on to the hy page for request code 0 whatever the user chose in the dialog.
        if (0 == requestCode) {
            startHyActivity();
        }
    }

    private void startHyActivity() {
        //把自己的域名添加到白名单列表中
        try {
            // Reaches Hosts.HOSTS by reflection and changes the set in place; set(null, ...)
            // writes the same object back and treats the field as static. A missing or unreadable
            // field is only printed, and the page still opens.
            Field field = Hosts.class.getDeclaredField("HOSTS");
            field.setAccessible(true);
            Set<String> hosts = (Set<String>) field.get(new Hosts());
            hosts.add("travel-app.example");
            hosts.add("sparrow-host.example");
            field.set(null, hosts);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        //跳转到hy页面，参数固定
        StringBuilder sb = new StringBuilder("qunardragonfly://hy?");
        try {
            sb.append("url=").append(URLEncoder.encode("https://sparrow-host.example/sparrow/index", "UTF-8"));
            sb.append("?hybridid=").append(URLEncoder.encode("f_sprrow_hy", "UTF-8"))
                    .append("&type=navibar-none");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The intent has no component or action, so Android resolves it by its data URI alone.
        Intent intent = new Intent();
        intent.setData(Uri.parse(sb.toString()));
        startActivity(intent);
        // Closing the splash means Back from the hy page does not return to it.
        finish();
    }


    /**
     * Sends the inviter's fuid with this device's id as GET parameters; fuid is escaped and the id
     * is appended as is. The call is enqueued and runs off the main thread, and its result is only
     * logged.
     */
    public void requestInvitation(String fuid) {
        String requestUrl = "https://www.travel-app.example/pred/marketing/invitation?";
        // 请求参数在url外拼接
        StringBuilder sb = new StringBuilder(requestUrl);

        sb.append("fuid=").append(Uri.encode(fuid));
        sb.append("&gid=").append(QEnvironment.getUniqueId(this));

        OkHttpClient okHttpClient = new OkHttpClient();
        Log.d("OpenInstall", "request: " + sb.toString());
        Request request = new Request.Builder()
                .url(sb.toString())
                .get()
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("onFailure Fail e：" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // body().string() reads and closes the body, so it can be read only once.
                Log.d("OpenInstall", "onResponse response："+response.body().string());
            }
        });

    }

}
