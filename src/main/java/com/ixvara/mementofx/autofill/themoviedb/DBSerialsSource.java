/*
 * Source for TV series from TheMovieDB, built on TheMovieDBSourceBase. The constructor declares
 * the fields it can fill, getType gives the base "tv", parseResult turns a search answer into
 * products through DBMovies, and parseExtraResult fills a chosen product from its detail answer
 * through DBMovie.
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

public class DBSerialsSource extends TheMovieDBSourceBase {

    public static final String CODE = "themoviedb_serials";

    public DBSerialsSource() {
        addTextFields("Title", "Overview");
        addIntFields("Year");
        addImageFields("Poster", "Backdrops");
        // First Air Date can go to a string or a date field.
        addField("First Air Date", StringFieldController.class, DateFieldController.class);
        addTextFields("Original Title");
        addLinkFields("Homepage", "Trailer");
        // Genres accept a string, multi-choice or checkboxes field.
        addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class);
        addTextFields("Production Countries", "Production Companies");
        addIntFields("Runtime", "Number of Seasons", "Number of Episodes");
        addTextFields("Cast", "Creator");
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.serials";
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
        return "tv";
    }

    public boolean isHaveIconInSuggestions() {
        return true;
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        return DBMovies.parse(result);
    }
}
