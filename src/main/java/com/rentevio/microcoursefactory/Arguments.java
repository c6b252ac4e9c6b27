/*
 * Parcelable holding two output directories and two strings for the record screen. The directories
 * cross the parcel as path strings and are rebuilt as File objects on the reading side.
 */
package com.rentevio.microcoursefactory;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * What the host hands the record screen as its "arguments" extra: where recordings and snapshots
 * go, and the package and class of its file chooser.
 */
public class Arguments implements Parcelable {
    public File recordingDir;
    public File snapshotDir;
    public String fromPackage;
    public String fileChooser;

    public Arguments() {
    }

    /**
     * Reads run in the exact order writeToParcel writes them: recording dir, snapshot dir,
     * package, chooser. Changing the order on only one side would swap fields.
     */
    private Arguments(Parcel in) {
        recordingDir = toFile(in.readString());
        snapshotDir = toFile(in.readString());
        fromPackage = in.readString();
        fileChooser = in.readString();
    }

    /**
     * Null makes the round trip: a null File is written as a null string, readString returns null,
     * and the directory stays unset.
     */
    private static File toFile(String path) {
        return path == null ? null : new File(path);
    }

    private static String toPath(File file) {
        return file == null ? null : file.getPath();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toPath(recordingDir));
        dest.writeString(toPath(snapshotDir));
        dest.writeString(fromPackage);
        dest.writeString(fileChooser);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    public static final Creator<Arguments> CREATOR = new Creator<Arguments>() {
        @Override
        public Arguments createFromParcel(Parcel in) {
            return new Arguments(in);
        }

        @Override
        public Arguments[] newArray(int size) {
            return new Arguments[size];
        }
    };
}
