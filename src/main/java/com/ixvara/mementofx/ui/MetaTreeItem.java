/*
 * Tree item that carries an optional extra node, which IconTextMetaTreeCell puts in the row's
 * right slot; null means none.
 */
package com.ixvara.mementofx.ui;

import javafx.scene.Node;
import javafx.scene.control.TreeItem;

public class MetaTreeItem<T> extends TreeItem<T> {

    private Node rightNode;

    public MetaTreeItem(T value) {
        super(value);
    }

    public MetaTreeItem(T value, Node graphic) {
        super(value, graphic);
    }

    public Node getRightNode() {
        return rightNode;
    }

    public void setRightNode(Node rightNode) {
        this.rightNode = rightNode;
    }
}
