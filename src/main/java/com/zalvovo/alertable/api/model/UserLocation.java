/*
 * Represents a user-chosen place as a name plus a set of geocodes, with display fields and polygon
 * strings, and converts lists of them to and from JSON with Gson under the SerializedName keys.
 * fromLocation wraps an existing Location, trimming its name and deriving a province subtitle.
 * geocodedLocations goes the other way, producing one Location per geocode. Equality and hashing
 * use only the name and geocode set.
 */
package com.zalvovo.alertable.api.model;

import com.zalvovo.alertable.managers.AlertsManager;
import com.zalvovo.alertable.model.Location;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UserLocation implements GeocodedLocation{


    @SerializedName("codes")
    private final Set<String> mGeocodes = new HashSet<>();

    @SerializedName("name")
    private final String mName;

    @SerializedName("subTitle")
    public String subTitle;

    @SerializedName("center")
    public String center;

    @SerializedName("bounds")
    public String bounds;

    @SerializedName("title")
    public String title;

    @SerializedName("types")
    public List<String> types = new ArrayList<>();

    public String label;

    @SerializedName("templateLabelKey")
    public String templateLabel = "NONE";

    @SerializedName("polygons")
    private List<String> mPolygonStrings =  new ArrayList<>();


    public UserLocation(String name, List<String> geocodes){
        mName = name;
        mGeocodes.addAll(geocodes);
    }

    @Override
    public Set<String> getGeocodes() {
        return mGeocodes;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setPolygons(List<String> polygons){
        // Keeps the caller's list itself, so later changes to it show through getPolygons.
        mPolygonStrings = polygons;
    }

    public List<Location> geocodedLocations(){
        List<Location> results = new ArrayList<>();
        // Each geocode becomes a Location that uses the name for both name fields, with fixed
        // "UNKNOWN" and "Canada" values.
        for (String geocode : getGeocodes()){
            results.add(new Location(geocode, getName(), getName(), "UNKNOWN","Canada"));
        }
        return results;
    }

    @Override
    public List<String> getPolygons(){
        return mPolygonStrings;
    }

    @Override
    public String getCenter() {
        return center;
    }

    public static UserLocation fromLocation(Location location, Locale locale){
        return new UserLocation.WrappedLocation(location, locale);
    }

    public static String asJson(List<UserLocation> locations){
        Gson gson = new Gson();
        return gson.toJson(locations.toArray(new UserLocation[0]), UserLocation[].class);
    }

    /**
     * A null string gives an empty, growable list, while parsed JSON gives a fixed-size list
     * backed by the array.
     */
    public static List<UserLocation> fromJson(String locations){
        if (locations == null) {
            return new ArrayList<>();
        }
        Gson gson = new Gson();
        return Arrays.asList(gson.fromJson(locations, UserLocation[].class));
    }

    //Return the geocode as Integer
    public static Integer numberForCode(String code){
        // Yields null instead of throwing; for example "3520" gives 3520 and "A1" gives null.
        Integer result = null;
        try{
            result = Integer.parseInt(code);
        }
        catch(NumberFormatException e){

        }
        return result;
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;
        // The instanceof check lets a WrappedLocation equal a plain UserLocation with the same
        // name and codes. Other fields such as title or polygons are ignored.
        if (!(obj instanceof UserLocation)) return false;
        UserLocation userLocationObj = (UserLocation) obj;
        return mName.equals(userLocationObj.mName)
                && mGeocodes.equals(userLocationObj.mGeocodes);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal objects hash alike.
        int hash = 1;
        hash = hash * 31 + mName.hashCode();
        hash = hash * 31 + mGeocodes.hashCode();
        return hash;
    }

    private static class WrappedLocation extends UserLocation {

        private final Location mLocation;

        public WrappedLocation(Location location, Locale locale){
            // The super call stores the trimmed name and the location code as the only geocode.
            super(normalizeName(location.getName()), Collections.singletonList(String.valueOf(location.getCode())));
            mLocation = location;

            String code = location.getCode();
            // Codes longer than two characters get the province abbreviation plus ", Canada" when
            // AlertsManager finds one, and otherwise subTitle stays unset. Shorter codes get
            // "Canada" alone.
            if (String.valueOf(code).length() > 2) {
                String state = AlertsManager.provinceAbbreviationForCode(code);
                if (state != null) {
                    subTitle = state + ", Canada";
                }
            }
            else {
                subTitle = "Canada";
            }
        }

        private static String normalizeName(String name){
            // Cuts at the last comma, so "Ottawa, ON" becomes "Ottawa"; a name without a comma is
            // unchanged.
            int commaIndex = name.lastIndexOf(",");
            if (commaIndex < 0){
                return name;
            }
            return name.substring(0, commaIndex);
        }
    }



    /**
     * True when any type contains "administrative" or "locality" ignoring case, false for a
     * non-empty list with neither, and true when types is null or empty.
     */
    public boolean showPolygonAnnotations() {
        List<String> allowAnnotationWhenContains = Arrays.asList("administrative", "locality");
        if (types != null && !types.isEmpty()) {
            for (String item : types) {
                item = item.toLowerCase();
                for (String test : allowAnnotationWhenContains) {
                    if (item.contains(test)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }
}
