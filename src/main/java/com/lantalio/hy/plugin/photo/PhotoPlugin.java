/*
 * Handles the chooseImage, chooseImage.v1, previewImage and downloadImage bridge calls from a
 * hybrid web view: picking photos from the camera or album, opening a full-screen preview, and
 * saving images sent as base64 or fetched by URL. For the choose calls, a HyPageStatusImpl parses
 * the thumbnail, angle and resource-prefix options and then calls chooseImage. chooseImage checks
 * localIds, count and sourceType, registers that object with the web view and opens the camera,
 * the album chooser or a dialog offering both. The chosen paths later return through
 * onActivityResult, which turns them into prefixed ids, with thumbnails and, for v1, EXIF data,
 * before unregistering itself. Plugin fields carry state between these asynchronous steps, and
 * destory deletes the camera cache and thumbnail directories.
 */
package com.lantalio.hy.plugin.photo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.base.R;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.fragment.MultiPhotoChooserActivity;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.plugin.photo.activity.ImgPreviewActivity;
import com.lantalio.hy.plugin.photo.utils.ExifHelper;
import com.lantalio.hy.plugin.photo.utils.MediaScannerClient;
import com.lantalio.hy.plugin.photo.utils.QWebUtil;
import com.lantalio.hy.plugin.photo.utils.SaveImageTask;
import com.lantalio.hy.plugin.photo.utils.ThumbnailUtil;
import com.lantalio.hy.util.FileUtil;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.PathUtil;
import com.lantalio.hy.util.PermissionUtil;
import com.lantalio.hy.util.URLHelper;
import com.lantalio.hy.util.UriUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Instance fields carry one request across its asynchronous steps: receiveJsMsg sets the handler
 * name and context, chooseImage sets selectedList and startCamera sets the capture Uri, and the
 * activity result reads them back later.
 */
public class PhotoPlugin implements HyPlugin {
    public static final String TAG = PhotoPlugin.class.getSimpleName();

    /**
     * Subdirectory name used in two places: under the Hy path for saved base64 downloads, and
     * under the external path as mCacheDir for rotated camera copies.
     */
    private static final String TEMP_DIR = "HyPhoto";
    /**
     * Count used when a choose request gives no count.
     */
    public static final int DEFAULT_MAX_IMAGE_NUM = 9;//默认可选9张

    /**
     * MediaStore row created by startCamera and handed to the camera as EXTRA_OUTPUT; read for
     * request code 1001 and deleted again when the capture is cancelled.
     */
    private Uri mCaptureUri;
    /**
     * Replaced on every receiveJsMsg with the web view's context; addImage casts it to Activity,
     * so the choose flows need the view to run in an Activity.
     */
    private Context context;

    /**
     * Matched by the one-shot permission listener that openCamera registers.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 230;

    /**
     * Set each time startCamera runs; processResultFromCamera writes rotated copies here and
     * destory deletes the whole directory.
     */
    private File mCacheDir;
    /**
     * Replaced by the request's localIds in chooseImage; a camera result is appended and the whole
     * list returned, while the album chooser receives it as the already-selected set.
     */
    private ArrayList<String> selectedList = new ArrayList<String>();
    /**
     * Read later by HyPageStatusImpl and onActivityResult to choose between the v1 output
     * (localImgs with EXIF) and the plain localIds output.
     */
    private String mCurrentHandleName;
    /**
     * Posts listener removal and the dialog-cancel error as separate messages, so they run after
     * the callback that triggered them has returned.
     */
    private Handler handler = new Handler();
    private static final String THUMBLENAIL_DIR = "hy_chooseimg_thumbnail";
    /**
     * Set once any thumbnail has been generated, so destory knows to delete the thumbnail
     * directory too.
     */
    private boolean isThumbnailFile;

    @Override
    public void onCreate() {
    }


    @Override
    public void onDestory() {
        // Deletes the temporary camera and thumbnail directories when the plugin is torn down.
        destory();
    }

    @Override
    @PluginAnnotation(name = "chooseImage | previewImage | downloadImage | chooseImage.v1")
    public void receiveJsMsg(final JSResponse jsResponse, final String handlerName) {
        // Stored before dispatching because the choose flow reads it again in its constructor and
        // when the result arrives.
        mCurrentHandleName = handlerName;
        final ContextParam param = jsResponse.getContextParam();
        context = param.hyView.getContext();

        if ("chooseImage".equals(handlerName) || "chooseImage.v1".equals(handlerName)) {
            // The constructor parses the options and itself calls chooseImage, which adds this
            // listener to the view only once the options pass, just before the picker or camera is
            // started. The listener later receives the activity result for request codes 1001 and 1002.
            new HyPageStatusImpl(jsResponse);
        } else if ("previewImage".equals(handlerName)) {
            previewImage(param, jsResponse);
        } else if ("downloadImage".equals(handlerName)) {
            downloadImage(param, jsResponse);
        }
    }


    /**
     * Validates the request and returns early with an error: 20506 if a localId file does not
     * exist, 10004 if count is zero or below, 20502 if the passed localIds already reach count.
     * The listener is registered only after these checks pass; any exception unregisters it again
     * and reports -1 with the message.
     */
    private void chooseImage(
            final JSResponse jsResponse,
            final ContextParam param,
            final IHyPageStatus listener) {
        try {
            int count = DEFAULT_MAX_IMAGE_NUM;
            String sourceType = "all";
            ArrayList<String> localIds = new ArrayList<String>();

            // With empty data the defaults apply: count 9, sourceType "all" (show the dialog) and
            // no preselected ids.
            if (!TextUtils.isEmpty(param.data.toString())) {
                JSONObject data = param.data;
                // Ids are mapped through URLHelper.getImgOriginUrl before the existence check, so
                // prefixed ids returned earlier can be passed back in.
                localIds = getImgPathList(data, jsResponse);
                for (String localId : localIds) {
                    if (!FileUtil.isFileExists(localId)) {
                        jsResponse.error(20506, "localIds 参数错误：" + localId, null);
                        return;
                    }
                }

                // 剩余可选择图片数量
                if (data.containsKey("count")) {
                    count = data.getIntValue("count");
                }

                if (count <= 0) {
                    //count小于等于0
                    jsResponse.error(10004, "参数错误", null);
                    return;
                }

                // Only a one-element array naming "album" or "camera" narrows the source;
                // ["album","camera"], an empty array or any other value keeps "all".
                if (data.containsKey("sourceType")) {
                    JSONArray sourceTypeArray = data.getJSONArray("sourceType");
                    if (sourceTypeArray.size() == 1 && sourceTypeArray.contains("album")) {
                        sourceType = "album";
                    } else if (sourceTypeArray.size() == 1 && sourceTypeArray.contains("camera")) {
                        sourceType = "camera";
                    }
                }
            }
            // leftCount ends up equal to count in the branch that continues: count 9 with 3
            // localIds passes 9 on, while 9 localIds with count 9 is rejected with 20502.
            selectedList = localIds;
            int leftCount = count;
            if (selectedList.size() < count) {
                leftCount = count;
            } else {
                //图片数达到上限，添加无效
                jsResponse.error(20502, "已达到选择图片数上限", null);
                return;
            }
            // Registered before the activity starts so that the web view can forward its result to
            // this listener.
            param.hyView.addHyPageStatus(listener);
            addImage(leftCount, jsResponse, listener, sourceType);
        } catch (Exception e) {
            // Unregisters so the failed request's listener does not receive later activity
            // results.
            param.hyView.removePageStatus(listener);
            LogUtil.e(e);
            jsResponse.error(-1, e.getMessage(), null);
        }
    }

    /**
     * Returns an empty list when localIds is missing or null; null entries are skipped, and the
     * rest pass through getImgOriginUrl in their given order.
     */
    private ArrayList<String> getImgPathList(JSONObject data, JSResponse jsResponse) {
        ArrayList<String> localIds = new ArrayList<String>();
        if (data.containsKey("localIds")) {
            JSONArray ids = data.getJSONArray("localIds");

            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    String tmpId = ids.getString(i);
                    if (tmpId != null) {
                        tmpId = URLHelper.getImgOriginUrl(tmpId);
                        localIds.add(tmpId);
                    }
                }
            }
        }
        return localIds;
    }

    /**
     * Maps current and every entry of urls through getImgOriginUrl, starts ImgPreviewActivity with
     * them as extras and reports success as soon as the activity is started. Any exception, such
     * as a missing urls array, is reported as 20509.
     */
    public void previewImage(final ContextParam params, final JSResponse jsResponse) {
        if (params != null) {
            try {
                JSONObject data = params.data;
                String tmpCurrent = data.getString("current");
                String current = URLHelper.getImgOriginUrl(tmpCurrent);
                JSONArray ids = data.getJSONArray("urls");
                // The capacity is only an initial size; more than nine urls still fit.
                List<String> urls = new ArrayList<String>(DEFAULT_MAX_IMAGE_NUM);
                for (int i = 0; i < ids.size(); i++) {
                    String tmpUrl = ids.getString(i);
                    tmpUrl = URLHelper.getImgOriginUrl(tmpUrl);
                    urls.add(tmpUrl);
                }
                // 调用Activity或者Fragment显示图片
                Intent intent = new Intent(context, ImgPreviewActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putString("current", current);
                bundle.putStringArrayList("urls", (ArrayList<String>) urls);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                context.startActivity(intent);
                jsResponse.success(null);
            } catch (final Exception e) {
                jsResponse.error(20509, "预览图片失败", null);
                LogUtil.e(e);
            }
        }
    }

    /**
     * base64DataString takes priority: it is decoded into a new JPEG under the Hy path and
     * answered at once. Otherwise a non-empty serverId is handed with jsResponse to SaveImageTask
     * to run in the background, and with neither field the call fails with 10003.
     */
    public void downloadImage(final ContextParam params, final JSResponse jsResponse) {
        File saveFile = null;
        if (params != null) {
            try {
                JSONObject data = params.data;
                String base64DataString = data.getString("base64DataString");
                String url = data.getString("serverId");

                if (!TextUtils.isEmpty(base64DataString)) {
                    File filesDir = new File(PathUtil.getInstance().getHyPath(), TEMP_DIR);
                    if (!filesDir.exists()) {
                        filesDir.mkdirs();
                    }
                    // The day prefix follows the pattern yyyy_MM_dd, and the random UUID keeps
                    // several saves on the same day from colliding.
                    String fileName = new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_" + UUID.randomUUID() + ".jpg";
                    saveFile = new File(filesDir, fileName);
                    FileOutputStream fos = new FileOutputStream(saveFile);
                    try {
                        // Decoding happens inside the try so that a bad base64 string still closes
                        // the stream; the outer catch then deletes the empty file.
                        byte[] bitmapArray = Base64.decode(base64DataString, Base64.DEFAULT);
                        fos.write(bitmapArray);
                    } finally {
                        fos.close();
                    }
                    // Registers the new file with the media library so it shows up in the gallery.
                    SaveImageTask.refreshMedia(saveFile, fileName, context);
                    JSONObject returnData = new JSONObject();
                    // The returned id is the fixed prefix plus the absolute path, e.g.
                    // /data/x/HyPhoto/a.jpg becomes //imghy/data/x/HyPhoto/a.jpg.
                    returnData.put("localId", "//imghy" + saveFile.getAbsolutePath());
                    jsResponse.success(returnData);
                } else if (!TextUtils.isEmpty(url)) {
                    new SaveImageTask(context, url, jsResponse).execute(new String[0]);
                } else {
                    jsResponse.error(10003, "参数不能为空", null);
                }
            } catch (Exception e) {
                // Removes a partly written or empty file so failed downloads leave nothing behind.
                if (saveFile != null) {
                    saveFile.delete();
                }
                jsResponse.error(20510, "下载图片失败", null);
                LogUtil.e(e);
            }
        }
    }

    /**
     * Deletes mCacheDir if a capture created it, and the shared thumbnail directory only once a
     * thumbnail was generated.
     */
    public void destory() {
        if (mCacheDir != null && mCacheDir.exists()) {
            QWebUtil.deleteDir(mCacheDir);
        }
        if (isThumbnailFile) {
            QWebUtil.deleteDir(ThumbnailUtil.getThumbnailDir());
        }
    }

    /**
     * 添加图片功能
     *
     * @param count
     */
    private void addImage(final int count, final JSResponse jsResponse, final IHyPageStatus listener, String sourceType) {
        // The cast assumes the web view's context is an Activity; the camera, permission and
        // dialog calls below all need one.
        final Activity act = (Activity) context;
        if ("camera".equals(sourceType)) {
            openCamera(act, jsResponse);
        } else if ("album".equals(sourceType)) {
            photoAlbum(count, jsResponse);
        } else {
            // Dialog item index 0 opens the camera and index 1 opens the album; these indexes are
            // what onClick switches on.
            final CharSequence[] items = {"拍照", "从手机相册选择"};
            if (act != null && !act.isFinishing()) {
                new AlertDialog.Builder(act).setSingleChoiceItems(items, -1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0:
                                        openCamera(act, jsResponse);
                                        break;
                                    case 1:
                                        photoAlbum(count, jsResponse);
                                        break;
                                    default:
                                        break;
                                }
                                // Dismiss, unlike cancel, does not fire the cancel listener, so
                                // choosing an item reports no error.
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.pub_hy_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface,
                                                int paramInt) {
                                // cancel() fires the OnCancelListener below, so the Cancel button,
                                // back key and outside taps all end in the same 20501 error.
                                paramDialogInterface.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Posted so that the listener is unregistered and the error reported after
                        // the dialog callback has returned.
                        handler.post(new Runnable() {
                            public void run() {
                                jsResponse.getContextParam().hyView.removePageStatus(listener);
                                jsResponse.error(20501, "用户取消！", null);
                            }
                        });

                    }
                }).create().show();
            }
        }
    }

    /**
     * 打开照相机
     *
     * @param act
     * @param jsResponse
     */
    private void openCamera(final Activity act, final JSResponse jsResponse) {
        // With permission granted the camera starts directly; otherwise permission is requested
        // and a one-shot listener starts the camera or reports 10006 when the result comes back.
        if (PermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
            startCamera(act);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(act,
                    Manifest.permission.CAMERA)) {
                // Shown only when Android says a rationale is due, typically after the user has
                // already denied once.
                Toast.makeText(act, "使用相机需要开启相机权限", Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);
            final IHyWebView hyView = jsResponse.getContextParam().hyView;
            hyView.addHyPageStatus(new AbstractHyPageStatus() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Other request codes are ignored and the listener stays registered until its
                    // own code arrives.
                    if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            startCamera(act);
                        } else {
                            Toast.makeText(act, "请您开启相机权限，否则无法使用相机。", Toast.LENGTH_LONG).show();
                            jsResponse.error(10006, "没有使用相机的权限", null);
                        }
                        // Removed whether the permission was granted or denied, so each request
                        // gets at most one answer here.
                        hyView.removePageStatus(this);
                    }
                }
            });
        }
    }

    /**
     * 进入相机拍照界面
     */
    private void startCamera(Activity act) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera does not write into this directory; it is created here so that
        // processResultFromCamera has a place for rotated copies.
        mCacheDir = new File(PathUtil.getInstance().getExternalPath(), TEMP_DIR);
        if (mCacheDir.exists() || mCacheDir.mkdirs()) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
            // Inserts an empty image row; the camera writes the photo into the returned Uri, and
            // onActivityResult resolves it to a file path.
            mCaptureUri = act.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
            // 1001 is the code onActivityResult treats as a camera result.
            act.startActivityForResult(intent, 1001);
        }
    }


    private void photoAlbum(final int count, final JSResponse jsResponse) {
        // 1002 is the code onActivityResult treats as an album result; the current selectedList
        // goes along as the preselected set.
        openPhotoAlbum(jsResponse, selectedList, count, 1002);
    }

    /**
     * Static and taking its own request code, so the multi-photo chooser can be opened for
     * whatever code the caller listens for.
     */
    public static void openPhotoAlbum(final JSResponse jsResponse, ArrayList<String> selectedList, int maxImageNum, int requestCode) {
        final IHyWebView view = jsResponse.getContextParam().hyView;
        MultiPhotoChooserActivity.openPhotoAlbum(view,
                selectedList, maxImageNum,
                requestCode, jsResponse
        );
    }


    /**
     * Builds an ImageInfo from the file's EXIF: date, latitude/longitude and altitude when
     * present, and rotation in degrees. If EXIF cannot be read, an ImageInfo with all fields unset
     * and degree 0 is returned.
     */
    private ImageInfo getImageInfo(String path) {
        // Set orientation
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException ex) {
            LogUtil.e(TAG, "cannot read exif" + ex);
        }
        ImageInfo imageinfo = new ImageInfo();
        if (exif != null) {
            // getDateTime returns -1 when there is no usable date, so createDatetime becomes the
            // string "-1" rather than null.
            String imgDate = String.valueOf(getDateTime(exif));
            imageinfo.setCreateDatetime(imgDate);
            // Set location
            float[] latlon = new float[2];
            if (exif.getLatLong(latlon)) {
                imageinfo.setLatitude(latlon[0]);
                imageinfo.setLongitude(latlon[1]);
            }
            // getAltitude returns the default it is given when the file has no altitude, so
            // MAX_VALUE serves as the "absent" marker and altitude stays null.
            Double alt = Double.MAX_VALUE;
            alt = exif.getAltitude(alt);
            if (!alt.equals(Double.MAX_VALUE)) {
                imageinfo.setAltitude(alt);
            }

            // -1 is returned when the orientation tag is missing, which leaves degree at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                // We only recognize a subset of orientation tag values
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                    default:
                        break;
                }

            }
            imageinfo.setDegree(degree);
        }
        return imageinfo;
    }

    /**
     * Boxed fields stay null when the EXIF value is absent, and they are written to the JSON as
     * such.
     */
    class ImageInfo {
        private int degree = 0;
        private Float latitude = null;
        private Float longitude = null;
        private Double altitude = null;
        private String createDatetime = null;

        public int getDegree() {
            return degree;
        }

        public Float getLatitude() {
            return latitude;
        }

        public Float getLongitude() {
            return longitude;
        }

        public Double getAltitude() {
            return altitude;
        }

        public String getCreateDatetime() {
            return createDatetime;
        }

        public void setDegree(int degree) {
            this.degree = degree;
        }

        public void setLatitude(Float latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(Float longitude) {
            this.longitude = longitude;
        }

        public void setAltitude(Double altitude) {
            this.altitude = altitude;
        }

        public void setCreateDatetime(String createDatetime) {
            this.createDatetime = createDatetime;
        }
    }

    /**
     * Parses the EXIF date as milliseconds since the epoch in the device's default time zone,
     * adding the sub-second tag when it is numeric. Returns -1 when the tag is missing, has no
     * nonzero digit, or does not parse.
     */
    public long getDateTime(ExifInterface exif) {
        // Requires at least one digit from 1 to 9, so a date made only of zeros and separators
        // returns -1 without parsing.
        final Pattern sNonZeroTimePattern = Pattern.compile(".*[1-9].*");
        String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (dateStr != null
                && sNonZeroTimePattern.matcher(dateStr).matches()) {
            ParsePosition pos = new ParsePosition(0);
            try {
                final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

                // Parsing with a ParsePosition returns null on failure instead of throwing, which
                // the next check turns into -1.
                Date datetime = sFormatter.parse(dateStr, pos);
                if (datetime == null)
                    return -1;
                long msecs = datetime.getTime();

                // get the sub-second part if available
                String subSecs = exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME);
                if (subSecs != null) {
                    try {
                        long sub = Long.valueOf(subSecs);
                        // Divides until the value is 1000 or less: "123456" goes to 12345, 1234,
                        // then 123, so 123 ms are added; "5" adds 5 ms.
                        while (sub > 1000) {
                            sub /= 10;
                        }
                        msecs += sub;
                    } catch (NumberFormatException e) {
                        // Ignored
                    }
                }
                return msecs;
            } catch (IllegalArgumentException ex) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Per-request listener for the choose flows: the constructor parses options and starts
     * chooseImage, and onActivityResult turns a camera or album result into the JSON answer, then
     * unregisters itself.
     */
    class HyPageStatusImpl extends AbstractHyPageStatus {
        private JSResponse jsRes = null;
        private boolean hasThumbnail = false;
        /**
         * Passed to ThumbnailUtil for every thumbnail; ORIGINAL_SIZE is both the default and the
         * lowest value accepted.
         */
        private int maxPixel = ThumbnailUtil.ORIGINAL_SIZE;
        /**
         * JPEG quality for thumbnails, accepted only in the range 0 to 100.
         */
        private int quality = 100;
        /**
         * When true, camera photos are rotated upright before being returned; album picks are
         * never rotated.
         */
        private boolean adjustAngle = false;

        public HyPageStatusImpl(JSResponse jsResponse) {
            jsRes = jsResponse;
            try {
                ContextParam contextParam = jsResponse.getContextParam();
                JSONObject data = contextParam.data;
                if (data.containsKey("adjustAngle")) {
                    adjustAngle = data.getBoolean("adjustAngle");
                }
                if (data.containsKey("thumbnail")) {
                    hasThumbnail = true;
                    JSONObject thumbNailObj = data.getJSONObject("thumbnail");
                    if (thumbNailObj.containsKey("maxPixel")) {
                        // parseMaxPixel results below ORIGINAL_SIZE count as invalid, end the
                        // request with 10002 and stop before chooseImage runs.
                        maxPixel = ThumbnailUtil.parseMaxPixel(thumbNailObj.getString("maxPixel"));
                        if (maxPixel < ThumbnailUtil.ORIGINAL_SIZE) {
                            jsRes.error(10002, "maxPixel 参数异常", null);
                            return;
                        }
                    }
                    if (thumbNailObj.containsKey("quality")) {
                        quality = ThumbnailUtil.parseQuality(thumbNailObj.getString("quality"));
                        if (quality < 0 || quality > 100) {
                            jsRes.error(10002, "quality 参数异常", null);
                            return;
                        }
                    }
                }
                // The prefix is stored in the web view's user data and read by getIdentify when
                // results are built: v1 always uses //imghy, otherwise resType "remote" gives
                // //imghy and any other or missing value gives hylocalresource:.
                if ("chooseImage.v1".equals(mCurrentHandleName)) {
                    jsResponse.getContextParam().hyView.getHyWebViewInfo().setUserData("hy_img_identifier:", "//imghy");
                } else {
                    if (data.containsKey("resType")) {
                        String identifier = data.getString("resType");
                        if ("local".equals(identifier)) {
                            jsResponse.getContextParam().hyView.getHyWebViewInfo().setUserData("hy_img_identifier:", "hylocalresource:");
                        } else if ("remote".equals(identifier)) {
                            jsResponse.getContextParam().hyView.getHyWebViewInfo().setUserData("hy_img_identifier:", "//imghy");
                        } else {
                            jsResponse.getContextParam().hyView.getHyWebViewInfo().setUserData("hy_img_identifier:", "hylocalresource:");
                        }
                    } else {
                        //缺省 使用 hylocalresource
                        jsResponse.getContextParam().hyView.getHyWebViewInfo().setUserData("hy_img_identifier:", "hylocalresource:");
                    }
                }
            } catch (Exception e) {
                // Any parse failure answers 10002 and returns, so no picker is opened and the
                // listener is never registered.
                e.printStackTrace();
                jsRes.error(10002, "参数异常", null);
                return;
            }
            chooseImage(jsResponse, jsResponse.getContextParam(), this);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode == 1001) {
                if (resultCode == Activity.RESULT_OK) {
                    if (mCaptureUri != null) {
                        String path = UriUtil.getPath(mCaptureUri);
                        if (path == null) {
                            jsRes.error(20503,
                                    "相机拍照返回失败", null);
                            return;
                        }
                        // If rotation throws, the exception is only printed and the unrotated path
                        // is returned.
                        if (adjustAngle) {
                            try {
                                path = processResultFromCamera(path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (context != null) {
                            // Makes the new photo or its rotated copy known to the media library
                            // as JPEG.
                            new MediaScannerClient(context, path, "image/jpeg");
                        }
                        // Appended to the preselected ids, so the answer lists the earlier
                        // localIds followed by the new photo.
                        selectedList.add(path);
                        try {
                            JSONObject json;
                            if ("chooseImage.v1".equals(mCurrentHandleName)) {
                                json = getImgPathAndAngleJSON(jsRes, selectedList, hasThumbnail, maxPixel, quality);
                            } else {
                                json = getImgPathJSON(jsRes, selectedList, hasThumbnail, maxPixel, quality);
                            }
                            jsRes.success(json);
                        } catch (JSONException e) {
                            jsRes.error(20503,
                                    "相机拍照返回失败", null);
                            LogUtil.e(e);
                        }
                    } else {
                        jsRes.error(20503,
                                "相机拍照失败！", null);
                    }
                } else {
                    jsRes.error(20501, "用户取消！", null);
                    try {
                        // Removes the MediaStore row inserted in startCamera, since no photo was
                        // written to it. If mCaptureUri is null, the exception is caught here.
                        jsRes.getContextParam().hyView.getContext().getContentResolver().delete(mCaptureUri, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every camera outcome, success or failure, so each request unregisters
                // its listener exactly once here.
                handler.post(new Runnable() {
                    public void run() {
                        jsRes.getContextParam().hyView.removePageStatus(HyPageStatusImpl.this);
                    }
                });
            } else if (requestCode == 1002) {
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns its full selection in this extra; a missing or empty
                    // list is reported as 20512.
                    final ArrayList<String> selectedImgList = intent.getStringArrayListExtra("selectedList");
                    if (selectedImgList != null && selectedImgList.size() > 0) {
                        try {
                            JSONObject json;
                            if ("chooseImage.v1".equals(mCurrentHandleName)) {
                                json = getImgPathAndAngleJSON(jsRes, selectedImgList, hasThumbnail, maxPixel, quality);
                            } else {
                                json = getImgPathJSON(jsRes, selectedImgList, hasThumbnail, maxPixel, quality);
                            }
                            jsRes.success(json);
                        } catch (final JSONException e) {
                            jsRes.error(20512,
                                    "选择相册图片失败！", null);
                            LogUtil.e(e);
                        }
                    } else {
                        jsRes.error(20512,
                                "选择相册图片失败！", null);
                    }
                } else {
                    jsRes.error(20501, "用户取消！", null);
                }
                // Unregisters after every album outcome, as for the camera branch.
                handler.post(new Runnable() {
                    public void run() {
                        jsRes.getContextParam().hyView.removePageStatus(HyPageStatusImpl.this);
                    }
                });
            }
        }

        /**
         * Produces {"localIds": [...]} plus, when thumbnails were asked for, "thumbnails" with one
         * entry per path in the same order; every entry starts with the stored prefix.
         */
        private JSONObject getImgPathJSON(JSResponse jsRes, List<String> paths, boolean hasThumbnail, int maxPixel, int quality) {
            String identify = getIdentify(jsRes);
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            JSONArray thumbNailArray = null;
            if (hasThumbnail) {
                thumbNailArray = new JSONArray();
            }
            for (String pathUrl : paths) {
                array.add(identify + pathUrl);
                if (hasThumbnail) {
                    isThumbnailFile = true;
                    // Generates or looks up the scaled thumbnail file for this image using the
                    // request's maxPixel and quality.
                    String path = ThumbnailUtil.getThumbnailImagePath(PhotoPlugin.this.context, pathUrl, maxPixel, quality);
                    thumbNailArray.add(identify + path);
                }
            }
            json.put("localIds", array);
            if (hasThumbnail) {
                json.put("thumbnails", thumbNailArray);
            }
            return json;
        }

        /**
         * Produces {"localImgs": [...]} where each entry has the prefixed id, the rotation angle
         * and an exif object with location, altitude, date and angle; thumbnails carry the same
         * angle as their source image.
         */
        private JSONObject getImgPathAndAngleJSON(JSResponse jsRes, List<String> paths, boolean hasThumbnail, int maxPixel, int quality) {
            String identify = getIdentify(jsRes);
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            JSONArray thumbNailArray = null;
            if (hasThumbnail) {
                thumbNailArray = new JSONArray();
            }
            for (String pathUrl : paths) {
                ImageInfo info = getImageInfo(pathUrl);
                JSONObject localJson = new JSONObject();
                JSONObject exif = new JSONObject();
                localJson.put("id", identify + pathUrl);
                localJson.put("angle", info.getDegree());
                exif.put("longitude", info.getLongitude());
                exif.put("latitude", info.getLatitude());
                exif.put("altitude", info.getAltitude());
                exif.put("createDatetime", info.getCreateDatetime());
                exif.put("angle", info.getDegree());
                localJson.put("exif", exif);
                array.add(localJson);
                if (hasThumbnail) {
                    isThumbnailFile = true;
                    String path = ThumbnailUtil.getThumbnailImagePath(PhotoPlugin.this.context, pathUrl, maxPixel, quality);
                    JSONObject thumbnailJson = new JSONObject();
                    thumbnailJson.put("id", identify + path);
                    thumbnailJson.put("angle", info.getDegree());
                    thumbNailArray.add(thumbnailJson);
                }
            }
            json.put("localImgs", array);
            if (hasThumbnail) {
                json.put("thumbnails", thumbNailArray);
            }
            return json;
        }

        /**
         * Maps the quality names to 100, 90, 70 and 50; an empty or unrecognised name gives 100.
         */
        private int parseQuality(String quality) {
            int qualityRate = 100;
            if (!TextUtils.isEmpty(quality)) {
                if (quality.equals("original")) {
                    qualityRate = 100;
                } else if (quality.equals("high")) {
                    qualityRate = 90;
                } else if (quality.equals("middle")) {
                    qualityRate = 70;
                } else if (quality.equals("low")) {
                    qualityRate = 50;
                }
            }
            return qualityRate;
        }

    }

    /**
     * Returns the prefix the HyPageStatusImpl constructor stored in the web view's user data for
     * this request.
     */
    private String getIdentify(JSResponse jsRes) {
        return jsRes.getContextParam().hyView.getHyWebViewInfo().getUserData("hy_img_identifier:");
    }

    /**
     * Reads the EXIF orientation and, if it is nonzero, decodes the image, rotates it and saves a
     * JPEG copy in mCacheDir, returning that copy's path. A failed EXIF read leaves rotate at 0,
     * and the original path is returned unchanged.
     */
    private String processResultFromCamera(String path) throws Exception {
        //检测是否需要旋转图片
        int rotate = 0;
        ExifHelper exifHelper = new ExifHelper();
        try {
            exifHelper.createInFile(path);
            exifHelper.readExifData();
            rotate = exifHelper.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (rotate != 0) {
            Bitmap rotated = getRotatedBitmap(rotate, BitmapFactory.decodeFile(path), exifHelper);
            // The millisecond timestamp keeps names distinct between captures; an existing file
            // with the same name is deleted first.
            File rotatedFile = new File(mCacheDir, System.currentTimeMillis() + "_rotation.jpg");
            if (rotatedFile.exists()) {
                rotatedFile.delete();
            }
            rotatedFile.createNewFile();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(rotatedFile);
                // The rotated copy is re-encoded as JPEG at quality 95.
                rotated.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
            path = rotatedFile.getAbsolutePath();
        }
        return path;
    }

    /**
     * Rotates the bitmap by the given degrees, pivoting on its centre except for 180. The EXIF
     * orientation is reset only when createBitmap succeeds; on OutOfMemoryError the original
     * bitmap is returned unrotated.
     */
    private Bitmap getRotatedBitmap(int rotate, Bitmap bitmap, ExifHelper exif) {
        Matrix matrix = new Matrix();
        if (rotate == 180) {
            matrix.setRotate(rotate);
        } else {
            matrix.setRotate(rotate, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);
        }
        try {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            exif.resetOrientation();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return bitmap;
    }
}
