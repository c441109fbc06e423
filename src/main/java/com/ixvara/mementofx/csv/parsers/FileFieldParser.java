/*
 * Turns a comma-separated text of file references into a field's string content, one reference per
 * line. Blank pieces are dropped and the rest trimmed. Values starting with http:, https: or ftp:
 * are kept as they are. A local path that exists is replaced by the URI that the field's files
 * controller produces for saving, and any other value is kept verbatim. Script values are turned
 * into the same comma-separated text and take the same path.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FileFieldParser implements IFieldParser {

    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        if( CommonUtils.isEmpty(value) )
            return;
        // Blank pieces are removed before trimming, so "a.txt, ,b.txt" gives two lines, "a.txt"
        // and "b.txt", each after its copyToLocalStorage mapping.
        String[] values = value.split(",");
        field.getContent().setStringContent( Arrays.stream(values)
                .filter(v -> !StringUtils.isBlank(v)).map(String::trim)
                .map(  v -> copyToLocalStorage(field, v))
                .collect(Collectors.joining("\n")));
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // A script list is joined with commas so it is parsed like typed text; any other value is
        // converted to a single string.
        List list = ScriptUtils.toList(value);
        if( list != null )
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        else
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
    }

    /**
     * The cast assumes the field's template controller is a FilesFieldControllerBase, and it is
     * only reached for a path whose file exists.
     */
    private String copyToLocalStorage(EntryField field, String v) {
        if (v.startsWith("http:") ||
                v.startsWith("https:") ||
                v.startsWith("ftp:") )
            return v;
        File file = new File(v);
        if( file.exists() )
            return ((FilesFieldControllerBase)field.getTemplate().getController()).customizeURIForSave(field, file.toURI()).toString();

        return v;
    }
}
