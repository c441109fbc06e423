/*
 * Loads currency descriptions from per-language JSON files and keeps one parsed table in a single
 * shared instance. init must run first, because it records which file serves which language code.
 * getCurrencyMap parses the file for the current locale's language, falling back to English, then
 * caches the result and reparses only when that language changes. listCurrency and getByCode both
 * read through that cache.
 */
package com.ixvara.droidbase.utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum CurrencyMap {
    INSTANCE;

    /**
     * Both methods may throw IOException, which init and load wrap in RuntimeException.
     */
    public static interface ICurrencyFilesLoader {
        String[] listCurrencyFiles() throws IOException;
        InputStream openCurrencyFile(String fileName) throws IOException;
    }

    public static class Currency implements Comparable<Currency>, ITitledObject {
        @SerializedName("code")
        private String mCode;
        @SerializedName("symbol")
        private String mSymbol;
        @SerializedName("name")
        private String mTitle;
        @SerializedName("decimal_digits")
        private int mDecimalDigits;

        public String getCode() {
            return mCode;
        }

        public String getSymbol() {
            return mSymbol;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getDecimalDigits() {
            return mDecimalDigits;
        }

        @Override
        public int compareTo(Currency another) {
            return mTitle.compareTo(another.mTitle);
        }
    }


    private final static String DEFAULT_LANG = "en";

    /**
     * Maps a language code to a file name and is filled by init; a later file with the same code
     * replaces the earlier one.
     */
    private Map<String, String> mCurrencyFiles = new HashMap<String, String>();
    /**
     * Read once when the instance is created, so later changes to the system locale reach this
     * class only through setDefaultLocale.
     */
    private Locale defaultLocale = Locale.getDefault();
    private Map<String, Currency> mCurrencyMap;
    private String mCurrentMapLang;

    public CurrencyMap setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
        return this;
    }

    public void init(ICurrencyFilesLoader currencyLoader){
        try {
            String[] currencyFiles = currencyLoader.listCurrencyFiles();
            for(String name : currencyFiles){
                String baseName = FilenameUtils.getBaseName(name);
                // The code is the token after the first underscore of the base name, e.g.
                // 'currency_fr' gives 'fr'; a name without an underscore fails here and surfaces
                // as a RuntimeException.
                String langCode = baseName.split("_")[1];
                mCurrencyFiles.put(langCode, name);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Currency> load(ICurrencyFilesLoader currencyLoader, String lang){
        // A language with no registered file is served from the 'en' file instead.
        if(!mCurrencyFiles.containsKey(lang)){
            lang = DEFAULT_LANG;
        }
        Gson gson = new Gson();
        InputStream is = null;
        try {
            is = currencyLoader.openCurrencyFile(mCurrencyFiles.get(lang));
            // The resulting map is keyed by the JSON object's own keys, and getByCode looks codes
            // up against those keys.
            return gson.fromJson(new JsonReader(new InputStreamReader(is)), new TypeToken<Map<String, Currency>>() {
            }.getType());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try{
                if(is != null) is.close();
            }catch (IOException ioe){
                // closing failure is ignored
            }
        }
    }

    public synchronized Map<String, Currency> getCurrencyMap(ICurrencyFilesLoader currencyLoader) {
        // Example: for locale 'ja' with no Japanese file, the English table is loaded but cached
        // under 'ja', and it is reused until the locale's language changes.
        if(mCurrencyMap == null || mCurrentMapLang == null || !defaultLocale.getLanguage().equals(mCurrentMapLang)){
            String lang = defaultLocale.getLanguage();
            mCurrencyMap = load(currencyLoader, lang);
            mCurrentMapLang = lang;
        }
        return mCurrencyMap;
    }


    /**
     * Each call returns a new list sorted by name, so callers may reorder it without touching the
     * cache.
     */
    public List<Currency> listCurrency(ICurrencyFilesLoader currencyLoader) {
        Map<String, Currency> map = getCurrencyMap(currencyLoader);
        ArrayList<Currency> list = new ArrayList<Currency>(map.values());
        Collections.sort(list);
        return list;
    }

    public Currency getByCode(ICurrencyFilesLoader currencyLoader, String code){
        // A null code returns null before anything is loaded.
        if(code == null) return null;
        Map<String, Currency> map = getCurrencyMap(currencyLoader);
        return map.get(code);
    }
}
