/*
 * Holds one recommended-app entry parsed from a JSON object and wires a view to act on it.
 * bindClick logs a "100002" event as soon as it attaches the listener. A tap either opens the
 * store details page for pkg, when down_url uses the market scheme, or opens down_url with a
 * generic view intent and then logs "100003". Each log is a fire-and-forget GET built by
 * selfNetLog and sent through the shared client in RecommendSDK, so loadAd must have created that
 * client before any ad is bound.
 */
package com.zaltevio;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RecommendAD {
    public String description;
    public String down_url;
    public String icon_url;
    public String pic_url;
    public String pkg;
    public String title;
    public int sort_num;
    public int status;

    /**
     * optString and optInt fill missing keys with an empty string or zero instead of throwing, so
     * an entry without down_url gets an empty string and takes the generic-intent branch on click.
     */
    public RecommendAD(JSONObject obj){
        description = obj.optString("description");
        down_url = obj.optString("down_url");
        icon_url = obj.optString("icon_url");
        pic_url = obj.optString("pic_url");
        pkg = obj.optString("pkg");
        title = obj.optString("title");
        sort_num = obj.optInt("sort_num");
        status = obj.optInt("status");
    }

    public void bindClick(final View view){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(down_url.startsWith("market://")){
                    // Open the app's page directly in the Play Store
                    try {
                        // The store's launch intent is reused and retargeted at its URL handler
                        // activity; if the store is not installed this returns null and the tap
                        // does nothing.
                        Intent marketIntent = view.getContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");
                        if (marketIntent != null) {
                            ComponentName comp = new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
                            marketIntent.setComponent(comp);
                            marketIntent.setData(Uri.parse("market://details?id=" + pkg));
                            view.getContext().startActivity(marketIntent);
                        }
                    } catch (ActivityNotFoundException anfe) {
                    }
                }else{
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(down_url));
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                    }

                    // Only the generic-intent branch sends the "100003" event, and it sends it
                    // even when startActivity threw.
                    selfNetLog(view.getContext().getApplicationContext(), "100003");
                }

            }
        });

        selfNetLog(view.getContext().getApplicationContext(), "100002");
    }

    public void selfNetLog(Context context, String sid){
        try{
            StringBuilder sb = new StringBuilder("http://ad.recommend.example/recommend_log?");
            sb.append("sid=").append(sid);
            sb.append("&target=").append(pkg);
            sb.append("&p3=").append(context.getPackageName());
            sb.append("&b2=").append(RecommendSDK.getAndroidID(context));
            Request request = new Request.Builder().url(sb.toString()).build();
            Call call = RecommendSDK.mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
