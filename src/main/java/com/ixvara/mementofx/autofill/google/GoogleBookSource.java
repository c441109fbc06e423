/*
 * Google Books source that skips the base URL-and-parse path. executeRequest calls the Books API
 * client directly and maps each volume into a GoogleBookSourceProduct, using the same field names
 * the constructor declares. Any request mode other than "text" treats the query as an ISBN.
 * parseResult and getQueryURL are never reached through executeRequest and throw if called.
 */
package com.ixvara.mementofx.autofill.google;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.books.Books;
import com.google.api.services.books.model.Volume;
import com.google.api.services.books.model.Volumes;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.google.GoogleBookSourceProduct;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleBookSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "google_books";

    /**
     * Categories can be bound to a string, multi-choice or checkboxes field, and the ISBN fields
     * to a barcode or string field. The value keys below must match these names.
     */
    public GoogleBookSource() {
        addTextFields("Title", "Subtitle", "Author(s)", "Description");
        addField("Categories", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class);
        addImageFields("Cover");
        addIntFields("Page Count");
        addTextFields("Language", "Publisher");
        addIntFields("Published Date");
        addField("ISBN_13", BarcodeFieldController.class, StringFieldController.class);
        addField("ISBN_10", BarcodeFieldController.class, StringFieldController.class);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.books";
    }

    @Override
    public String getTitle() {
        return "Google Books";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    public boolean isHaveIconInSuggestions() {
        return true;
    }

    @Override
    public List<SourceProduct> executeRequest(String query, String requestMode, SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
        // Same empty-query rule as the base class: no request is made.
        if (query == null || query.isEmpty()) {
            return Collections.emptyList();
        }
        // A new client is built for every request, and no request initializer is set. The system
        // property autofill.googlebooks.url points it at another server.
        Books books = new Books.Builder(HttpClientHelper.HTTP_TRANSPORT, new GsonFactory(), null)
                .setRootUrl(System.getProperty("autofill.googlebooks.url", Books.DEFAULT_ROOT_URL)).build();

        // Any mode other than exactly "text", including null, turns a query q into "isbn:" + q.
        if (!"text".equals(requestMode)) {
            query = "isbn:" + query;
        }

        // Only one page of at most 40 volumes is fetched. API and network errors propagate as
        // IOException.
        Volumes volumesList = books.volumes().list(query).setMaxResults(40L).execute();
        // Both checks are needed, because a zero count or a null item list each mean no usable
        // results.
        if (volumesList.getTotalItems() != 0 && volumesList.getItems() != null) {
            List<SourceProduct> result = new ArrayList<>();
            for (Volume volume : volumesList.getItems()) {
                Volume.VolumeInfo volumeInfo = volume.getVolumeInfo();
                // Volumes without volume info are skipped, so the result can hold fewer products
                // than items.
                if (volumeInfo == null) continue;
                GoogleBookSourceProduct book = new GoogleBookSourceProduct();
                book.setId(volume.getId());
                book.addValue("Title", volumeInfo.getTitle());
                book.addValue("Subtitle", volumeInfo.getSubtitle());
                // Multiple authors are joined with ", "; a missing list passes null.
                book.addValue("Author(s)", volumeInfo.getAuthors() != null ? CommonUtils.join(", ", volumeInfo.getAuthors()) : null);
                book.addValue("Description", volumeInfo.getDescription());
                book.addValue("Categories", volumeInfo.getCategories() != null ? CommonUtils.join(", ", volumeInfo.getCategories()) : null);
                // The page count is stored as text, or null when absent.
                book.addValue("Page Count", volumeInfo.getPageCount() != null ? String.valueOf(volumeInfo.getPageCount()) : null);
                book.addValue("Language", volumeInfo.getLanguage());
                // The cover URL is built from the volume id alone, whether or not a cover image
                // exists.
                book.addValue("Cover", "https://books.google.com/books/content?id=" + volume.getId()  + "&printsec=frontcover&img=1&source=gbs_api");
                book.addValue("Publisher", volumeInfo.getPublisher());
                book.addValue("Published Date", volumeInfo.getPublishedDate());
                // Each identifier is stored under its type string. ISBN_13 and ISBN_10 match the
                // declared fields, and any other type is added under its own name.
                if (volumeInfo.getIndustryIdentifiers() != null) for(Volume.VolumeInfo.IndustryIdentifiers identifier : volumeInfo.getIndustryIdentifiers()) {
                    book.addValue(identifier.getType(), identifier.getIdentifier());
                }
                result.add(book);
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    protected List<SourceProduct> parseResult(String string) {
        // executeRequest is overridden, so the base request path that would call this is not used.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getQueryURL(String query, String requestMode, SourceExecutionContext executionContext) {
        throw new UnsupportedOperationException();
    }
}
