/*
 * Movie search against The Movie Database. The constructor declares every target field and the
 * field controller types it may fill. getType supplies "movie" to the base class's search and
 * detail URLs. Search responses are parsed by DBMovies into products, and the detail response from
 * the extra request is parsed by DBMovie into the same product.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.themoviedb.model.DBMovie;
import com.ixvara.droidbase.autofill.themoviedb.model.DBMovies;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.List;

public class DBMoviesSource extends TheMovieDBSourceBase {

    public static final String CODE = "themoviedb_movies";

    public DBMoviesSource() {
        // The order of these calls sets the order in which fields are offered for mapping.
        addTextFields("Title", "Overview");
        addIntFields("Year");
        addImageFields("Poster", "Backdrops");
        // Release Date can fill either a plain string field or a date field.
        addField("Release Date", StringFieldController.class, DateFieldController.class);
        addTextFields("Original Title");
        addLinkFields("IMDb", "Homepage", "Trailer");
        // Genres can go into a string, multi-choice or checkboxes field.
        addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class);
        addTextFields("Production Countries", "Production Companies");
        addIntFields("Runtime");
        addTextFields("Tagline", "Cast", "Director", "Producer", "Screenplay");
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.movies";
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    protected void parseExtraResult(String s, SourceProduct product) {
        DBMovie.parse(s, product);
    }

    @Override
    protected String getType() {
        // Becomes a URL path segment, giving search/movie for queries and movie/{id} for details.
        return "movie";
    }

    public boolean isHaveIconInSuggestions() {
        return true;
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        return DBMovies.parse(result);
    }

}
