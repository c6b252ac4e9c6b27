/*
 * Shows a local document file in a TbsReaderView placed inside a RelativeLayout. The file comes
 * from saved state if present, otherwise from the arguments, and is opened only if it exists as a
 * regular file. The reader view is created when first needed, and closeFile stops it and removes
 * it when the fragment's view is destroyed, so the next view builds a new one.
 */
package com.rentevio.microcoursefactory;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class ReaderFragment extends Fragment implements TbsReaderView.ReaderCallback {

    public static final String ARG_FILE = "file";

    private RelativeLayout tbsViewLayout;

    private TbsReaderView tbsReaderView;

    private File mFile;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        tbsViewLayout = view.findViewById(R.id.tbsViewLayout);
        Bundle args = getArguments();
        // The File is stored as a Serializable, so saved state takes priority and survives
        // recreation.
        if (savedInstanceState != null) {
            mFile = (File) savedInstanceState.getSerializable(ARG_FILE);
        } else if (args != null) {
            mFile = (File) args.getSerializable(ARG_FILE);
        }
        // A missing path or a directory leaves the layout empty.
        if (mFile != null && mFile.isFile()) {
            displayFile();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_FILE, mFile);
    }

    private void displayFile() {
        // Created lazily and sized to fill the layout; closeFile clears it so a later view gets a
        // fresh reader.
        if (tbsReaderView == null) {
            tbsReaderView = new TbsReaderView(tbsViewLayout.getContext(), this);
            tbsViewLayout.addView(tbsReaderView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        String fileName = mFile.getName();
        // The extension is taken after the last dot: "notes.docx" gives "docx". A name with no dot
        // gives the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        // When preOpen rejects the extension, the failure is only logged and nothing is opened.
        if (tbsReaderView.preOpen(extension, false)) {
            Bundle bundle = new Bundle();
            bundle.putString("filePath", mFile.getPath());
            // The external storage root is passed as the reader's temporary path.
            bundle.putString("tempPath", Environment.getExternalStorageDirectory().getPath());
            tbsReaderView.openFile(bundle);
        } else {
            Log.e("打开失败", mFile.getAbsolutePath());
        }
    }

    private void closeFile() {
        if (tbsReaderView != null) {
            // The reader is stopped before it is removed from the layout and the reference is
            // dropped.
            tbsReaderView.onStop();
            tbsViewLayout.removeView(tbsReaderView);
            tbsReaderView = null;
        }
    }

    @Override
    public void onCallBackAction(Integer integer, Object o, Object o2) {
        // Reader callbacks are only logged, with the action code and both arguments.
        Log.d("action=" + integer, "[" + o + "," + o2 + "]");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeFile();
    }
}
