/*
 * Lists the locales offered as interface languages and stores the chosen one in the user config
 * under "lang" and "lang_country". Selecting a language saves the config, reinitialises the common
 * strings and makes the locale the CurrencyMap default. getLangLocale reads the same two keys
 * back, defaulting to "en" with an empty country.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.Locale;

public enum  LanguageManager {
    GET;

    private final Locale[] languages = {
            Locale.ENGLISH,
            Locale.FRENCH,
            Locale.GERMAN,
            new Locale("es", ""),
            new Locale("ru", ""),
            Locale.ITALIAN,
            Locale.JAPANESE,
            Locale.KOREAN,
            new Locale("el", ""),
            new Locale("bg", ""),
            new Locale("cs"),
            new Locale("nl"),
            new Locale("da"),
            new Locale("pl"),
            new Locale("pt", ""),
            new Locale("uk", ""),
            new Locale("in", ""),
            new Locale("et", ""),
            new Locale("sv"),
            new Locale("sl"),
            new Locale("nb"),
            new Locale("hr"),
            new Locale("tr"),
            Locale.TRADITIONAL_CHINESE,
            Locale.SIMPLIFIED_CHINESE,
            new Locale("vi", ""),
            new Locale("pt", "BR"),
            new Locale("fi", ""),
            new Locale("hu", ""),
            new Locale("ro", ""),
            new Locale("hi", ""),
            new Locale("th", ""),
            new Locale("bn", ""),
            new Locale("tl", "")
    };

    /**
     * The array itself is returned, so every caller shares the same instance.
     */
    public Locale[] getLanguages() { return languages; }

    /**
     * Language and country are stored separately so regional variants round-trip. Selecting pt-BR
     * writes "pt" and "BR", and this rebuilds the same locale; a locale with no country comes back
     * with an empty country.
     */
    public Locale getLangLocale() { return new Locale(MementoApp.app.getUserConfig().getProperty("lang", "en"),
                                MementoApp.app.getUserConfig().getProperty("lang_country", ""));
    }

    public void selectLang(Locale lang) {
        MementoApp.app.getUserConfig().setProperty("lang", lang.getLanguage());
        MementoApp.app.getUserConfig().setProperty("lang_country", lang.getCountry());
        MementoApp.app.saveUserConfig();
        //reloadCommonStrings
        CommonStrings.GET.init(new CommonStringResourcesProvider());

        CurrencyMap.INSTANCE.setDefaultLocale(lang);
    }
}
