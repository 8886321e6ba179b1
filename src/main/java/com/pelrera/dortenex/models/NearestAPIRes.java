/*
 * Carries two lists of LocationInfo and TubeLine entries, two banner strings and an error flag,
 * and moves them between Android components as a Parcelable. writeToParcel writes the lists first,
 * then the strings, then the flag as one byte. The Parcel constructor reads them back in that
 * order, and CREATOR calls it.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The stops and stations near a place, with the alert banner sent along with them.
 */
public class NearestAPIRes implements Parcelable {
    public ArrayList<LocationInfo> arrLocationInfos = new ArrayList<>();
    public ArrayList<TubeLine> arrTubeLines = new ArrayList<>();
    public String mAlertBannerImage;
    public String mAlertBannerURL;
    public boolean isError;

    public NearestAPIRes() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected NearestAPIRes(Parcel in) {
        arrLocationInfos = in.createTypedArrayList(LocationInfo.CREATOR);
        arrTubeLines = in.createTypedArrayList(TubeLine.CREATOR);
        mAlertBannerImage = in.readString();
        mAlertBannerURL = in.readString();
        // Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
        isError = in.readByte() != 0;
    }

    public static final Creator<NearestAPIRes> CREATOR = new Creator<NearestAPIRes>() {
        @Override
        public NearestAPIRes createFromParcel(Parcel in) {
            return new NearestAPIRes(in);
        }

        @Override
        public NearestAPIRes[] newArray(int size) {
            return new NearestAPIRes[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as length -1 and comes back as null rather than as an empty list.
        dest.writeTypedList(arrLocationInfos);
        dest.writeTypedList(arrTubeLines);
        dest.writeString(mAlertBannerImage);
        dest.writeString(mAlertBannerURL);
        dest.writeByte((byte) (isError ? 1 : 0));
    }
}
