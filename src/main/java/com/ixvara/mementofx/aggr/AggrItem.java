package com.ixvara.mementofx.aggr;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.IFilterRules;

import org.apache.commons.lang3.StringUtils;

/**
 * One aggregation of a field, kept in the field template's aggregation JSON: the function, the
 * text shown before and after the result, the result format and, for count, a filter rule.
 */
public class AggrItem {
    @SerializedName("f")
    private String functionCode;
    @SerializedName("t")
    private String displayableTitle;
    @SerializedName("p")
    private String postfix;
    @SerializedName("rf")
    private ResultFormat resultFormat;
    @SerializedName("r")
    private String filterRule;

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public String getDisplayableTitle() {
        return displayableTitle;
    }

    public void setDisplayableTitle(String displayableTitle) {
        this.displayableTitle = displayableTitle;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public ResultFormat getResultFormat() {
        return resultFormat;
    }

    public void setResultFormat(ResultFormat resultFormat) {
        this.resultFormat = resultFormat;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }

    /**
     * The stored rule read with the template's filter, or null when there is none.
     */
    public IFilterRules getFilterRule(FieldTemplate template) {
        IFieldFilter filter = template.getController().getFilter();
        if (StringUtils.isEmpty(filterRule) || filter == null) {
            return null;
        }
        return ModelUtils.gson.fromJson(filterRule, filter.createDefaultRules().getClass());
    }

    /**
     * A CalcOptions result type and the decimals of a number.
     */
    public static class ResultFormat {
        @SerializedName("t")
        private int type;
        @SerializedName("s")
        private int scale;

        public ResultFormat(int type, int scale) {
            this.type = type;
            this.scale = scale;
        }

        public int getType() {
            return type;
        }

        public int getScale() {
            return scale;
        }
    }
}
