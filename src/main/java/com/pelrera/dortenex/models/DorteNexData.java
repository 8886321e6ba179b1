/*
 * Gathers everything loaded for one stop in public lists that callers fill directly, plus the
 * source url. The four getters split the arrivals by their isLiveTime flag into live and
 * timetabled single arrivals, and live and timetabled gathered arrivals. Each getter builds a new
 * list in the stored order holding the same objects, so changing a returned list leaves the stored
 * one intact.
 */
package com.pelrera.dortenex.models;

import java.util.ArrayList;

/**
 * The times loaded for a stop: single and gathered arrivals, rail departures, service messages
 * and the url they came from.
 */
public class DorteNexData {
    public ArrayList<EventInfo> arrEventInfos = new ArrayList<>();
    public ArrayList<CombinedEventInfo> arrCombinedEventInfos = new ArrayList<>();
    public ArrayList<DisruptionV2> arrDisMsgs = new ArrayList<>();
    public ArrayList<RailDepartures> arRailTimes = new ArrayList<>();
    public String url;

    public DorteNexData() {
    }

    public ArrayList<EventInfo> getLiveTimes() {
        // An empty stored list gives an empty result, never null. Every element lands in exactly
        // one of this list or the list from getTimeTabledTimes.
        ArrayList<EventInfo> list = new ArrayList<>();
        for (EventInfo eventInfo : arrEventInfos) {
            if (eventInfo.isLiveTime) {
                list.add(eventInfo);
            }
        }
        return list;
    }

    public ArrayList<EventInfo> getTimeTabledTimes() {
        ArrayList<EventInfo> list = new ArrayList<>();
        for (EventInfo eventInfo : arrEventInfos) {
            if (!eventInfo.isLiveTime) {
                list.add(eventInfo);
            }
        }
        return list;
    }

    public ArrayList<CombinedEventInfo> getLiveCombinedTimes() {
        ArrayList<CombinedEventInfo> list = new ArrayList<>();
        for (CombinedEventInfo eventInfo : arrCombinedEventInfos) {
            if (eventInfo.isLiveTime) {
                list.add(eventInfo);
            }
        }
        return list;
    }

    public ArrayList<CombinedEventInfo> getTimeTabledCombinedTimes() {
        ArrayList<CombinedEventInfo> list = new ArrayList<>();
        for (CombinedEventInfo eventInfo : arrCombinedEventInfos) {
            if (!eventInfo.isLiveTime) {
                list.add(eventInfo);
            }
        }
        return list;
    }
}
