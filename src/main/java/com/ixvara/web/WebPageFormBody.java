package com.ixvara.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A form that creates entries: the numbers of its fields, the message after sending, and where
 * field labels go (0 above, 1 inside).
 */
public class WebPageFormBody extends WebPageBodyBase {
    public List<Integer> fields = new ArrayList<>();
    public String success;
    public int fieldLabel;

    public WebPageFormBody() {
    }

    public WebPageFormBody(List<Integer> fields) {
        this.fields = fields;
    }

    public WebPageFormBody setFields(List<Integer> fields) {
        this.fields = fields;
        return this;
    }

    public WebPageFormBody setSuccess(String success) {
        this.success = success;
        return this;
    }

    public WebPageFormBody setFieldLabel(int fieldLabel) {
        this.fieldLabel = fieldLabel;
        return this;
    }
}
