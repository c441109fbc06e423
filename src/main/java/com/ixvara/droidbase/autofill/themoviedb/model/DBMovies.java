/*
 * Turns a TMDb search reply into one new SourceProduct per result, in reply order. Each product is
 * filled by DBMovie.fill with the same keys a detail reply uses. A null reply or a missing results
 * list yields an empty list, not null.
 */
package com.ixvara.droidbase.autofill.themoviedb.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * A TMDb search reply (movies or TV series).
 */
public class DBMovies {
    @SerializedName("results")
    List<DBMovie> mResults;

    public static List<SourceProduct> parse(String json) {
        DBMovies movies = new Gson().fromJson(json, DBMovies.class);
        List<SourceProduct> products = new ArrayList<>();
        if (movies == null || movies.mResults == null) {
            return products;
        }
        for (DBMovie movie : movies.mResults) {
            SourceProduct product = new SourceProduct();
            movie.fill(product);
            products.add(product);
        }
        return products;
    }
}
