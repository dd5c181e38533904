/*
 * Retrofit call that fetches the raw themes.json catalogue, relative to the service's base URL.
 */
package incredible.apps.applock.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

public interface IRequestService {
    @GET("themes.json")
    Call<ResponseBody> loadThemes();
}
