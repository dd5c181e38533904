/*
 * Loads the online theme catalogue, keeps it in memory, and merges it with the local download
 * records kept by LocalThemeManager. startLoad reads the saved catalogue when offline; otherwise
 * it fetches the catalogue through Retrofit and OkHttp with a shared HTTP cache. Each successful
 * load refills themeBeanList, rebuilds categories and product keys in parseResponse, and sets
 * install and download flags in invalidateThemeWithLocal before it notifies the listener.
 * getThemes returns views of that list by flag, deleteTheme removes an installed theme's folder
 * and resets its state, and ownedSkus backs isProductPurchaged.
 */
package incredible.apps.applock.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import incredible.apps.applock.IncAppLockApp;
import incredible.apps.applock.api.IRequestService;
import incredible.apps.applock.bean.LocalThemeBean;
import incredible.apps.applock.bean.ThemeBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class ThemeManager {

    /**
     * Action names for local broadcasts; DELETED is sent by deleteTheme and APPLIED by
     * LockThemeUtils.changeTheme.
     */
    public static final String ACTION_THEME_STARTED = "DOWNLOAD_STARTED";
    public static final String ACTION_THEME_COMPLETED ="DOWNLOAD_COMPLETED" ;
    public static final String ACTION_THEME_ERROR ="DOWNLOAD_FAILED" ;
    public static final String ACTION_THEME_DELETED ="DOWNLOAD_DELETED";
    public static final String ACTION_THEME_APPLIED ="DOWNLOAD_APPLIED" ;
    public static final String EXTRA_THEME = "THEME";
    public static final String EXTRA_THEMEID = "THEME_ID";
    private static final ThemeManager instance = new ThemeManager();
    /**
     * The catalogue base URL can be replaced by setting the system property applock.themes.url.
     */
    private static final String BASE_URL = System.getProperty("applock.themes.url", "http://themes.example/");
    public static final String EXTRA_THEME_PATH = "THEME_PATH";
    public static final String EXTRA_THEME_NAME = "THEME_NAME";
    /**
     * Refilled in place with clear and addAll, so the list returned by getThemes(1) reflects later
     * loads.
     */
    private final List<ThemeBean> themeBeanList=new ArrayList<>();
    /**
     * A TreeSet keeps the names sorted and without duplicates; that order drives
     * getCategoryThemes.
     */
    private final Set<String> categories=new TreeSet<>();
    private final Set<String> productKeys=new TreeSet<>();
    private final List<String> ownedSkus =new ArrayList<>();
    public static final String SKU_PREMIUM = "premium_adfree";
    /**
     * Maps theme id, cast to int, to its product key; the cast truncates ids outside int range.
     */
    private SparseArrayCompat<String> productMapsKeys=new SparseArrayCompat<>();
    // One cache for every load: a second Cache on the same folder would fight over its files.
    private Cache cache;


    public static ThemeManager getInstance() {
        return instance;
    }

    private ThemeManager() {
    }
    public void setOwnSkus(List<String> skus) {
        ownedSkus.clear();
        ownedSkus.addAll(skus);
    }
    public void addOwnSkus(String sku) {
        ownedSkus.add(sku);
    }
    public List<String> getProductKeys(){
        return new ArrayList<>(productKeys);
    }

    public boolean isProductPurchaged(String sku){
        return ownedSkus.contains(sku);
    }


    /**
     * When offline and a saved catalogue parses, it loads the catalogue and calls onThemeLoaded
     * before returning. If there is no saved catalogue or it fails to parse, the method falls
     * through to the network request, where the interceptor asks only for cached data. Retrofit
     * delivers the network results through its callback executor, which on Android is the main
     * thread.
     */
    public void startLoad(final Activity context, final ILoadThemeListener listener){
        if(!IncAppLockApp.isNetworkAvailable(context)){
            try {
                String themes=LocalThemeManager.getInstance().readCacheTheme();
                if(themes!=null) {
                    JSONObject jsonObject = new JSONObject(themes);
                    themeBeanList.clear();
                    themeBeanList.addAll(parseResponse(jsonObject));
                    invalidateThemeWithLocal();
                    listener.onThemeLoaded();
                    return;
                }
            }catch (Exception ignored){}
        }
        // 10 * 1024 * 1024 = 10,485,760 bytes in the app's cache folder.
        if (cache == null) cache = new Cache(context.getCacheDir(), 10 * 1024 * 1024);
        OkHttpClient okHttpClient=new OkHttpClient.Builder().cache(cache)
                .addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request request;
                // Online, max-age=600 lets a response up to 10 minutes old be served from cache.
                // Offline, only-if-cached with max-stale=604800 accepts a cached copy up to 7 days
                // stale. With no cached copy, OkHttp returns an unsuccessful response, which leads
                // to the else branch below.
                if (IncAppLockApp.isNetworkAvailable(context)) {
                    request = originalRequest.newBuilder().header("Cache-Control", "public, max-age=" + 600).build();
                } else {
                    request = originalRequest.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=" + 60 * 60 * 24 * 7).build();
                }
                return chain.proceed(request);
            }
        }).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .build();
        IRequestService requestService=retrofit.create(IRequestService.class);
        Call<ResponseBody> getThemeRequest=requestService.loadThemes();
        getThemeRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    JSONObject object=null;
                    if(response.isSuccessful()){
                        // string() reads and closes the body. The parsed catalogue is saved in
                        // indented form for later offline loads.
                        object=new JSONObject(response.body().string());
                        LocalThemeManager.getInstance().cacheLocalTheme(object.toString(4));
                    }else {
                        String themes=LocalThemeManager.getInstance().readCacheTheme();
                        if(themes!=null) object=new JSONObject(themes);
                    }
                    if(object!=null) {
                        themeBeanList.clear();
                        themeBeanList.addAll(parseResponse(object));
                        invalidateThemeWithLocal();
                        listener.onThemeLoaded();
                    }else {
                        Log.e("ERROR:", "JSON IS NULL");
                        listener.onThemeError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onThemeError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                listener.onThemeError();
            }
        });
    }

    /**
     * Flag 0 gives category-grouped themes and flag 1 the live list itself. Flag 2 gives themes
     * shown in "Featured" and flag 3 those shown in "Top". Any other flag gives installed themes
     * led by a "Default" entry with id -1 and a bundled thumbnail, so flag 5 returns Default plus
     * every installed theme.
     */
    public List<ThemeBean> getThemes(int flag) {
        if(flag==0)
            return getCategoryThemes();
        else if(flag==1)return themeBeanList;
        List<ThemeBean> themes=new ArrayList<>();
        String searchKey;
        if(flag==2){
            searchKey="Featured";
        } else if(flag==3){
            searchKey="Top";
        } else {
            themes.add(new ThemeBean(-1L,"Default","file:///android_asset/themes/thumb.jpg"));
            searchKey="Installed";
        }
        for(ThemeBean b:themeBeanList){
            if(searchKey.equalsIgnoreCase("Top")|| searchKey.equalsIgnoreCase("Featured")){
                if(b.getShowIn().contains(searchKey)) themes.add(b);
            }else if(searchKey.equalsIgnoreCase("Installed")){
                if(b.isInstalled()) themes.add(b);
            }
        }
        return themes;
    }

    /**
     * Acts only when the bean has a local path. It deletes the folder recursively and clears both
     * the given bean and the list bean with the same id, which may be a different object. It then
     * stores STATUS_NONE and only after that broadcasts the id as a long extra, so receivers find
     * the record already reset.
     */
    public void deleteTheme(Context context, ThemeBean themebean){
        if(themebean.getLocalPath()!=null){
            long id=themebean.getId();
            File file=new File(themebean.getLocalPath());
            if(file.exists()) deleteDir(file);
            themebean.setInstalled(false);
            for(ThemeBean b:themeBeanList){
                if(b.getId()==id){
                    b.setDownloading(false);
                    b.setInstalled(false);
                    b.setLocalPath(null);
                    break;
                }
            }
            LocalThemeManager.getInstance().updateThemeStatus(String.valueOf(id), LocalThemeBean.STATUS_NONE);
            LocalBroadcastManager.getInstance(context.getApplicationContext())
                    .sendBroadcast(new Intent(ACTION_THEME_DELETED).putExtra(EXTRA_THEMEID,id));
        }
    }

    /**
     * Deletes children first, because a directory is deleted only when empty. A null listFiles
     * result raises an exception, which is swallowed along with any other failure.
     */
    private void deleteDir(File dir) {
        try {
            if(dir.isDirectory()){
                File[] children=dir.listFiles();
                for(File c:children){
                    deleteDir(c);
                }
            }
            dir.delete();
        }catch (Exception e){}
    }

    /**
     * Resets categories and product data on every call and always re-adds SKU_PREMIUM. An entry
     * that fails to parse is skipped on its own. A pro theme without a product key is kept in the
     * list but adds no key.
     */
    private List<ThemeBean> parseResponse(JSONObject object) {
        categories.clear();productKeys.clear();productMapsKeys.clear();
        productKeys.add(SKU_PREMIUM);
        List<ThemeBean> beans=new ArrayList<>();
        if(object==null)return beans;
        JSONArray array=object.optJSONArray("themes");
        for(int i=0;i<array.length();i++){
            try {
                ThemeBean tmp=new ThemeBean(array.getJSONObject(i));
                beans.add(tmp);
                categories.addAll(tmp.getCategories());
                if(tmp.isPro()){
                    if(tmp.getProductKey()!=null){
                        productKeys.add(tmp.getProductKey());
                        productMapsKeys.put((int)tmp.getId(),tmp.getProductKey());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return beans;
    }

    /**
     * Matches records to themes by id string. STATUS_NONE clears both flags, and STATUS_INSTALLED
     * sets installed with the stored path and version; any other status marks the theme as
     * downloading. getAllList returns only records whose path exists, so a theme whose folder is
     * gone keeps its current flags.
     */
    private void invalidateThemeWithLocal() {
        List<LocalThemeBean> localThemeBeanList = LocalThemeManager.getInstance().getAllList();
        for(ThemeBean b:themeBeanList){
            for (LocalThemeBean localBean:localThemeBeanList){
                if(localBean.key.equals(String.valueOf(b.getId()))){
                    if(localBean.status==LocalThemeBean.STATUS_NONE){
                        b.setInstalled(false);
                        b.setDownloading(false);
                        break;
                    }
                    if(localBean.status==LocalThemeBean.STATUS_INSTALLED){
                        b.setInstalled(true);
                        b.setLocalPath(localBean.path);
                        b.setDownloading(false);
                        b.setLocalVersion(localBean.version);
                        break;
                    }
                    b.setInstalled(false);
                    b.setDownloading(true);
                    break;
                }
            }
        }
    }

    /**
     * For each category in sorted order, adds a header bean (current time as id, the category as
     * name) followed by every theme in that category. Categories {Dark, Nature} give [Dark header,
     * dark themes, Nature header, nature themes], and a theme in both categories appears twice.
     */
    private List<ThemeBean> getCategoryThemes() {
        List<ThemeBean> themeBeans=new ArrayList<>();
        for(String key:categories){
            themeBeans.add(new ThemeBean(System.currentTimeMillis(),key));
            for(ThemeBean bean:themeBeanList){
                if(bean.getCategories().contains(key))
                    themeBeans.add(bean);
            }
        }
        return themeBeans;
    }

    public interface ILoadThemeListener {
        void onThemeLoaded();
        void onThemeError();
    }
}
