/*
 * onCreate builds a scroll view for a vertical column of page images. renderPages then downloads
 * and rasterises the whole document on an io thread, and the bitmaps are added on the main thread
 * only after every page is done. The subscription is kept in loading so that onDestroy can dispose
 * it and no result reaches a destroyed activity.
 */
package com.tornelia.icedroidplus.core.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelia.icedroidplus.core.global.utility.IceClient;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows a PDF document from the web (the intent's data): it is downloaded into the cache and its
 * pages are drawn one under the other. A document that cannot be had closes the screen.
 */
public class PdfIceActivity extends AppCompatActivity {

    public static final String TAG = "PdfIceActivity";

    private Disposable loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(pages);
        setContentView(scrollView);

        String url = getIntent().getDataString();
        // Pages are rendered at the screen's pixel width, so each bitmap fills the width without
        // being scaled up.
        int width = getResources().getDisplayMetrics().widthPixels;
        loading = Single.fromCallable(() -> renderPages(url, width))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmaps -> {
                    for (Bitmap bitmap : bitmaps) {
                        ImageView page = new ImageView(this);
                        page.setAdjustViewBounds(true);
                        page.setImageBitmap(bitmap);
                        pages.addView(page);
                    }
                }, error -> {
                    // Any failure, from a bad HTTP status to an unreadable file, logs the URL and
                    // closes the screen.
                    IceLogger.e(TAG, "PDF not shown: " + url, error);
                    finish();
                });
    }

    @Override
    protected void onDestroy() {
        loading.dispose();
        super.onDestroy();
    }

    private List<Bitmap> renderPages(String url, int width) throws Exception {
        // Every download overwrites this same cache file.
        File file = new File(getCacheDir(), "document.pdf");
        try (Response response = new IceClient(this).getMDefaultClient().newCall(new Request.Builder().url(url).build()).execute();
             InputStream in = response.body().byteStream();
             FileOutputStream out = new FileOutputStream(file)) {
            // A non-2xx status throws before any body bytes are copied, and the exception reaches
            // the subscriber's error handler.
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code());
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read() returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        List<Bitmap> bitmaps = new ArrayList<>();
        // PdfRenderer allows one open page at a time, so the inner try closes each page before the
        // next is opened.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Keeps the page's aspect ratio using integer math. For example, width 1080
                    // and a 612x792 page give 1080*792/612 = 1397 pixels.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // The renderer does not paint a page background, so the bitmap is filled with
                    // white first.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    bitmaps.add(bitmap);
                }
            }
        }
        return bitmaps;
    }
}
