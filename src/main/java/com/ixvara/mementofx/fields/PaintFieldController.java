package com.ixvara.mementofx.fields;

/**
 * Drawings made on a phone: stored and shown as images.
 */
public class PaintFieldController extends ImageFieldController {
    @Override
    public String getTitle() {
        return "field.type.paint";
    }

    @Override
    public String getCode() {
        return "ft_paint";
    }
}
