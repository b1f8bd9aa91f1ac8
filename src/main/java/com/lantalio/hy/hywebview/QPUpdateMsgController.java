/*
 * Base class for reporting cached HybridInfo to a page. If the view's hybrid id is non-empty, it
 * adds a page-status listener that keeps a local-broadcast receiver registered while the page is
 * shown. Matching HybridInfo is passed to the subclass's sendQpUpdateMsg once on each show if the
 * cache holds it, and again for each broadcast carrying the same id. The receiver is created
 * lazily and reused, so registering and unregistering act on one instance.
 */
package com.lantalio.hy.hywebview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyWebViewV1;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.LogUtil;

/**
 * <br>
 * 关联QP更新的消息监听控制器
 * Package:com.lantalio.hy.hywebview<br>
 * <br>
 */
public abstract class QPUpdateMsgController {
    protected IHyWebViewV1 hyWebView;
    protected String hybridId;
    protected QPUpdateReceiver qpUpdateReceiver;

    public QPUpdateMsgController(IHyWebViewV1 hyWebView) {
        this.hyWebView = hyWebView;
        // The hybrid id is read once here, so later changes to the view's info are not seen.
        this.hybridId=hyWebView.getHyWebViewInfo().getHybridId();
    }

    public void init(){
        // A null or empty id adds no listener, so no receiver is ever registered.
        if(!TextUtils.isEmpty(hybridId)){
            hyWebView.addHyPageStatus(new HyWebPageState());
        }
    }

    protected QPUpdateReceiver getQpUpdateReceiver(){
        if(qpUpdateReceiver==null){
            qpUpdateReceiver=new QPUpdateReceiver();
        }

        return qpUpdateReceiver;
    }

    protected abstract void sendQpUpdateMsg(HybridInfo cacheHybridInfo);

    class HyWebPageState extends AbstractHyPageStatus {

        @Override
        public void onShow() {
            // Removing the receiver first keeps a repeated onShow from registering it twice.
            unregisterReceiver();
            // qp更新监听
            final IntentFilter intentFilter = new IntentFilter("QP_UPDATED_TO_CACHE_ACTION");
            getLocalBroadcastManager().registerReceiver(getQpUpdateReceiver(), intentFilter);
            // Info cached while the page was hidden is reported right away, without waiting for a
            // new broadcast.
            HybridInfo cacheInfo = HybridManager.getInstance().getCacheHybridInfo(hybridId);
            if (cacheInfo != null) {
                QPUpdateMsgController.this.sendQpUpdateMsg(cacheInfo);
            }
        }

        @Override
        public void onHide() {
            unregisterReceiver();
        }

        private void unregisterReceiver(){
            getLocalBroadcastManager().unregisterReceiver(getQpUpdateReceiver());
        }

        private LocalBroadcastManager getLocalBroadcastManager(){
            final Context context = ProjectManager.getInstance().getContext();
            return LocalBroadcastManager.getInstance(context);
        }
    }

    class QPUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("QP_UPDATED_TO_CACHE_ACTION".equals(action)) {
                sendMsgIfNeed(intent);
            }
        }

        private void sendMsgIfNeed(Intent intent) {
            try {
                String updateHybridId = intent.getStringExtra("QP_UPDATED_TO_CACHE_HYBRID_KEY");

                // With hybridId "a", a broadcast carrying "a" is parsed and sent, while one
                // carrying "b", or no id, is ignored. A parse failure is logged rather than
                // thrown.
                if (QPUpdateMsgController.this.hybridId.equals(updateHybridId)) {
                    String cacheData = intent.getStringExtra("QP_UPDATED_TO_CACHE_DATA_KEY");
                    HybridInfo cacheInfo = JSON.parseObject(cacheData, HybridInfo.class);
                    if (cacheInfo != null) {
                        QPUpdateMsgController.this.sendQpUpdateMsg(cacheInfo);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
