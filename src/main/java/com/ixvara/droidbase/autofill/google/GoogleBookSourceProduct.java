package com.ixvara.droidbase.autofill.google;

import com.ixvara.droidbase.autofill.SourceProduct;

/**
 * A book: shown with its authors as hint and its cover as image.
 */
public class GoogleBookSourceProduct extends SourceProduct {

    @Override
    public String getHint() {
        Object authors = getValues().get("Author(s)");
        return authors != null ? authors.toString() : null;
    }

    @Override
    public String getImageURL() {
        Object cover = getValues().get("Cover");
        return cover != null ? cover.toString() : null;
    }
}
