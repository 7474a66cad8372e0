/*
 * Carries one ad's ids, extra data, timing limits, close rule, cellular reminder flag and
 * materials, and passes them across an Android Parcel. writeToParcel writes the fields in a fixed
 * order, and the private Parcel constructor reads them back in that same order through CREATOR.
 * Each setter returns this so calls can be chained.
 */
package com.ixtavio.mobad.biz.ui.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** One ad as the server hands it out, with its materials and the rules for showing it. */
public final class AdItemData implements Parcelable {
    private String posId;
    private String adId;
    private String extraData;
    /** Wall-clock time in ms after which the ad may no longer be shown. */
    private long expireTime;
    /** Minutes after the request within which a show counts. */
    private int showInterval;
    /** Minutes after the request within which a click counts. */
    private int clickInterval;
    /** 0: close at once; otherwise ask before closing an unfinished video. */
    private int closeConfirmType;
    /**
     * Defaults to true for instances built with the public constructor; a parcelled one takes the
     * written value.
     */
    private boolean cellularRemind = true;
    /**
     * getMaterialDataList hands this list out as is and there is no setter, so callers fill or
     * change it in place.
     */
    private List<MaterialData> materialDataList = new ArrayList<>();

    public AdItemData() {
    }

    /**
     * Must read each field with the same type and in the same order as writeToParcel writes them;
     * one mismatch shifts every later read.
     */
    private AdItemData(Parcel in) {
        posId = in.readString();
        adId = in.readString();
        extraData = in.readString();
        expireTime = in.readLong();
        showInterval = in.readInt();
        clickInterval = in.readInt();
        closeConfirmType = in.readInt();
        // The boolean travels as an int, and any nonzero value reads as true, matching the 1 or 0
        // written.
        cellularRemind = in.readInt() != 0;
        // Each element is rebuilt through MaterialData.CREATOR; a null list written reads back as
        // null.
        materialDataList = in.createTypedArrayList(MaterialData.CREATOR);
    }

    public String getPosId() {
        return posId;
    }

    public AdItemData setPosId(String posId) {
        this.posId = posId;
        return this;
    }

    public String getAdId() {
        return adId;
    }

    public AdItemData setAdId(String adId) {
        this.adId = adId;
        return this;
    }

    public String getExtraData() {
        return extraData;
    }

    public AdItemData setExtraData(String extraData) {
        this.extraData = extraData;
        return this;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public AdItemData setExpireTime(long expireTime) {
        this.expireTime = expireTime;
        return this;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public AdItemData setShowInterval(int showInterval) {
        this.showInterval = showInterval;
        return this;
    }

    public int getClickInterval() {
        return clickInterval;
    }

    public AdItemData setClickInterval(int clickInterval) {
        this.clickInterval = clickInterval;
        return this;
    }

    public int getCloseConfirmType() {
        return closeConfirmType;
    }

    public AdItemData setCloseConfirmType(int closeConfirmType) {
        this.closeConfirmType = closeConfirmType;
        return this;
    }

    public boolean isCellularRemind() {
        return cellularRemind;
    }

    public AdItemData setCellularRemind(boolean cellularRemind) {
        this.cellularRemind = cellularRemind;
        return this;
    }

    public List<MaterialData> getMaterialDataList() {
        return materialDataList;
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(posId);
        dest.writeString(adId);
        dest.writeString(extraData);
        dest.writeLong(expireTime);
        dest.writeInt(showInterval);
        dest.writeInt(clickInterval);
        dest.writeInt(closeConfirmType);
        dest.writeInt(cellularRemind ? 1 : 0);
        // Each material writes itself through its own writeToParcel.
        dest.writeTypedList(materialDataList);
    }

    /**
     * The Parcelable contract requires this; Android uses it to rebuild instances, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<AdItemData> CREATOR = new Creator<AdItemData>() {
        @Override
        public AdItemData createFromParcel(Parcel in) {
            return new AdItemData(in);
        }

        @Override
        public AdItemData[] newArray(int size) {
            return new AdItemData[size];
        }
    };

    @Override
    public String toString() {
        return "AdItemData{posId=" + posId + ",adId=" + adId + "}";
    }
}
