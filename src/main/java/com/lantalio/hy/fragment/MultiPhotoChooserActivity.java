/*
 * Runs a full-screen picker that lists images from the device's media store in a four-column grid
 * and returns the chosen file paths to the caller. openPhotoAlbum is the entry point from a web
 * view and first makes sure read permission for storage is granted. If it is missing, a one-shot
 * page status waits for the permission result. startPhotoAlbum then launches this activity for a
 * result, passing the earlier selection and the limit as extras. onCreate reads those extras,
 * queries image paths and hands them to MultiImgChooseAdapter, which calls onCountChange to update
 * the confirm button. On confirm, the adapter's selection goes into the result under the same
 * "selectedList" key.
 */
package com.lantalio.hy.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.base.R;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.platform.HyBaseActivity;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.util.DensityUtils;
import com.lantalio.hy.util.PermissionUtil;
import com.lantalio.hy.util.TypefacesFactory;
import com.lantalio.tools.ImmersiveStatusBarUtils;

import java.io.File;
import java.util.ArrayList;

public class MultiPhotoChooserActivity extends HyBaseActivity implements
        View.OnClickListener, MultiImgChooseAdapter.ImageCountChangeListener {

    private MultiImgChooseAdapter mAdapter;
    private GridView gridview;
    private View empty;
    private Button sureBtn;
    private ArrayList<String> selectedList;
    private TextView backBtn;
    private ArrayList<String> imageUrls;
    private int maxImageNum = 9;

    public static void openPhotoAlbum(IHyWebView qWebView, ArrayList<String> selectedList,
                                      int maxImageNum, final int requestCodes, final JSResponse jsResponse) {
        // Without a web view there is no activity to launch from, so nothing happens and
        // jsResponse is not called.
        if (qWebView == null) {
            return;
        }
        final Activity activityCall = (Activity) qWebView.getContext();
        if (!PermissionUtil.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) { //先检查权限
            //检查帮助框
            if (ActivityCompat.shouldShowRequestPermissionRationale(activityCall, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(activityCall, "读取相册需要读取SD卡的权限", Toast.LENGTH_LONG).show();
            }
            //申请权限
            ActivityCompat.requestPermissions(activityCall, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE);
            // The permission result is delivered to the page, so a page status listener waits for
            // it. It reacts only to PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE and removes itself
            // after handling that code, whether access was granted or denied.
            qWebView.addHyPageStatus(new AbstractHyPageStatus() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE) {
                        // An empty grantResults array counts as a denial; on denial the JS caller
                        // gets error 10006.
                        if ((grantResults.length > 0)
                                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                            startPhotoAlbum(qWebView, selectedList, maxImageNum, requestCodes);
                        } else {
                            Toast.makeText(activityCall, "请您开启读取SD卡的权限，否则无法查看相册。", Toast.LENGTH_LONG).show();
                            if (jsResponse != null) {
                                jsResponse.error(10006, "请您开启读取SD卡的权限，否则无法查看相册", null);
                            }
                        }
                        qWebView.removePageStatus(this);
                    }
                }
            });
        } else {
            startPhotoAlbum(qWebView, selectedList, maxImageNum, requestCodes);
        }
    }

    /**
     * Request code for the storage permission prompt, matched in the page status callback; it is
     * separate from requestCodes, which is used for the activity result.
     */
    private static final int PERMISSION_REQUEST_CODE_EXTERNAL_STORAGE = 220;
    private static void startPhotoAlbum(IHyWebView qWebView, ArrayList<String> selectedList, int max, int requestCode) {
        Bundle bundle = new Bundle();
        // onCreate reads both keys back.
        bundle.putStringArrayList("selectedList", selectedList);
        bundle.putInt("maxImageNum", max);
        if (qWebView != null) {
            // The web view's context is cast to Activity, so the result returns to that activity
            // under the caller's requestCode.
            Intent intent = new Intent(qWebView.getContext(), MultiPhotoChooserActivity.class);
            intent.putExtras(bundle);
            ((Activity) qWebView.getContext()).startActivityForResult(intent, requestCode);
        }
    }

    //============ activity method =====================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pub_hy_multi_photo_chooser_page);
        ImmersiveStatusBarUtils.setStatusBarBgColorAndOffset(this, getResources().getColor(R.color.pub_hy_titlebar_background_color));
        gridview = (GridView) findViewById(R.id.atom_browser_gridview);
        sureBtn = (Button) findViewById(R.id.atom_browser_btn_sure);
        empty = findViewById(android.R.id.empty);
        backBtn = (TextView) findViewById(R.id.atom_browser_btnBack);
        backBtn.setTypeface(TypefacesFactory.getHyTtf(this));
        // A glyph drawn from the Hy typeface set just above.
        backBtn.setText("\uf07d");
        backBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
        Bundle myBundle = getIntent().getExtras();
        // Missing extras are treated as an empty bundle, which gives no preselection and the
        // default limit of 9.
        if (myBundle == null) {
            myBundle = new Bundle();
        }
        selectedList = myBundle.getStringArrayList("selectedList");
        int defNum = selectedList == null ? 0 : selectedList.size();
        maxImageNum = myBundle.getInt("maxImageNum", 9);
        backBtn.setOnClickListener(this);
        sureBtn.setOnClickListener(this);
        // Sets the confirm label for the preselected count before any tap; this needs sureBtn,
        // found above.
        onCountChange(defNum);
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        imageUrls = new ArrayList<String>();
        // Sorted by DATE_TAKEN descending, so the newest images come first in the grid.
        getImageUrls(columns, MediaStore.Images.ImageColumns.DATE_TAKEN);

        // Width of one of four columns separated by three 2 dp gaps. For example, at 1080 px wide
        // with no padding and 2 dp = 6 px: (1080 - 18) / 4 = 265 px after integer division. The
        // adapter uses the same value for its square cells.
        int columnWidth = (getResources().getDisplayMetrics().widthPixels - gridview.getPaddingLeft() - gridview.getPaddingRight() - DensityUtils.dip2px(ProjectManager.getInstance().getContext(), 2) * 3) / 4;
        gridview.setColumnWidth(columnWidth);
        gridview.setEmptyView(empty);
        mAdapter = new MultiImgChooseAdapter(this, imageUrls, columnWidth, selectedList, maxImageNum, this);
        gridview.setAdapter(mAdapter);
        gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void getImageUrls(String[] columns, String orderBy) {
        Cursor imagecursor = managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns,
                null, null, orderBy + " DESC");
        // Read data from cursor
        if (imagecursor != null) {
            // Each row is read in its own try, so a failure on one row is printed and the loop
            // moves on to the next.
            for (int i = 0; i < imagecursor.getCount(); i++) {
                try {
                    imagecursor.moveToPosition(i);
                    int dataColumnIndex = imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    String imagePath = imagecursor.getString(dataColumnIndex);
                    if (!TextUtils.isEmpty(imagePath)) {
                        File file = new File(imagePath);
                        // Keeps only existing regular files whose ending is .jpg, .jpeg or .png in
                        // all lowercase or all uppercase; a mixed-case ending such as .Jpg is
                        // skipped.
                        if (file.exists()
                                && file.isFile()
                                && (imagePath.endsWith(".jpg")
                                || imagePath.endsWith(".JPG")
                                || imagePath.endsWith(".jpeg")
                                || imagePath.endsWith(".JPEG")
                                || imagePath.endsWith(".png") || imagePath
                                .endsWith(".PNG"))) {
                            imageUrls.add(imagePath);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.equals(sureBtn)) {
                // The adapter's list holds the final selection; it is null when no list was passed
                // in and nothing was picked.
                selectedList = mAdapter.getSelectedList();
                Bundle myBundle = new Bundle();
                myBundle.putStringArrayList("selectedList", selectedList);
                Intent intent = new Intent();
                if (myBundle != null) {
                    intent.putExtras(myBundle);
                }
                setResult(RESULT_OK, intent);
                this.finish();
            } else {
                // Any other clicked view, such as the back button, finishes without setResult, so
                // the caller receives RESULT_CANCELED.
                this.finish();
            }
        }
    }

    @Override
    public void onCountChange(int nowCount) {
        String sureStr = getString(R.string.pub_hy_sure);
        if (nowCount > 0) {
            // With 3 selected, the label becomes the pub_hy_sure text followed by "(3)"; with 0 it
            // stays the plain text.
            sureStr = String.format(sureStr + "(%s)", nowCount);
        }
        sureBtn.setText(sureStr);
        // The selected state is true only while at least one image is chosen.
        sureBtn.setSelected(nowCount > 0);
    }
}
