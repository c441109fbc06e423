/*
 * Turns comma-separated file references into the newline-separated string content of a file field.
 * When the field has a library UUID, each existing local file goes through the controller's
 * customizeURIForSave. Without a library UUID, each value is normalised to a URI string instead.
 * Script lists and conversion lists of URIs are joined with commas and handled by parse.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FileFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Empty input clears the field content to null.
        if (CommonUtils.isEmpty(value)){
            field.getContent().setStringContent(null);
        } else{
            // The split always uses a fixed comma and ignores the options, so a path containing a
            // comma becomes two values; for example "a.png, ,b.png" yields "a.png" and "b.png"
            // joined by a newline.
            String[] values = value.split(",");
            field.getContent().setStringContent(Arrays.stream(values)
                    .filter(v -> !StringUtils.isBlank(v))
                    .map(String::trim)
                    .map(v -> field.getLibUUID() != null ? copyToLocalStorage(field, v) : convertToUri(v))
                    .collect(Collectors.joining("\n")));
        }
    }

    // Values without a scheme are treated as local paths
    private String convertToUri(String input){
        if (input == null || input.isBlank()){
            return input;
        }
        try{
            URI uri = new URI(input);
            // A one-letter scheme is treated as a drive letter, so "C:/x" falls through to Paths
            // and becomes a file URI.
            if (uri.getScheme() != null && uri.getScheme().length() > 1){
                return input;
            }
        } catch (URISyntaxException ignored){
        }
        return Paths.get(input).toUri().toString();
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        List list = ScriptUtils.toList(value);
        if (list != null){
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        } else {
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    // Remote links and missing files are kept as given
    private String copyToLocalStorage(EntryField field, String v){
        // The prefix check is case-sensitive.
        if (v.startsWith("http:") || v.startsWith("https:") || v.startsWith("ftp:")){
            return v;
        }

        File file;
        try {
            // A malformed or non-file URI throws IllegalArgumentException, and the raw value is
            // kept.
            file = v.startsWith("file:") ? new File(URI.create(v)) : new File(v);
        } catch (IllegalArgumentException e) {
            return v;
        }
        if (!file.exists())
            return v;

        return ((FilesFieldControllerBase) field.getTemplate().getController()).customizeURIForSave(field, file.toURI()).toString();
    }

    @Override
    public void parseConversionValue(EntryField field, Pair<String, Object> value) throws FieldParseException {
        if (value.getValue() instanceof List){
            List l = (List) value.getValue();
            // Only the first element is checked; all elements are then stringified and joined with
            // commas.
            if (l.size() > 0 && l.get(0) instanceof URI){
                parse(field, (String) l.stream().map(Object::toString).collect(Collectors.joining(",")), getDefaultParserOptions());
                return;
            }
        }
        // Any other value falls back to the interface's default conversion.
        IFieldParser.super.parseConversionValue(field, value);
    }
}
