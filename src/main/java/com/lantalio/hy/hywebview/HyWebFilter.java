/*
 * Intercepts web view loads for two purposes: map links and standalone schemes are handed to
 * outside activities, and rewritten image URLs are served from local files. Local images are read
 * only from the framework folder or external storage.
 */
package com.lantalio.hy.hywebview;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.photo.utils.HyMimeTypeUtils;
import com.lantalio.hy.plugin.scheme.SchemeResult;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.PathUtil;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.URLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;

public class HyWebFilter implements IFilter {

    /**
     * Opens map links and standalone schemes outside the web view.
     * @return true when the url was handled here
     */
    @Override
    public boolean shouldOverrideUrlLoading(IHyWebView view, String url) {
        try {
            Uri checkUri = Uri.parse(url);
            // indexOf greater than 0 means the marker is found anywhere after the first character.
            if (url.indexOf("ditu.google")>0){
                Intent intent = new Intent(Intent.ACTION_VIEW, checkUri);
                view.getContext().startActivity(intent);
                return true;
            } else {
                // A non-zero result from openStandaloneScheme means the scheme was opened outside,
                // so the web view must not load it.
                return SchemeResult.openStandaloneScheme(view.getContext(), url) != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public QunarWebResourceResponse shouldInterceptRequest(IHyWebView view, String url,
            String pageUrl) {
        final String imgUrl = URLHelper.getImgOriginUrl(url);
        // The URL counts as a local image only when URLHelper rewrites it. Otherwise, or when the
        // file cannot be read, null lets the web view fetch it normally.
        if (!url.equals(imgUrl)) {
            // 尝试读取本地图片
            final InputStream inputStream = readLocalImage(imgUrl);
            if (inputStream != null) {
                // 成功读取
                return new QunarWebResourceResponse(HyMimeTypeUtils.obtainMimeType(url), "utf-8",
                        inputStream);
            }
        }
        return null;
    }

    private InputStream readLocalImage(String imgUrl) {
        InputStream inputStream = null;
        try {
            // Percent-encoding is removed first so that an encoded path maps to the real file
            // name.
            final String localPath = URLDecoder.decode(imgUrl, "UTF-8");
            LogUtil.i("TEST", "File path = " + localPath);
            // The canonical form resolves ".." and symbolic links before the prefix check, so a
            // path cannot climb out of the allowed folders.
            final File file = new File(localPath).getCanonicalFile();
            // Only files in the framework's folder or on external storage are served.
            for (String dir : new String[]{PathUtil.getInstance().getHyPath(), Environment.getExternalStorageDirectory().getPath()}) {
                // Appending the separator stops a sibling such as "/sdcard2" from matching the
                // "/sdcard" prefix, and it also excludes the folder itself.
                if (file.getPath().startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                    inputStream = new FileInputStream(file);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e);
        }
        return inputStream;
    }
}
