package http;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Url;

/** The Retrofit service that SboxHttpClient creates: a GET of any URL with the given headers. */
public interface HttpProxy {
    @GET
    Call<ResponseBody> request(@Url String url, @HeaderMap Map<String, String> headers);
}
