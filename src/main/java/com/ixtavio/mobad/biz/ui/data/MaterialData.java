/*
 * Carries a material's creative type, texts, image files, interaction type, package name, video
 * landing page and play-complete rule. It travels with its ad inside AdItemData's parcel, and
 * writeToParcel and the private Parcel constructor keep one field order. Each setter returns this
 * so calls can be chained.
 */
package com.ixtavio.mobad.biz.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** One material of an ad: what it shows and what a click on it does. */
public final class MaterialData implements Parcelable {
    private int creativeType;
    private String title;
    private String desc;
    /**
     * There is no setter; callers add image files to the list that getImgFileList returns, and
     * that list is what gets parcelled.
     */
    private List<MaterialFileData> imgFileList = new ArrayList<>();
    /** 2 and 3 are download ads. */
    private int interactionType;
    private String packageName;
    private String videoLandingPageUrl;
    /** After a reward video: 0 close (with a landing page), 1 end page, 2 stay, others close. */
    private int playCompleteAction;

    public MaterialData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go at the same spot in
     * both.
     */
    private MaterialData(Parcel in) {
        creativeType = in.readInt();
        title = in.readString();
        desc = in.readString();
        // Rebuilt through MaterialFileData.CREATOR; a null list written comes back null, and an
        // empty one comes back as an empty list.
        imgFileList = in.createTypedArrayList(MaterialFileData.CREATOR);
        interactionType = in.readInt();
        packageName = in.readString();
        videoLandingPageUrl = in.readString();
        playCompleteAction = in.readInt();
    }

    public int getCreativeType() {
        return creativeType;
    }

    public MaterialData setCreativeType(int creativeType) {
        this.creativeType = creativeType;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MaterialData setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDesc() {
        return desc;
    }

    public MaterialData setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public List<MaterialFileData> getImgFileList() {
        // Returns the list itself, not a copy, so changes show up in the material and in its
        // parcel.
        return imgFileList;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public MaterialData setInteractionType(int interactionType) {
        this.interactionType = interactionType;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public MaterialData setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getVideoLandingPageUrl() {
        return videoLandingPageUrl;
    }

    public MaterialData setVideoLandingPageUrl(String videoLandingPageUrl) {
        this.videoLandingPageUrl = videoLandingPageUrl;
        return this;
    }

    public int getPlayCompleteAction() {
        return playCompleteAction;
    }

    public MaterialData setPlayCompleteAction(int playCompleteAction) {
        this.playCompleteAction = playCompleteAction;
        return this;
    }

    @Override
    public int describeContents() {
        // Nothing inside is a file descriptor, so this is zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(creativeType);
        dest.writeString(title);
        dest.writeString(desc);
        // Written in the form that createTypedArrayList in the constructor reads back.
        dest.writeTypedList(imgFileList);
        dest.writeInt(interactionType);
        dest.writeString(packageName);
        dest.writeString(videoLandingPageUrl);
        dest.writeInt(playCompleteAction);
    }

    /**
     * Lets AdItemData and Android rebuild materials, singly or in arrays, from a Parcel.
     */
    public static final Creator<MaterialData> CREATOR = new Creator<MaterialData>() {
        @Override
        public MaterialData createFromParcel(Parcel in) {
            return new MaterialData(in);
        }

        @Override
        public MaterialData[] newArray(int size) {
            return new MaterialData[size];
        }
    };
}
