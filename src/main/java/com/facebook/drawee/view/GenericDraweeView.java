/*
 * A Drawee view whose wrap-content size follows the image it shows, falling back to the
 * placeholder's intrinsic size until an image size is known. setHierarchy records the placeholder
 * size, while setController's listener and the deprecated setImage methods record the image size
 * into drawableSize and, in the listener's case, trigger a new layout. onMeasure reads
 * drawableSize, or placeHolderSize when the image has no positive width and height, rewrites
 * mMeasureSpec and passes it to the superclass. getShowWidth and getShowHeight report the same
 * chosen size, or -1 when neither is positive.
 */
package com.facebook.drawee.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ArrayDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import javax.annotation.Nullable;

/**
 * A DraweeView that uses a GenericDraweeHierarchy.
 *
 * <p> When its layout params wrap content, it sizes itself from the displayed image,
 * or from the placeholder while no image is set.
 */
public class GenericDraweeView extends DraweeView<GenericDraweeHierarchy> {

  /**
   * Zero or less means no ratio; onMeasure applies it only when it is positive and at most one
   * dimension wraps content.
   */
  private float mAspectRatio = 0f;
  /**
   * Reused on every measure pass, so it holds the last specs only until the next call to
   * onMeasure.
   */
  private final AspectRatioMeasure.Spec mMeasureSpec = new AspectRatioMeasure.Spec();
  /**
   * Width and height of the last image set; null before any image, after a failed load, or when
   * the final image has no info.
   */
  private int[] drawableSize;
  /**
   * Intrinsic size of the placeholder, each dimension clamped to at least 0 because drawables
   * report -1 when they have no intrinsic size.
   */
  private int[] placeHolderSize;

  public GenericDraweeView(Context context) {
    super(context);
    inflateHierarchy(context, null);
  }

  public GenericDraweeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateHierarchy(context, attrs);
  }

  public GenericDraweeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    inflateHierarchy(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public GenericDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    inflateHierarchy(context, attrs);
  }

  public GenericDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
    super(context);
    setHierarchy(hierarchy);
  }

  /**
   * The aspect ratio is applied before the hierarchy, so the view never measures the new hierarchy
   * with a stale ratio.
   */
  protected void inflateHierarchy(Context context, @Nullable AttributeSet attrs) {
    GenericDraweeHierarchyBuilder builder =
        GenericDraweeHierarchyInflater.inflateBuilder(context, attrs);
    setAspectRatio(builder.getDesiredAspectRatio());
    setHierarchy(builder.build());
  }

  public void setAspectRatio(float aspectRatio) {
    // An unchanged value skips requestLayout, so repeated calls with the same ratio cost no layout
    // pass.
    if (aspectRatio != mAspectRatio) {
      mAspectRatio = aspectRatio;
      requestLayout();
    }
  }

  public float getAspectRatio() {
    return mAspectRatio;
  }
  
  @Override
  public void setHierarchy(GenericDraweeHierarchy hierarchy) {
	  // Assumes the top-level drawable's current drawable is an ArrayDrawable; any other type
	  // throws ClassCastException from the cast.
	  placeHolderSize = new int[2];
	  // The placeholder layer (index 1 of the fade drawable) alone; 0 when the hierarchy has none.
	  Drawable placeHolder = ((ArrayDrawable) hierarchy.getTopLevelDrawable().getCurrent()).getDrawable(1);
	  placeHolderSize[0] = placeHolder == null ? 0 : Math.max(0, placeHolder.getIntrinsicWidth());
	  placeHolderSize[1] = placeHolder == null ? 0 : Math.max(0, placeHolder.getIntrinsicHeight());
	  
	  // The placeholder size is stored before the superclass installs the hierarchy, so a measure
	  // that follows already sees it.
	  super.setHierarchy(hierarchy);
  }
  
  /**
   * 获得当前真实显示图片的宽度
   * @return
   */
  public int getShowWidth(){
	  // The image wins only when both of its dimensions are positive; for example, an image of
	  // 0x300 with a 120x80 placeholder gives 120.
	  int width = -1;
	  if(null != drawableSize && drawableSize[0] > 0 && drawableSize[1] > 0){
		  width = drawableSize[0];
	  }else if(null != placeHolderSize && placeHolderSize[0] > 0 && placeHolderSize[1] > 0){
		  width = placeHolderSize[0];
	  }
	  
	  return width;
  }
  
  /**
   * 获得当前真实显示图片的高度
   * @return
   */
  public int getShowHeight(){
	  int height = -1;
	  if(null != drawableSize && drawableSize[0] > 0 && drawableSize[1] > 0){
		  height = drawableSize[1];
	  }else if(null != placeHolderSize && placeHolderSize[0] > 0 && placeHolderSize[1] > 0){
		  height = placeHolderSize[1];
	  }
	  
	  return height;
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // If both width and height have exact measure specs, we know
    // that these will be the final dimensions.
    int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    // With both dimensions fixed by the parent there is nothing to derive from the image.
    if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
      // the super implementation will do as well
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    
    ViewGroup.LayoutParams layoutParams = getLayoutParams();
    if (layoutParams == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    // A layout width of 0 is handled like WRAP_CONTENT.
    boolean isWidthWarpcontent = layoutParams.width == 0 || layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT;
    boolean isHeightWarpcontent = layoutParams.height == 0 || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT;
    mMeasureSpec.width = widthMeasureSpec;
    mMeasureSpec.height = heightMeasureSpec;
    
    // Measurements will be performed onto the measure spec.
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    int imagewidth = 0;
    int imageheight = 0;
    
    // Unlike getShowWidth, the placeholder is used here even when its size is 0, which makes the
    // wrapped dimension depend on padding alone.
    if(null != drawableSize && drawableSize[0] > 0 && drawableSize[1] > 0){
    	imagewidth = drawableSize[0];
    	imageheight = drawableSize[1];
    }else if(null != placeHolderSize){
    	imagewidth = placeHolderSize[0];
    	imageheight = placeHolderSize[1];
    }
    
    // Each dimension becomes image size plus padding, clamped by resolveSize; e.g. image height
    // 200, vertical padding 20 and an AT_MOST 150 spec give 150, stored as EXACTLY.
    if(isWidthWarpcontent && isHeightWarpcontent){
    	int childHeight = imageheight + verticalPadding;
    	int specHeight = mMeasureSpec.height;
    	int resolveHeight = MeasureSpec.EXACTLY;
        int adjustHeight = View.resolveSize(childHeight, specHeight);

        mMeasureSpec.height = MeasureSpec.makeMeasureSpec(adjustHeight, resolveHeight);
        
        int childWidth = imagewidth + horizontalPadding;
        int specWidth = mMeasureSpec.width;
        int resolveWidth = MeasureSpec.EXACTLY;
        int adjustWidth = View.resolveSize(childWidth, specWidth);

        mMeasureSpec.width = MeasureSpec.makeMeasureSpec(adjustWidth, resolveWidth);
        getDrawable().invalidateSelf();
    }else{
        // A positive aspect ratio takes precedence over the image's proportions.
        if(mAspectRatio > 0){
        	AspectRatioMeasure.updateMeasureSpec(
                    mMeasureSpec, mAspectRatio, layoutParams, horizontalPadding, verticalPadding);
        }else if(isHeightWarpcontent){//高度自适应情况
        	int childHeight = 0;
        	// These scale types draw the image at its own height, so no proportional scaling is
        	// applied.
        	if(getScaleType() == ImageView.ScaleType.FIT_XY || getScaleType() == ImageView.ScaleType.MATRIX){
        		childHeight = imageheight + verticalPadding;
        	}else{
        		if(layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT){
            		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
	            	// Scales the image height by the spec width; e.g. a 400x300 image with a 800
	            	// spec width gives 300*800/400 = 600. Padding is not subtracted from the spec
	            	// width, and integer division truncates.
	            	int changeHeight = (imagewidth == 0) ? 0 :  (imageheight * parentWidth / imagewidth);
	            	childHeight = changeHeight + verticalPadding;
            	}else{
            		// Here layoutParams.width holds a fixed pixel size, which stands in for the
            		// width the image will be scaled to.
            		int changeHeight = (imagewidth == 0) ? 0 :  (imageheight * layoutParams.width / imagewidth);
        			childHeight = changeHeight + verticalPadding;
            	}
        	}
        	
            int specHeight = mMeasureSpec.height;
            int resolveHeight = MeasureSpec.EXACTLY;
            // resolveSize keeps the result within an AT_MOST limit and returns the spec size for
            // EXACTLY.
            int adjustHeight = View.resolveSize(childHeight, specHeight);

            mMeasureSpec.height = MeasureSpec.makeMeasureSpec(adjustHeight, resolveHeight);
        	
        }else if(isWidthWarpcontent){//宽度自适应情况
        	int childWidth = 0;
        	if(getScaleType() == ImageView.ScaleType.FIT_XY || getScaleType() == ImageView.ScaleType.MATRIX){
        		childWidth = imagewidth + horizontalPadding;
        	}else{
            	if(layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT){
            		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
	            	// Mirror of the height case: a 400x300 image with a 600 spec height gives
	            	// 400*600/300 = 800 before padding.
	            	int changeWidth = (imageheight == 0) ? 0 :  (imagewidth * parentHeight / imageheight);
	            	childWidth = changeWidth + horizontalPadding;
            	}else{
            		int changeWidth = (imageheight == 0) ? 0 :  (imagewidth * layoutParams.height / imageheight);
        			childWidth = changeWidth + horizontalPadding;
            	}
        	}
        	
            int specWidth = mMeasureSpec.width;
            int resolveWidth = MeasureSpec.EXACTLY;
            int adjustWidth = View.resolveSize(childWidth, specWidth);

            mMeasureSpec.width = MeasureSpec.makeMeasureSpec(adjustWidth, resolveWidth);
        }
    }
    
    
    // Pass on the new measure spec to the super implementation.
    super.onMeasure(mMeasureSpec.width, mMeasureSpec.height);
  }
  
  @Override
  public void setController(@Nullable DraweeController draweeController) {
	  // A new listener is built on each call and feeds drawableSize from the loaded image's info.
	  BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>(){
		  @Override
          public void onFinalImageSet(
                  String id,
                  @Nullable ImageInfo imageInfo,
                  @Nullable Animatable anim) {
			  if (null == imageInfo) {
				  drawableSize = null;
			  } else {
				  ViewGroup.LayoutParams layoutParams = getLayoutParams();
				  // Without layout params the size is not recorded, so measuring keeps using the
				  // previous size or the placeholder.
				  if(null != layoutParams){
					  drawableSize = new int[2];
					  drawableSize[0] = imageInfo.getWidth();
					  drawableSize[1] = imageInfo.getHeight();
					  
					  // forceLayout marks this view's cached measurement stale so the requested
					  // layout reruns onMeasure with the new size; postInvalidate may be called
					  // off the UI thread.
					  forceLayout();
					  requestLayout();
					  postInvalidate();
				  }
			  }
          }
		  
		  @Override
        public void onFailure(String id, Throwable throwable) {
			  super.onFailure(id, throwable);
			  // Clearing the size makes the next measure fall back to the placeholder.
			  drawableSize = null;
        }
	  };
	  // A new listener is added on every call; a controller that is not an
	  // AbstractDraweeController (or null) gets none.
	  if (draweeController instanceof AbstractDraweeController) {
		  ((AbstractDraweeController) draweeController).addControllerListener(controllerListener);
	  }
	  
	  super.setController(draweeController);    
  }
  
  @Override
  @Deprecated
  public void setImageDrawable(Drawable drawable) {
	  // A null drawable leaves drawableSize as it was.
	  super.setImageDrawable(drawable);
	  
	  if(null != drawable){
		  drawableSize = new int[2];
		  // A drawable without an intrinsic size reports -1 here, which fails the both-positive
		  // check, so the placeholder size is used instead.
		  drawableSize[0] = drawable.getIntrinsicWidth();
		  drawableSize[1] = drawable.getIntrinsicHeight();
	  }
  }
  
  @Override
  @Deprecated
  public void setImageBitmap(Bitmap bm) {
	  super.setImageBitmap(bm);
	  
	  // Unlike a drawable, a bitmap always has a concrete pixel size to record.
	  if(null != bm){
		  drawableSize = new int[2];
		  drawableSize[0] = bm.getWidth();
		  drawableSize[1] = bm.getHeight();
	  }
  }
  
  @Override
  @Deprecated
  public void setImageResource(int resId) {
	  // Size is recorded before setImageDrawable drops the controller.
	  Drawable d = getResources().getDrawable(resId);
	  if(null != d){
		  drawableSize = new int[2];
		  drawableSize[0] = d.getIntrinsicWidth();
		  drawableSize[1] = d.getIntrinsicHeight();
	  }
	  
	  super.setImageDrawable(d);
  }
}
