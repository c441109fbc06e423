/*
 * Keeps a field's choice items as JSON in the template's string content and reads them back as a
 * ChoiceItems tree, cached per library under "choice_items_" plus the template UUID. listItems
 * reads through that cache, or skips it entirely when useCache is false. Only the four-argument
 * saveItems, with persist set, clears the library cache and updates the template model. ChoiceItem
 * nodes can nest under folders, and flatItems walks that tree for lookups by code, highest-code
 * numbering and title search. Bit 1 of the template's int content is the edit-in-list flag, and
 * subclasses supply the list options and the menu items.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.controllers.ChoiceItemsListController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public abstract class ChoiceFieldControllerBase extends FieldControllerBase
    implements IIndexField, IDependMasterField, ICalcValue, IImportedField, IFieldPropertiesEx, IFieldListEditable {

  public ChoiceItems listItems(FieldTemplate template) {
    return listItems(template, true);
  }

  public ChoiceItems listItems(FieldTemplate template, boolean useCache) {
    // The library's cache is shared by every template of that library, so the key must include the
    // template UUID.
    ConcurrentMap<String, Object> libCache = LibraryCommonCache.GET.get(template.getLibUUID()).asMap();
    // Without the cache the JSON is always parsed afresh and the result is never stored, so the
    // caller gets an object that cached readers do not share.
    ChoiceItems items = useCache ? (ChoiceItems) libCache.get("choice_items_" + template.getUuid()) : null;
    if (items == null) {
      String stringContent = template.getContent().getStringContent();
      // Empty string content gives an empty tree with sort false and an empty code map.
      items = StringUtils.isEmpty(stringContent) ? new ChoiceItems() : ChoiceItems.fromJson(stringContent);
      if (useCache) {
        libCache.put("choice_items_" + template.getUuid(), items);
      }
    }
    return items;
  }

  /**
   * The sort flag is written as false because a new ChoiceItems starts that way, and this overload
   * neither clears the cache nor updates the model.
   */
  public void saveItems(FieldTemplate template, List<ChoiceItem> items) {
    ChoiceItems choiceItems = new ChoiceItems();
    choiceItems.items = new ArrayList<>(items);
    template.getContent().setStringContent(choiceItems.toJson());
  }

  /**
   * Saves the items with the sort flag; persist also stores the template and drops the cached items.
   */
  public void saveItems(FieldTemplate template, List<ChoiceItem> items, boolean sort, boolean persist) {
    ChoiceItems choiceItems = new ChoiceItems();
    choiceItems.items = new ArrayList<>(items);
    choiceItems.sort = sort;
    template.getContent().setStringContent(choiceItems.toJson());
    if (persist) {
      // The whole library cache is dropped, so the next cached listItems parses the newly written
      // JSON.
      LibraryCommonCache.GET.clear(template.getLibUUID());
      ModelUtils.updateFieldModel(template);
    }
  }

  public static class ChoiceItems {
    @SerializedName("sl")
    private List<ChoiceItem> items = new ArrayList<>();

    /**
     * Maps code to item for getByCode; fromJson fills it from the flattened tree, and of the two
     * create methods only the one taking a parent code adds to it.
     */
    private Map<Integer, ChoiceItem> map = new LinkedHashMap<>();

    @SerializedName("sort")
    private boolean sort;

    public static ChoiceItems fromJson(String json) {
      ChoiceItems items = ModelUtils.gson.fromJson(json, ChoiceItems.class);
      // Flattening makes nested items reachable by code; if two items share a code, the later one
      // in depth-first order wins.
      for(ChoiceItem item : ChoiceItem.flatItems(items.items)) {
        items.map.put(item.code, item);
      }
      return items;
    }

    public String toJson() {
      return  ModelUtils.gson.toJson(this);
    }

    public ChoiceItem getByCode(int code) {
      return map.get(code);
    }

    /**
     * Matches come back in tree order, not in the order of the set, and an empty set gives an
     * immutable empty list.
     */
    public List<ChoiceItem> getByCodes(Set<Integer> codes) {
      return codes.size() > 0 ? ChoiceItem.flatItems(items).stream().filter(i -> codes.contains(i.code)).collect(Collectors.toList()) : Collections.emptyList();
    }

    public ChoiceItem findByTitle(String value) {
      // Only the stored title is trimmed before the case-insensitive match; the given value is
      // compared as passed.
      return ChoiceItem.flatItems(items).stream().filter(i -> i.title.trim().equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    public List<ChoiceItem> list() {
      return items;
    }

    public ChoiceItem create(String title) {
      ChoiceItem item = new ChoiceItem();
      item.title = title;
      // The new code is one above the highest code anywhere in the tree, so codes 1, 3 and 7 give
      // 8, and an empty tree gives 1; the item goes to the top level.
      item.code = ChoiceItem.flatItems(items).stream().map(ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;
      items.add(item);
      return item;
    }

    /**
     * A new item (code after the highest in the tree) under the folder with parentCode, or at the
     * top level when there is no such folder.
     */
    public ChoiceItem create(String title, Integer parentCode) {
      ChoiceItem item = new ChoiceItem();
      item.title = title;
      item.code = ChoiceItem.flatItems(items).stream().map(ChoiceItem::getCode).max(Integer::compare).orElse(0) + 1;
      // Only a folder can be a parent, so a plain item with that code, or a null code, sends the
      // new item to the top level.
      ChoiceItem parent = parentCode != null ? ChoiceItem.flatItems(items).stream()
          .filter(i -> i.isFolder() && i.code == parentCode).findFirst().orElse(null) : null;
      (parent != null ? parent.getChildren() : items).add(item);
      map.put(item.code, item);
      return item;
    }

    public boolean isSort() {
      return sort;
    }
  }

  /**
   * One node of the choice tree; the short serialized names are the JSON keys that fromJson and
   * toJson use.
   */
  public static class ChoiceItem implements Comparable<ChoiceItem> {
    @SerializedName("t")
    public String title;
    @SerializedName("c")
    public int code;
    @SerializedName("i")
    public String icon;
    @SerializedName("color")
    public Integer color;
    @SerializedName("def")
    public boolean defaultValue;
    @SerializedName("c_text")
    public boolean useColorForText;
    @SerializedName("folder")
    public boolean folder;
    @SerializedName("ch")
    private List<ChoiceItem> children;

    public boolean isFolder() {
      return folder;
    }

    /**
     * Items order by title (ignoring case).
     */
    @Override
    public int compareTo(ChoiceItem o) {
      // Null titles count as empty strings, so they sort first.
      return String.CASE_INSENSITIVE_ORDER.compare(StringUtils.defaultString(title), StringUtils.defaultString(o.title));
    }

    /**
     * Sorts the children by title, down the whole subtree.
     */
    public void sortChildren() {
      if (children != null) {
        Collections.sort(children);
        children.forEach(ChoiceItem::sortChildren);
      }
    }

    /**
     * Children are created lazily, so a null list means "no children" to flatItems and
     * getPathItems, while calling this leaves an empty list behind.
     */
    public List<ChoiceItem> getChildren() {
      if (children == null) {
        children = new ArrayList<>();
      }
      return children;
    }

    /**
     * The items of a tree in depth-first order, folders included.
     */
    public static List<ChoiceItem> flatItems(List<ChoiceItem> items) {
      // For [A with children B and C, D] the result is A, B, C, D.
      List<ChoiceItem> result = new ArrayList<>();
      for (ChoiceItem item : items) {
        result.add(item);
        if (item.children != null) {
          result.addAll(flatItems(item.children));
        }
      }
      return result;
    }

    /**
     * The folders from the top down to this item, and the item itself; empty when it is not in
     * the tree.
     */
    public List<ChoiceItem> getPathItems(List<ChoiceItem> rootItems) {
      for (ChoiceItem item : rootItems) {
        // Matching by code as well as identity lets a copy find the stored item, and the returned
        // path holds the stored objects.
        if (item == this || item.code == code) {
          // The list is mutable because each caller up the recursion inserts its folder at index
          // 0.
          return new ArrayList<>(Collections.singletonList(item));
        }
        List<ChoiceItem> path = item.children != null ? getPathItems(item.children) : Collections.emptyList();
        if (!path.isEmpty()) {
          path.add(0, item);
          return path;
        }
      }
      return new ArrayList<>();
    }

    public String getFullPath(List<ChoiceItem> rootItems) {
      // Titles along the path joined by "/", such as "Folder/Item"; an item not in the tree gives
      // an empty string.
      return getPathItems(rootItems).stream().map(i -> i.title).collect(Collectors.joining("/"));
    }

    public Integer getCode() {
      return code;
    }

    public boolean isHaveIcon() {
      return StringUtils.isNoneEmpty(icon);
    }

    public Image getIcon(int size) {
      return isHaveIcon() ? LibraryIconLoader.GET.loadIconById(icon, size) : null;
    }

    @Override
    public String toString() {
      return title;
    }
  }

  @Override
  public Node createCardView(EntryField field, Pane parent) {
    Label label = new Label(getStringValue(field));
    label.setWrapText(true);
    label.setTextAlignment(TextAlignment.JUSTIFY);
    label.setStyle("-fx-font-size:14;");
    return label;
  }

  @Override
  public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
    return new FieldPropertiesBuilder()
        .addRequired(template)
        .addEditInList(template)
        .build();
  }

  @Override
  public String getPropertiesExTitle() {
    return "items";
  }

  @Override
  public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
    // The callback reads the sort flag from the template again on each save, so the list editor
    // keeps the stored flag; it does not persist the template.
    FXMLLoaderHelper<ChoiceItemsListController> loader = new FXMLLoaderHelper<>("/views/choice_items_list.fxml");
    loader.getController().setChoiceItems(
        listItems(template, false),
        items -> saveItems(template, items, listItems(template, false).isSort(), false),
        createChoiceItemsListOptions());
    return loader.getLayout();
  }

  protected abstract ChoiceItemsListController.ChoiceItemsListOptions createChoiceItemsListOptions();

  @Override
  public List<DependValue> getDependMasterValues(FieldTemplate template) {
    // Only top-level items are offered, each with its code as the value string.
    return listItems(template, false).list().stream().map(c -> new DependValue(c.title, String.valueOf(c.code))).collect(Collectors.toList());
  }

  @Override
  public boolean isEditInList(FieldTemplate template) {
    return isExOptionSet(template, 1);
  }

  protected boolean isExOptionSet(FieldTemplate template, int optionCode) {
    // For int content 3 and option 1 the result is true; missing int content means no option is
    // set.
    Integer intContent = template.getContents().get(0).getIntContent();
    return intContent != null ? (intContent & optionCode) != 0 : false;
  }

  protected void setExOptionValue(FieldTemplate template, int optionCode, boolean value) {
    Integer intContent = template.getContent().getIntContent();
    if (intContent == null) {
      // With no int content yet, the options start from all bits clear.
      intContent = new Integer(0);
    }

    if (value) {
      intContent |= optionCode;
    } else {
      // Clearing keeps the other bits, so 3 with option 1 cleared becomes 2.
      intContent &= ~optionCode;
    }

    template.getContent().setIntContent(intContent);
  }

  @Override
  public Node createEditInList(Entry entry, EntryField field) {
    MenuButton button = new MenuButton();
    button.setMaxWidth(24d);
    button.setMaxHeight(24d);
    button.getStyleClass().add("menu-button-without-arrow");


    // The icon is loaded at 32 pixels and scaled down to fit the 24-pixel button.
    final ImageView imageView = new ImageView(LibraryIconLoader.GET.loadIconById(getEditInListButtonIconId(field), 32));
    imageView.setFitHeight(24d);
    imageView.setFitWidth(24d);
    button.setGraphic(imageView);

    button.getItems().addAll(createChoiceItemMenuItems(entry, field));

    return button;
  }

  /**
   * Subclasses may override this to show a different button icon.
   */
  protected String getEditInListButtonIconId(EntryField field) {
    return "field_general_flat:list.png";
  }

  protected abstract List<MenuItem> createChoiceItemMenuItems(Entry entry, EntryField field);

  @Override
  public void saveEditInList(FieldTemplate template, boolean value) {
    // Same bit that isEditInList tests.
    setExOptionValue(template, 1, value);
  }
}
