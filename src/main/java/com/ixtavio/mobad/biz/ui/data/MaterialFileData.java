/*
 * Holds one material file's URL and MD5 and carries them across a Parcel. writeToParcel writes the
 * two strings and CREATOR reads them back in the same order, so the two must change together.
 */
package com.ixtavio.mobad.biz.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

/** A file of an ad's material (a video or an image): where it is served and its MD5. */
public final class MaterialFileData implements Parcelable {
    private String url;
    private String md5;

    public MaterialFileData(String url, String md5) {
        this.url = url;
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(md5);
    }

    public static final Creator<MaterialFileData> CREATOR = new Creator<MaterialFileData>() {
        @Override
        public MaterialFileData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes url and the
            // second becomes md5, which is the order writeToParcel writes them.
            return new MaterialFileData(in.readString(), in.readString());
        }

        @Override
        public MaterialFileData[] newArray(int size) {
            return new MaterialFileData[size];
        }
    };

    @Override
    public String toString() {
        return "MaterialFileData{url=" + url + ",md5=" + md5 + "}";
    }
}
