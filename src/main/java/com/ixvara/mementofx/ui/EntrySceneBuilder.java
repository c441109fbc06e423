package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Puts an entry window's layout in a scene sized from the library options "<prefix>_width" and
 * "<prefix>_height" (400x600 by default), and remembers the size there when the window is resized.
 */
public class EntrySceneBuilder {
    private final LocalLibrary library;
    private final String sizeOptionPrefix;

    public EntrySceneBuilder(LocalLibrary library, String sizeOptionPrefix) {
        this.library = library;
        this.sizeOptionPrefix = sizeOptionPrefix;
    }

    public Scene build(Stage stage, Parent layout) {
        Map<String, Integer> libOptions = Database.DB.libraryOptionsInt(library.getUuid());
        Scene scene = new Scene(layout,
                libOptions.getOrDefault(sizeOptionPrefix + "_width", 400),
                libOptions.getOrDefault(sizeOptionPrefix + "_height", 600));
        scene.getStylesheets().add("/css/main.css");
        scene.widthProperty().addListener((observable, oldValue, newValue) -> libOptions.put(sizeOptionPrefix + "_width", newValue.intValue()));
        scene.heightProperty().addListener((observable, oldValue, newValue) -> libOptions.put(sizeOptionPrefix + "_height", newValue.intValue()));
        stage.setScene(scene);
        return scene;
    }
}
