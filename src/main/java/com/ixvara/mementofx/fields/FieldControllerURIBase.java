/*
 * Base for field types whose value is a list of URIs, stored as newline-separated text in the
 * field content. Reading splits that text and parses each line, skipping lines that fail to parse.
 * The card view and the editor build one node per URI through abstract hooks. The editor keeps
 * these nodes in a pane with id child_container, and each node carries its URI as user data.
 * Saving reads those URIs back, writes any URI that matches a remote file as a CloudURL, and then
 * passes the set of paths still in use to clearRemoteFiles.
 */
package com.ixvara.mementofx.fields;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;
import com.google.common.net.UrlEscapers;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

/**
 * Base field controller for URI.
 */
public abstract class FieldControllerURIBase extends FieldControllerBase {
    private static final Logger log = Logger.getLogger(FieldControllerURIBase.class.getName());

    public FieldControllerURIBase() {
    }


    public static class CloudURL extends GenericUrl {
        @Key("u")
        long uid;

        @Key("p")
        String path;

        @Key("b")
        String blobKey;

        @Key("h")
        String hash;

        @Key("s")
        String servingURL;

        @Key("l")
        long size;

        public CloudURL(URI uri) {
            super(uri);
        }



        public CloudURL(FieldValueModel3.RemoteFileModel3 remoteFile) {
            super(URI.create("cloud://blob?"));
            set("u", remoteFile.mUID);
            set("l", remoteFile.mSize);
            set("p", remoteFile.mPath);

            if (remoteFile.mHash != null) {
                set("h", remoteFile.mHash);
            }
            if (remoteFile.mBlobKey != null) {
                set("b", remoteFile.mBlobKey);
            }
            if (remoteFile.mServingURL != null) {
                set("s", remoteFile.mServingURL);
            }
        }

        /**
         * With a blob key the link names the blob directly; otherwise it sends the uid plus the
         * library UUID, Base64-encoded, prefixed with base64 and form-escaped, because Base64 text
         * can contain +, / and =.
         */
        public String getBlobURL(String libUUID) {
            if (blobKey != null) {
                return MementoAPI.GET.getMementoCloudBlobURL() + "?blob=" + blobKey;
            }
            return MementoAPI.GET.getMementoCloudBlobURL() + "?uid=" + uid + "&lib=base64" +
                    UrlEscapers.urlFormParameterEscaper().escape(Base64.getEncoder().encodeToString(libUUID.getBytes()));
        }

        /**
         * Tries a local file at the stored path first, then a sized serving URL, then the blob
         * URL; for example serving URL X with size pattern 200 gives X=s200.
         */
        public String getURL(String sizePattern, String libUUID) {
            File file = new File(path);
            if (file.exists()) {
                return file.getPath();//если файл присоединён к записи локально, то возвращаем путь к нему
            }
            if (servingURL != null && sizePattern != null) {
                return servingURL + "=s" + sizePattern;
            }
            return getBlobURL(libUUID);
        }

        public long getSize() {
            return size;
        }
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    /**
     * Returns an empty list for empty content; lines that fail to parse are logged and skipped, so
     * the list can be shorter than the number of lines.
     */
    public List<URI> getListURI(EntryField field) {
        List<URI> result = new ArrayList<>();
        if (isEmptyValue(field)) {
            return result;
        }

        String[] parts = getUriFromContent(field);
        for (String strURI : parts) {
            try {
                result.add(parseStringUri(strURI));
            } catch (Exception e1) {
                log.log(Level.WARNING, "Can't parse uri from string :"+strURI, e1);
            }
        }
        return result;
    }

    protected String[] getUriFromContent(EntryField field) {
        return field.getContent().getStringContent().split("\n");
    }

    protected void saveURI(EntryField field, Stream<URI> uris) {
        // A null stream stores null content. A URI whose path matches a remote file is written as
        // a CloudURL string, and any other URI as its plain text.
        field.getContent().setStringContent(uris != null ? uris.map( u -> {
                        FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(u.getPath());
                        return rf == null ? u.toString() : new CloudURL(rf).toString();
                    }).collect(Collectors.joining("\n")) : null);
        // Runs after the content is written, so getListURI sees the new list; cloud URIs give
        // their p parameter and other URIs give their path.
        field.clearRemoteFiles(getListURI(field).stream().map( uri -> isCloudUri(uri) ? new CloudURL(uri).path : uri.getPath()).collect(Collectors.toSet()));
    }

    protected URI parseStringUri(String strURI) {
        return URI.create(strURI);
    }

    protected String getStringValue(URI uri) {
        return uri.getPath();
    }

    @Override
    public String getStringValue(EntryField field) {
        // Null per-URI texts are left out; for example, paths /x/a.png and /x/b.png give
        // "/x/a.png, /x/b.png".
        return getListURI(field).stream().map(this::getStringValue).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // The counter advances before nulls are filtered out, so each node's index matches its
        // position in the stored list.
        final AtomicInteger index = new AtomicInteger();
        Pane pane = createCardViewPane(field);
        pane.getChildren().addAll(getListURI(field).stream().map(
                t -> createCardViewNode(field, t, parent, index.getAndIncrement()))
                .filter(Objects::nonNull).toArray(Node[]::new));
        return pane;
    }

    protected Pane createCardViewPane(EntryField field) {
        return new VBox(5);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // Saving reads each URI back from the user data of these nodes, so createCardEditNode must
        // set that user data to the URI.
        Pane childPane = createCardEditChildContainer(field);
        final AtomicInteger index = new AtomicInteger();
        getChildContainerNodes(childPane)
                .addAll(getListURI(field).stream()
                        .map(t -> createCardEditNode(field, t, childPane, index.getAndIncrement()))
                        .collect(Collectors.toList()));
        VBox container = new VBox(5);
        container.getChildren().add(childPane);

        // When this hook returns null, nothing is added below the list.
        Node cardEditNewNode = createCardEditNewNode(field, container);
        if (cardEditNewNode != null) {
            container.getChildren().add(cardEditNewNode);
        }
        return container;
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Valid while the child container holds at least one node; the binding also follows
        // removals made through the context menu.
        property.bind(Bindings.size(getChildContainerNodes(node)).isNotEqualTo(0));
        return true;
    }

    protected void deleteCardEditNode(Node editNode, Node childNode) {
        getChildContainerNodes(editNode).remove(childNode);
    }

    protected Pane findChildContainer(Node editNode) {
        // Finds the pane by the id set in createCardEditChildContainer; lookup also checks the
        // node itself, so this works on the container or on any ancestor of it.
        return (Pane) editNode.lookup("#child_container");
    }

    protected ObservableList<Node> getChildContainerNodes(Node editNode) {
        return getChildContainerNodes(findChildContainer(editNode));
    }

    protected ObservableList<Node> getChildContainerNodes(Pane childContainer) {
        return childContainer.getChildren();
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        super.saveCardEdit(node, field);
        Pane childContainer = findChildContainer(node);
        // Each edited URI passes through customizeURIForSave before saveURI; if no child container
        // is found, the content is saved as null.
        saveURI(field, childContainer != null ? getCurrentEditUriStream(childContainer).map( uri -> customizeURIForSave(field, uri)) : null);
    }

    protected Stream<URI> getCurrentEditUriStream(Pane childContainer) {
        // Every child node must carry a URI as user data, otherwise the cast fails.
        return getChildContainerNodes(childContainer).stream().map( n -> (URI)n.getUserData());
    }

    public URI customizeURIForSave(EntryField field, URI uri) {
        return uri;
    }

    protected final Pane createCardEditChildContainer(EntryField field) {
        Pane pane = createCardEditChildContainerInt(field);
        setEditWidth(field, pane);
        // Other methods find this pane by its id, so no other node inside the edit node may use
        // the same id.
        pane.setId("child_container");
        return pane;
    }

    protected Pane createCardEditChildContainerInt(EntryField field) {
        return new VBox(5);
    }

    protected abstract Node createCardEditNode(EntryField field, URI uri, Pane childContainer, int index);
    protected abstract Node createCardViewNode(EntryField field, URI uri, Pane parent, int index);
    protected abstract Node createCardEditNewNode(EntryField field, Pane container);

    protected boolean isCloudUri(URI uri) {
        // StringUtils.equals accepts a null scheme, so a URI with no scheme is simply not a cloud
        // URI.
        return StringUtils.equals(uri.getScheme(), "cloud");
    }

    protected URI getCloudUri(EntryField field, URI uri) {
        FieldValueModel3.RemoteFileModel3 rf = field.findRemoteFile(uri.getPath());
        // Returns null when no remote file matches the URI's path.
        return rf != null ? new CloudURL(rf).toURI() : null;
    }

    protected void addContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = createEditContextMenu(parent, editNode);
        // The menu is built once for each edit node and shown again at the pointer's screen
        // position on every request.
        editNode.setOnContextMenuRequested(e -> contextMenu.show(editNode, e.getScreenX(), e.getScreenY()));
    }

    protected ContextMenu createEditContextMenu(Pane parent, Node editNode) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem deleteItem = new MenuItem(CommonStrings.getString("delete"));
        // The parent pane is used as the edit node, so deletion looks up child_container starting
        // from that pane.
        deleteItem.setOnAction(event -> deleteCardEditNode(parent, editNode));
        contextMenu.getItems().add(deleteItem);
        return contextMenu;
    }

    @Override
    public FieldUsage[] listRoles() {
        // Unlike the base, these field types do not offer the status role.
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Only the required flag is offered as a property for these types.
        return new FieldPropertiesBuilder()
                .addRequired(template)
                .build();
    }

    /**
     * Base of the JSON options of URI field types.
     */
    public static class URIBaseFieldJsonOptionsBase extends FieldJsonOptionBase {
    }
}
