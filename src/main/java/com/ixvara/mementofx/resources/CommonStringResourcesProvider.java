package com.ixvara.mementofx.resources;

import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Strings from the "strings/strings" bundle in the current language; a missing key gives the key itself.
 */
public class CommonStringResourcesProvider implements CommonStrings.ResourcesProvider {
    private static final Logger log = Logger.getLogger(CommonStringResourcesProvider.class.getName());
    private final ResourceBundle bundle = UIUtils.getStringResourceBundle();

    @Override
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warning("Missing string " + key);
            return key;
        }
    }
}
