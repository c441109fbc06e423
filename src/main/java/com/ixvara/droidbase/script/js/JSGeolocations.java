/*
 * Wraps a latitude, longitude and optional address as a Rhino scriptable object with read-only
 * getters. setNext links several locations into a one-way chain that scripts walk with hasNext and
 * next. When a script converts the object to a primitive, it gets the address, or "lat,lng" when
 * there is no address.
 */
package com.ixvara.droidbase.script.js;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-visible location. Several locations form a chain through next, so scripts walk them
 * with hasNext and next.
 */
public class JSGeolocations extends ScriptableObject {
    private double lat;
    private double lng;
    private String address;
    private JSGeolocations next;

    public JSGeolocations() { }

    public JSGeolocations(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    /**
     * Returns this node, not the next one, so a chain is built by nesting calls.
     */
    public JSGeolocations setNext(JSGeolocations next) {
        this.next = next;
        return this;
    }

    @JSGetter
    public Double lat() {
        return lat;
    }

    @JSGetter
    public Double lng() {
        return lng;
    }

    @JSGetter
    public String address() {
        return address;
    }

    @JSGetter
    public Boolean hasNext() {
        return next != null;
    }

    @JSGetter
    public JSGeolocations next() {
        return next;
    }

    @Override
    public String getClassName() {
        return "JSGeolocation";
    }

    @Override
    public String toString() {
        // E.g. lat 48.85, lng 2.35 and no address give "48.85,2.35".
        return address != null ? address : lat + "," + lng;
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }
}
