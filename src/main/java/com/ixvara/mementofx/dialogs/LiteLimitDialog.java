package com.ixvara.mementofx.dialogs;

import com.ixvara.resources.CommonStrings;

/**
 * Shown when a feature the Lite edition lacks is used; its upgrade button opens the plans.
 */
public class LiteLimitDialog extends CloudLimitDialog {

    public LiteLimitDialog() {
        super("limit.lite.title", CommonStrings.getString("limit.lite.text"));
    }
}
