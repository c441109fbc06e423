package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.text.DateFormat;
import java.util.Date;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

/**
 * One catalog template in the list: icon, title, description, times used, date and the featured
 * mark (shown only where the list asks for it).
 */
public class TemplateListCellController {
    public ImageView icon;
    public Label title;
    public Label description;
    public Label used;
    public Label createTime;
    public ImageView featured;

    public void init(ListTemplatesResult.TemplatesListItem item, boolean displayFav) {
        icon.setImage(LibraryIconLoader.GET.loadIconById(item.getIcon(), 32));
        title.setText(item.getTitle());
        description.setText(item.getDescription());
        used.setText(String.valueOf(item.getUsed()));
        createTime.setText(item.getCreateTime() != null ? DateFormat.getDateInstance().format(new Date(item.getCreateTime())) : "");
        featured.setVisible(displayFav && item.isFeatured());
    }
}
