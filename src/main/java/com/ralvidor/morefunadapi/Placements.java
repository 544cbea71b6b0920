/*
 * Holds a Control for each named placement, parsed from JSON, and uses it to decide whether that
 * placement may show an ad and to record a show. CreatePlacementFromJSONObject is the only code
 * that fills the map; the constructor leaves it null. canShow asks the tag's Control whether it
 * can run, and show tells it to run, with the one-argument form passing reset as false. Unknown
 * tags give false or only a log entry.
 */
package com.ralvidor.morefunadapi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.ralvidor.morefunadapi.MoreFunAdAPI.LogLevel;

public class Placements {
    private Map<String, Control> placementControls;
    private static final String CONTROL_KEY = "control";

    public Placements()
    {
        placementControls = null;
    }

    public static Placements CreatePlacementFromJSONObject(JSONObject placementsJson) {
        MoreFunAdAPI.MFLog(LogLevel.Debug, "Placements::CreatePlacementFromJSONObject"+
                placementsJson.toString());
        Placements newPlace = new Placements();
        Map<String, Control> newControls = new HashMap<>();
        // Walks the top-level keys, keeping only values that are objects with a "control" object.
        // For example, {"menu":{"control":{}},"x":5} yields an entry for "menu" only.
        Iterator<String> itr = placementsJson.keys();
        while(itr.hasNext()) {
            // The try covers one key at a time, so a control that fails to parse is logged and
            // skipped while the remaining placements are still read.
            try {
                String keyName = itr.next();
                JSONObject placementObj = placementsJson.optJSONObject(keyName);
                if (placementObj != null) {
                    JSONObject controlJSON = placementObj.optJSONObject(CONTROL_KEY);
                    if (controlJSON != null) {
                        newControls.put(keyName, Control.CreateControlFromJSONObject(controlJSON));
                    }
                }
            } catch (Exception e) {
                MoreFunAdAPI.MFLog(LogLevel.Error, "Placements::CreatePlacementFromJSONObject - ex - " + e.toString());
            }
        }
        // The map is attached only after the whole loop finishes, so the returned object always
        // holds a non-null map, even when it is empty.
        newPlace.placementControls = newControls;
        return newPlace;
    }

    public boolean canShow(String placementTag) {
        boolean retVal = false;
        MoreFunAdAPI.MFLog(LogLevel.Debug, "Placements::canShow");
        // A tag missing from the map returns false and logs an error.
        if (placementControls.containsKey(placementTag)) {
            Control tagControl = placementControls.get(placementTag);
            if (tagControl != null) {
                retVal = tagControl.canRun();
            }
        } else {
            MoreFunAdAPI.MFLog(LogLevel.Error, "Placements::canShow - fail - placementTag not in placement controls");
        }
        return retVal;
    }

    public void show(String placementTag) {
        // Delegates with reset set to false.
        show(placementTag, false);
    }
    public void show(String placementTag, boolean reset) {
        MoreFunAdAPI.MFLog(LogLevel.Debug, "Placements::show");
        if (placementControls.containsKey(placementTag)) {
            Control tagControl = placementControls.get(placementTag);
            if (tagControl != null) {
                tagControl.run(reset);
            }
            else {
                MoreFunAdAPI.MFLog(LogLevel.Debug, "Placements::show - fail - tagControl == null");
            }
        } else {
            MoreFunAdAPI.MFLog(LogLevel.Debug, "Placements::show - fail - placementControls does not contain a reference for placment:" + placementTag);
        }
    }
}
