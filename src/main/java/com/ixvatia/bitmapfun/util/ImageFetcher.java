package com.ixvatia.bitmapfun.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.transfer.R;

import java.io.File;

/**
 * Thumbnails of the chooser's rows: Glide (its disk cache in the folder given to prepare) for
 * pictures and videos, the package's icon for apps, a plain icon for folders and other files.
 */
public class ImageFetcher {

    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    /** Sets up Glide with its disk cache in cacheDir below the app's cache folder. */
    public static void prepare(Context context, String cacheDir) {
        if (!Glide.isSetup()) {
            File dir = new File(context.getCacheDir(), cacheDir);
            Glide.setup(new GlideBuilder(context)
                    .setDiskCache(new DiskLruCacheFactory(dir.getAbsolutePath(), DISK_CACHE_SIZE)));
        }
    }

    public static void loadThumbnail(Fragment fragment, FileInfo info, ImageView imageView) {
        Glide.clear(imageView); // a reused row may still wait for another file's picture
        if (info.IsDir) {
            imageView.setImageResource(R.drawable.ixvatia_choose_folder);
        } else if (info.fileType == FileCategory.Picture || info.fileType == FileCategory.Video) {
            Glide.with(fragment).load(new File(info.filePath)).placeholder(R.drawable.ixvatia_choose_file)
                    .crossFade().into(imageView);
        } else if (info.fileType == FileCategory.App) {
            PackageManager pm = imageView.getContext().getPackageManager();
            PackageInfo pi = pm.getPackageArchiveInfo(info.filePath, 0);
            if (pi != null) {
                // The archive's resources are read from its own path
                pi.applicationInfo.sourceDir = info.filePath;
                pi.applicationInfo.publicSourceDir = info.filePath;
                imageView.setImageDrawable(pi.applicationInfo.loadIcon(pm));
            } else {
                imageView.setImageResource(R.drawable.ixvatia_choose_file);
            }
        } else {
            imageView.setImageResource(R.drawable.ixvatia_choose_file);
        }
    }
}
