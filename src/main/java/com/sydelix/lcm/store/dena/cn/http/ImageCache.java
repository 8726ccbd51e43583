/*
 * Bitmap cache for Volley's ImageLoader, keyed by the string the loader passes and bounded in
 * bytes. For example, a 64 MB heap limit gives 8 MB. A 100×100 bitmap with 400-byte rows costs
 * 40,000 bytes, and the least recently used bitmaps are evicted first.
 */
package com.sydelix.lcm.store.dena.cn.http;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory cache of the menubar icons loaded by VolleyManager, bounded to 1/8 of the heap.
 */
public class ImageCache implements ImageLoader.ImageCache {

    private LruCache<String, Bitmap> mCache;

    public ImageCache() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    public Bitmap getBitmap(String url) {
        return mCache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        mCache.put(url, bitmap);
    }
}
