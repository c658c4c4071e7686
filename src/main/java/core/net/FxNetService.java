package core.net;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Paths with a leading slash resolve from the host root. Others are appended to the base URL path.
 */
interface FxNetService {

    /**
     * 获取目录属性信息
     */
    @GET("/cdv/cammenu.xml")
    Call<String> gePropertiesDirectory();


    /**
     * 视频回放
     */
    @GET("cgi-bin/Config.cgi")
    Call<String> playvideo(@QueryMap Map<String, String> params);


    /**
     * 下载视频文件
     *
     * @param url 重要注解，否则抛出异常, java.io.IOException: Cannot buffer entire body for content length: -1
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadVideo(@Url String url);

}
