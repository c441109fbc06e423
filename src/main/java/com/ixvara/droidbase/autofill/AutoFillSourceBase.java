/*
 * Base class for autofill data sources. A subclass supplies a unique code and registers its fields
 * through addField. A full field code is the source code, a colon and the field title:
 * getFieldFullCode builds such a code, isThisSourceFieldCode tests whether a code belongs to this
 * source, and getFieldByFullCode maps it back to the registered field. The remaining methods
 * return defaults that a subclass may override for extra requests, language options and
 * availability.
 */
package com.ixvara.droidbase.autofill;

import com.ixvara.droidbase.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AutoFillSourceBase {

    /**
     * Holds the fields in registration order. listSourceFields returns this same list, so changes
     * a caller makes to it appear here.
     */
    private List<AutoFillSourceField> _fields = new ArrayList<AutoFillSourceField>();

    /**
     * Уникальный код источника данных для автозаполнения полей.
     */
    abstract public String getCode();

    protected final void addField(AutoFillSourceField field){
        _fields.add(field);
    }

    public List<AutoFillSourceField> listSourceFields(){
        return _fields;
    }

    protected final void addField(String title, Class<?>... types){
        addField(new AutoFillSourceField(title, types));
    }

    /**
     * Searches the fields in order and returns the first one whose title matches, so the earliest
     * wins when titles repeat. Returns null when no title matches.
     */
    private AutoFillSourceField getFieldByCode(String code){
        for(AutoFillSourceField field : _fields){
            if (CommonUtils.equals(field.getTitle(), code)){
                return field;
            }
        }
        return null;
    }

    /**
     * Expects fullCode to begin with getCode() and a colon, which isThisSourceFieldCode checks.
     * For example, code "mb" and "mb:Tracks" give startIndex 3, and the lookup uses "Tracks".
     */
    public AutoFillSourceField getFieldByFullCode(String fullCode){
        int startIndex = getCode().length() + 1; //пропускаем ':' sign
        String code = fullCode.substring(startIndex);
        return getFieldByCode(code);
    }

    public String getFieldFullCode(AutoFillSourceField field){
        return getCode() + ":" + field.getTitle();
    }

    public boolean isThisSourceFieldCode(String fullCode){
        return fullCode.startsWith(getCode() + ":");
    }

    public static class ProductSearchException extends Exception {
        private static final long serialVersionUID = 3140513276904874321L;
        public ProductSearchException(String detailMessage, Throwable throwable){
          super(detailMessage, throwable);
        }
        public ProductSearchException(String detailMessage){
          super(detailMessage);
        }
    }

    /**
     * Collects the class names into a set, so a class passed more than once appears only once.
     */
    protected static Set<String> createTypesClassList(Class<?>... clazz){
        Set<String> result = new HashSet<String>();
        for(Class<?> c : clazz){
            result.add(c.getName());
        }
        return result;
    }

    /**
     * Может ли этот источник данных позволить проверить о необходимости "дополнительного запроса".
     */
    public boolean isHaveExtraRequest(Object executionContext){
        return false;
    }


    public boolean isSupportLangOption(){
        return false;
    }

    public String[] listLanguages(){
        return null;
    }

    /**
     * Is this source active and can be chosen!
     */
    public boolean isSupport() {
        return true;
    }
}
