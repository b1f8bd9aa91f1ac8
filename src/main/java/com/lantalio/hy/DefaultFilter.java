/*
 * Routes WebView navigation and resource requests for hybrid pages. shouldOverrideUrlLoading hands
 * URLs in the project scheme or hyScheme to the scheme dispatcher. shouldInterceptRequest serves
 * resources from HybridManager's local packages, records hit or miss statistics and, on Lollipop
 * and later, adds a wildcard CORS header to local fonts. Before Lollipop, ReplaceURLStream instead
 * rewrites the font URLs inside CSS onto the page host, with the real host kept in a query
 * parameter. Later requests for those URLs are mapped back and served either locally or through
 * OkHttp, using the font lists that getFontUrl caches per page.
 */
package com.lantalio.hy;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.QHepburnMimeTypeUtils;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.hy.util.StatisticsUtil;
import com.lantalio.hy.util.UrlUtils;
import com.lantalio.hy.util.scheme.SchemeDispatcherControler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DefaultFilter implements IFilter {

    private static final String TAG = "DefaultFilter";

    /**
     * Accepted alongside the project scheme, but matched case-sensitively.
     */
    public static final String hyScheme="qunarhy";

    /**
     * Query-parameter prefix that carries a font's real host after its URL has been moved onto the
     * page host.
     */
    public static final String crossDomainPrefix = "Hy_origin_host_domain=";

    /**
     * Set once when the class loads; true on Lollipop (API 21) and later, where the CORS-header
     * path is used instead of URL rewriting.
     */
    public static  boolean hasL=Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP;

    /**
     * Font URLs keyed by page URL (previousUrl), shared by every instance and filled by
     * getFontUrl.
     */
    private static Map<String,List<String>> fontUrl = new HashMap<String, List<String>>();
    private OkHttpClient okHttpClient = null;



    public DefaultFilter(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5, TimeUnit.SECONDS);
        okHttpClient = builder.build();
    }

    @Override
    public boolean shouldOverrideUrlLoading(IHyWebView webView, String url) {
        Uri uri = Uri.parse(url);
        boolean matchScheme = ProjectManager.getInstance().getScheme().equalsIgnoreCase(uri.getScheme());
        if (matchScheme||hyScheme.equals(uri.getScheme())) {
            if (hyScheme.equals(uri.getScheme())) {
                url = url.replaceFirst(hyScheme,ProjectManager.getInstance().getScheme());
            }
            try {
            	SchemeDispatcherControler.getInstance().getHySchemeDispatcher().sendScheme(webView.getContext(), url);
			} catch (Exception e) {
				LogUtil.e("TEST", e.getMessage());
			}
            
            // The URL counts as handled even when dispatch throws; the exception is only logged.
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public QunarWebResourceResponse shouldInterceptRequest(IHyWebView webView, String url,String previousUrl) {
        LogUtil.i(TAG, "interceptRequest url=" + url);

    	if(!ProjectManager.getInstance().isResourceIntercept()){
    		return null;
    	}    	
        QunarWebResourceResponse response = null;
        boolean needfontUrl=false;

        // Before Lollipop, font URLs were rewritten onto the page host; restore the original host
        if(!hasL&&url.contains(crossDomainPrefix)&&UrlUtils.getHostByUrl(url).equals(UrlUtils.getHostByUrl(previousUrl))){
            // Example: a page on host P requests P/f.woff?Hy_origin_host_domain=C. C is read from
            // the parameter, P is swapped for C and the parameter is removed, which leaves
            // C/f.woff?; the trailing ? is then dropped to give C/f.woff.
            String host= UrlUtils.getQuery(url,crossDomainPrefix.replace("=",""));
            url=url.replace(UrlUtils.getHostByUrl(previousUrl),host).replace(crossDomainPrefix+host,"");
            if(url.endsWith("?")){
                url=url.replace("?","");
            }
            needfontUrl=true;
            LogUtil.i(TAG, "font url replaced=" + url);
        }
        // Before Lollipop, a font from another host that was never rewritten is not intercepted.
        if(!hasL&&UrlUtils.isFont(url)&&!needfontUrl&&!UrlUtils.getHostByUrl(url).equals(UrlUtils.getHostByUrl(previousUrl))){
            return null;
        }
        WebResourceResponse webResponse = HybridManager.getInstance().getResByUrl(url);
        // The hit or miss is recorded before any network fallback, so CSS or a font fetched later
        // still counts as a miss.
        resourcesStatistics(url,webResponse !=null );
        if (webResponse!= null) {
            webResponse.setMimeType(QHepburnMimeTypeUtils.obtainMimeType(url));
        }
        // Local fonts get Access-Control-Allow-Origin *, so pages from other origins may load
        // them; this replaces any headers already set.
        if (hasL && webResponse!=null && UrlUtils.isFont(url)) {
            Map<String,String> header = new HashMap<>();
            header.put("Access-Control-Allow-Origin","*");
            webResponse.setResponseHeaders(header);
        }
        boolean isQunarHostFlag=false;
        // A URL without a host makes getHost return null; the resulting exception is caught and
        // the flag stays false.
        try{
            Uri uri = Uri.parse(url);
            if (uri.getHost().endsWith(".sample.example")||uri.getHost().endsWith(".samplestatic.example")) {
                isQunarHostFlag=true;
            }
        }catch (Exception e){
            LogUtil.e("TEST", e.getMessage());
        }
        // Only pre-Lollipop CSS from the two listed host suffixes is rewritten, so that its font
        // URLs point at the page host and come back through this method.
        if(!hasL&&UrlUtils.urlSuffixed(url,".css")&&isQunarHostFlag){
            if (webResponse != null) {
                LogUtil.i(TAG, "css replaced=" + url);
                webResponse.setData(new ReplaceURLStream(webResponse.getData(), null,getFontUrl(url,previousUrl),UrlUtils.getHostByUrl(previousUrl)));
            }else {
                LogUtil.i(TAG, "net css replaced=" + url);
                Request request=new Request.Builder().url(url).build();
                Response r=null;
                try {
                    r=okHttpClient.newCall(request).execute();
                    // The body is copied into memory first because the finally block closes the
                    // response before the WebView reads the stream.
                    InputStream inputStream=new ByteArrayInputStream(r.body().bytes());
                    String encoding=UrlUtils.getOkHttpEncoding(r);
                    inputStream=new ReplaceURLStream(inputStream,encoding,getFontUrl(url,previousUrl),UrlUtils.getHostByUrl(previousUrl));
                    webResponse=new WebResourceResponse(UrlUtils.getOkHttpContenttype(r),UrlUtils.getOkHttpEncoding(r),inputStream);
                }catch (IOException e){
                    LogUtil.e(TAG, String.format("网络请求异常url=%s", url));
                }finally {
                    if (r!=null)
                        r.close();
                }
            }
        }
        // A restored font URL with no local copy is fetched directly. On IOException webResponse
        // stays null and the WebView receives null.
        if(!hasL&&needfontUrl&&webResponse==null){
            Request request=new Request.Builder().url(url).build();
            Response r=null;
            try {
                r = okHttpClient.newCall(request).execute();
                InputStream inputStream=new ByteArrayInputStream(r.body().bytes());
                webResponse=new WebResourceResponse(UrlUtils.getOkHttpContenttype(r),UrlUtils.getOkHttpEncoding(r),inputStream);
            } catch (IOException e) {
                LogUtil.e(TAG, String.format("网络请求异常url=%s", url),e);
            }finally {
                if (r!=null)
                    r.close();
            }
        }
        if (webResponse != null) {
            // On Lollipop, when headers exist, the form with status 200 OK is used so that the
            // CORS header travels with the response; otherwise only the mime type, encoding and
            // data are passed on.
            response = hasL&&webResponse.getResponseHeaders()!=null?new QunarWebResourceResponse(webResponse.getMimeType(), webResponse.getEncoding(), 200, "OK", webResponse.getResponseHeaders(), webResponse.getData()):new QunarWebResourceResponse(webResponse.getMimeType(), webResponse.getEncoding(), webResponse.getData());
        }
        return response;
    }

    /**
     * Returns the unbuffered body stream without closing the response, so reading and closing fall
     * to the caller; returns null on IOException.
     */
    public InputStream netGetStream(String url){
        Request request=new Request.Builder().url(url).build();
        try {
            Response r = okHttpClient.newCall(request).execute();
            return r.body().byteStream();
        }catch (IOException e){
            LogUtil.e("HyLog", String.format("网络请求异常url=%s", url), e);
            return null;
        }
    }

    /**
     * Returns the font URLs in the hybrid package behind url, or failing that behind previousUrl,
     * cached by page URL. When url equals previousUrl the cached entry is dropped and rebuilt.
     * Without a package id an empty list is returned and nothing is cached.
     */
    public List<String> getFontUrl(String url, String previousUrl){
        if (url.equals(previousUrl))
            fontUrl.remove(previousUrl);
        List<String> result;
        if (fontUrl.containsKey(previousUrl)){
            result = fontUrl.get(previousUrl);
        }else{
            String hybridid = HybridManager.getInstance().getHybrididByUrl(url);
            if(TextUtils.isEmpty(hybridid)){
                hybridid = HybridManager.getInstance().getHybrididByUrl(previousUrl);
            }
            result = new ArrayList<String>();
            if (!TextUtils.isEmpty(hybridid)) {
                List<String> urls = HybridManager.getInstance().getUrlsByHyId(hybridid);
                for (String uri : urls) {
                    if (UrlUtils.isFont(uri)){
                        result.add(uri);
                    }
                }
                fontUrl.put(previousUrl,result);
            }
        }
        return result;
    }

    /**
     * Records a hit or miss for url against its package id and version; version 0 is used when no
     * package info is found.
     */
    private void resourcesStatistics(String url, boolean isHit){
        HybridManager manager = HybridManager.getInstance();
        String hyid = manager.getHybrididByUrl(url);
        HybridInfo hybridInfo = manager.getHybridInfoById(hyid);
        int version = 0;
        if (hybridInfo != null) {
            version = hybridInfo.version;
        }
        StatisticsUtil.resourcesStatictics(hyid, version,url, isHit);
    }

    /**
     * InputStream that, on the first read, consumes the whole source as text, rewrites the listed
     * font URLs onto hostDomain and then serves the result byte by byte.
     */
    public static class ReplaceURLStream extends InputStream{

        private  String encode="utf-8";
        private InputStream originInputStream;
        private  boolean readFinished=false;

        private  byte[] byteResult;

        private  StringBuilder resultStr=new StringBuilder();

        private  List<String> urls=new ArrayList<String>();
        private  int index=0;
        private  String hostDomain;
        private  List<String> noUsedForNotGC=new ArrayList<String>();

        /**
         * A null or empty encode keeps utf-8, and a null urls list keeps an empty list, so nothing
         * is rewritten.
         */
        public ReplaceURLStream(InputStream inputStream,String encode,List<String> urls,String hostDomain){
            this.originInputStream=inputStream;
            if(!TextUtils.isEmpty(encode)) this.encode=encode;
            if (urls!=null) this.urls=urls;
            this.hostDomain=hostDomain;
        }

        @Override
        public int available() throws IOException {
            return originInputStream.available();
        }

        @Override
        public void close() throws IOException {
            originInputStream.close();
        }

        @Override
        public int read() throws IOException {
            // The source is read in full only once. Masking with 0xff yields 0..255, and -1 marks
            // the end, which is also returned at once when byteResult is null.
            if(!readFinished){
                readAllStream();
                readFinished=true;
            }
            return byteResult!=null&&index<byteResult.length?0xff&byteResult[index++]:-1;
        }

        private void readAllStream(){
            try {
                BufferedReader reader=new BufferedReader(new InputStreamReader(originInputStream,encode));
                String str=null;
                while ((str=reader.readLine())!=null){
                    noUsedForNotGC.add(str);
                    for(String url:urls) {
                        Uri uri = Uri.parse(url);
                        String scheme = uri.getScheme();
                        if (!TextUtils.isEmpty(scheme)) {
                            url = url.replace(scheme + ":", "");
                        }
                        if(str.contains(url)) {
                            StringBuilder targetUrl = new StringBuilder();
                            // Every occurrence of the font host is replaced with hostDomain and
                            // the real host is appended as a parameter: //C/f.woff becomes
                            // //P/f.woff?Hy_origin_host_domain=C, which shouldInterceptRequest
                            // maps back. URLs that already contain a query are left unchanged.
                            targetUrl.append(url.replace(uri.getHost(), hostDomain));
                            if (!url.contains("?")) {
                                targetUrl.append("?").append(crossDomainPrefix).append(uri.getHost());
                                str =str.replace(url,targetUrl.toString());
                            }
                        }
                    }
                    resultStr.append(str).append("\n");
                }
                noUsedForNotGC=null;
                // The text is encoded back with the charset it was decoded with. If either step
                // fails, the error is only logged and byteResult stays null.
                byteResult=resultStr.toString().getBytes(encode);
            } catch (UnsupportedEncodingException e) {
                LogUtil.e("input","",e);
            } catch (IOException e) {
                LogUtil.e("input","",e);
            }
        }

    }


}
