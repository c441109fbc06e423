/*
 * Parses link-to-entry input by splitting it on commas, trimming each title and linking the first
 * entry of the linked library whose trimmed title matches, ignoring case. Entries are built from
 * that library's stored models using its title fields, and an entry that is already linked is not
 * added again.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Links the entries of the linked library whose titles are listed, comma separated. Titles match
 * ignoring case; titles with no entry are dropped.
 */
public class LinkToEntryFieldParser implements IFieldParser<IFieldFormatter.IFieldFormatterOptions> {
    @Override
    public void parse(EntryField field, String value, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        if (StringUtils.isBlank(value)) {
            // Blank input leaves the existing links untouched instead of clearing them.
            return;
        }
        String slaveLibraryUUID = LinkToEntryFieldController.getSlaveLibraryUUID(field.getTemplate());
        if (slaveLibraryUUID == null) {
            throw new FieldParseException("The field has no linked library");
        }
        List<FieldTemplate> titleFields = ModelUtils.getFields(slaveLibraryUUID).stream()
                .filter(FieldTemplate::isTitle).collect(Collectors.toList());
        // Every entry of the linked library is loaded once per call, before the loop.
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(slaveLibraryUUID).values(), titleFields, 0, slaveLibraryUUID);
        LinkToEntryFieldController controller = (LinkToEntryFieldController) field.getTemplate().getController();
        // A title that contains a comma cannot be matched because the split cuts it. Links are
        // only ever added here, never removed.
        for (String part : value.split(",")) {
            String title = part.trim();
            // Only the first title match counts: if that entry is already linked, nothing is
            // added, even when a later entry has the same title.
            entries.stream().filter(e -> title.equalsIgnoreCase(StringUtils.trim(e.getTitle()))).findFirst()
                    .filter(e -> !LinkToEntryFieldController.isHaveLink(field, e.getUUID()))
                    .ifPresent(e -> controller.addEntry(field, e.getUUID()));
        }
    }
}
