package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * A stop of a mixed list: a bus stop (from a LocationInfo) or a live-times stop (from a TubeLine),
 * as stopType tells. The object it was made from is kept and handed back by toLocationInfo and
 * toTubeLine.
 */
public class CombinedStops {
    public String id;
    public String name;
    public double lat;
    public double lng;
    public String mLocation_id;
    public String mSubtitle;
    public String mSPI;
    public String mHeading;
    public String src;
    public long lastAccessedAt;
    public boolean isSelected;
    public CombineStopType stopType = CombineStopType.BUS_STOP;

    LocationInfo locationInfo;
    TubeLine tubeLine;

    public enum CombineStopType {
        BUS_STOP(0), LIVE_TIMES_STOP(1);

        private final int type;

        CombineStopType(int type) {
            this.type = type;
        }

        /**
         * The code written to parcels, JSON and the database.
         */
        public int getType() {
            return type;
        }
    }

    public boolean isBusStop() {
        return stopType == CombineStopType.BUS_STOP;
    }

    public LocationInfo toLocationInfo() {
        if (locationInfo != null) {
            return locationInfo;
        }
        LocationInfo info = new LocationInfo();
        info.mNapTanId = tubeLine.id;
        info.mLocation_id = tubeLine.id;
        info.mLocation_name = tubeLine.name;
        info.mLatitude = String.valueOf(tubeLine.lat);
        info.mLongitude = String.valueOf(tubeLine.lng);
        info.mText = tubeLine.routes;
        info.m = tubeLine.modes;
        info.src = tubeLine.src;
        info.a = tubeLine.a;
        info.mLastAccessedAt = tubeLine.lastAccessedAt;
        return info;
    }

    /**
     * A stop made from a LocationInfo becomes a station whose modes are the location's mode
     * ("m") and whose code (tid) is the location's id ("i"), as the nearest-stops answer lists
     * stations.
     */
    public TubeLine toTubeLine() {
        if (tubeLine != null) {
            return tubeLine;
        }
        TubeLine line = new TubeLine();
        line.id = locationInfo.mNapTanId;
        line.name = locationInfo.mLocation_name;
        line.modes = locationInfo.m;
        line.lat = lat;
        line.lng = lng;
        line.routes = new ArrayList<>(locationInfo.mText);
        line.tid = locationInfo.mLocation_id;
        line.src = locationInfo.src;
        line.a = locationInfo.a;
        line.lastAccessedAt = locationInfo.mLastAccessedAt;
        return line;
    }
}
