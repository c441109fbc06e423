/*
 * Builds ten static int tables, one per configuration enum, that turn an enum constant's ordinal
 * into a fixed 1-based case number, so a switch can branch on a stable int instead of on the
 * ordinal itself. Each table is sized from its enum's values() array and filled in the static
 * initializer, with one guarded assignment per constant. Entries that are never assigned stay 0,
 * and 0 matches no case label. All ten tables are filled together when the class is first
 * initialized. The class has no methods or instances and holds no state beyond these final arrays.
 */
package net.sf.dynamicreports.adhoc.transformation;

import net.sf.dynamicreports.adhoc.configuration.AdhocCalculation;
import net.sf.dynamicreports.adhoc.configuration.AdhocChartType;
import net.sf.dynamicreports.adhoc.configuration.AdhocGroupHeaderLayout;
import net.sf.dynamicreports.adhoc.configuration.AdhocHorizontalAlignment;
import net.sf.dynamicreports.adhoc.configuration.AdhocOrderType;
import net.sf.dynamicreports.adhoc.configuration.AdhocOrientation;
import net.sf.dynamicreports.adhoc.configuration.AdhocPageOrientation;
import net.sf.dynamicreports.adhoc.configuration.AdhocSubtotalPosition;
import net.sf.dynamicreports.adhoc.configuration.AdhocValueOperator;
import net.sf.dynamicreports.adhoc.configuration.AdhocVerticalAlignment;

/* synthetic */ class AdhocToXmlTransform$1 {

    // Ordinal lookup tables used by the enum switches in AdhocToXmlTransform

    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocGroupHeaderLayout;

    /**
     * Declared without an initializer, so the static block below must assign it exactly once
     * before any reader can use it. It maps the ten calculation constants named there to the
     * numbers 1 through 10.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation;

    /**
     * Holds thirteen subtotal positions, numbered 1 through 13 in the order the static block lists
     * them, from TITLE up to SUMMARY.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition;

    /**
     * Only ASCENDING (1) and DESCENDING (2) are assigned. Any other index in the array keeps 0.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrderType;

    /**
     * Four horizontal alignments are numbered here: LEFT 1, CENTER 2, RIGHT 3 and JUSTIFIED 4.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocHorizontalAlignment;

    /**
     * Four vertical alignments are numbered here: TOP 1, MIDDLE 2, BOTTOM 3 and JUSTIFIED 4.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocVerticalAlignment;

    /**
     * Two entries: PORTRAIT is 1 and LANDSCAPE is 2.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocPageOrientation;

    /**
     * Two entries: HORIZONTAL is 1 and VERTICAL is 2.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrientation;

    /**
     * Twenty-one chart types are numbered 1 through 21, from AREA to BUBBLE.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType;

    /**
     * Unlike the other nine tables, this one is created where it is declared. Static field
     * initializers and static blocks run in source order, so the array already exists when the
     * block below writes into it. Its length equals the number of operator constants, so every
     * ordinal is a valid index.
     */
    static final int[] $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator = new int[AdhocValueOperator.values().length];

    

    static {

        // Each assignment has its own try. If a named constant is missing from the enum that is
        // loaded at run time, the NoSuchFieldError skips only that one entry, which stays 0. The
        // remaining entries are still filled, and class initialization does not fail.
        try {

            // Case numbers follow the order of these assignments, not the ordinals. EQUAL gets 1
            // whatever its ordinal is. For example, if EQUAL had ordinal 3, then table[3] would
            // become 1, and a switch that reads table[op.ordinal()] would take case 1.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.EQUAL.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // UNEQUAL gets 2. Each value is written at most once, so no two constants of one enum
            // share a case number.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.UNEQUAL.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.IN.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.NOT_IN.ordinal()] = 4;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // LIKE gets 5 and NOT_LIKE gets 6, so each operator sits next to its negated form in
            // the numbering.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.LIKE.ordinal()] = 5;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.NOT_LIKE.ordinal()] = 6;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.START_WITH.ordinal()] = 7;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // NOT_START_WITH gets 8, one after START_WITH. The END_WITH pair that follows
            // continues the same pattern with 9 and 10.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.NOT_START_WITH.ordinal()] = 8;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.END_WITH.ordinal()] = 9;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.NOT_END_WITH.ordinal()] = 10;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // The comparison operators take 11 through 14 in the order GREATER, GREATER_OR_EQUAL,
            // SMALLER, SMALLER_OR_EQUAL.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.GREATER.ordinal()] = 11;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.GREATER_OR_EQUAL.ordinal()] = 12;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.SMALLER.ordinal()] = 13;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.SMALLER_OR_EQUAL.ordinal()] = 14;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // BETWEEN is 15 and NOT_BETWEEN is 16.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.BETWEEN.ordinal()] = 15;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.NOT_BETWEEN.ordinal()] = 16;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // The null tests come last in the numbering: IS_NOT_NULL is 17 and IS_NULL is 18.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.IS_NOT_NULL.ordinal()] = 17;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocValueOperator[AdhocValueOperator.IS_NULL.ordinal()] = 18;

        } catch (NoSuchFieldError unused) {

        }

        // This array is created only after all operator entries are written. The order in which
        // the tables are built does not matter to outside code, because the whole static block
        // finishes before the class counts as initialized.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType = new int[AdhocChartType.values().length];

        try {

            // AREA is 1. The same try/catch pattern protects each chart entry, so a missing chart
            // constant leaves only its own slot at 0.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.AREA.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.STACKEDAREA.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.BAR.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.STACKEDBAR.ordinal()] = 4;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // GROUPEDSTACKEDBAR gets 5, between STACKEDBAR (4) and BAR3D (6).
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.GROUPEDSTACKEDBAR.ordinal()] = 5;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.BAR3D.ordinal()] = 6;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.STACKEDBAR3D.ordinal()] = 7;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.LINE.ordinal()] = 8;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.LAYEREDBAR.ordinal()] = 9;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.WATERFALLBAR.ordinal()] = 10;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.DIFFERENCE.ordinal()] = 11;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // PIE is 12 and PIE3D is 13. Like every number here, these come from the listing
            // order, not from the enum.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.PIE.ordinal()] = 12;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.PIE3D.ordinal()] = 13;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.SCATTER.ordinal()] = 14;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.SPIDER.ordinal()] = 15;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.TIMESERIES.ordinal()] = 16;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // The XY chart types take 17 through 20: XYAREA, XYBAR, XYLINE and XYSTEP.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.XYAREA.ordinal()] = 17;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.XYBAR.ordinal()] = 18;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.XYLINE.ordinal()] = 19;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.XYSTEP.ordinal()] = 20;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // BUBBLE is the last chart entry at 21. An enum with more constants would leave the
            // extra slots at 0.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocChartType[AdhocChartType.BUBBLE.ordinal()] = 21;

        } catch (NoSuchFieldError unused) {

        }

        // The array is sized by the orientation enum's own values().length, so each ordinal of
        // that enum is in range even though only two entries are set.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrientation = new int[AdhocOrientation.values().length];

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrientation[AdhocOrientation.HORIZONTAL.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrientation[AdhocOrientation.VERTICAL.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        // Page orientation gets its own array, separate from the orientation table above, because
        // each table is indexed only by ordinals of its own enum type.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocPageOrientation = new int[AdhocPageOrientation.values().length];

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocPageOrientation[AdhocPageOrientation.PORTRAIT.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocPageOrientation[AdhocPageOrientation.LANDSCAPE.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        // JUSTIFIED appears in both alignment enums and gets 4 in both. Each enum has its own
        // array, so the shared constant name does not collide.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocVerticalAlignment = new int[AdhocVerticalAlignment.values().length];

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocVerticalAlignment[AdhocVerticalAlignment.TOP.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocVerticalAlignment[AdhocVerticalAlignment.MIDDLE.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocVerticalAlignment[AdhocVerticalAlignment.BOTTOM.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // JUSTIFIED is the fourth and last vertical entry.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocVerticalAlignment[AdhocVerticalAlignment.JUSTIFIED.ordinal()] = 4;

        } catch (NoSuchFieldError unused) {

        }

        // The horizontal alignment table is built the same way as the vertical one, with its own
        // length taken from AdhocHorizontalAlignment.values().
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocHorizontalAlignment = new int[AdhocHorizontalAlignment.values().length];

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocHorizontalAlignment[AdhocHorizontalAlignment.LEFT.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocHorizontalAlignment[AdhocHorizontalAlignment.CENTER.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocHorizontalAlignment[AdhocHorizontalAlignment.RIGHT.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocHorizontalAlignment[AdhocHorizontalAlignment.JUSTIFIED.ordinal()] = 4;

        } catch (NoSuchFieldError unused) {

        }

        // The order type table is created here. Its two assignments follow.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrderType = new int[AdhocOrderType.values().length];

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrderType[AdhocOrderType.ASCENDING.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocOrderType[AdhocOrderType.DESCENDING.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        // The subtotal position table needs thirteen guarded assignments, the second-longest run
        // after the chart types.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition = new int[AdhocSubtotalPosition.values().length];

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.TITLE.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.PAGE_HEADER.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.PAGE_FOOTER.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.COLUMN_HEADER.ordinal()] = 4;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.COLUMN_FOOTER.ordinal()] = 5;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.GROUP_HEADER.ordinal()] = 6;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.GROUP_FOOTER.ordinal()] = 7;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // The FIRST_GROUP and LAST_GROUP header and footer positions take 8 through 11, after
            // the plain GROUP_HEADER (6) and GROUP_FOOTER (7).
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.FIRST_GROUP_HEADER.ordinal()] = 8;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.FIRST_GROUP_FOOTER.ordinal()] = 9;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.LAST_GROUP_HEADER.ordinal()] = 10;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.LAST_GROUP_FOOTER.ordinal()] = 11;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // LAST_PAGE_FOOTER is 12, and SUMMARY follows as 13.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.LAST_PAGE_FOOTER.ordinal()] = 12;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocSubtotalPosition[AdhocSubtotalPosition.SUMMARY.ordinal()] = 13;

        } catch (NoSuchFieldError unused) {

        }

        // The calculation table is created here. It holds the ten calculations from NOTHING (1) to
        // DISTINCT_COUNT (10).
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation = new int[AdhocCalculation.values().length];

        try {

            // NOTHING still gets a nonzero number (1). A switch can therefore give it an explicit
            // case, separate from the 0 that unmapped constants read.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.NOTHING.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.COUNT.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.SUM.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.AVERAGE.ordinal()] = 4;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.LOWEST.ordinal()] = 5;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.HIGHEST.ordinal()] = 6;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.STANDARD_DEVIATION.ordinal()] = 7;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.VARIANCE.ordinal()] = 8;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.FIRST.ordinal()] = 9;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // DISTINCT_COUNT is numbered 10, after FIRST (9), even though it is a counting
            // calculation like COUNT (2).
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocCalculation[AdhocCalculation.DISTINCT_COUNT.ordinal()] = 10;

        } catch (NoSuchFieldError unused) {

        }

        // The last table is built here. It covers three group header layouts.
        $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocGroupHeaderLayout = new int[AdhocGroupHeaderLayout.values().length];

        try {

            // EMPTY is 1, so even the empty layout has its own case number rather than falling to
            // 0.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocGroupHeaderLayout[AdhocGroupHeaderLayout.EMPTY.ordinal()] = 1;

        } catch (NoSuchFieldError unused) {

        }

        try {

            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocGroupHeaderLayout[AdhocGroupHeaderLayout.VALUE.ordinal()] = 2;

        } catch (NoSuchFieldError unused) {

        }

        try {

            // TITLE_AND_VALUE is 3 and is the final assignment. Once it runs or is skipped, the
            // static block ends and every table is complete for all readers.
            $SwitchMap$net$sf$dynamicreports$adhoc$configuration$AdhocGroupHeaderLayout[AdhocGroupHeaderLayout.TITLE_AND_VALUE.ordinal()] = 3;

        } catch (NoSuchFieldError unused) {

        }

    }

}
