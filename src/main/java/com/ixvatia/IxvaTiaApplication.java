/*
 * Sets up process-wide state when the app starts: version info, a FinalDb handle, the stored user
 * info and Constant.APPFOLDER, the working folder that screens use for files such as the copied
 * package. The constructor publishes the instance for getInstance, but the other static fields are
 * only filled once onCreate has run. Automatic activity tracking is switched off, which is why
 * each activity reports its own page start and end.
 */
package com.ixvatia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ixvatia.bitmapfun.util.ImageFetcher;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.tsz.afinal.FinalDb;

public class IxvaTiaApplication extends Application {

    public static FinalDb db;
    public static Context mContext;
    /**
     * Shared pool of five threads, created when the class loads.
     */
    public static Executor MAIN_EXECUTOR = Executors.newFixedThreadPool(5);
    public static String sVersionName;
    public static String sBuildVersion;
    public static int sVersionCode;
    public static MsgUserInfo info;
    private static IxvaTiaApplication sContext = null;

    public IxvaTiaApplication() {
        // Set in the constructor, so getInstance returns this object even before onCreate runs.
        sContext = this;
    }

    public static IxvaTiaApplication getInstance() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first; if the package lookup fails, the version fields keep their defaults of null
        // and 0.
        loadAppVersionInfo();
        mContext = this;
        db = FinalDb.create(this);
        info = Utils.getUserInfo(this);
        // APPFOLDER ends with "/" in both branches because callers append file names directly,
        // e.g. APPFOLDER + "IxvaTia.apk". When external storage is not mounted, the internal files
        // directory is used instead.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Constant.APPFOLDER = Environment.getExternalStorageDirectory()
                    + "/ixvatia/";
        } else {
            File filesDir = this.getFilesDir();
            Constant.APPFOLDER = filesDir.getAbsolutePath() + "/";
        }
        File initForder = new File(Constant.APPFOLDER);
        // mkdirs also creates missing parent folders, such as the "ixvatia" folder under external
        // storage.
        if (!initForder.exists())
            initForder.mkdirs();

        // Image cache subfolder name handed to ImageFetcher.
        ImageFetcher.prepare(this, "ixvatia/imagecache");
        //关闭页面自动统计
        MobclickAgent.openActivityDurationTrack(false);
    }

    public void loadAppVersionInfo() {
        try {
            PackageInfo pkg = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            sVersionName = pkg.versionName;
            sVersionCode = pkg.versionCode;
            // The build number comes from a string resource, not from the package info.
            sBuildVersion = getString(R.string.ixvatia_buildnummer);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
