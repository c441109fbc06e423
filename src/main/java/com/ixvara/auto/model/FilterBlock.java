package com.ixvara.auto.model;

/**
 * The filter step of an automation: a marker character followed by the filter script.
 */
public class FilterBlock {
    private String expression;

    public String getExpression() {
        return expression;
    }
}
