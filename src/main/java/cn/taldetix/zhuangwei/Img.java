/*
 * Loads a remote image into an ImageView off the main thread, with one memory cache shared by all
 * calls. load tags the view with the URL and serves a cache hit at once. Otherwise it starts a
 * thread that downloads, decodes, downscales and caches the bitmap, then posts it to the main
 * looper. There the tag check drops the result if the view has since been given another URL.
 */
package cn.taldetix.zhuangwei;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通用图片加载 + 内存缓存。
 * 用 HttpURLConnection 拉取 → 解码 → 超宽时缩放 → LruCache 缓存 → 主线程回填。
 */
public class Img {
    // 图片缓存上限 8MB（按字节计）
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        // Measuring entries in bytes makes the 8MB bound limit bitmap memory rather than the
        // number of images.
        @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** 加载并回填到 iv；图片宽度超过 targetW（px）时按此宽度等比缩放。 */
    public static void load(final ImageView iv, final String url, final int targetW) {
        // The tag is set before the cache lookup, so a later load of another URL into the same
        // view makes any in-flight result for this URL be dropped.
        iv.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        new Thread(new Runnable() { public void run() {
            Bitmap bm = null; HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                InputStream in = c.getInputStream();
                bm = BitmapFactory.decodeStream(in);
                in.close(); c.disconnect();
                if (bm != null && bm.getWidth() > targetW) {
                    // Keeps the aspect ratio with integer math and a minimum of 1. For example,
                    // 2000x1500 with targetW 800 gives 1500*800/2000 = 600.
                    int newH = Math.max(1, bm.getHeight() * targetW / bm.getWidth());
                    bm = Bitmap.createScaledBitmap(bm, targetW, newH, true);
                }
                // The cache key is the URL alone, so a later call for the same URL with a larger
                // targetW gets this smaller copy.
                if (bm != null) CACHE.put(url, bm);
            } catch (Exception ignore) { if (c != null) c.disconnect(); }
            // On any failure result is null, and the view keeps its current image.
            final Bitmap result = bm;
            MAIN.post(new Runnable() { public void run() {
                // 防止列表复用导致图片错位
                if (url.equals(iv.getTag()) && result != null) iv.setImageBitmap(result);
            }});
        }}, "img-load").start();
    }
}
