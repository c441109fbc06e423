/*
 * Builds the options of charts with category and value axes. The constructor hands a new
 * NColumnsChartOptions to the base, so the base setters, these axis setters and build all work on
 * that one object.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartOptionsBuilderBase;

/**
 * Options of charts with a category axis and a value axis (columns, bars, lines, scatter).
 */
public class NColumnsChartOptionsBuilder extends ChartOptionsBuilderBase<NColumnsChartOptionsBuilder.NColumnsChartOptions> {

    public NColumnsChartOptionsBuilder() {
        super(new NColumnsChartOptions());
    }

    public NColumnsChartOptionsBuilder setDisplayAxisTitles(boolean displayAxisTitles) {
        options._displayAxisTitles = displayAxisTitles;
        return this;
    }

    public NColumnsChartOptionsBuilder setRotateAxisLabels(boolean rotateAxisLabels) {
        options._rotateAxisLabels = rotateAxisLabels;
        return this;
    }

    public static class NColumnsChartOptions extends ChartOptionsBuilderBase.ChartOptions {
        /**
         * Axis titles are shown by default, and labels are not rotated unless
         * setRotateAxisLabels(true) is called.
         */
        public boolean _displayAxisTitles = true;
        public boolean _rotateAxisLabels;
    }
}
