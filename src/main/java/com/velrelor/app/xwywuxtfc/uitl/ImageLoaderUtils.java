/*
 * Static helpers that start Glide loads from a URL into an ImageView, each variant fixing its own
 * placeholder, error drawable, disk caching, priority and, for some, a size or a rounded-corner
 * transform. Each method first throws IllegalArgumentException for a null ImageView (displayBanner
 * only when the URL is also null), then builds one request chain ending in into(), which starts
 * the asynchronous load. No state is shared between calls, and most variants bind the request to
 * MainApplication.getInstance() rather than the context argument.
 */
package com.velrelor.app.xwywuxtfc.uitl;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velrelor.app.xwywuxtfc.MainApplication;
import com.velrelor.app.xwywuxtfc.R;

public class ImageLoaderUtils {

    /**
     * The caller picks both drawables here, and no cache strategy or priority is set, so Glide's
     * defaults apply.
     */
    public static void display(Context context, ImageView imageView, String url, int loadingResId, int loadErrorResId)
    {
        if (imageView == null)
        {
            throw new IllegalArgumentException("argument error");
        }

        // The placeholder shows while loading and is replaced by the error drawable if the load
        // fails.
        Glide.with(context).load(url).placeholder(loadingResId).error(loadErrorResId).into(imageView);
    }

    /**
     * The context argument is unused; the request is tied to the application object instead.
     */
    public static void display(Context context, ImageView imageView, String url)
    {
        if (imageView == null)
        {
            throw new IllegalArgumentException("argument error");
        }

        //Glide加载图片简单用法
        Glide
                .with(MainApplication.getInstance())
                .load(url)
                .placeholder(R.drawable.ic_image_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL)
                .error(R.mipmap.ic_launcher)
                .into(imageView);//最后必须执行into()方法

    }

    public static void displayRound(Context context, ImageView imageView, String url)
    {
        if (imageView == null)
        {
            throw new IllegalArgumentException("argument error");
        }
        // A RoundedCorners(26) transform clips the bitmap's corners with a 26-pixel radius; with
        // DiskCacheStrategy.ALL both the source and this transformed result are cached.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(26));

        //Glide加载图片简单用法
        Glide
                .with(MainApplication.getInstance())
                .load(url)
                .placeholder(R.drawable.ic_image_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL)
                .apply(options)
                .error(R.mipmap.ic_launcher)
                .into(imageView);//最后必须执行into()方法

    }

    /**
     * This is the only fixed-resource variant that uses the passed context, so the load follows
     * that context's lifecycle; failure shows placeholder_disk_play_song.
     */
    public static void displayPlaying(Context context, ImageView imageView, String url)
    {
        if (imageView == null)
        {
            throw new IllegalArgumentException("argument error");
        }

        //Glide加载图片简单用法
        Glide
                .with(context)
                .load(url)
                .placeholder(R.drawable.ic_image_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL)
                .error(R.drawable.placeholder_disk_play_song)
                .into(imageView);//最后必须执行into()方法

    }


    public static void displayBanner(Context context, ImageView imageView, String url)
    {
        // This throws only when both are null; a null url alone passes through to Glide, which
        // then shows the error drawable.
        if (imageView == null && url == null)
        {
            throw new IllegalArgumentException("argument error");
        }

        Glide
                .with(MainApplication.getInstance())
                .load(url)
                .placeholder(R.drawable.ic_image_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.IMMEDIATE)
                .error(R.drawable.ic_image_loadfail)
                .into(imageView);
    }

    public static void displayNewsCate(Context context, ImageView imageView, String url) {
        if (imageView == null)
        {
            throw new IllegalArgumentException("argument error");
        }

        Glide
                .with(MainApplication.getInstance())
                .load(url)
                .placeholder(R.drawable.ic_image_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .error(R.mipmap.ic_launcher)
                .into(imageView);
    }

    public static void displayNewsImg(Context context, ImageView imageView, String url) {
        if (imageView == null)
        {
            throw new IllegalArgumentException("argument error");
        }

        Glide
                .with(MainApplication.getInstance())
                .load(url)
                .placeholder(R.drawable.ic_image_loading)
                .override(375, 250)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.NORMAL)
                .error(R.mipmap.ic_launcher)
                .into(imageView);
    }
}
