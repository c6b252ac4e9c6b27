package com.joanzapata.pdfview.listener;

/**
 * Stand-in for the PDF view library (not served): told of the page shown.
 */
public interface OnPageChangeListener {
    /**
     * @param page      the page shown, counted from 1
     * @param pageCount the number of pages
     */
    void onPageChanged(int page, int pageCount);
}
