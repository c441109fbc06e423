/*
 * Keeps the list of offered UI languages and stores the chosen one in the user config under the
 * "lang" key, falling back to "en" when none is set. Selecting a language saves the config, then
 * reinitialises the shared string resources and the currency map's default locale so that later
 * lookups use it.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.util.Locale;

public enum LanguageManager {
    GET;

    /**
     * The order here is the order callers get from getLanguages, which hands out this array
     * itself, so a caller that changes an element changes it for everyone.
     */
    private Locale[] languages = {
            Locale.ENGLISH,Locale.FRANCE, Locale.GERMAN,
            new Locale("es",""),
            new Locale("ru",""),
            Locale.ITALIAN,
            Locale.JAPANESE,
            Locale.KOREAN,
            new Locale("el",""),
            Locale.SIMPLIFIED_CHINESE,
            new Locale("bg",""),
            new Locale("cs"),
            new Locale("nl"),
            new Locale("pl"),
            new Locale("pt",""),
            new Locale("uk",""),
            new Locale("in","")
    };

    public Locale[] getLanguages() {
        return languages;
    }

    public Locale getLangLocale() {
        // Only the language code is stored, so the locale read back never has a country; choosing
        // Locale.FRANCE stores "fr" and reads back as plain fr.
        return new Locale(MementoApp.app.getUserConfig().getProperty("lang", "en"),"");
    }

    public void selectLang(Locale lang){
        MementoApp.app.getUserConfig().setProperty("lang", lang.getLanguage());
        MementoApp.app.saveUserConfig();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        CurrencyMap.INSTANCE.setDefaultLocale(lang);
    }
}
