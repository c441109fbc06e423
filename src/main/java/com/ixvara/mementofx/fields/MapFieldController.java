package com.ixvara.mementofx.fields;

import com.google.common.net.UrlEscapers;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.exporters.MapFieldExporter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.MapFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.LocationDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.InfoWindow;
import com.lynden.gmapsfx.javascript.object.InfoWindowOptions;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import javafx.application.HostServices;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.HyperlinkLabel;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.SegmentedButton;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class MapFieldController extends ObjectFieldControllerBase<MapFieldController.MapObject>
        implements IImportedField {
    private static final Logger log = Logger.getLogger(MapFieldController.class.getName());

    @Override
    public String getTitle() {
        return "field.type.location";
    }

    /**
     * Any URI whose authority is not the map authority yields null rather than a partial object.
     */
    @Override
    protected MapObject getURIObject(URI uri) {
        return uri != null && isMapUri(uri) ? MapObject.fromUri(uri) : null;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    /**
     * Plain coordinate text is accepted as well as full URIs. The comma check comes first, so
     * "48.85,2.35" and "1,2:3" both split on commas, and only comma-free text such as "48.85:2.35"
     * splits on the colon. A non-numeric part makes Double.parseDouble throw
     * NumberFormatException. Text with neither separator gives null.
     */
    @Override
    protected URI parseStringUri(String strURI) {
        if (StringUtils.isEmpty(strURI)) return null;
        if (strURI.contains(MapObject.AUTHORITY)) return super.parseStringUri(strURI);

        MapObject mapObject = null;
        if (strURI.contains(",")) mapObject = MapObject.fromLatLng(strURI, ",");
        else if (strURI.contains(":"))
            mapObject = MapObject.fromLatLng(strURI, ":"); // lat:lng
        return mapObject != null ? mapObject.toURI() : null;
    }

    @Override
    protected String getStringValue(URI uri) { // keep the value on one line
        String str = super.getStringValue(uri);
        return str != null ? str.replaceAll("\n", " ") : null;
    }

    @Override
    protected Node createObjectViewNode(EntryField field, MapObject obj, Pane parent) {
        Label title = new Label(obj.address);
        title.setStyle("-fx-font-size:14;");
        title.setWrapText(true);

        // When an address field is configured, the address is already shown by that string field,
        // so the label is hidden. Setting managed to false also stops the label from taking layout
        // space.
        if (getMapFieldOptions(field.getTemplate()).addressFieldIndex >= 0) { //hide
            title.setVisible(false);
            title.setManaged(false);
        }

        // The link text is the latitude and longitude rounded to seven decimals. Clicking it asks
        // the host to open a Google Maps URL centred on and querying those coordinates.
        HyperlinkLabel latlngLabel = new HyperlinkLabel("[" + obj.getFormattedLatLng() + "]");
        latlngLabel.setStyle("-fx-font-size:12;");
        latlngLabel.setOnAction(
                event -> {
                    HostServices hostServices = MementoApp.app.getHostServices();
                    hostServices.showDocument(
                            "https://maps.google.com/maps?ll="
                                    + obj.getFormattedLatLng()
                                    + "&q= "
                                    + obj.getFormattedLatLng());
                });

        return new VBox(title, latlngLabel);
    }

    @Override
    public Node createCardView(EntryField field, final Pane parent) {
        final ToggleButton list = new ToggleButton(CommonStrings.getString("locations"));
        list.setMinWidth(100);
        final ToggleButton map = new ToggleButton(CommonStrings.getString("map"));
        map.setMinWidth(100);

        final SegmentedButton segmentButtons = new SegmentedButton(list, map);
        final VBox vbox = new VBox(3, segmentButtons);
        segmentButtons
                .getToggleGroup()
                .selectedToggleProperty()
                .addListener(
                        (ChangeListener<Toggle>)
                                (observable, oldValue, newValue) -> {
                                    // The old content node is removed first, so switching views
                                    // never stacks both.
                                    if (vbox.getChildren().size() > 1) vbox.getChildren().remove(1);
                                    if (newValue == list) {
                                        vbox.getChildren().add(super.createCardView(field, parent));
                                    } else if (newValue == map) {
                                        vbox.getChildren().add(createGoogleMapView(field, parent));
                                    }
                                });

        // Selecting the list only after the listener is registered makes the listener fire once
        // and fill in the initial content.
        list.setSelected(true);
        return vbox;
    }

    /**
     * The map is created lazily inside the initialization callback, because the web-based view can
     * only build a map once its page has loaded.
     */
    private GoogleMapView createGoogleMapView(final EntryField field, final Pane parent) {
        int size = 300;
        final GoogleMapView mapView = new GoogleMapView("/html/field_google_map.html");
        mapView.setMaxSize(size, size);
        mapView.setPrefWidth(size);
        mapView.setPrefHeight(size);
        // Binding the maximum width to the parent means the map shrinks below 300 in narrow panes.
        // This binding replaces the width limit set by setMaxSize just above.
        mapView.maxWidthProperty().bind(parent.widthProperty());

        mapView.addMapInializedListener(
                () -> {
                    List<MapObject> objects = getObjects(field);
                    LatLongBounds2 latLongBounds = new LatLongBounds2();
                    LatLong center = null;

                    // With two or more locations, the starting center is the middle of their
                    // bounding box and the view is fitted to that box afterwards. A single
                    // location is used directly as the center. With none, no center is set and
                    // only zoom 12 applies.
                    if (objects.size() > 1) {
                        objects.forEach(o -> latLongBounds.extend(o.getLatLong()));
                        center = latLongBounds.getCenter();
                    } else if (objects.size() == 1) {
                        center = objects.get(0).getLatLong();
                    }

                    GoogleMap map = mapView.createMap(createMapOptions(center));
                    objects.stream().forEach(mapObject -> addMarker(map, mapObject));

                    if (objects.size() > 1) {
                        map.fitBounds(latLongBounds);
                    }
                });

        return mapView;
    }

    /**
     * Each marker gets its own click handler, which zooms to level 15, centers on the marker and
     * opens a new info window showing its address.
     */
    private void addMarker(GoogleMap map, MapObject mapObject) {
        Marker marker = mapObject.createMarker();
        map.addMarker(marker);

        map.addUIEventHandler(
                marker,
                UIEventType.click,
                jsObject -> {
                    map.setZoom(15);
                    map.setCenter(mapObject.getLatLong());
                    openInfoWindow(map, mapObject, marker);
                });
    }

    private void openInfoWindow(GoogleMap map, MapObject mapObject, Marker marker) {
        InfoWindowOptions infoWindowOptions = new InfoWindowOptions();
        infoWindowOptions.content(mapObject.address);

        InfoWindow infoWindow = new InfoWindow(infoWindowOptions);
        infoWindow.open(map, marker);
    }

    /**
     * Builds fixed map settings: a roadmap with the scale control only, at zoom 12. The center is
     * optional, so an empty field still yields valid options.
     */
    private MapOptions createMapOptions(LatLong center) {
        MapOptions mapOptions = new MapOptions();
        mapOptions
                .mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(false)
                .rotateControl(false)
                .scaleControl(true)
                .streetViewControl(false)
                .zoomControl(false)
                .zoom(12);

        if (center != null) {
            mapOptions.center(center);
        }

        return mapOptions;
    }

    @Override
    protected Node createCardEditNewNode(EntryField field, Pane parent) {
        Button selectButton = new Button(CommonStrings.getString("select"));
        selectButton.setPrefWidth(130);
        selectButton.setStyle("-fx-alignment: CENTER;");
        selectButton.setAlignment(Pos.CENTER);

        selectButton.setOnAction(event -> openSelectLocationDialog(field, parent));

        return selectButton;
    }

    /**
     * The dialog is window-modal to the field's window, and showAndWait blocks until it closes. A
     * null result means nothing was chosen.
     */
    private void openSelectLocationDialog(EntryField field, final Pane parent) {
        LocationDialog dialog = new LocationDialog();
        dialog.setTitle(field.getTemplate().getTitle());
        dialog.initOwner(parent.getScene().getWindow());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.showAndWait();

        if (dialog.getResult() != null) {
            final Pane childPane = findChildContainer(parent);
            dialog.getResult()
                    .forEach(
                            (Consumer<MapObject>)
                                    m -> {
                                        // The current child count is passed as the index, so each
                                        // picked location is appended after the existing ones.
                                        childPane
                                                .getChildren()
                                                .add(
                                                        createCardEditNode(
                                                                field,
                                                                m.toURI(),
                                                                childPane,
                                                                childPane.getChildren().size()));

                                        // The options are read again for each picked location, and
                                        // the address field is refreshed each time from all edited
                                        // objects, so the final text covers every location, not
                                        // only the last one.
                                        int addressFieldIndex =
                                                getMapFieldOptions(field.getTemplate()).addressFieldIndex;
                                        if (addressFieldIndex >= 0)
                                            updateAddressFieldValue(
                                                    parent, field.getTemplate().getLibUUID(), addressFieldIndex);
                                    });
        }
    }

    /**
     * Fills the configured string field with every edited location's address, separated by a blank
     * line. For example, two addresses "A" and "B" give "A\n\nB". Nothing happens if the index
     * matches no field or the field is not a string field, or if the layout has no node for it.
     */
    private void updateAddressFieldValue(Pane parent, String libUUID, int addressFieldIndex) {
        FieldTemplate field = ModelUtils.getFieldByIndex(libUUID, addressFieldIndex);
        if (field != null && field.getController() instanceof StringFieldController) {
            Node fieldNode = getEntryLayoutBuilder(parent).getFieldNode(field.getUuid());
            if (fieldNode != null) {
                ((TextInputControl) fieldNode)
                        .setText(
                                getEditedObjects(parent).stream()
                                        .map(m -> m.address)
                                        .collect(Collectors.joining("\n\n")));
            }
        }
    }

    @Override
    public String getCode() {
        return "ft_map";
    }

    private boolean isMapUri(URI uri) {
        return StringUtils.equals(uri.getAuthority(), MapObject.AUTHORITY);
    }

    // IImportedField
    @Override
    public IFieldParser getFieldParser() {
        // The parser hands back parsed MapObjects for a field, and each one is turned into its
        // content URI before it is saved.
        return new MapFieldParser(
                (field, mapObjects) ->
                        saveURI(
                                field, mapObjects.stream().map(com.ixvara.mementofx.fields.MapFieldController.MapObject::toURI)));
    }

    @Override
    public IFieldExporter getExporter() {
        return new MapFieldExporter();
    }

    // properties
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The address choice lists only string fields, with the "none" item placed first. If no
        // field has the stored index, "none" is preselected.
        List<FieldTemplate> templates = getTextFieldsForAddress(controller);
        MapFieldOptions mapFieldOptions = getMapFieldOptions(template);

        int addressFieldIndex = mapFieldOptions.addressFieldIndex;
        FieldTemplate addressField =
                templates.stream().filter(t -> t.getNumber() == addressFieldIndex).findFirst().orElse(null);
        List addressFieldChoiceItems = new ArrayList(templates);
        addressFieldChoiceItems.add(0, SingleChoiceFieldPropertyItem.noneItem);

        boolean currentLocatoinByDefault = mapFieldOptions.currentByDefault;

        return new FieldPropertiesBuilder()
                .add(
                        new SingleChoiceFieldPropertyItem<>(
                                "address_field",
                                ITitledObject.class,
                                addressField != null ? addressField : SingleChoiceFieldPropertyItem.noneItem,
                                num ->
                                        setMapAddressField(template, num instanceof FieldTemplate ? (FieldTemplate) num : null),
                                addressFieldChoiceItems,
                                new TitledObjectStringConverter<>()))
                .addRequired(template)
                .add(
                        "current_location",
                        Boolean.class,
                        currentLocatoinByDefault,
                        b -> setCurrentLocationByDefault(template, b))
                .build();
    }

    /**
     * This uses an exact class match, so subclasses of StringFieldController are not offered as
     * address fields.
     */
    private List<FieldTemplate> getTextFieldsForAddress(ILibraryFieldsGetter controller) {
        return new ArrayList<>(
                controller.getFields().stream()
                        .filter(t -> t.getController().getClass().equals(StringFieldController.class))
                        .collect(Collectors.toList()));
    }

    /**
     * Empty content means the defaults: no address field and no current location. Otherwise the
     * JSON is read, for example {"fast":true,"address":3,"current_by_default":false}.
     */
    private MapFieldOptions getMapFieldOptions(FieldTemplate template) {
        return StringUtils.isEmpty(template.getContent().getStringContent())
                ? new MapFieldOptions()
                : ModelUtils.gson.fromJson(template.getContent().getStringContent(), MapFieldOptions.class);
    }

    private void saveMapFieldOptions(FieldTemplate template, MapFieldOptions options) {
        template.getContent().setStringContent(ModelUtils.gson.toJson(options));
    }

    /**
     * Both setters read the whole options object, change one value and write it all back, so the
     * other settings are kept.
     */
    private void setCurrentLocationByDefault(FieldTemplate template, boolean value) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.currentByDefault = value;
        saveMapFieldOptions(template, options);
    }

    private void setMapAddressField(FieldTemplate template, FieldTemplate addressField) {
        MapFieldOptions options = getMapFieldOptions(template);
        options.addressFieldIndex = addressField != null ? addressField.getNumber() : -1;
        saveMapFieldOptions(template, options);
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        List<JSGeolocations> jsLocations =
                getObjects(field).stream()
                        .map(c -> new JSGeolocations(c.lat, c.lng, c.address))
                        .peek(j -> ScriptRuntime.setObjectProtoAndParent(j, scope))
                        .collect(Collectors.toList());
        for (int i = 0; i < jsLocations.size() - 1; i++) {
            jsLocations.get(i).setNext(jsLocations.get(i + 1));
        }
        return jsLocations.size() > 0 ? jsLocations.get(0) : null;
    }

    // options model
    public static class MapFieldOptions {
        @SerializedName("fast")
        public boolean fast = true;

        /**
         * -1 means no address field. Any value of 0 or more is matched against
         * FieldTemplate.getNumber.
         */
        @SerializedName("address")
        public int addressFieldIndex = -1; // using this field for address

        @SerializedName("current_by_default")
        public boolean currentByDefault = false; // get current location by default
    }

    /**
     * Adds the extend and getCenter calls of the underlying JavaScript bounds object, which the
     * map view needs to compute a multi-location center.
     */
    public static class LatLongBounds2 extends LatLongBounds {
        public void extend(LatLong point) {
            invokeJavascript("extend", point);
        }

        public LatLong getCenter() {
            return new LatLong((JSObject) invokeJavascript("getCenter"));
        }
    }

    // internal map object
    public static class MapObject implements ITitledObject {
        public static final String AUTHORITY = "com.ixvara.droidbase.map";

        private String address;
        private double lat = 0;
        private double lng = 0;
        private int source = 0;

        public MapObject(LatLong coord, String address) {
            this.lat = coord.getLatitude();
            this.lng = coord.getLongitude();
            this.address = address;
        }

        public MapObject(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        public MapObject() {}

        public URI toURI() {
            StringBuilder strUri = new StringBuilder();
            strUri.append("content://" + AUTHORITY + "/");
            strUri.append(lat).append(",").append(lng).append(",").append(source);
            if (address != null) {
                strUri
                        .append("/")
                        .append(com.google.common.net.UrlEscapers.urlPathSegmentEscaper().escape(address));
            }

            return URI.create(strUri.toString());
        }

        public static MapObject fromUri(URI uri) {
            try {
                MapObject map = new MapObject();

                // The path starts with "/", so paths[0] is empty and the coordinates are in
                // paths[1]. The limit of 3 keeps the whole decoded address in paths[2].
                String[] paths = uri.getPath().split("/", 3);
                String[] coordSegments = paths[1].split(",");

                map.lat = Double.parseDouble(coordSegments[0]);
                map.lng = Double.parseDouble(coordSegments[1]);
                map.source = Integer.parseInt(coordSegments[2]);
                if (paths.length > 2) map.address = paths[2];

                return map;
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't parse map object uri: " + uri.toString(), e);
            }
            return null;
        }

        /**
         * Only the first two parts are used, and any further parts are ignored. The source stays 0
         * and the address stays null.
         */
        public static MapObject fromLatLng(String str, String deimiter) {
            String coords[] = str.split(deimiter);
            if (coords.length >= 2) {
                MapObject mo = new MapObject();
                mo.lat = Double.parseDouble(coords[0]);
                mo.lng = Double.parseDouble(coords[1]);
                return mo;
            }
            return null;
        }

        public String getFormattedLatLng() {
            return getFormattedLatLng(", ");
        }

        public String getFormattedLatLng(String delimiter) {
            StringBuilder str = new StringBuilder();

            // Each coordinate is rounded half-up to seven decimals and printed without exponent
            // notation. For example, 48.8566 prints as "48.8566000".
            str.append(new BigDecimal(lat).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString())
                    .append(delimiter)
                    .append(new BigDecimal(lng).setScale(7, BigDecimal.ROUND_HALF_UP).toPlainString());

            return str.toString();
        }

        @Override
        public String getTitle() {
            // Without an address, the formatted coordinates serve as the title.
            return address != null ? address : getFormattedLatLng();
        }

        public LatLong getLatLong() {
            return new LatLong(lat, lng);
        }

        public Marker createMarker() {
            MarkerOptions markerOptions = new MarkerOptions().position(getLatLong());
            if (address != null) markerOptions.title(address);

            return new Marker(markerOptions);
        }
    }
}
