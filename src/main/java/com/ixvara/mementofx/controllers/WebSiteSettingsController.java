/*
 * Edits a web site record. `init` turns a `WebPageModel` into an observable
 * `WebSiteModelObservable` and binds the name, title, subtitle, status and theme controls to its
 * properties. It hands the record to the access and theme-settings child controllers and fills a
 * two-list selector with the pages the site can contain. Edits flow into the observable record as
 * they happen. `getSite` converts it back into a `WebPageModel`, with the page ids, theme and
 * theme settings serialized as JSON into the body. The child controllers must be set before
 * `init`, and `init` must run before `getSite`.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageBodyBase;
import com.ixvara.web.WebPageBodySite;
import com.ixvara.web.WebPageModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.ListSelectionView;
import org.jasypt.util.text.BasicTextEncryptor;

/**
 * `init` uses the public child controllers `themeSettingsController` and `accessTabController`
 * directly, so both must be injected before it runs.
 */
public class WebSiteSettingsController {
    public TextField siteName;
    public ComboBox<Integer> siteStatus;
    public ChoiceBox<String> themeChoiceBox;
    public ListSelectionView<WebPageModel> pagesSelection;
    public TextField domainTextField;
    public TextField siteTitle;
    public TextField siteSubtitle;

    /**
     * Copies the displayed address text, which includes the suffix added in `init`, not the raw
     * domain value.
     */
    public void copyPath(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(domainTextField.getText());
        clipboard.setContent(content);
    }

    public void onOpenButton(ActionEvent actionEvent) {
        URIUtils.openURI(domainTextField.getText());
    }

    /**
     * Holds the site's editable values as JavaFX properties so controls can bind to them. `pages`
     * is the list of selected page ids in display order and is changed in place by the selector's
     * listener.
     */
    public static record WebSiteModelObservable(String id,
                                                    SimpleStringProperty name,
                                                    SimpleStringProperty domain,
                                                    SimpleIntegerProperty status,
                                                    SimpleIntegerProperty type,
                                                    List<String> pages,
                                                    WebPagesController.WebPageAuthModel auth,
                                                    SimpleStringProperty theme,
                                                    SimpleStringProperty title,
                                                    SimpleStringProperty subtitle,
                                                    WebPagesController.WebPageThemeSettingsModel themeSettings) {

        public static WebSiteModelObservable create(WebPageModel model) {
            // A null or empty body yields a default `WebPageBodySite`, so a new site starts with
            // that class's default pages, theme and titles.
            WebPageBodySite body = StringUtils.isNotEmpty(model.body) ? new Gson().fromJson(model.body, WebPageBodySite.class) : new WebPageBodySite();
            return new WebSiteModelObservable(model.getId(),
                    new SimpleStringProperty(model.name),
                    new SimpleStringProperty(model.domain),
                    new SimpleIntegerProperty(model.status),
                    new SimpleIntegerProperty(model.type),
                    body.pages,
                    WebPagesController.WebPageAuthModel.create(model),
                    new SimpleStringProperty(body.theme),
                    new SimpleStringProperty(body.title),
                    new SimpleStringProperty(body.subtitle),
                    WebPagesController.WebPageThemeSettingsModel.create(body));
        }

        /**
         * Reverses `create`: page ids, title, subtitle, theme and theme settings go into a JSON
         * body, while name, status, type, domain and access settings become direct model fields.
         * Path is always set to an empty string.
         */
        public WebPageModel toModel() {
            WebPageBodyBase body = new WebPageBodySite()
                    .setPages(pages)
                    .setTitle(title.get())
                    .setSubtitle(subtitle.get())
                    .setTheme(theme.get())
                    .setThemeSettings(themeSettings.toModel());
            // Users are copied into a new `HashSet`, so later edits to the auth user list don't
            // reach the returned model.
            return new WebPageModel()
                    .setId(id)
                    .setName(name.get())
                    .setPath("")
                    .setStatus(status.get())
                    .setType(type.get())
                    .setAuth(auth.authType().get())
                    .setUsers(new HashSet<>(auth.users()))
                    .setPass(encryptPassword(auth.pass().get()))
                    .setDomain(domain.get())
                    .setBody(new Gson().toJson(body));
        }

        /**
         * An empty or null password gives null. Otherwise the text is encrypted with jasypt's
         * `BasicTextEncryptor`, keyed by the current session id, so decrypting it needs that same
         * id.
         */
        private String encryptPassword(String password) {
            if (StringUtils.isEmpty(password))
                return null;
            BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
            textEncryptor.setPassword(MementoAPI.GET.getSessionId());
            return textEncryptor.encrypt(password);
        }
    }

    /**
     * Set by `init`; `getSite` reads it, so `init` must run first.
     */
    private WebSiteModelObservable siteModel;

    public WebPageThemeSettingsController themeSettingsController;
    public WebSiteAccessTabController accessTabController;

    public void init(WebPageModel site, List<WebPageModel> pages, StringConverter<WebPageModel> pageNameConverter) {
        siteModel = WebSiteModelObservable.create(site);

        // The field shows the domain plus a fixed hosting suffix. It is not bound, so editing it
        // does not change the model's domain.
        domainTextField.setText(siteModel.domain.get() + ".appvendor-sites.example");
        siteName.textProperty().bindBidirectional(siteModel.name());
        siteTitle.textProperty().bindBidirectional(siteModel.title());
        siteSubtitle.textProperty().bindBidirectional(siteModel.subtitle());

        // The only status choices are 0 and 1, and any nonzero stored status shows as 1. For
        // example, a stored 2 selects 1, and the model keeps 2 until the user picks another value.
        siteStatus.setItems(FXCollections.observableArrayList(0, 1));
        siteStatus.setConverter(TextUtils.creteStringConverter(s -> CommonStrings.getString("web.page.status." + s)));
        siteStatus.getSelectionModel().select(siteModel.status().get() == 0 ? 0 : 1);
        // Each selection change writes the chosen status straight into the model.
        siteStatus.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            siteModel.status().set(newValue);
        });

        accessTabController.init(siteModel);

        // The list passed here limits the theme settings choices to "none" and "image".
        themeSettingsController.init(siteModel.themeSettings(), Arrays.asList("none", "image"));
        UIUtils.setupChoiceBox(themeChoiceBox, "web.page.theme.", FXCollections.observableArrayList("system", "light", "dark"), siteModel.theme());

        setupPagesSelector(pages, pageNameConverter);
    }

    private void setupPagesSelector(List<WebPageModel> pages, StringConverter<WebPageModel> pageNameConverter) {
        pagesSelection.setSourceHeader(new Label(CommonStrings.getString("web.hub.site.available_fields")));
        pagesSelection.setTargetHeader(new Label(CommonStrings.getString("web.hub.site.selected_fields")));

        // Available pages are those with an empty domain that the site doesn't already list.
        pagesSelection.getSourceItems().setAll(pages.stream()
                .filter(p -> StringUtils.isEmpty(p.getDomain()) && !siteModel.pages.contains(p.getId()))
                .toList());
        // Selected pages follow the order of the site's stored ids. An id with no matching entry
        // in `pages` is left out of the list but stays in `siteModel.pages`.
        pagesSelection.getTargetItems().setAll(siteModel.pages.stream()
                .map(id -> pages.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null))
                .filter(Objects::nonNull)
                .toList());

        // keep the site's page id list in sync with the selected pages
        pagesSelection.getTargetItems().addListener((ListChangeListener<Object>) c -> {
            // One change event can hold several sub-changes, so each is processed in turn.
            while (c.next()) {
                if (c.wasRemoved()) {
                    // Removed pages are dropped from the id list by value, matching on their id
                    // string.
                    c.getRemoved().forEach(p -> siteModel.pages.remove(((WebPageModel)p).getId()));
                } else if (c.wasAdded()) {
                    // Added pages are inserted starting at the change's start index, which is
                    // incremented per item so the ids keep the target list's order. For example,
                    // two pages added at index 1 land at positions 1 and 2.
                    int from = c.getFrom();
                    for (var p : c.getAddedSubList()) {
                        siteModel.pages.add(from++, ((WebPageModel) p).getId());
                    }
                }
            }
        });

        // Cells show the page name from the caller's converter. Empty cells get null text so that
        // recycled cells don't keep old names.
        pagesSelection.setCellFactory(new Callback<ListView<WebPageModel>, ListCell<WebPageModel>>() {
            @Override
            public ListCell<WebPageModel> call(ListView<WebPageModel> param) {
                return new ListCell<>() {
                    @Override
                    protected void updateItem(WebPageModel item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(item != null ? pageNameConverter.toString(item) : null);
                    }
                };
            }
        });
    }

    /**
     * Builds a fresh model from the current property values on each call.
     */
    public WebPageModel getSite() {
        return siteModel.toModel();
    }
}
