package com.ixvatia.tools;

import android.os.Environment;

public class Constant {
    /** The app's folder, ending with "/"; IxvaTiaApplication sets it at start. */
    public static String APPFOLDER = Environment.getExternalStorageDirectory() + "/ixvatia/";
    /** Where received files land, ending with "/". */
    public static String BASE_PATH = Environment.getExternalStorageDirectory() + "/ixvatia/";
}
