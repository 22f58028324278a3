package com.ixvatia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.db.ShareFileHistroyObj;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.transfer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Preferences, the user's identity and hotspot name, sizes and small file helpers.
 */
public class Utils {

    private static final String PREFS = "ixvatia_prefs";
    /** Every hotspot of this app is named SSID_PREFIX + headImage + "_" + userName. */
    private static final String SSID_PREFIX = "IxvaTia_";
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /** Avatar names; none contains "_", so the hotspot name can be split again. */
    public static String[] headNames = {"head0", "head1", "head2", "head3"};
    private static final int[] HEAD_IMAGES = {R.drawable.head0, R.drawable.head1, R.drawable.head2, R.drawable.head3};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored user; the device model and the first avatar until the user saves one. */
    public static MsgUserInfo getUserInfo(Context context) {
        MsgUserInfo info = new MsgUserInfo();
        info.userName = prefs(context).getString("user_name", Build.MODEL);
        info.headImage = prefs(context).getString("head_image", headNames[0]);
        return info;
    }

    public static void saveUserInfo(Context context, MsgUserInfo info) {
        prefs(context).edit().putString("user_name", info.userName)
                .putString("head_image", info.headImage).apply();
    }

    public static boolean isFirstStart(Context context) {
        return prefs(context).getBoolean("first_start", true);
    }

    public static void setFirstStart(Context context, boolean first) {
        prefs(context).edit().putBoolean("first_start", first).apply();
    }

    public static boolean getTransferIsAuto(Context context) {
        return prefs(context).getBoolean("transfer_auto", true);
    }

    public static void setTransferIsAuto(Context context, boolean auto) {
        prefs(context).edit().putBoolean("transfer_auto", auto).apply();
    }

    public static boolean getSoundOn(Context context) {
        return prefs(context).getBoolean("sound_on", true);
    }

    public static void setSoundOn(Context context, boolean on) {
        prefs(context).edit().putBoolean("sound_on", on).apply();
    }

    /** True once the user asked to skip the send screen's first page. */
    public static boolean getInviteScreenFlag(Context context) {
        return prefs(context).getBoolean("invite_screen", false);
    }

    public static void setInviteScreenFlag(Context context, boolean flag) {
        prefs(context).edit().putBoolean("invite_screen", flag).apply();
    }

    /** The hotspot name of this phone's user. */
    public static String getSoftAPName() {
        MsgUserInfo info = IxvaTiaApplication.info;
        if (info == null) {
            info = getUserInfo(IxvaTiaApplication.getInstance());
        }
        return SSID_PREFIX + info.headImage + "_" + info.userName;
    }

    /** Drops the quotes WifiInfo puts around an SSID. */
    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The user name in a hotspot name, or the name itself when it is not one of ours. */
    public static String getSenderName(String ssid) {
        String name = unquote(ssid);
        if (name != null && name.startsWith(SSID_PREFIX)) {
            int split = name.indexOf('_', SSID_PREFIX.length());
            if (split >= 0) {
                return name.substring(split + 1);
            }
        }
        return name;
    }

    /** The drawable of an avatar name, or of the avatar in a hotspot name. */
    public static int getHeadImage(String name) {
        String head = unquote(name);
        if (head != null && head.startsWith(SSID_PREFIX)) {
            head = head.substring(SSID_PREFIX.length());
            int split = head.indexOf('_');
            if (split >= 0) {
                head = head.substring(0, split);
            }
        }
        for (int i = 0; i < headNames.length; i++) {
            if (headNames[i].equals(head)) {
                return HEAD_IMAGES[i];
            }
        }
        return R.drawable.logo_default;
    }

    /** Bytes of all files in the share history. */
    public static long getAllTotalNumber(Context context) {
        long total = 0;
        for (ShareFileHistroyObj obj : history()) {
            total += obj.fileSize;
        }
        return total;
    }

    /** Number of files in the share history. */
    public static int getFilesNumber(Context context) {
        return history().size();
    }

    private static List<ShareFileHistroyObj> history() {
        return IxvaTiaApplication.db.findAllByWhere(ShareFileHistroyObj.class, null, null, null);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /** WifiInfo's address holds the first octet in its lowest byte. */
    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** A file's whole content, or null when it can't be read. */
    public static byte[] readBytesFromLocal(String path) {
        File file = new File(path);
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Copies src into destDir under name; failures are only logged. */
    public static void copyFile(String src, String destDir, String name) {
        File dir = new File(destDir);
        dir.mkdirs();
        try {
            FileUtil.copyFile(new File(src), new File(dir, name));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Opens a file with whatever app handles its type. */
    public static void openFile(Context context, String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), TextUtils.isEmpty(type) ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A media store row as a FileInfo, or null when it has no path. */
    public static FileInfo getFileInfo(Cursor cursor) {
        int dataIndex = cursor.getColumnIndex("_data");
        String path = dataIndex < 0 ? null : cursor.getString(dataIndex);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        FileInfo info = new FileInfo();
        info.filePath = path;
        info.fileName = path.substring(path.lastIndexOf('/') + 1);
        int sizeIndex = cursor.getColumnIndex("_size");
        info.fileSize = sizeIndex < 0 ? new File(path).length() : cursor.getLong(sizeIndex);
        int dateIndex = cursor.getColumnIndex("date_modified");
        if (dateIndex >= 0) {
            info.batchTime = cursor.getLong(dateIndex) * 1000;
        }
        return info;
    }

    /** A size as text, e.g. "1.5 MB". */
    public static String convertStorage(long size) {
        String[] value = caculateStorage(size);
        return value[0] + " " + value[1];
    }

    /** A size as {value, unit}, e.g. {"1.5", "MB"}; bytes have no decimals. */
    public static String[] caculateStorage(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = unit == 0 ? String.valueOf(size) : String.format(Locale.US, "%.1f", value);
        return new String[]{text, units[unit]};
    }
}
