/*
 * Callbacks fired as progress, completion, install and pause events occur.
 */
package com.dorreto.progressbar;

public interface OnProgressListener {
    void onStart();
    void onProgressChange(int progress, int totalSize);
	  void onComplete();
    void onInstallComplete(String appPackage);
    void onPause();
}
