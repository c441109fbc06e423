/*
 * Base for fields whose stored values are a list of URIs, each naming an object with a title.
 * Subclasses resolve a URI to its object and build a view node for it. Read paths resolve each URI
 * and drop any that resolve to null. The edit view is a VBox that holds a child pane, with one
 * node per resolvable URI tagged with that URI as user data, plus an optional node for adding new
 * items. getEditedObjects reads the objects back from those tags.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.utils.TextUtils;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public abstract class ObjectFieldControllerBase<T extends ITitledObject> extends FieldControllerURIBase
        implements IIndexField, ICalcValue
{
    protected abstract T getURIObject(URI itemURI);

    public List<T> getObjects(EntryField field)
    {
        return getListURI(field).stream()
                .map(this::getURIObject).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<T> getEditedObjects(Node fieldEditNode)
    {
        Pane childContainer = findChildContainer(fieldEditNode);
        // Each child's user data must be a URI. Unlike getObjects, this path does not filter out
        // null results, and it returns an empty list when no child container is found.
        return childContainer != null
                ? (List)childContainer.getChildren().stream()
                    .map(n -> getURIObject((URI)n.getUserData()))
                    .collect(Collectors.toList())
                : Collections.emptyList();

    }

    @Override
    protected String getStringValue(URI item)
    {
        T object = getURIObject(item);
        return object != null? object.getTitle(): null;
    }

    @Override
    protected Node createCardViewNode(EntryField field, URI item, Pane parent, int index)
    {
        T object = getURIObject(item);
        return object != null? createObjectViewNode(field, object, parent): null;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent)
    {
        Pane childPane = createCardEditChildContainer(field);
        // A lambda cannot change a local int, so an AtomicInteger is used. It counts every URI,
        // including those later dropped as null, so each index matches the URI's position in the
        // stored list.
        final AtomicInteger index = new AtomicInteger();
        childPane.getChildren().addAll(getListURI(field).stream()
                .map(t -> createCardEditNode(field, t, childPane, index.getAndIncrement()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));

        VBox container = new VBox(5);
        container.getChildren().add(childPane);

        Node editNode = createCardEditNewNode(field, container);
        if (editNode != null)
            container.getChildren().add(editNode);
        return container;
    }

    @Override
    protected Node createCardEditNode(EntryField field, URI uri, Pane parent, int index)
    {
        T object = getURIObject(uri);
        if (object == null)
            return null;

        Node editNode = createObjectEditNode(field, object, parent);
        // The URI tag is how getEditedObjects finds the object again after the user reorders or
        // removes nodes.
        editNode.setUserData(uri);
        addContextMenu(parent, editNode);
        return editNode;
    }

    protected abstract Node createObjectViewNode(EntryField field, T object, Pane parent);

    protected Node createObjectEditNode(EntryField field, T object, Pane parent)
    {
        // The view node must be a Region, or the cast fails. Edit nodes are capped at 360 px wide.
        Region node = (Region)createObjectViewNode(field, object, parent);
        node.setMaxWidth(360);
        return node;
    }

    @Override
    public int compare(EntryField field1, EntryField field2)
    {
        // Sorts by the joined display titles using a collator, not by URI.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }
}
