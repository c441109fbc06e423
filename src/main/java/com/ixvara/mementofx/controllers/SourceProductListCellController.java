/*
 * Fills one product row with its title and hint, plus an optional thumbnail that Universal Image
 * Loader fetches at 48 by 48.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.StringUtils;

public class SourceProductListCellController extends HBox {

	public ImageView thumb;
	public Label title;
	public Label hint;
	public StackPane thumbContainer;

	private final static int THUMB_IMAGE_SIZE = 48;

	public void init(SourceProduct item, boolean haveIcon) {
		// The image is requested only when an icon is wanted and the URL is non-empty; otherwise
		// the image view is left unchanged.
		if (haveIcon && StringUtils.isNotEmpty(item.getImageURL())) {
			ImageLoader.getInstance().displayImage(item.getImageURL(), thumb, new ImageSize(THUMB_IMAGE_SIZE, THUMB_IMAGE_SIZE), ImageUtils.thumbDisplayOptions);
		}
		thumbContainer.setVisible(haveIcon);
		// The hidden thumbnail container takes no layout space, so the text moves left.
		thumbContainer.managedProperty().bind(thumbContainer.visibleProperty());

		title.setText(item.getTitle());
		hint.setText(item.getHint());
	}
}
