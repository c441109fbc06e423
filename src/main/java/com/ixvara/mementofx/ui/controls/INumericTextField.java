package com.ixvara.mementofx.ui.controls;

/**
 * A number text field that the up/down buttons step by a delta.
 */
public interface INumericTextField {
    void inc(double step);
}
