/*
 * Answers JS calls to the handler name "uploadImage" with ImageUploadPluginV1's upload.
 */
package com.lantalio.hy.plugin.uploadpic;

import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * 旧名称"uploadImage"，上传方式与ImageUploadPluginV1相同
 */
public class ImageUploadPlugin extends ImageUploadPluginV1 {

    /**
     * Overridden only to carry this handler name in the annotation; the parent does all the work.
     */
    @Override
    @PluginAnnotation(name = "uploadImage")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        super.receiveJsMsg(jsResponse, handlerName);
    }
}
