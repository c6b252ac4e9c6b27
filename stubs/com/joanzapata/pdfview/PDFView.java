package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the PDF view library (not served): shows one page of a PDF file at a time, rendered
 * by pdfbox-android. Pages given to jumpTo and defaultPage count from 1; getCurrentPage counts
 * from 0. With swipe enabled, a horizontal fling turns the page.
 */
public class PDFView extends ImageView {
    private PDDocument document;
    private PDFRenderer renderer;
    private int currentPage;
    private boolean swipeEnabled;
    private OnPageChangeListener onPageChangeListener;
    private final GestureDetector gestureDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        // In this stub the page turns only on a horizontal fling, one page per fling, unlike the
        // library's view, which scrolls its pages by dragging and zooms them by pinching.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return swipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                // currentPage counts from 0, jumpTo from 1
                jumpTo(currentPage + (velocityX < 0 ? 2 : 0));
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Shows the page, counted from 1 and kept within the document.
     */
    public void jumpTo(int page) {
        if (getPageCount() == 0) return;
        currentPage = Math.max(0, Math.min(page - 1, getPageCount() - 1));
        try {
            // Each jump renders the whole page again as one bitmap at screen density on the
            // calling thread, unlike the library, which renders pages in the background.
            Bitmap bitmap = renderer.renderImage(currentPage, getResources().getDisplayMetrics().density);
            setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(currentPage + 1, getPageCount());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            document = null;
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
            PDFBoxResourceLoader.init(getContext());
            try {
                document = PDDocument.load(file);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            renderer = new PDFRenderer(document);
            jumpTo(defaultPage);
        }
    }
}
