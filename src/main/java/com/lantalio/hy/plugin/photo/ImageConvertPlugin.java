/*
 * Reads a local image that a page names by its localId and replies with the whole file as one
 * Base64 string. URLHelper turns the id into a file path. The plugin checks that a regular file
 * exists there, reads it fully into memory and encodes it. The error codes are 10004 for a missing
 * id, 20506 when no file is at the path, and 10005 when reading fails.
 */
package com.lantalio.hy.plugin.photo;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.URLHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * downloadImage的反向操作：本地图片id（hylocalresource:或//imghy）转为base64数据
 */
public class ImageConvertPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "image.getBase64")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        String localId = jsResponse.getContextParam().data.getString("localId");
        if (TextUtils.isEmpty(localId)) {
            jsResponse.error(10004, "参数错误", null);
            return;
        }
        File file = new File(URLHelper.getImgOriginUrl(localId));
        // isFile is false both for a missing path and for a directory, so both reply 20506.
        if (!file.isFile()) {
            jsResponse.error(20506, "localId 参数错误：" + localId, null);
            return;
        }
        FileInputStream fis = null;
        try {
            // The buffer is sized to the file, and readFully either fills all of it or throws, so
            // a short read replies 10005 instead of returning padded data.
            byte[] bytes = new byte[(int) file.length()];
            fis = new FileInputStream(file);
            new DataInputStream(fis).readFully(bytes);
            JSONObject result = new JSONObject();
            // NO_WRAP keeps the encoded string on one line, without the line breaks Base64 would
            // otherwise insert.
            result.put("base64DataString", Base64.encodeToString(bytes, Base64.NO_WRAP));
            jsResponse.success(result);
        } catch (IOException e) {
            LogUtil.e(e);
            jsResponse.error(10005, "数据获取失败", null);
        } finally {
            // A failure to close is only logged, because the reply has already been sent.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }
    }
}
