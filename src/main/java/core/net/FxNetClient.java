/*
 * Returns unexecuted Retrofit calls for an XML menu, a Config.cgi query and a streamed download on
 * one HTTP host. Each request method builds a new OkHttpClient and Retrofit from base_url, so
 * calls target whatever host the constructor left there.
 */
package core.net;

import android.content.Context;
import android.text.TextUtils;

import com.dalrevio.giinii.util.BizUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

public class FxNetClient<T> {
    private FxNetService service;
    private String base_url = "http://192.72.1.1/";
    private String module;

    public FxNetClient(Context mContext) {
        this.base_url = BizUtil.getCameraIp(mContext);
        if (!TextUtils.isEmpty(base_url)) {
            this.base_url = "http://" + base_url + "/";
            if (TextUtils.isEmpty(base_url)) {
                service = getService();
            }
        }
    }

    public FxNetClient(String m) {
        service = getService();
        module = m;
    }

    private FxNetService getService() {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(1, TimeUnit.MINUTES);
        OkHttpClient client = httpClient.build();

        // Null or empty base_url falls back to the default address before Retrofit parses it.
        if (TextUtils.isEmpty(base_url)) {
            base_url = "http://192.72.1.1/";
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .client(client)
                .addConverterFactory(StringConverterFactory.create())
                .build();
        return retrofit.create(FxNetService.class);
    }


    /**
     * 获取目录属性信息
     */
    public Call<String> gePropertiesDirectory() {
        return getService().gePropertiesDirectory();
    }

    /**
     * 获取视频列表
     */
    public Call<String> manageVideo(Map<String, String> params) {
        return getService().playvideo(params);
    }

    /**
     * Absolute or base-relative url; the streamed body must be read and closed by the caller.
     */
    public Call<ResponseBody> downloadVideo(String url) {
        return getService().downloadVideo(url);
    }

}
