/*
 * Turns a library's icon id into a square JavaFX image of the requested size. Ids starting with
 * "own_lib_icon" take Base64 image data stored with the library. Other ids have the form
 * "set:file" and map to a classpath image under /images/libs_icons. Legacy "std_lib_icon:N" ids
 * are first translated through an XML index that is loaded on first use. Any failure falls back to
 * DEFAULT_ICON_ID.
 */
package com.ixvara.mementofx.resources;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

public enum LibraryIconLoader {
    GET;

    private static final Logger log = Logger.getLogger(LibraryIconLoader.class.getName());

    private static final String DEFAULT_LIBRARY_ICON_PATH = "/images/libs_icons/flat/folder_blue.png";

    public static final String DEFAULT_ICON_ID = "flat:folder_blue.png";
    private static final String OLD_DEAFULT_ICON_PREFIX = "std_lib_icon:";

    /**
     * Stays null until the first legacy id is resolved; if building it throws, it stays null and
     * the next legacy lookup tries again.
     */
    private Map<String, String> oldIconIndexMap;

    public Image loadLibraryIcon(LibraryDescriptor3 cloudDescriptor, int size) {
        if (cloudDescriptor.mModel.mIcon.startsWith("own_lib_icon")) {
            return decodeCustomIcon(cloudDescriptor.mCustomIcon, size);
        } else {
            return loadIconById(cloudDescriptor.mModel.mIcon, size);
        }
    }

    public Image loadLibraryIcon(LocalLibrary library, int size) {
        if (library.getIconId().startsWith("own_lib_icon")) {
            return decodeCustomIcon(library.getOptions().mCustomIcon, size);
        } else {
            return loadIconById(library.getIconId(), size);
        }
    }

    private Image decodeCustomIcon(String iconDataBase64, int size) {
        try {
            byte[] data = Base64.getDecoder().decode(iconDataBase64);
            // Scales to size by size without keeping the aspect ratio, with smooth filtering.
            return new Image(new ByteArrayInputStream(data), size, size, false, true);
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't decode custom icon", e);
            return loadIconById(DEFAULT_ICON_ID, size);
        }
    }

    public Image loadIconById(String iconId, int size) {
        Image image = null;
        try {
            // A legacy id such as "std_lib_icon:12" is replaced by the id mapped to "12", or by
            // DEFAULT_ICON_ID when the index has no such entry.
            if (iconId.startsWith("std_lib_icon:")) {
                iconId = getIconIdByOldIndex(iconId);
            }
            else if (iconId.startsWith("icon_1:") && !iconId.endsWith(".png")) {
                iconId = iconId + ".png";
            }

            // A missing resource, an id without ':' or a failure to load the legacy index all
            // throw here or above, and end up in the catch below.
            image = new Image(getClass().getResourceAsStream(getIconPathById(iconId)), size, size, false, true);
        }
        catch (Exception e){
            log.log(Level.WARNING, "Can't load icon with id " + iconId, e);
            // This guard stops the recursion: if the default icon itself cannot be loaded, null is
            // returned.
            if (!DEFAULT_ICON_ID.equals(iconId)) {
                return loadIconById(DEFAULT_ICON_ID, size);
            }
        }
        return image;
    }

    private String getIconPathById(String iconId) {
        String[] parts = iconId.split(":");
        // "flat:folder_blue.png" gives "/images/libs_icons/flat/folder_blue.png"; any text after a
        // second ':' is dropped.
        return "/images/libs_icons/" + parts[0] + "/" + parts[1];
    }

    private String getIconIdByOldIndex(String oldIndex) {
        if (oldIconIndexMap == null) {
            createOldIconIndexMap();
        }
        // The key is the text between the first and second ':', so "std_lib_icon:7" looks up "7".
        String iconId = oldIconIndexMap.get(oldIndex.split(":")[1]);
        return iconId != null ? iconId : DEFAULT_ICON_ID;
    }

    private void createOldIconIndexMap() {
        oldIconIndexMap =
                loadOldIconIndex()
                .stream()
                .collect(
                        Collectors.toMap(
                                OldIconIndexItem::getIconIndex,
                                OldIconIndexItem::getIconId));
    }

    private List<OldIconIndexItem> loadOldIconIndex() {
        try {
            JAXBContext context = JAXBContext.newInstance(OldIconIndexRoot.class);
            Unmarshaller um = context.createUnmarshaller();
            OldIconIndexRoot indexRoot = (OldIconIndexRoot) um.unmarshal(getClass().getResourceAsStream("/xml/lib_icons_old_index.xml"));
            return indexRoot.icons;
        } catch (JAXBException e) {
            // The error is wrapped as unchecked so it leaves the stream pipeline, and loadIconById
            // catches it and falls back to the default icon.
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps an XML document shaped as an icons root holding i elements, each with an index
     * attribute and the icon id as its text.
     */
    @XmlRootElement(name = "icons")
    public static class OldIconIndexRoot {
        @XmlElement(name = "i")
        private List<OldIconIndexItem> icons;
    }

    @XmlRootElement(name = "i")
    public static class OldIconIndexItem {
        @XmlAttribute(name = "index")
        private String iconIndex;
        @XmlValue
        private String iconId;

        public String getIconIndex() {
            return iconIndex;
        }

        public String getIconId() {
            return iconId;
        }
    }

}
