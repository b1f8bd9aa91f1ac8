package com.lantalio.hy.plugin.photo.activity;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

/**
 * 图片预览分页：每个url一页，本地路径或http地址
 */
public class ImgPreviewAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<String> mUrls;

    public ImgPreviewAdapter(Context context, List<String> urls) {
        mContext = context;
        mUrls = urls;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is the view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView imageView = new SimpleDraweeView(mContext);
        // FIT_CENTER shows the whole image scaled to fit, without cropping.
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        String url = mUrls.get(position);
        Uri uri = url.startsWith("http://") || url.startsWith("https://")
                ? Uri.parse(url) : Uri.fromFile(new File(url));
        imageView.setImageURI(uri);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view lets the pager release pages it no longer keeps.
        container.removeView((View) object);
    }
}
