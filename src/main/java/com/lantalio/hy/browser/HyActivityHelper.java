/*
 * Keeps a stack of HyView pages for one HyWebBaseActivity, with the last list element as the
 * visible page. Each push or pop is mirrored into the activity item's web-view info. At most the
 * top two pages stay attached to the FrameLayout: add detaches the third from the top, and back,
 * close and backTo re-attach the page that becomes second from the top. A leaving page plays its
 * exit animation and is removed and destroyed when it ends, or at once if showing the new top
 * throws. The Handler field binds to the constructing thread's Looper.
 */
package com.lantalio.hy.browser;

import android.os.Handler;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.view.HyView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.util.LogUtil;

import java.util.LinkedList;

/**
 * 管理HyView页面栈,增加了一些动画特效
 */
public class HyActivityHelper {

    /**
     * Index 0 is the oldest page and the last element is the one on screen.
     */
    private LinkedList<HyView> list = new LinkedList<HyView>();

    private FrameLayout layout = null;

    private HyWebBaseActivity activity = null;

    /**
     * Affects only the open animation in add; back and backTo play exit animations regardless.
     */
    private boolean animationEnable = true;

    /**
     * Defers removal and destruction of a leaving page until after onAnimationEnd has returned.
     */
    private Handler handler = new Handler();

    public HyActivityHelper(FrameLayout layout, HyWebBaseActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    /**
     * The new page is attached and registered first, and the old top gets onBeforeHide and onHide
     * before the push. The new page itself gets no onBeforeShow or onShow calls here.
     */
    public void add(HyView hyView) {
        layout.addView(hyView);
        addWebViewInfo(hyView.getWebViewInfo());
        if (list.size() == 0) {
            list.add(hyView);
        } else {
            LogUtil.i("TEST", toString());
            if (list.size() != 0) {
                notifyBeforeHide();
                notifyHide();
            }
            list.add(hyView);

            int size = list.size();
            // With stack A,B, adding C makes the size 3, so A (at index 0) is detached from the
            // layout but stays in the list.
            if (size > 2) {
                HyView removeHyView = list.get(size - 3);
                layout.removeView(removeHyView);
            }
            LogUtil.i("TEST", toString());
        }
        // If the animation fails, the error is printed and the page stays added.
        if (animationEnable) {
            try {
                openAnimation(hyView);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void setAnimationable(boolean enable) {
        animationEnable = enable;
    }

    /**
     * 回退
     */
    public boolean back() {
    	
    	// Media is paused on the top page before any size check. On an empty stack peekLast gives
    	// null, closeVoice ignores it, and the method returns false.
    	HyView last = list.peekLast();
		closeVoice(last);
		
        boolean result = false;
        LogUtil.i("TEST", toString());
        int size = list.size();
        // With stack A,B,C, A is re-attached at index 0, behind the others, so that B and A are
        // attached once C leaves.
        if (size > 2) {
            HyView hyView = list.get(size - 3);
            layout.addView(hyView, 0);
        }
        // Only onHide, not onBeforeHide, is sent to the leaving page. The new top then gets focus
        // and onBeforeShow/onShow before the old top animates out.
        if (size > 1) {
            notifyHide();
            HyView mHyView = null;
            mHyView = list.pollLast();
            removeWebViewInfo(mHyView.getWebViewInfo());
            HyView currentHyView = list.peekLast();
            
            requestFocus(currentHyView);
            try {
                currentHyView.onBeforeShow();
                currentHyView.onShow();
                LogUtil.i("OnShow", "OnShow-->" + currentHyView.getName());
                exitAnimation(mHyView);
            } catch (Throwable e) {
                e.printStackTrace();
                removeAndDestroy(mHyView);
            }            
            
            LogUtil.i("TEST", toString());
            result = true;
        } else if (size == 1) {
            HyView mHyView = list.peekLast();
            removeWebViewInfo(mHyView.getWebViewInfo());
            result = false;
        }
        return result;
    }

    /**
     * 关闭指定名称的页面，当前页面不关闭
     */
    public boolean close(String name) {
        // An unknown name counts as success, and so does a removed page; false means only that the
        // current page was named.
        boolean result = true;
        int index = indexWebView(name);
        if (index == -1) {
            result = true;
        } else {
            HyView hyView = list.get(index);
            int size = list.size();
            if (getCurrentHyView() == hyView) {
                result = false;
            } else if (size < 2) {
                removeWebViewInfo(hyView.getWebViewInfo());
                activity.finish();
                activity.overridePendingTransition(0, 0);
                result = true;
            } else {
                // With stack A,B,C,D, closing C (index 2 > 1) re-attaches B at the back so two
                // pages remain attached. Closing A needs nothing, since A is already detached. The
                // page goes without animation or lifecycle calls.
                if (size > 2 && index > (size - 3)) {
                    layout.addView(list.get(size - 3), 0);
                }
                list.remove(hyView);
                removeWebViewInfo(hyView.getWebViewInfo());
                removeAndDestroy(hyView);
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Builds a script that calls pause() on every audio and video element, with any page error
     * swallowed inside it. It runs through a javascript: URL on the page's loading web view and
     * does nothing if either the view or that web view is null.
     */
    private void closeVoice(HyView hyView){
		String audioTag = "audio";
		String videoTag = "video";
		String fun = "pause()";
		String jsCode = new StringBuilder().append("(function(){").append("try{ ").append("var audios = document.getElementsByTagName(")
				.append("'").append(audioTag).append("'").append("); ")
				.append("var videos = document.getElementsByTagName(").append("'").append(videoTag).append("'").append(");")
						.append("for(var i=0;i<audios.length;i++){audios[i].")
						.append(fun).append(";}")
						.append("for(var i=0;i<videos.length;i++){videos[i].")
						.append(fun).append(";}").append("}catch(err){} ")
						.append("})()").toString();
		if(hyView!=null && hyView.getHyLoadingView()!=null){
			hyView.getHyLoadingView().loadUrl("javascript: "+jsCode);
		}
	}
    
    private void requestFocus(HyView hyView){
    	if (hyView != null) {
            hyView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * 回退到指定名称的页面
     */
    public void backTo(String name) {
        // 当前webview不需要回退
        boolean isCurrentWebView = isCurrentWebView(name);
        if (isCurrentWebView) {
            return;
        } else {
            // 索引到对应的webview
            int index = indexWebView(name);
            LogUtil.i("TEST", toString());
            if (index == -1) {
                return;
            } else {
                if (list.size() > 1) {
                    notifyHide();
                }
                HyView mHyView = list.get(index);
                ViewParent viewParent = mHyView.getParent();
                // The target may have been detached by add when it was more than one below the
                // top, so it is re-attached behind the others.
                if (viewParent == null) {
                    layout.addView(mHyView, 0);
                }
                // 恢复前面的view
                if (index != 0) {
                    layout.addView(list.get(index - 1), 0);
                }
                // 移除多余的view
                int size = list.size();
                // Always removes at index + 1 because the list shifts left after each removal. For
                // A,B,C,D with backTo A, the loop removes B then C at once without animation,
                // leaving A,D.
                for (int i = index + 1; i < size - 1; i++) {
                    HyView hyView = list.remove(index + 1);
                    removeWebViewInfo(hyView.getWebViewInfo());
                    removeAndDestroy(hyView);
                    LogUtil.i("TEST", "HyView Name=" + hyView.getName());
                }                
                // The old top, which is now just above the target, is unregistered and animated
                // out, as in back.
                HyView hyView = list.remove(index + 1);
                removeWebViewInfo(hyView.getWebViewInfo());
                requestFocus(mHyView);
                try {
                    mHyView.onBeforeShow();
                    mHyView.onShow();
                    LogUtil.i("OnShow", "OnShow-->" + mHyView.getName());
                    exitAnimation(hyView);
                } catch (Throwable e) {
                    e.printStackTrace();
                    removeAndDestroy(hyView);
                } 
                LogUtil.i("TEST", toString());
            }
        }
    }

    public HyView getCurrentHyView() {
        return list.peekLast();
    }

    /**
     * These four methods need a non-empty stack, because peekLast returns null otherwise.
     */
    public void notifyBeforeShow() {
        list.peekLast().onBeforeShow();
        LogUtil.i("TEST", "onBeforeShow-->" + getClass().getName());
    }

    public void notifyShow() {
        list.peekLast().onShow();
        LogUtil.i("TEST", "onShow-->" + getClass().getName());
    }

    public void notifyBeforeHide() {
        list.peekLast().onBeforeHide();
        LogUtil.i("TEST", "onBeforeHide-->" + getClass().getName());
    }

    public void notifyHide() {
        list.peekLast().onHide();
        LogUtil.i("TEST", "onHide-->" + getClass().getName());
    }

    /**
     * Searches from the top, so the most recent page with that name, ignoring case,
     * wins; -1 if none.
     */
    private int indexWebView(String name) {
        int size = list.size();
        for (int i = size - 1; i >= 0; i--) {
            HyView mHyView = list.get(i);
            String mName = mHyView.getName();
            if (mName.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isCurrentWebView(String name) {
        HyView mHyView = getCurrentHyView();
        return mHyView.getName().equalsIgnoreCase(name);
    }

    /**
     * The animation resource id comes from the page, and it is loaded with the ProjectManager
     * context; the listener does nothing.
     */
    private void openAnimation(HyView addHyView) {
        Animation animation = AnimationUtils.loadAnimation(ProjectManager.getInstance().getContext(),
                addHyView.getOpenAnimate());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation anim) {

            }
        });
        addHyView.startAnimation(animation);
    }

    /**
     * The page is removed from the layout and destroyed only from onAnimationEnd, through the
     * handler, so it stays attached while it animates.
     */
    private void exitAnimation(final HyView hyView) {
        int exitAnimation = hyView.getExitAnimate();
        Animation animation = AnimationUtils.loadAnimation(ProjectManager.getInstance().getContext(), exitAnimation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtil.i("TEST", "HyView name=" + hyView.getName());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeAndDestroy(hyView);
                    }
                });
            }
        });
        hyView.startAnimation(animation);
    }

    private void removeAndDestroy(HyView hyView) {
        layout.removeView(hyView);
        hyView.onDestroy();
    }

    /**
     * Returns the live list, so a caller's changes alter the stack directly.
     */
    public LinkedList<HyView> getHyViewList() {
        return list;
    }

    /**
     * Calls onDestroy on each page and empties the stack, but leaves the views in the layout and
     * their web-view info registered.
     */
    public void destroy() {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            HyView mHyView = list.get(i);
            mHyView.onDestroy();
        }
        LogUtil.i("TEST", toString());
        list.clear();
    }

    private void addWebViewInfo(HyWebViewInfo webViewInfo) {
        activity.getActivityItem().addHyWebViewInfo(webViewInfo);
    }

    private void removeWebViewInfo(HyWebViewInfo webViewInfo) {
        activity.getActivityItem().removeHyWebViewInfo(webViewInfo);
    }
}
