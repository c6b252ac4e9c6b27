package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the PDF view library (not served): shows one page of a PDF file at a time, rendered
 * by Android's PdfRenderer. Pages given to jumpTo and defaultPage count from 1; getCurrentPage
 * counts from 0. With swipe enabled, a horizontal fling turns the page.
 */
public class PDFView extends ImageView {
    private PdfRenderer renderer;
    private int currentPage;
    private boolean swipeEnabled;
    private OnPageChangeListener onPageChangeListener;
    private final GestureDetector gestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return swipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                jumpTo(currentPage + (velocityX < 0 ? 2 : 0));
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Shows the page, counted from 1 and kept within the document.
     */
    public void jumpTo(int page) {
        if (renderer == null || renderer.getPageCount() == 0) return;
        currentPage = Math.max(0, Math.min(page - 1, renderer.getPageCount() - 1));
        PdfRenderer.Page pdfPage = renderer.openPage(currentPage);
        float scale = getResources().getDisplayMetrics().density;
        Bitmap bitmap = Bitmap.createBitmap(Math.round(pdfPage.getWidth() * scale), Math.round(pdfPage.getHeight() * scale), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        pdfPage.close();
        setImageBitmap(bitmap);
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(currentPage + 1, getPageCount());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private boolean swipe;
        private OnPageChangeListener listener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Opens the file and shows the default page; a file that can't be read shows nothing.
         */
        public void load() {
            swipeEnabled = swipe;
            onPageChangeListener = listener;
            try {
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            jumpTo(defaultPage);
        }
    }
}
