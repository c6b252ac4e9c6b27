/*
 * Shows a local PDF with swipe paging, a page slider and a "page / total" label, and remembers the
 * last page for each document. The document URI comes from saved state if present, otherwise from
 * the fragment arguments, and is loaded only when it is a file URI. PDFView reports page changes
 * through onPageChanged, which moves the slider and label; user drags on the slider call jumpTo
 * back on the PDFView. The current page is written to private SharedPreferences on pause and on
 * save, under a key built from the URI hash, and read back as the default page on the next load.
 */
package com.rentevio.microcoursefactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.File;

public class PDFViewerFragment extends Fragment implements OnPageChangeListener {

    public static final String DATA_URI = "data_uri";

    private SharedPreferences preferences;

    private PDFView pdfView;
    private SeekBar pageSlider;
    private TextView pageNumberView;
    private View controller;

    private Uri uri;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // One preferences file, named after this class, holds every document's page; entries are
        // told apart by their per-URI key.
        preferences = inflater.getContext().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);

        pdfView = view.findViewById(R.id.pdfView);
        controller = view.findViewById(R.id.controlsLayout);
        pageSlider = view.findViewById(R.id.pageSlider);
        pageNumberView = view.findViewById(R.id.pageNumber);

        Bundle args = getArguments();

        // Saved state is checked before the arguments, so a recreated view reopens the URI that
        // was on screen.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("uri");
        } else if (args != null) {
            uri = args.getParcelable(DATA_URI);
        }

        // A null URI or any scheme other than "file" leaves the PDF view empty and the slider
        // without a listener.
        if (uri != null && "file".equals(uri.getScheme())) {
            // Key format is the URI hash plus ":page"; a hash of 12345 gives "12345:page". With no
            // saved entry the document opens at 0.
            int page = preferences.getInt(uri.hashCode() + ":page", 0);
            pdfView.fromFile(new File(uri.getPath()))
                    .enableSwipe(true)
                    .defaultPage(page)
                    .onPageChange(this)
                    .load();
            pageSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags jump, because onPageChanged also sets the progress and would
                    // otherwise call jumpTo again.
                    if (fromUser) {
                        pdfView.jumpTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Jumps once more on release, so the final thumb position is applied even if
                    // the last progress change was skipped.
                    pdfView.jumpTo(seekBar.getProgress());
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener stops slider callbacks from reaching the PDF view of a destroyed
        // layout.
        pageSlider.setOnSeekBarChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Re-syncs the slider range on every page change; the label shows the values PDFView
        // passes in, such as "3 / 10".
        pageSlider.setMax(getPageCount());
        pageSlider.setProgress(page);
        pageNumberView.setText(String.format("%s / %s", page, pageCount));
    }

    private void toggleController() {
        if (controller.getVisibility() != View.VISIBLE) {
            showController();
        } else {
            hideController();
        }
    }

    private void showController() {
        if (controller.getVisibility() != View.VISIBLE) {
            controller.setVisibility(View.VISIBLE);
            pageSlider.setMax(getPageCount());
            pageSlider.setProgress(getCurrentPage());
        }
    }

    private void hideController() {
        if (controller.getVisibility() == View.VISIBLE) {
            controller.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (uri != null && pdfView != null) {
            outState.putParcelable("uri", uri);
            SharedPreferences.Editor editor = preferences.edit();
            // Same key as the one read when loading, so the next open starts from this page;
            // onPause writes it as well.
            editor.putInt(uri.hashCode() + ":page", getCurrentPage());
            editor.apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uri != null && pdfView != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(uri.hashCode() + ":page", getCurrentPage());
            editor.apply();
        }
    }

    private int getPageCount() {
        return pdfView.getPageCount();
    }

    private int getCurrentPage() {
        // Adds one to the page PDFView reports: a reported 0 is returned and stored as 1.
        return pdfView.getCurrentPage() + 1;
    }
}
