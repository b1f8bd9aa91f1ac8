package com.lantalio.hy.hywebview;

import com.lantalio.hy.Project;
import com.lantalio.hy.context.IHyWebViewV1;
import com.lantalio.hy.res.model.HybridInfo;

/**
 * Tells the page a newer package of its hybrid id is cached, with the JS event "hy.qpUpdated".
 */
public class HyWebQpMsgController extends QPUpdateMsgController {

    private static final String QP_UPDATED_EVENT = "hy.qpUpdated";

    public HyWebQpMsgController(IHyWebViewV1 hyWebView) {
        super(hyWebView);
    }

    @Override
    protected void sendQpUpdateMsg(HybridInfo cacheHybridInfo) {
        Project project = hyWebView.getProject();
        if (project != null) {
            project.getBridge().sendTo(hyWebView, QP_UPDATED_EVENT, cacheHybridInfo.toJsonObj());
        }
    }
}
