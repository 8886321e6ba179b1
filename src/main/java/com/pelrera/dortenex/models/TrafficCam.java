/*
 * Holds a traffic camera's identity, image and video names, location, coordinates and three
 * display flags, and makes it Parcelable. writeToParcel writes eight strings, then two doubles,
 * then three flag bytes. The protected constructor reads them back in exactly that sequence, so a
 * field that moves or is added in one method must change the same way in the other.
 */
package com.pelrera.dortenex.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A traffic camera; image and video are file names under url.
 */
public class TrafficCam implements Parcelable {
    public String cam_id;
    public String url;
    public String image;
    public String video;
    public String available;
    public String corridor;
    public String location;
    public String currentView;
    public double lat;
    public double lng;
    public boolean isFav;
    public boolean isAd;
    public boolean isMarkerPreviewLoaded;

    public TrafficCam() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected TrafficCam(Parcel in) {
        cam_id = in.readString();
        url = in.readString();
        image = in.readString();
        video = in.readString();
        available = in.readString();
        corridor = in.readString();
        location = in.readString();
        currentView = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        // Each flag is read from one byte: writeToParcel writes 1 or 0, and any nonzero byte
        // counts as true.
        isFav = in.readByte() != 0;
        isAd = in.readByte() != 0;
        isMarkerPreviewLoaded = in.readByte() != 0;
    }

    public static final Creator<TrafficCam> CREATOR = new Creator<TrafficCam>() {
        @Override
        public TrafficCam createFromParcel(Parcel in) {
            return new TrafficCam(in);
        }

        @Override
        public TrafficCam[] newArray(int size) {
            return new TrafficCam[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cam_id);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeString(video);
        dest.writeString(available);
        dest.writeString(corridor);
        dest.writeString(location);
        dest.writeString(currentView);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeByte((byte) (isFav ? 1 : 0));
        dest.writeByte((byte) (isAd ? 1 : 0));
        // isMarkerPreviewLoaded is parcelled as well, so a camera rebuilt from the parcel keeps
        // this flag instead of falling back to false.
        dest.writeByte((byte) (isMarkerPreviewLoaded ? 1 : 0));
    }
}
