/*
 * Shows a map where each click drops a draggable marker, whose address is looked up and set as its
 * title. initialize starts a geolocation lookup and waits for the map view. The map is created,
 * and click handling installed, only after the view reports it is initialized. The device location
 * may arrive before or after the map exists, so it is applied either in createMapOptions or by
 * recentering the map directly. getSelected exposes every marker added, in click order.
 */
package com.ixvara.mementofx.controllers;

import com.google.maps.GeoApiContext;
import com.google.maps.GeocodingApi;
import com.google.maps.PendingResult;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.LatLng;
import com.ixvara.mementofx.client.GeoLocationService;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.event.GFXEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;

import netscape.javascript.JSObject;

public class LocationDialogController extends AnchorPane implements Initializable{
    public GoogleMapView mapView;

    /**
     * Null until the geolocation service returns a position.
     */
    private volatile LatLong myLocation;
    private GoogleMap map;
    private GeoApiContext geoApiContext;
    /**
     * Markers in the order they were added; this class never removes any.
     */
    private ObservableList<Marker2> selected = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        GeoLocationService myLocationService = new GeoLocationService();
        myLocationService.setOnSucceeded(event -> {
            // A null result leaves the default center and zoom in place.
            if(myLocationService.getValue() == null){
                return;
            }
            myLocation = new LatLong(myLocationService.getValue().getLat(), myLocationService.getValue().getLng());
            // If the map already exists it is recentered here. Otherwise createMapOptions picks up
            // myLocation when the map is built.
            if(map != null){
                map.setCenter(myLocation);
                map.setZoom(12);
            }
        });
        myLocationService.start();

        mapView.addMapInializedListener(() -> {
            map = mapView.createMap(createMapOptions());
            map.addUIEventHandler(UIEventType.click, jsObject -> {
                // Wraps the click event's latLng JavaScript object as a LatLong.
                LatLong latLng = new LatLong((JSObject) jsObject.getMember("latLng"));
                addMarker(latLng);
            });
        });
        geoApiContext = new GeoApiContext().setApiKey("YOUR_GOOGLE_API_KEY");
    }

    /**
     * Adds the marker to both the map and selected, then starts a reverse geocode for its
     * position. After each drag it geocodes the new position, so the title follows the marker.
     */
    private void addMarker(LatLong latLong) {
        MarkerOptions2 markerOptions = new MarkerOptions2();
        markerOptions.position(latLong);
        markerOptions.setDraggable(true);
        Marker2 marker = new Marker2(markerOptions);
        map.addMarker(marker);
        selected.add(marker);

        obtainAddress(latLong, marker);

        addMapDragendListener(marker, jsObject -> {
            obtainAddress(marker.getPosition(), marker);
        });
    }

    private void obtainAddress(LatLong latLong, Marker2 marker) {
        // The request runs asynchronously, and its callback may not run on the JavaFX thread, so
        // the title is set through Platform.runLater.
        GeocodingApi.newRequest(geoApiContext).latlng(new LatLng(latLong.getLatitude(), latLong.getLongitude())).setCallback(new PendingResult.Callback<GeocodingResult[]>() {
            @Override
            public void onResult(GeocodingResult[] result) {
                // Only the first result's formatted address is used. An empty result leaves the
                // title unchanged.
                if(result.length > 0){
                    System.out.println(result[0].formattedAddress);
                    Platform.runLater(() -> marker.setTitle(result[0].formattedAddress));
                }
            }

            @Override
            public void onFailure(Throwable e) {

            }
        });
    }

    public ObservableList<Marker2> getSelected(){
        return selected;
    }

    private MapOptions createMapOptions(){
        MapOptions mapOptions = new MapOptions();

        // Used when no device location is known yet: a fixed center at zoom 3.
        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(true)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(true)
                .center(new LatLong(47.6097, -122.3331))
                .zoom(3);

        // A known location overrides the center and zoom, using the same zoom 12 as a later
        // recenter.
        if(myLocation != null){
            mapOptions.center(myLocation);
            mapOptions.zoom(12);
        }

        return mapOptions;
    }

    private void addMapDragendListener(Marker2 marker, UIEventHandler h) {
        // Registering the handler on the map yields a key. The marker's JavaScript listener then
        // forwards each dragend event under that key.
        marker.addListener("dragend", registerMapEventHandler(h));
    }

    // GoogleMap keeps its handler registration private, so it is reached through reflection
    private String registerMapEventHandler(UIEventHandler h) {
        try {
            Method method = map.getClass().getDeclaredMethod("registerEventHandler", GFXEventHandler.class);
            method.setAccessible(true);
            // Returns the key the map assigns to the handler. Any exception from the reflective
            // call gives null instead.
            return (String) method.invoke(map,h);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extends Marker so it can read its current position from JavaScript, which is needed after a
     * drag, and attach a JavaScript listener for any event name.
     */
    public static class Marker2 extends Marker{
        public Marker2(MarkerOptions markerOptions) {
            super(markerOptions);
        }

        public LatLong getPosition(){
            return invokeJavascriptReturnValue("getPosition", LatLong.class);
        }

        public void addListener(String event, String handlerKey){
            // Builds a google.maps.event.addListener call on the marker's JavaScript variable that
            // passes each event to document.jsHandlers.handleUIEvent with the handler key.
            String mcall = "google.maps.event.addListener(" + getVariableName() + ", '"+event+"', function(event) {" + "document.jsHandlers.handleUIEvent('"+handlerKey+"', event);" + "});";
            runtime.execute(mcall);
        }
    }

    /**
     * Adds the draggable option to MarkerOptions; addMarker sets it to true.
     */
    public static class MarkerOptions2 extends MarkerOptions{

        public  MarkerOptions2 setDraggable(Boolean draggable) {
            setProperty("draggable", draggable);
            return this;
        }
    }
}
