/*
 * Serves the shared files to a browser through a small HTTP server on PORT, with one handler for
 * the index page and one for downloads. When the active network is connected Wi-Fi, the screen
 * shows this phone's address; otherwise it turns on the soft AP and shows the hotspot name to
 * join. The server and any hotspot this screen started both live until onDestroy, which stops the
 * server and turns the hotspot off. onResume and onPause report the page's start and end to
 * analytics.
 */
package com.ixvatia;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixvatia.core.wifi.WifiHotspotManager;
import com.ixvatia.micro_server.DownloadHandler;
import com.ixvatia.micro_server.IOStreamUtils;
import com.ixvatia.micro_server.MicroServer;
import com.ixvatia.micro_server.ShareListHandler;
import com.ixvatia.tools.Utils;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * Serves the files chosen in ShareList to a browser on PORT. On Wi-Fi it shows this phone's
 * address. Otherwise it turns on the soft AP and shows the hotspot name for the computer to join.
 */
public class WebTransferActivity extends AppCompatActivity {
    /** The port the browser connects to. */
    public static final int PORT = 8889;
    /**
     * Created and started in onCreate and stopped in onDestroy.
     */
    private MicroServer mServer;
    /**
     * Stays null when the phone was already on Wi-Fi, so onDestroy turns off only a hotspot this
     * screen turned on.
     */
    private WifiHotspotManager mHotspotManager;

    public static void intentTo(Context context) {
        context.startActivity(new Intent(context, WebTransferActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_web_transfer);
        UIUtil.initToolbar(this, getString(R.string.home_phone2browser));

        // ip is set only for a connected Wi-Fi network; when it stays null the hotspot branch
        // below runs instead.
        String ip = null;
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            ip = Utils.intIP2StringIP(wifiManager.getConnectionInfo().getIpAddress());
        }
        TextView tip1 = (TextView) findViewById(R.id.tv_tip_1);
        // The second tip is split on line breaks and must give at least three lines, because tips
        // reads entries 0, 1 and 2.
        String[] tips2 = getString(R.string.tip_web_transfer_second_tip).split("\\n");
        if (TextUtils.isEmpty(ip)) {
            mHotspotManager = WifiHotspotManager.getInstance(getApplicationContext());
            mHotspotManager.setSoftapEnabled(true, null);
            // The {hotspot} placeholder in the first tip becomes the soft AP name that the
            // computer should join.
            String tip = getString(R.string.tip_web_transfer_first_tip).replace("{hotspot}", Utils.getSoftAPName());
            tip1.setText(tips(tip.split("\\n")));
            // The hotspot's own address stays as the tip gives it, with this screen's port.
            tips2[2] = tips2[2].replace(":8888", ":" + PORT);
        } else {
            tips2[0] = getString(R.string.step1);
            tips2[2] = ip + ":" + PORT;
            tip1.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tv_tip_2)).setText(tips(tips2));

        // Both handlers are registered before start; an IOException from reading the asset page or
        // from starting is only logged, and the screen then stays up without a working server.
        mServer = new MicroServer(PORT);
        try {
            mServer.register(new ShareListHandler(IOStreamUtils.inputStreamToString(getAssets().open("webtransfer/index.html"))));
            mServer.register(new DownloadHandler());
            mServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Three lines, the first two black and the last, the one to act on, blue. */
    private static Spanned tips(String[] lines) {
        // Each line is trimmed before it goes into the HTML; an array shorter than three throws
        // ArrayIndexOutOfBoundsException.
        return Html.fromHtml("<font color='#ff000000'>" + lines[0].trim() + "</font><br><font color='#ff000000'>"
                + lines[1].trim() + "</font><br><font color='#1467CD'>" + lines[2].trim() + "</font>");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The server is stopped on every destroy, including after a failed start.
        mServer.stop();
        if (mHotspotManager != null) {
            mHotspotManager.setSoftapEnabled(false, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics needs this resume/start pair, matched by the pause/end pair in onPause.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("WebTransferActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("WebTransferActivity");
    }
}
