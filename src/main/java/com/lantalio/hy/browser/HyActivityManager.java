/*
 * Keeps one shared registry of open web activities and a fixed pool of twenty activity classes, so
 * that each new web page can be launched into a class not already in use. addActivityItem puts a
 * record at the front of activityItems, which keeps the list newest first, and marks its class
 * busy; removal frees the class again. startActivity picks the first free class, or the last class
 * when all are busy, and launches it for a result with a default open type and an entry animation
 * read from the "params" URL. backToActivity and backToWebViewByName drop every record above a
 * target and relaunch its class with clear-top flags. closeToWebViewByName sends a close message
 * to the activity that owns a named page.
 */
package com.lantalio.hy.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.browser.activity.HyWebActivity01;
import com.lantalio.hy.browser.activity.HyWebActivity02;
import com.lantalio.hy.browser.activity.HyWebActivity03;
import com.lantalio.hy.browser.activity.HyWebActivity04;
import com.lantalio.hy.browser.activity.HyWebActivity05;
import com.lantalio.hy.browser.activity.HyWebActivity06;
import com.lantalio.hy.browser.activity.HyWebActivity07;
import com.lantalio.hy.browser.activity.HyWebActivity08;
import com.lantalio.hy.browser.activity.HyWebActivity09;
import com.lantalio.hy.browser.activity.HyWebActivity10;
import com.lantalio.hy.browser.activity.HyWebActivity11;
import com.lantalio.hy.browser.activity.HyWebActivity12;
import com.lantalio.hy.browser.activity.HyWebActivity13;
import com.lantalio.hy.browser.activity.HyWebActivity14;
import com.lantalio.hy.browser.activity.HyWebActivity15;
import com.lantalio.hy.browser.activity.HyWebActivity16;
import com.lantalio.hy.browser.activity.HyWebActivity17;
import com.lantalio.hy.browser.activity.HyWebActivity18;
import com.lantalio.hy.browser.activity.HyWebActivity19;
import com.lantalio.hy.browser.activity.HyWebActivity20;
import com.lantalio.hy.browser.util.AnimationTool;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.util.WebViewAttributeParseUtil;
import com.lantalio.hy.util.animation.HyAnimationUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 管理已打开的HyWebActivity及可用的HyWebActivity类
 */
public class HyActivityManager {
    /**
     * Created eagerly, so the constructor fills the class pool once; every caller shares this
     * instance through getInstance.
     */
    private static final HyActivityManager manager = new HyActivityManager();
    /**
     * Open activity records, newest at index 0. getTopActivity, hasWebView and
     * getTopActivityItemList all depend on this front-first order.
     */
    private LinkedList<ActivityItem> activityItems = new LinkedList<ActivityItem>();
    /**
     * Launchable classes in a fixed order; the order decides which free class
     * getFreeHyWebBaseActivity picks first.
     */
    private LinkedList<ActivityClazzItem> activityClassItems = new LinkedList<ActivityClazzItem>();

    private HyActivityManager()
    {
        // Registration order matters: HyWebActivity01 is tried first, and HyWebActivity20, being
        // last, is the fallback reused when every class is busy.
        activityClassItems.add(new ActivityClazzItem(HyWebActivity01.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity02.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity03.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity04.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity05.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity06.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity07.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity08.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity09.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity10.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity11.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity12.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity13.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity14.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity15.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity16.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity17.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity18.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity19.class));
        activityClassItems.add(new ActivityClazzItem(HyWebActivity20.class));
    }

    public static HyActivityManager getInstance() {
        return manager;
    }

    /**
     * Matches by class identity and returns null for a class that is not in the pool.
     */
    private ActivityClazzItem getActivityClazzItem(Class clazz)
    {
        for(ActivityClazzItem activityClazzItem : activityClassItems)
        {
            if(clazz == activityClazzItem.clazz)
            {
                return activityClazzItem;
            }
        }
        return null;
    }

    /**
     * Returns the field itself, so callers that change the list change the manager's state
     * directly.
     */
    public LinkedList<ActivityItem> getActivityItems() {
        return activityItems;
    }

    /**
     * The record's activity must already be set, because clazz is taken from it. Inserting at 0
     * makes this record the top, and the activity's class must be one of the twenty pooled
     * classes, since the lookup result is dereferenced without a check.
     */
    public void addActivityItem(ActivityItem activityItem) {
        activityItem.clazz = activityItem.activity.getClass();
        activityItems.add(0, activityItem);
        getActivityClazzItem(activityItem.activity.getClass()).state = 1;
    }

    /**
     * Ids are compared ignoring case and the first match is returned; each record gets a UUID id
     * in its constructor, so ids are non-null.
     */
    public ActivityItem getActivityItem(String id) {
        for (ActivityItem it : activityItems) {
            if (it.id.equalsIgnoreCase(id)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Returns the newest record hosting a page with this name, because the list is scanned from
     * the front, or null when no record has it.
     */
    public ActivityItem hasWebView(String name) {
        for (ActivityItem activityItem : activityItems) {
            if (activityItem.hasPageInfo(name)) {
                return activityItem;
            }
        }
        return null;
    }

    public int getActivitySize() {
        return activityItems.size();
    }

    /**
     * Activity处于pause状态时只清空其引用，否则直接移除节点
     */
    public void removeActivityItem(ActivityItem activityItem) {
        if (activityItem != null) {

            // A paused item keeps its place in the list and its class stays marked in use. Only
            // the activity reference is dropped, and getTopActivity, destroyAllActivity and
            // closeToWebViewByName then skip it.
            if (!activityItem.isPause) {
                removeActivityItemNoCheck(activityItem);
            } else {
                activityItem.activity = null;
            }
        }
    }

    /**
     * Removes the record from the list and sets its class state back to 0, whether or not the
     * record was paused.
     */
    public void removeActivityItemNoCheck(ActivityItem activityItem) {
        if (activityItem != null) {
            activityItems.remove(activityItem);
            ActivityClazzItem classItem = getActivityClazzItem(activityItem.clazz);
            if(classItem != null)
            {
                classItem.state = 0;
            }
        }
    }

    /**
     * Example: with 01 and 02 busy and 03 free, this returns HyWebActivity03. With all twenty
     * busy, it returns HyWebActivity20 again, so one class then backs more than one record.
     */
    private Class getFreeHyWebBaseActivity()
    {
        Class clazz = null;
        for (ActivityClazzItem activityClazzItem : activityClassItems)
        {
            if(activityClazzItem.state == 0)
            {
                clazz = activityClazzItem.clazz;
                break;
            }
        }
        if(clazz == null)
        {
           // Reached only when no class is free; the constructor always fills the pool, so
           // peekLast has an item.
           clazz = activityClassItems.peekLast().clazz;
        }
        return clazz;
    }

    /**
     * The caller's bundle is changed in place when it lacks OPEN_TYPE. The launch uses
     * REQUEST_CODE, so the calling activity receives the result in onActivityResult. The new page
     * enters with the parsed animation while the old one uses fadeStay.
     */
    public void startActivity(Activity act, Bundle bundle) {
        Class clazz = getFreeHyWebBaseActivity();
        if (clazz != null) {
            Intent intent = new Intent();
            intent.setClass(act, clazz);
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Only fills in a default, so an open type chosen by the caller is kept.
            if (!bundle.containsKey(HyWebBaseActivity.OPEN_TYPE)) {// 默认打开方式
                bundle.putInt(HyWebBaseActivity.OPEN_TYPE,
                        HyWebBaseActivity.OPEN_TYPE_DEFAULT);
            }
            intent.putExtras(bundle);
            act.startActivityForResult(intent, HyWebBaseActivity.REQUEST_CODE);
            act.overridePendingTransition(getAnimate(bundle), HyAnimationUtil.getInstance().fadeStay());
        }
    }

    /**
     * Parses the "params" URL into a throwaway HyWebViewInfo only to read its animate attribute,
     * and uses element 0 of AnimationTool's result as the enter animation.
     */
    private int getAnimate(Bundle bundle)
    {
        String url = bundle.getString("params");
        HyWebViewInfo webViewInfo = new HyWebViewInfo();
        WebViewAttributeParseUtil.parseHyScheme(webViewInfo, url);
        return AnimationTool.getAnimate(webViewInfo.getAnimate())[0];
    }

    public void backToActivity(Activity act, ActivityItem targetItem, Bundle bundle)
    {
        // Trims the registry before launching. Records above the target are removed and their
        // classes freed; nothing is removed if the target is not in the list.
        removeTopActivityItem(targetItem);
        Intent intent = new Intent();
        intent.setClass(act, targetItem.clazz);
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!bundle.containsKey(HyWebBaseActivity.OPEN_TYPE)) {// 默认打开方式
            bundle.putInt(HyWebBaseActivity.OPEN_TYPE,
                    HyWebBaseActivity.OPEN_TYPE_BACK);
        }
        // 回退到目标Activity，清除其上面的Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With CLEAR_TOP and SINGLE_TOP, Android finishes the activities above an existing
        // instance of the target class and hands this intent to its onNewIntent instead of
        // creating a new instance.
        intent.putExtras(bundle);
        act.startActivity(intent);
    }

    /**
     * 移除targetActivityItem上面的所有ActivityItem
     */
    private void removeTopActivityItem(ActivityItem targetActivityItem)
    {
        // A null result means the target is not in the list, so nothing is removed.
        List<ActivityItem> savedActList = getTopActivityItemList(targetActivityItem);
        if(savedActList != null)
        {
            for (ActivityItem activityItem : savedActList)
            {
                HyActivityManager.getInstance().removeActivityItemNoCheck(
                    activityItem);
            }
        }
    }

    /**
     * 查找targetActivityItem上面的所有activityItem
     * @return 如果targetActivityItem确真实存在，则返回集合，否则返回null
     */
    private List<ActivityItem> getTopActivityItemList(ActivityItem targetActivityItem)
    {
        // Example: for list [C, B, A] and target A this returns [C, B]. Target C gives an empty
        // list, and an absent target gives null. Matching is by identity.
        List<ActivityItem> savedActList = new ArrayList<>();
        for(ActivityItem activityItem : getActivityItems())
        {
            if(activityItem == targetActivityItem)
            {
                return savedActList;
            }
            savedActList.add(activityItem);
        }
        // 走完循环，说明savedActList中的元素都是无效节点
        return null;
    }

    public void backToWebViewByName(HyWebBaseActivity act, String name,
            String hydata) {

        // When the named page is in the calling activity, it is handled in place through backTo.
        // Otherwise the owning activity is relaunched with the name, and hydata when non-empty, in
        // its bundle. Nothing happens when no record has the page.
        ActivityItem targetAct = hasWebView(name);

        // Act不会为空的情况
        if (targetAct != null) {
            // An identity comparison. A paused record whose activity was dropped holds null here,
            // so it never equals act and goes down the relaunch path.
            if (targetAct.activity == act) {
                targetAct.activity.backTo(name, hydata);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                if (!TextUtils.isEmpty(hydata)) {
                    bundle.putString(HyWebBaseActivity.BUNDLE_HY_DATA_KEY,
                            hydata);
                }
                backToActivity(act, targetAct, bundle);
            }
        }

    }

    /**
     * Asks the activity holding the named page to run a "webview.close" handler. closeData is
     * included only when non-empty. Unknown names, and pages whose activity was dropped while
     * paused, are ignored.
     */
    public void closeToWebViewByName(String webViewName, String closeData) {
        ActivityItem targetAct = hasWebView(webViewName);

        // Act不会为空的情况
        if (targetAct != null && targetAct.activity != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("handlerName", "webview.close");
            jsonObject.put("pageName", webViewName);
            if (!TextUtils.isEmpty(closeData)) {
                jsonObject.put("closeData", closeData);
            }
            targetAct.activity.routerHandler(jsonObject);
        }
    }

    public void destroyAllActivity() {
        // Finishes every live activity and then clears all records, including paused ones that
        // hold no activity.
        for (ActivityItem item : activityItems) {
            if (item.activity != null) {
                item.activity.finish();
            }
        }
        activityItems.clear();
    }

    /**
     * Returns the most recently added record that still has an activity. Paused records kept with
     * a null activity are skipped.
     */
    public HyWebBaseActivity getTopActivity() {
        for (ActivityItem item : activityItems) {
            if (item.activity != null) {
                return item.activity;
            }
        }
        return null;
    }

    /**
     * 单个HyWebActivity由ActivityItem表示，其中记录所包含的HyWebView信息
     */
    public static class ActivityItem {
        /**
         * A random UUID, so each record is unique; getActivityItem looks records up by it.
         */
        public String id;
        /**
         * Decides whether removeActivityItem deletes the record or only drops its activity.
         */
        public boolean isPause;
        /**
         * Filled by addActivityItem. backToActivity relaunches this class, and removal uses it to
         * free the pool entry.
         */
        public Class clazz;
        /**
         * Becomes null when the record is removed while paused.
         */
        public HyWebBaseActivity activity;
        /**
         * Pages hosted by this activity, in insertion order; the lookups below return the first
         * match.
         */
        public LinkedList<HyWebViewInfo> hyWebViews;

        public ActivityItem() {
            hyWebViews = new LinkedList<HyWebViewInfo>();
            this.id = UUID.randomUUID().toString();
        }

        public LinkedList<HyWebViewInfo> getHyWebViews() {
            return hyWebViews;
        }

        public void addHyWebViewInfo(HyWebViewInfo webViewInfo) {
            hyWebViews.add(webViewInfo);
        }

        public void removeHyWebViewInfo(HyWebViewInfo webViewInfo) {
            hyWebViews.remove(webViewInfo);
        }

        /**
         * Names are compared ignoring case. Pages with empty names never match, and a null name
         * matches nothing.
         */
        public boolean hasPageInfo(String name) {
            for (HyWebViewInfo webViewInfo : hyWebViews) {
                String pageInfoName = webViewInfo.getName();
                if (!TextUtils.isEmpty(pageInfoName)
                        && pageInfoName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 信息不对，返回false
         *
         */
        public boolean hasPageInfo(String hyId, String name) {

            // True only when one page matches the name ignoring case and also has exactly this
            // hybrid id, which is compared with case. An empty hyId returns false without
            // scanning.
            boolean result = false;
            if (!TextUtils.isEmpty(hyId)) {
                for (HyWebViewInfo webViewInfo : hyWebViews) {
                    String pageInfoName = webViewInfo.getName();
                    if (!TextUtils.isEmpty(pageInfoName)
                            && pageInfoName.equalsIgnoreCase(name)) {
                        if (hyId.equals(webViewInfo.getHybridId())) {
                            return true;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Returns the first page in insertion order whose non-empty name matches ignoring case, or
         * null.
         */
        public HyWebViewInfo getHyWebView(String name) {
            for (HyWebViewInfo webViewInfo : hyWebViews) {
                String pageInfoName = webViewInfo.getName();
                if (!TextUtils.isEmpty(pageInfoName)
                        && pageInfoName.equalsIgnoreCase(name)) {
                    return webViewInfo;
                }
            }
            return null;
        }
    }

    class ActivityClazzItem
    {
        public Class clazz;
        /**
         * Set to 1 by addActivityItem and to 0 by removeActivityItemNoCheck;
         * getFreeHyWebBaseActivity picks only entries whose state is 0.
         */
        public int state;//非0为running,0为free

        public ActivityClazzItem(Class clazz)
        {
            this.clazz = clazz;
            this.state = 0;
        }
    }
}
