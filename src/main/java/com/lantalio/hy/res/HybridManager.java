package com.lantalio.hy.res;

import android.content.res.AssetManager;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.QHepburnMimeTypeUtils;
import com.lantalio.hy.util.URLHelper;
import com.lantalio.hy.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Knows the registered offline packages and serves their files by absolute URL. URLs are matched
 * without their query and fragment.
 */
public class HybridManager {

    private static final String TAG = "HybridManager";
    private static HybridManager instance;

    private static class Module {
        final HybridInfo info;
        /** absolute url -> asset file, or entry of the package zip */
        final Map<String, String> resources;
        final AssetManager assets;
        final ZipFile zip;

        Module(HybridInfo info, Map<String, String> resources, AssetManager assets, ZipFile zip) {
            this.info = info;
            this.resources = resources;
            this.assets = assets;
            this.zip = zip;
        }
    }

    /** hybridid -> package */
    private final Map<String, Module> modules = new HashMap<String, Module>();
    /** absolute url -> hybridid */
    private final Map<String, String> urlIndex = new HashMap<String, String>();
    /** hybridid -> newer version downloaded since the start, served from the next start */
    private final Map<String, HybridInfo> cacheInfos = new HashMap<String, HybridInfo>();

    public static synchronized HybridManager getInstance() {
        if (instance == null) {
            instance = new HybridManager();
        }
        return instance;
    }

    /**
     * A package registered again under the same hybridid replaces the earlier one. Its files are
     * read from zip when it is set, else from assets.
     */
    synchronized void register(HybridInfo info, Map<String, String> resources, AssetManager assets, ZipFile zip) {
        Module old = modules.put(info.hybridid, new Module(info, resources, assets, zip));
        if (old != null) {
            for (String url : old.resources.keySet()) {
                urlIndex.remove(url);
            }
        }
        for (String url : resources.keySet()) {
            urlIndex.put(url, info.hybridid);
        }
    }

    /**
     * The package's file for url, or null when no package holds it.
     */
    public synchronized WebResourceResponse getResByUrl(String url) {
        String key = stripUrl(url);
        String hybridId = urlIndex.get(key);
        if (hybridId == null) {
            return null;
        }
        Module module = modules.get(hybridId);
        String file = module.resources.get(key);
        try {
            return new WebResourceResponse(QHepburnMimeTypeUtils.obtainMimeType(url), "utf-8",
                    module.zip == null ? module.assets.open(file) : module.zip.getInputStream(module.zip.getEntry(file)));
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot open " + file, e);
            return null;
        }
    }

    public synchronized String getHybrididByUrl(String url) {
        return urlIndex.get(stripUrl(url));
    }

    /**
     * The url's hybridid parameter first, then the package that holds the url.
     */
    public String getHybrididByUrlandParam(String url) {
        return URLHelper.getHybridId(url);
    }

    public synchronized List<String> getUrlsByHyId(String hybridId) {
        Module module = hybridId == null ? null : modules.get(hybridId);
        return module == null ? new ArrayList<String>() : new ArrayList<String>(module.resources.keySet());
    }

    public synchronized HybridInfo getHybridInfoById(String hybridId) {
        Module module = hybridId == null ? null : modules.get(hybridId);
        return module == null ? null : module.info;
    }

    synchronized List<HybridInfo> getHybridInfos() {
        List<HybridInfo> infos = new ArrayList<HybridInfo>();
        for (Module module : modules.values()) {
            infos.add(module.info);
        }
        return infos;
    }

    /**
     * The newer version of the package that HyResInitializer downloaded since the start, or null.
     */
    public synchronized HybridInfo getCacheHybridInfo(String hybridId) {
        return cacheInfos.get(hybridId);
    }

    synchronized void putCacheHybridInfo(HybridInfo info) {
        cacheInfos.put(info.hybridid, info);
    }

    private static String stripUrl(String url) {
        return TextUtils.isEmpty(url) ? null : UrlUtils.removeQuery(url);
    }
}
