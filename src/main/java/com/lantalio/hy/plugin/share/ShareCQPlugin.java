/*
 * Handles the page's share requests through two handler names. "share.shareToPlatform" shares to
 * one platform: it checks shareType, checks that the matching app is installed, then either
 * downloads an image first or fills in missing fields and passes the data to ShareUtil.
 * "share.share" fills in every entry of a shareInfos array and sends them all in one ShareUtil
 * call. Results come back through IShareCallback as JSON strings, which are parsed and sent as
 * success replies or as error 20103 replies. Image sharing uses a fresh ShareImageHandler each
 * time, with its own loading dialog and cancel flag.
 */
package com.lantalio.hy.plugin.share;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.lantalio.framework.utils.dlg.QProgressDialogFragment;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享插件
 */
public class ShareCQPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "share.shareToPlatform | share.share")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        // Any other handler name gets no reply.
        if ("share.shareToPlatform".equals(handlerName)) {
            // 分享给指定平台
            shareToPlatform(jsResponse, handlerName);
        } else if ("share.share".equals(handlerName)) {
            // 分享给多个平台
            share(jsResponse, handlerName);
        }
    }

    /**
     * 分享给指定平台
     * @param jsResponse 插件接收对象
     * @param handlerName 方法名
     */
    private void shareToPlatform(JSResponse jsResponse, String handlerName) {
        ContextParam param = jsResponse.getContextParam();
        // A missing context parameter or missing data returns without sending any reply.
        if (param != null) {
            JSONObject data = param.data;
            if (data == null) {
                return;
            }
            String shareType = data.getString("shareType");
            // 不指定分享渠道
            if (TextUtils.isEmpty(shareType)) {
                jsResponse.error(-1, "请传入shareType参数", null);
                return;
            }
            ShareUtil shareUtil = ShareUtil.getInstance();
            // 不支持的分享类型
            if (!shareUtil.getShareTypeList().contains(shareType)) {
                jsResponse.error(-1, "不支持" + shareType + "分享", null);
                return;
            }
            // 本地无对应的APP
            if (!hasInstallApp(jsResponse, shareType)) {
                return;
            }
            final Context context = param.hyView.getContext();
            dispatchShare(jsResponse, handlerName, data, shareUtil, context);
        }
    }

    /**
     * 是否有对应的app
     * @param jsResponse 插件接收对象
     * @param shareType 分享类型
     * @return 返回app安装结果
     */
    private boolean hasInstallApp(final JSResponse jsResponse, String shareType) {
        // The map is rebuilt on every call and only covers the four non-WeChat types that have a
        // switch case.
        Map<String, String> packageNameMap = new HashMap<>();
        packageNameMap.put("SinaWeibo", "com.sina.weibo");
        packageNameMap.put("tencentWeibo", "com.tencent.WBlog");
        packageNameMap.put("QQ", "com.tencent.mobileqq");
        packageNameMap.put("QQZone", "com.qzone");

        boolean isFail = false;
        // The two WeChat types share one install check, because both go through the same app.
        if ("WechatFriends".equals(shareType) || "WechatTimeline".equals(shareType)) {
            // 微信
            boolean hasInstallWeixin = ShareUtil.hasInstallWeixin(jsResponse, jsResponse.getContextParam().hyView.getContext());
            if (!hasInstallWeixin) {
                isFail = true;
            }
        } else {
            // A shareType with no case here, one that ShareUtil supports but this switch does not
            // list, leaves isFail false and is treated as installed.
            switch (shareType) {
            case "SinaWeibo":
                // 新浪微博
                boolean hasInstallSinaWeiBo = ShareUtil
                        .hasInstallApp(jsResponse, jsResponse.getContextParam().hyView.getContext(),
                                packageNameMap.get(shareType), "新浪微博");
                if (!hasInstallSinaWeiBo) {
                    isFail = true;
                }
                break;
            case "tencentWeibo":
                // 腾讯微博
                boolean hasInstallTencentWeiBo = ShareUtil
                        .hasInstallApp(jsResponse, jsResponse.getContextParam().hyView.getContext(),
                                packageNameMap.get(shareType), "腾讯微博");
                if (!hasInstallTencentWeiBo) {
                    isFail = true;
                }
                break;
            case "QQ":
                // QQ
                boolean hasInstallQQ = ShareUtil
                        .hasInstallApp(jsResponse, jsResponse.getContextParam().hyView.getContext(),
                                packageNameMap.get(shareType), "QQ");
                if (!hasInstallQQ) {
                    isFail = true;
                }
                break;
            // This case has no break and falls into default, which only breaks, so the result is
            // the same.
            case "QQZone":
                // QQZone
                boolean hasInstallQQSpace = ShareUtil
                        .hasInstallApp(jsResponse, jsResponse.getContextParam().hyView.getContext(),
                                packageNameMap.get(shareType), "QQ空间");
                if (!hasInstallQQSpace) {
                    isFail = true;
                }
            default:
                break;
            }
        }
        return !isFail;
    }

    /**
     * 分发分享
     * @param jsResponse 插件接收对象
     * @param handlerName 方法名
     * @param data 分享传入数据
     * @param shareUtil 分享工具类
     * @param context 上下文
     */
    private void dispatchShare(JSResponse jsResponse, String handlerName, JSONObject data, ShareUtil shareUtil, Context context) {
        String linkUrl = data.getString("linkUrl");
        String imageUrl = data.getString("imageUrl");
        String title = data.getString("title");
        String text = data.getString("text");
        String shareType = data.getString("shareType");

        // This branch runs when linkUrl is empty and at least one of text, imageUrl or title is
        // set. For example, with no linkUrl, imageUrl "a.png" and shareType "QQ", the result is
        // error 20103 with {"shareType":"QQ"}. With linkUrl present, or with all four fields
        // empty, the else branch fills in the gaps from the page.
        if (TextUtils.isEmpty(linkUrl) && (!TextUtils.isEmpty(text)
                || !TextUtils.isEmpty(linkUrl) || !TextUtils.isEmpty(imageUrl)
                || !TextUtils.isEmpty(title))) {
            if (!TextUtils.isEmpty(imageUrl)) {
                // Only the two WeChat types can share an image without a link; any other type
                // fails.
                if ("WechatTimeline".equals(shareType) || "WechatFriends".equals(shareType)) {
                    new ShareImageHandler().shareImg(handlerName, imageUrl, jsResponse, data, shareUtil, context);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("shareType", shareType);
                    jsResponse.error(20103, "分享失败", json);
                }
            } else if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(text)) {
                // When only title is given, it is copied into text so the share has body text.
                if (TextUtils.isEmpty(text)) {
                    data.put("text", data.getString("title"));
                }
                doShare(jsResponse, handlerName, data, shareUtil, context, null);
            }
        } else {
            // completingJson fills in the fields in place and returns the same object.
            data = completingJson(data, jsResponse);
            doShare(jsResponse, handlerName, data, shareUtil, context, null);
        }
    }

    /**
     * The data goes to ShareUtil as a JSON string. pBitmap is null except when ShareImageHandler
     * has downloaded an image.
     */
    private void doShare(final JSResponse jsResponse, String handlerName, JSONObject data, ShareUtil shareUtil, Context context, Bitmap
            pBitmap) {
        shareUtil.share(context, handlerName, pBitmap, data.toString(), new IShareCallback() {
            @Override
            public void success(String success) {
                // The callback's strings are parsed as JSON objects before replying, so the page
                // receives objects rather than raw text.
                jsResponse.success(JSONObject.parseObject(success));
            }

            @Override
            public void fail(String fail) {
                jsResponse.error(20103, "分享失败", JSONObject.parseObject(fail));
            }
        });

    }

    /**
     * 分享给多个平台
     * @param jsResponse 插件对象
     * @param handlerName 方法名
     */
    private void share(final JSResponse jsResponse, String handlerName) {
        ContextParam param = jsResponse.getContextParam();
        if (param != null) {
            JSONObject data = param.data;
            if (data == null) {
                return;
            }
            // If shareInfos is missing, no share starts and no reply is sent.
            JSONArray shareInfos = data.getJSONArray("shareInfos");
            if (shareInfos != null) {
                final Context context = param.hyView.getContext();
                ShareUtil shareUtil = ShareUtil.getInstance();
                JSONArray jsonArray = new JSONArray();
                // Each entry is completed with the same page title and URL, so entries without
                // their own values all point at the current page.
                for (int i = 0; i < shareInfos.size(); i++) {
                    JSONObject jsonObject = shareInfos.getJSONObject(i);
                    jsonObject = completingJson(jsonObject, jsResponse);
                    jsonArray.add(jsonObject);
                }

                JSONObject shareFinalInfo = new JSONObject();
                shareFinalInfo.put("shareInfos", jsonArray);
                // options is passed through unchanged and may be null.
                shareFinalInfo.put("options", data.get("options"));
                // The multi-platform share never carries a bitmap.
                shareUtil.share(context, handlerName, null, shareFinalInfo.toString(), new IShareCallback
                        () {
                    @Override
                    public void success(String success) {
                        if (jsResponse != null) {
                            jsResponse.success(JSONObject.parseObject(success));
                        }
                    }

                    @Override
                    public void fail(String fail) {
                        if (jsResponse != null) {
                            jsResponse.error(20103, "分享失败", JSONObject.parseObject(fail));
                        }
                    }
                });
            }
        }
    }

    /**
     * 补全分享信息
     * @param data 分享信息
     * @param jsResponse 插件对象
     * @return 完整的分享信息
     */
    private JSONObject completingJson(JSONObject data, JSResponse jsResponse) {
        // Title is filled before text, so when both are empty the text also becomes the page
        // title. For example, {} becomes {"title": page title, "linkUrl": page URL, "text": page
        // title}.
        final IHyWebView hyWebView = jsResponse.getContextParam().hyView;
        if (TextUtils.isEmpty(data.getString("title"))) {
            data.put("title", hyWebView.getTitle());
        }
        if (TextUtils.isEmpty(data.getString("linkUrl"))) {
            data.put("linkUrl", hyWebView.getUrl());
        }
        if (TextUtils.isEmpty(data.getString("text"))) {
            data.put("text", data.getString("title"));
        }
        return data;
    }

    /**
     * Holds the state of one image share: whether the user cancelled, and the dialog shown during
     * the download.
     */
    class ShareImageHandler {
        // Set on the main thread, read on the thread that delivers the image.
        private volatile boolean isCancel;
        /**
         * Each share keeps its own loading dialog, which only its own result or failure dismisses.
         */
        private QProgressDialogFragment qProgressDialogFragment;

        /**
         * The dialog is shown before the fetch starts. The subscriber runs on
         * CallerThreadExecutor, so its callbacks run on whichever thread Fresco delivers the
         * result on.
         */
        private void shareImg(final String handlerName, String imageUrl, final JSResponse jsResponse, final JSONObject
                data, final ShareUtil shareUtil, final Context context) {
            // 展示加载框
            showLoading(context, data, jsResponse);
            DataSubscriber<CloseableReference<CloseableImage>> dataSubscriber = new
                    BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                        @Override
                        public void onNewResultImpl(DataSource<CloseableReference<CloseableImage>>
                                                            dataSource) {
                            // The dialog is dismissed first, whatever the outcome of the download.
                            if (qProgressDialogFragment != null) {
                                qProgressDialogFragment.dismiss();
                            }
                            CloseableReference<CloseableImage> imageReference = dataSource
                                    .getResult();
                            // A null result, or an image that is not a CloseableBitmap, ends the
                            // request without any reply.
                            if (imageReference != null) {
                                try {
                                    final CloseableImage image = imageReference.get();

                                    if (image instanceof CloseableBitmap) {
                                        final Bitmap bitmap = ((CloseableBitmap) image).getUnderlyingBitmap();
                                        // After a cancel, an error has already been sent from the
                                        // dialog, so the share is skipped to avoid a second reply.
                                        if (!isCancel) {
                                            doShare(jsResponse, handlerName, data, shareUtil, context,
                                                    bitmap);
                                        }
                                    }
                                } finally {
                                    // The image reference is closed after doShare returns, whether
                                    // or not the share was started.
                                    imageReference.close();
                                }
                            }
                        }

                        @Override
                        public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>>
                                                             dataSource) {
                            super.onProgressUpdate(dataSource);
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            // handle failure
                            if (qProgressDialogFragment != null) {
                                qProgressDialogFragment.dismiss();
                            }
                            // The same cancel check prevents a second error reply after the user
                            // has already cancelled.
                            if (!isCancel) {
                                JSONObject json = new JSONObject();
                                json.put("shareType", data.getString("shareType"));
                                jsResponse.error(20103, "分享失败", json);
                            }
                        }
                    };
            // imageUrl is passed straight to Fresco as a URI, with no check of its own here.
            ImageRequest imageRequest = ImageRequest.fromUri(imageUrl);
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline
                    ().fetchDecodedImage(imageRequest, null);
            dataSource.subscribe(dataSubscriber, CallerThreadExecutor.getInstance());
        }

        /**
         * 显示加载框
         * @param context Activity
         * @param data json对象
         * @param jsResponse 插件对象
         */
        private void showLoading(Context context, JSONObject data, JSResponse jsResponse) {
            FragmentManager fragmentManager = null;
            // Only a FragmentActivity has a support FragmentManager. With any other context the
            // dialog is created but never shown.
            if (context instanceof FragmentActivity) {
                fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            }
            final JSONObject finalData = data;
            // The dialog is stored in the field so the download callbacks can dismiss it.
            qProgressDialogFragment = QProgressDialogFragment.newInstance("正在下载图片", true, new
                    DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The flag is set before the error is sent so that any later download
                            // result is ignored.
                            isCancel = true;
                            JSONObject json = new JSONObject();
                            json.put("shareType", finalData.getString("shareType"));
                            jsResponse.error(20103, "分享失败", json);
                        }
                    });
            if (fragmentManager != null) {
                qProgressDialogFragment.show(fragmentManager, "ProgressDialog");
            }
        }
    }
}
