package com.ixvatia.fragment.adapter;

/**
 * What kind of file a FileInfo is, one constant for each tab of the chooser and Other.
 */
public enum FileCategory {
    App, Music, Picture, Video, File, Other
}
