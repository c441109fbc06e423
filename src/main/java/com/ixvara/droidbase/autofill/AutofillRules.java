/*
 * A serializable rule set that binds a source code to a map from source field codes to flex field
 * numbers, plus an options JSON string and a language. getJson writes the rules under the keys s,
 * m, o and lang, and fromJson reads the same keys back. fromJson returns null rather than throwing
 * on blank or malformed input. getLang resolves the language, falling back to the default locale
 * matched against the languages the source supports.
 */
package com.ixvara.droidbase.autofill;

import com.ixvara.droidbase.utils.CommonUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutofillRules implements Serializable{

    private static final long serialVersionUID = 8422262467080535959L;
    public String _sourceCode;

    /**
     * A LinkedHashMap keeps insertion order. Keys are source field codes and values are flex
     * numbers stored as strings, so a field code maps to at most one number, while one number may
     * appear under several codes.
     */
    public Map<String, String > _autoFillMap = new LinkedHashMap<String, String>();

    public String optionsJson;

    public String lang;

    public String getSourceCode() {
        return _sourceCode;
    }

    public Map<String, String> getAutofillMap() {
        return _autoFillMap;
    }

    public void addAutoFillField(String sourceAttrCode, int flexNumber){
        _autoFillMap.put(sourceAttrCode, String.valueOf(flexNumber));
    }

    /**
     * Removes every entry whose value equals the number, not only the first, and reports whether
     * any entry was removed. Removing through the iterator lets entries be dropped during the
     * scan.
     */
    public boolean removeFieldNumber(int flexNumber) {
        String flexNumberString = String.valueOf(flexNumber);
        boolean isFind = false;
        Iterator<Map.Entry<String, String>> it = _autoFillMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            if(flexNumberString.equals(e.getValue())){
                it.remove();
                isFind = true;
            }
        }
        return isFind;
    }

    public static AutofillRules fromJson(String jsonStr){
        if (CommonUtils.isEmpty(jsonStr)){
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            AutofillRules rules = new AutofillRules();
            // A missing s or m key throws JSONException, which turns the whole result into null.
            // The o and lang keys are optional and read as empty strings when absent.
            rules._sourceCode = json.getString("s");
            rules._autoFillMap = CommonUtils.JSONToMap(json.getJSONArray("m"));
            rules.optionsJson = json.optString("o");
            rules.lang = json.optString("lang");
            return rules;
        }
        catch (JSONException e){
            return null;
        }
    }

    public String getJson(){
        try {
            JSONObject json = new JSONObject();
            json.put("s", _sourceCode);
            json.put("m", CommonUtils.mapToJSON(getAutofillMap()));
            json.put("o", optionsJson);
            json.put("lang", lang);
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public AutofillRules setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
        return this;
    }

    /**
     * Return default language if not set any.
     */
    public String getLang(String[] supportLanguages) {
        // An empty lang, which fromJson produces when the key is absent, also falls back to the
        // default.
        return lang != null && lang.length() > 0 ? lang : getDefaultLang(supportLanguages);
    }

    /**
     * Returns the first entry, in array order, that matches Locale.getDefault(). An entry like
     * "de-AT" must match both language and country, while "de" only has to match the language. For
     * example, with a de_AT locale and ["de-DE", "de"], the result is "de". With no match, the
     * result is "en-US".
     */
    private String getDefaultLang(String[] supportLanguages) {
        final Locale defLocale = Locale.getDefault();
        for (String l : supportLanguages) {
            if (l.contains("-")) {
                String[] split = l.split("-");
                if (defLocale.getLanguage().equals(split[0]) && defLocale.getCountry().equals(split[1])) {
                    return l;
                }
            } else {
                if (defLocale.getLanguage().equals(l)) {
                    return l;
                }
            }
        }

        return "en-US";
    }
}
