/*
 * Turns a list of image file paths into grid cells, each showing a square thumbnail and a
 * checkbox, and tracks which paths are chosen up to a limit. newView sizes each cell and sends
 * both cell and checkbox taps to the adapter's onClick. bindView loads the thumbnail through
 * Fresco and tags the checkbox with its path. onClick toggles the selection and reports count
 * changes to the listener. The selected list passed in is the same object changed here, and
 * getSelectedList returns it, or the list created on the first pick if none was given.
 */
package com.lantalio.hy.fragment;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lantalio.hy.base.R;

import java.util.ArrayList;

public class MultiImgChooseAdapter extends QSimpleAdapter<String>implements View.OnClickListener {

    private final int width;
    private final ImageCountChangeListener mCountChangeListener;
    public ArrayList<String> photos;
    private ArrayList<String> selectedList;
    /**
     * Default cap; the constructor argument always replaces it.
     */
    private int maxImageNum=9;

    public MultiImgChooseAdapter(Context context, ArrayList<String> photos, int width, ArrayList<String> selectedList, int maxImageNum, ImageCountChangeListener countChangeListener) {
        super(context, photos);
        this.photos = photos;
        this.width = width;
        this.selectedList = selectedList;
        this.mCountChangeListener=countChangeListener;
        this.maxImageNum=maxImageNum;
    }


    @Override
    protected View newView(Context context, ViewGroup parent) {
        View view=inflate(R.layout.pub_hy_item_multi_photo,parent);
        View ckb=setIdToTag(view,R.id.atom_browser_checkBox1);
        View imageView=setIdToTag(view,R.id.atom_browser_imageView);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width,width));
        view.setOnClickListener(this);
        // The checkbox gets its own listener so a tap on it goes through the same selection logic
        // as a tap on the cell.
        ckb.setOnClickListener(emptyListener);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, String path, int position) {
        SimpleDraweeView draweeView=(SimpleDraweeView)getViewFromTag(view,R.id.atom_browser_imageView);
        CheckBox checkBox= (CheckBox) getViewFromTag(view,R.id.atom_browser_checkBox1);
        // The checked state is set on every bind from the shared selection, because a recycled
        // view may still show a previous item's state.
        checkBox.setChecked(selectedList!=null&&selectedList.contains(path));

        // Decoding at width by width keeps memory to cell size rather than full image size; the
        // path is turned into a file URI.
        ImageRequest request=ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://"+path))
                .setResizeOptions(new ResizeOptions(width,width))
                .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request)
                .build();
        draweeView.setLayoutParams(new FrameLayout.LayoutParams(width,width));
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(300)
                .setPlaceholderImage(context.getResources().getDrawable(
                        R.drawable.pub_hy_placeholder_click))
                .build();
        draweeView.setHierarchy(hierarchy);
        draweeView.setController(controller);
        // onClick reads this tag to know which path the cell shows.
        checkBox.setTag(path);
    }

    final View.OnClickListener emptyListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox view=(CheckBox)v;
            // A CheckBox flips its own state before calling its click listener, so the state is
            // flipped back here. The parent's click then lets onClick decide, which keeps the
            // maxImageNum limit in force.
            view.setChecked(!view.isChecked());
            ((View)v.getParent()).performClick();
        }
    };

    @Override
    public void onClick(View v) {
        CheckBox checkBox= (CheckBox) getViewFromTag(v,R.id.atom_browser_checkBox1);
        String path= (String) checkBox.getTag();
        // Count before the change, compared later with nowNum to decide whether to notify. For
        // example, with maxImageNum 9 and 9 already chosen, tapping an unchecked cell only shows a
        // toast. The count stays 9, so no callback fires.
        int defNum=selectedList==null?0:selectedList.size();
        if(checkBox.isChecked()){
            checkBox.setChecked(false);
            selectedList.remove(path);
        }else{
            if(defNum<maxImageNum){
                checkBox.setChecked(true);
                // The list is created only when nothing was passed in, so getSelectedList can
                // return null until the first pick.
                if(selectedList==null){
                    selectedList=new ArrayList<String>();
                }
                selectedList.add(path);
            }else{
                Toast.makeText(mContext,"最多只能选择"+maxImageNum+"张图片",Toast.LENGTH_SHORT).show();
            }
        }
        int nowNum=selectedList==null?0:selectedList.size();
        if(mCountChangeListener!=null&&defNum!=nowNum){
            mCountChangeListener.onCountChange(nowNum);
        }
    }

    public ArrayList<String> getSelectedList() {
        return selectedList;
    }

    public interface ImageCountChangeListener {
        void onCountChange(int nowCount);
    }
}
