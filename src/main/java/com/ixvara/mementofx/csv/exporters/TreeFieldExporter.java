package com.ixvara.mementofx.csv.exporters;

/**
 * Tree items are written like multi-choice items (as paths when the field shows paths).
 */
public class TreeFieldExporter extends MultiChoiceFieldExporter {
}
