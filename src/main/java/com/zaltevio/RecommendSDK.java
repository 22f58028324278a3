/*
 * Fetches a list of app recommendations from a fixed HTTP endpoint and serves random picks from
 * it. loadAd builds the shared OkHttp client on first use, and RecommendAD also reuses that client
 * for its logs. loadAd then requests the list asynchronously, with the package name and Android ID
 * as query parameters. On response, the parsed list, minus apps already installed, replaces the
 * cached one under the lock that getAD also takes, so readers never see a half-filled list.
 * Listener callbacks run on OkHttp's callback thread, not the caller's.
 */
package com.zaltevio;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendSDK {
    /**
     * Guarded by lock; rewritten only when a response carries a "list" array.
     */
    private static List<RecommendAD> sAdList = new ArrayList<RecommendAD>();
    private static int sIndex = 0;
    private static byte[] lock = new byte[1];

    /**
     * A missing package surfaces as NameNotFoundException, which maps to false; any PackageInfo
     * found means the app is installed.
     */
    private static boolean isAppInstalled(Context context, String packagename) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public interface LoadListener {
        public void loadSuccess();

        public void loadFaild();
    }

    public static OkHttpClient mOkHttpClient = null;

    public static void loadAd(final Context context, final LoadListener listener) {
        // Built on the first call only; later calls and RecommendAD.selfNetLog reuse it, and every
        // request passes through a RetryIntercepter made with argument 2.
        if(mOkHttpClient==null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(120, TimeUnit.SECONDS);
            builder.addInterceptor(new RetryIntercepter(2));
            mOkHttpClient = builder.build();
        }
        String url = String.format("http://ad.recommend.example/recommend?p3=%s&b2=%s",context.getPackageName(), getAndroidID(context));
        Request request = new Request.Builder().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != listener) {
                    listener.loadFaild();
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read outside the lock so network reading does not hold up getAD; any
                // status code goes on to the JSON parse, where unparsable text ends in loadFaild.
                String body = response.body().string();
                synchronized (lock) {

                    try {
                        JSONArray objList = new JSONObject(body).optJSONArray("list");
                        // Without a "list" array the old cache stays and loadSuccess is still
                        // called.
                        if (objList != null) {
                            sAdList.clear(); // a new list replaces the last one
                            int length = objList.length();
                            // Keep only ads for apps that are not installed yet
                            for(int i=0; i<length; i++) {
                                RecommendAD rad = new RecommendAD(objList.getJSONObject(i));
                                if (!isAppInstalled(context, rad.pkg)) {
                                    sAdList.add(rad);
                                }
                            }
                        }
                        if (null != listener) {
                            listener.loadSuccess();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != listener) {
                            listener.loadFaild();
                        }
                    }

                }

            }
        });
    }

    public static RecommendAD getAD(){
        synchronized (lock) {
            if(!sAdList.isEmpty()){
                // A new Random seeded with the current time is made on each call; nextInt(size)
                // yields 0 to size-1, for example 0 to 2 for three cached ads.
                Random random = new Random(System.currentTimeMillis());
                int r = random.nextInt(sAdList.size());
                if(r<sAdList.size()) {
                    return sAdList.get(r);
                }
            }
        }
        return null;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
