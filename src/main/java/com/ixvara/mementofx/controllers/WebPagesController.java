/*
 * Backs an editor for a library's web pages: it loads them through a background service, shows
 * them in a reorderable list and puts a settings pane for the selected page beside it. Each page
 * is wrapped in WebPageModelObservable, whose JavaFX properties the settings controllers edit in
 * place, and whose body is one of three body records picked by the page type. Only status changes
 * are sent right away; callers collect the edited list plus deleted pages through getWebPages.
 * init must run first, and any default selection or new-page request must be set before the load
 * finishes, because onWebPages reads and then clears them.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.client.GetWebPagesService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.UpdateWebPagesService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageBodyBase;
import com.ixvara.web.WebPageFormBody;
import com.ixvara.web.WebPageMarkdownBody;
import com.ixvara.web.WebPageModel;
import com.ixvara.web.WebPageThemeSettings;
import com.ixvara.web.WebPageViewBody;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringPropertyBase;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jasypt.util.text.BasicTextEncryptor;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebPagesController {
    public ListView<WebPageModelObservable> pagesList;
    public StackPane pageSettingsContainer;
    public Button copyButton;
    public Button deleteButton;
    public Button upPageButton;
    public Button downPageButton;

    /**
     * Library whose pages are edited; its uuid drives the load and update services and the field
     * lookups for new pages.
     */
    private LocalLibrary library;
    /**
     * Kept only so settings controllers can build page URLs through getCloudDescriptor.
     */
    private LibraryDescriptor3 cloudDescriptor;
    private GetWebPagesService getWebPagesService;
    /**
     * Pages removed from the list, already marked with status 2, kept so getWebPages can still
     * report them.
     */
    private final List<WebPageModel> deletedPages = new ArrayList<>();
    /**
     * Turns true once the first load has filled the list, so outside code can wait for it.
     */
    private final SimpleBooleanProperty loaded = new SimpleBooleanProperty(false);
    /**
     * Id of a page to select once loading ends; it is cleared after use, and if no loaded page
     * matches nothing changes.
     */
    private String defaultSelectedWebPageId;
    /**
     * Request to open a new page after loading: 1 adds a view, 0 a form, 3 a markdown page; -1 or
     * any other value adds nothing.
     */
    private int defaultNewViewPage = -1;

    public void init(LocalLibrary currentLibrary, LibraryDescriptor3 cloudDescriptor) {
        this.library = currentLibrary;
        this.cloudDescriptor = cloudDescriptor;

        // Custom cells show each page's name and type icon and dim the icon unless the page is
        // published.
        pagesList.setCellFactory(param -> new PageListItemCell());

        // The settings pane is rebuilt from scratch on every selection change, so a new controller
        // is made each time and no old pane is reused.
        pagesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            pageSettingsContainer.getChildren().clear();
            if (newValue != null) {
                pageSettingsContainer.getChildren().setAll(createPageSettingsNode(newValue));
            }
        });

        // Delete and copy act on the selected page, so they stay disabled while nothing is
        // selected.
        deleteButton.disableProperty().bind(Bindings.isNull(pagesList.getSelectionModel().selectedItemProperty()));
        copyButton.disableProperty().bind(Bindings.isNull(pagesList.getSelectionModel().selectedItemProperty()));

        // The load runs in the background; onWebPages fills the list when it succeeds, and nothing
        // handles a failed load here.
        getWebPagesService = new GetWebPagesService(currentLibrary.getUuid());
        getWebPagesService.setOnSucceeded(this::onWebPages);
        getWebPagesService.start();

        BindingUtils.bindingMoveButtonsToList(upPageButton, downPageButton, pagesList);
    }

    public SimpleBooleanProperty loadedProperty() { return loaded; }

    /**
     * Runs on the JavaFX thread when the load succeeds; the list order comes from each page's
     * stored position, lowest first.
     */
    private void onWebPages(WorkerStateEvent workerStateEvent) {
        getWebPagesService.getValue().pages.stream()
                .sorted(Comparator.comparingInt(WebPageModel::getPosition))
                .forEach(p -> pagesList.getItems().add(WebPageModelObservable.create(p, library)));

        // Selects the first page only if nothing was selected yet, so the settings pane is not
        // left empty.
        if (!pagesList.getItems().isEmpty() && pagesList.getSelectionModel().isEmpty()) {
            pagesList.getSelectionModel().select(0);
        }

        // Marked loaded before the default selection and new-page request are applied, so
        // listeners on this flag see the list filled but may run before that extra selection.
        loaded.set(true);

        if (defaultSelectedWebPageId != null) {
            pagesList.getItems().stream().filter(p -> p.id().equals(defaultSelectedWebPageId))
                    .findFirst().ifPresent(p -> pagesList.getSelectionModel().select(p));
            defaultSelectedWebPageId = null;
        }

        // A new page is selected after creation, so it overrides both the first-page selection and
        // any default page id.
        if (defaultNewViewPage == 1) {
            onAddViewButton(null);
            defaultNewViewPage = -1;
        }
        else if (defaultNewViewPage == 0) {
            onAddFormButton(null);
            defaultNewViewPage = -1;
        }
        else if (defaultNewViewPage == 3) {
            onAddMarkdownButton(null);
            defaultNewViewPage = -1;
        }

    }

    /**
     * Picks the settings layout by page type: 0 form, 1 view, 3 markdown; any other type gets a
     * plain label. Each controller gets this controller so it can trigger updates and read the
     * cloud descriptor.
     */
    private Node createPageSettingsNode(WebPageModelObservable page) {
        if (page.type().get() == 0) {
            FXMLLoaderHelper<WebPageFormSettingsController> helper = new FXMLLoaderHelper<>("/views/web_page_form_settings.fxml");
            helper.getController().init(library, this, page);
            return new AnchorPane(helper.getLayout());
        }
        else if (page.type().get() == 1) {
            FXMLLoaderHelper<WebPageViewSettingsController> helper = new FXMLLoaderHelper<>("/views/web_page_view_settings.fxml");
            helper.getController().init(library, this, page);
            return new AnchorPane(helper.getLayout());
        }
        else if (page.type().get() == 3) {
            FXMLLoaderHelper<WebPageMarkdownSettingsController> helper = new FXMLLoaderHelper<>("/views/web_page_markdown_settings.fxml");
            helper.getController().init(library, this, page);
            return new AnchorPane(helper.getLayout());
        }
        else {
            return new Label("Not implemented yet");
        }
    }

    /**
     * A new form starts with every visible field whose controller is an imported field or a
     * subheader, in the sorted order of the library's fields, stored by field number.
     */
    public void onAddFormButton(ActionEvent actionEvent) {
        var body = new WebPageFormBody(ModelUtils.getFields(library.getUuid()).stream().sorted()
                .filter(f -> !f.isHidden() && (f.getController() instanceof IImportedField || f.getController() instanceof SubheaderFieldController))
                .map(FieldTemplate::getNumber).toList());
        // The new name is made unique against the names now in the list, and the URL path is
        // derived from that name.
        var name = TextUtils.generateUniqueName("Form", pagesList.getItems().stream()
                .map(WebPageModelObservable::name).map(StringPropertyBase::get).collect(Collectors.toSet()));
        // New pages get a random id and status 0, so they start unpublished.
        var model = new WebPageModel().setId(UUID.randomUUID().toString()).setPath(URIUtils.toUrlSafe(name))
                .setName(name).setType(0).setBody(new Gson().toJson(body)).setStatus(0);
        addPageModel(model);
    }

    /**
     * Adds the page at the end and selects it, which opens its settings pane through the selection
     * listener.
     */
    private void addPageModel(WebPageModel model) {
        pagesList.getItems().add(WebPageModelObservable.create(model, library));
        pagesList.getSelectionModel().select(pagesList.getItems().size() - 1);
    }

    public void onAddViewButton(ActionEvent actionEvent) {
        // A new view starts with the fields used as title, hint, icon or status, again in sorted
        // field order.
        Set<FieldUsage> defaultFieldUsage = new HashSet<>(Arrays.asList(
                FieldUsage.USAGE_IN_TITLE,
                FieldUsage.USAGE_IN_HINT,
                FieldUsage.USAGE_IN_ICON,
                FieldUsage.USAGE_IN_STATUS
        ));
        var body = new WebPageViewBody();
        body.setFields(ModelUtils.getFields(library.getUuid()).stream().sorted()
                .filter(f -> defaultFieldUsage.contains(f.getUsage()))
                .map(FieldTemplate::getNumber).toList());

        var name = TextUtils.generateUniqueName("View", pagesList.getItems().stream()
                .map(WebPageModelObservable::name).map(StringPropertyBase::get).collect(Collectors.toSet()));
        var model = new WebPageModel().setId(UUID.randomUUID().toString()).setPath(URIUtils.toUrlSafe(name))
                .setName(name).setType(1).setBody(new Gson().toJson(body)).setStatus(0);
        addPageModel(model);
    }

    /**
     * A markdown page starts with a default body and needs no field list.
     */
    public void onAddMarkdownButton(ActionEvent actionEvent) {
        var body = new WebPageMarkdownBody();

        var name = TextUtils.generateUniqueName("Text", pagesList.getItems().stream()
                .map(WebPageModelObservable::name).map(StringPropertyBase::get).collect(Collectors.toSet()));
        var model = new WebPageModel().setId(UUID.randomUUID().toString()).setPath(URIUtils.toUrlSafe(name))
                .setName(name).setType(3).setBody(new Gson().toJson(body)).setStatus(0);
        addPageModel(model);
    }

    /**
     * Asks for confirmation first. A published page (status 1) is first sent to the server as
     * unpublished, then marked status 2 and kept in deletedPages, so callers still learn of the
     * deletion when they read getWebPages.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        var page = pagesList.getSelectionModel().getSelectedItem();
        var alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("web.page.delete.confirmation"), page.name().get()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            if (page.status.get() == 1) {
                page.status.set(0);
                updateWebPage(page);
            }
            // toModel is called after this line, so the saved copy carries status 2.
            page.status.set(2); //delete page
            deletedPages.add(page.toModel());
            pagesList.getItems().remove(page);
        }
    }

    /**
     * The copy keeps every setting, including auth and body, but gets a fresh id, a name with "
     * (Copy)" appended, a path from that name and status 0, so it is never published at first.
     */
    public void onCopyButton(ActionEvent actionEvent) {
        var page = pagesList.getSelectionModel().getSelectedItem();
        var copy = page.toModel();
        copy.setId(UUID.randomUUID().toString());
        copy.setName(copy.getName() + " (Copy)");
        copy.setPath(URIUtils.toUrlSafe(copy.getName()));
        copy.setStatus(0);

        pagesList.getItems().add(WebPageModelObservable.create(copy, library));
        pagesList.getSelectionModel().select(pagesList.getItems().get(pagesList.getItems().size() - 1));
    }

    /**
     * Sends one page to the server right away, separately from the batch returned by getWebPages.
     * Only failure is handled; success changes nothing locally.
     */
    public void updateWebPage(WebPageModelObservable page) {
        var service = new UpdateWebPagesService(library.getUuid(), List.of(page.toModel()));
        service.setOnFailed(workerStateEvent -> onUpdateWebPageFail(workerStateEvent, page));
        service.start();
    }

    /**
     * Only the server's "too many published web pages" error is handled: the page goes back to
     * status 0, and clearing then restoring the selection rebuilds its settings pane so the
     * controls show that status before the limit dialog opens. Other failures are ignored.
     */
    private void onUpdateWebPageFail(WorkerStateEvent workerStateEvent, WebPageModelObservable page) {
        if (workerStateEvent.getSource().getException() instanceof MementoAPI.MementoRequestException ex) {
            if ("too many published web pages".equals(ex.getErrorMessage())) {
                page.status.set(0);
                pagesList.getSelectionModel().select(null);
                pagesList.getSelectionModel().select(page);
                new CloudLimitDialog("web.pages.limit.title", CommonStrings.getString("web.pages.limit.text"), false).showAndWait();
            }
        }
    }

    /**
     * Positions follow the current list order: with three pages in the list they get 0, 1 and 2.
     * Deleted pages are appended after them with their old positions and status 2.
     */
    public List<WebPageModel> getWebPages() {
        List<WebPageModel> pages = new ArrayList<>();

        pagesList.getItems().stream().map(WebPageModelObservable::toModel)
                .peek(p -> p.setPosition(pages.size())).forEach(pages::add);
        pages.addAll(deletedPages);

        return pages;
    }

    /**
     * Editable form of a WebPageModel; the id and parked flag are fixed, and everything else is a
     * property the settings panes bind to.
     */
    public record WebPageModelObservable(
            String id,
            SimpleStringProperty path,
            SimpleStringProperty name,
            SimpleIntegerProperty status,
            SimpleIntegerProperty type,
            SimpleObjectProperty<Object> body,
            WebPageAuthModel auth,
            SimpleStringProperty domain,
            boolean parked) {

        /**
         * Body choice by type: 0 builds a form body, 1 a view body, and any other type falls back
         * to a markdown body. The stored password is decrypted here, within
         * WebPageAuthModel.create.
         */
        public static WebPageModelObservable create(WebPageModel model, LocalLibrary library) {
            return new WebPageModelObservable(model.getId(),
                    new SimpleStringProperty(model.path),
                    new SimpleStringProperty(model.name),
                    new SimpleIntegerProperty(model.status),
                    new SimpleIntegerProperty(model.type),
                    new SimpleObjectProperty<>(model.type == 0 ?
                            WebPageFormBodyModel.create(model.body) :
                            model.type == 1 ? WebPageViewBodyModel.create(model.body, library) :
                                    WebPageMarkdownBodyModel.create(model.body)
                    ),
                    WebPageAuthModel.create(model),
                    new SimpleStringProperty(model.domain),
                    model.parked_page);
        }

        /**
         * Recomputed whenever domain or path change. With no domain the URL uses the shared host
         * and the descriptor's mShorter code; with a domain it uses that domain as a subdomain.
         * Either way the path is made URL-safe.
         */
        public StringBinding url(LibraryDescriptor3 cloudDescriptor) {
            return Bindings.createStringBinding(() -> StringUtils.isEmpty(domain.get()) ? "https://mementodb.com/s/" + cloudDescriptor.mModel.mShorter + "/" + URIUtils.toUrlSafe(path().get()) :
                    "https://" + domain.get() + ".mementodb.com/" + URIUtils.toUrlSafe(path().get()),
                    domain, path);
        }

        /**
         * Turns the body back into JSON by its runtime class; a body of any other class leaves the
         * JSON null. Users are copied into a new set, and the password is encrypted again on every
         * call.
         */
        public WebPageModel toModel() {
            String bodyJson = null;
            if (body.get() instanceof WebPageFormBodyModel bodyModel) {
                bodyJson = new Gson().toJson(bodyModel.toModel());
            }
            else if (body.get() instanceof WebPageViewBodyModel bodyModel) {
                bodyJson = new Gson().toJson(bodyModel.toModel());
            }
            else if (body.get() instanceof WebPageMarkdownBodyModel bodyModel) {
                bodyJson = new Gson().toJson(bodyModel.toModel());
            }

            return new WebPageModel().setId(id).setPath(path.get()).setName(name.get())
                    .setStatus(status.get()).setType(type.get()).setAuth(auth.authType.get())
                    .setUsers(new HashSet<>(auth.users))
                    .setPass(encryptPassword(auth.pass.get()))
                    .setDomain(domain.get())
                    .setBody(bodyJson);
        }

        /**
         * An empty or null password is saved as null. Otherwise it is encrypted with the current
         * API session id as key, so it can only be decrypted with that same session id.
         */
        private String encryptPassword(String password) {
            if (StringUtils.isEmpty(password)) {
                return null;
            } else {
                BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
                textEncryptor.setPassword(MementoAPI.GET.getSessionId());
                return textEncryptor.encrypt(password);
            }
        }
    }

    /**
     * Editable form of a view page body. The filter and categories are held as LibraryFilter
     * objects and turned back into script JSON and expressions on save, which is why the library
     * is kept here.
     */
    public record WebPageViewBodyModel(
            List<Integer> fields,
            SimpleStringProperty viewType,
            SimpleStringProperty detailMode,
            SimpleIntegerProperty sortField,
            SimpleIntegerProperty sortDirection,
            SimpleStringProperty updateMode,
            SimpleStringProperty desc,
            SimpleStringProperty pageWidth,
            SimpleStringProperty viewListSize,
            SimpleIntegerProperty viewCardsColumns,
            SimpleStringProperty theme,
            SimpleStringProperty title,
            SimpleStringProperty subtitle,
            WebPageThemeSettingsModel themeSettings,
            SimpleObjectProperty<LibraryFilter> filter,
            LocalLibrary library,
            SimpleIntegerProperty categoryType,
            ObservableList<LibraryFilter> categories
    ) {

        /**
         * Empty JSON yields default view settings. The category type is CATEGORY_NONE when no
         * categories are stored; otherwise it is read from the "field" key, or CATEGORY_BY_FILTERS
         * if that key is absent.
         */
        public static WebPageViewBodyModel create(String json, LocalLibrary library) {
            var body = StringUtils.isNotEmpty(json) ? new Gson().fromJson(json, WebPageViewBody.class) : new WebPageViewBody();
            return new WebPageViewBodyModel(
                    body.fields,
                    new SimpleStringProperty(body.viewType),
                    new SimpleStringProperty(body.detailMode),
                    new SimpleIntegerProperty(body.sortField),
                    new SimpleIntegerProperty(body.sortDirection),
                    new SimpleStringProperty(body.updateMode),
                    new SimpleStringProperty(body.description),
                    new SimpleStringProperty(body.pageWidth),
                    new SimpleStringProperty(body.viewListSize),
                    new SimpleIntegerProperty(body.viewCardsColumns),
                    new SimpleStringProperty(body.theme),
                    new SimpleStringProperty(body.title),
                    new SimpleStringProperty(body.subtitle),
                    WebPageThemeSettingsModel.create(body),
                    new SimpleObjectProperty<>(LibraryFilter.webPageFilter(body, library)),
                    library,
                    new SimpleIntegerProperty(StringUtils.isEmpty(body.categories) ? WebPageViewSettingsController.CATEGORY_NONE : new JSONObject(body.getCategories()).optInt("field", WebPageViewSettingsController.CATEGORY_BY_FILTERS)),
                    FXCollections.observableArrayList(LibraryFilter.webPageCategories(body, library))
            );
        }

        public WebPageViewBody toModel() {
            var m = new WebPageViewBody()
                    .setDetailMode(detailMode.get())
                    .setViewType(viewType.get())
                    .setSortField(sortField.get())
                    .setSortDirection(sortDirection.get())
                    .setPageWidth(pageWidth.get())
                    .setViewListSize(viewListSize.get())
                    .setViewCardsColumns(viewCardsColumns.get())
                    .setFilter(toWebFilter(filter.get()))
                    .setUpdateMode(updateMode.get());
            // The field list is the same list passed to create, so edits made to it elsewhere are
            // saved here.
            m.setFields(fields);

            m.setDescription(desc.get());
            m.setTitle(title.get());
            m.setSubtitle(subtitle.get());
            m.setTheme(theme.get());
            m.setThemeSettings(themeSettings.toModel());

            // CATEGORY_NONE drops the categories entirely. Any other value writes the field together with
            // each category's filter, expression and name.
            if (categoryType().get() == WebPageViewSettingsController.CATEGORY_NONE) {
                m.setCategories(null);
            } else {
                var categoriesJson = new JSONObject();
                categoriesJson.put("field", categoryType().get());
                categoriesJson.put("filters", new JSONArray(categories()
                        .stream()
                        .map(f -> new JSONObject().put("filter", f.toScriptFilterJSON())
                                .put("expr", f.toExpr(library))
                                .put("name", f.getName()))
                        .toList()));

                m.setCategories(categoriesJson.toString());
            }

            return m;
        }

        /**
         * A missing filter, or one whose root group has no conditions, is saved as null instead of
         * an empty filter; otherwise the JSON holds both the script filter and its expression for
         * the library.
         */
        public String toWebFilter(LibraryFilter filter) {
            if (filter == null || filter.getRootGroup().getChilds().isEmpty()) {
                return null;
            }

            return new JSONObject().put("filter", filter.toScriptFilterJSON())
                    .put("expr", filter.toExpr(library))
                    .toString();
        }
    }

    /**
     * Editable form of a form page body; the field list is passed through as given, with no
     * property wrapper.
     */
    public record WebPageFormBodyModel(
            List<Integer> fields,
            SimpleStringProperty desc,
            SimpleStringProperty success,
            SimpleIntegerProperty fieldLabel,
            SimpleStringProperty title,
            SimpleStringProperty subtitle,
            WebPageThemeSettingsModel themeSettings,
            SimpleStringProperty theme) {

        /**
         * Empty or null JSON yields a default form body instead of a parse error.
         */
        public static WebPageFormBodyModel create(String json) {
            var body = StringUtils.isNotEmpty(json) ? new Gson().fromJson(json, WebPageFormBody.class) : new WebPageFormBody();
            return new WebPageFormBodyModel(
                    body.fields,
                    new SimpleStringProperty(body.description),
                    new SimpleStringProperty(body.success),
                    new SimpleIntegerProperty(body.fieldLabel),
                    new SimpleStringProperty(body.title),
                    new SimpleStringProperty(body.subtitle),
                    WebPageThemeSettingsModel.create(body),
                    new SimpleStringProperty(body.theme)
                    );
        }

        /**
         * Success text and field label go through the setters that return the body, while the rest
         * are set one call at a time.
         */
        public WebPageFormBody toModel() {
            var m = new WebPageFormBody()
                    .setSuccess(success.get())
                    .setFieldLabel(fieldLabel.get());
            m.setFields(fields);

            m.setDescription(desc.get());
            m.setTitle(title.get());
            m.setSubtitle(subtitle.get());

            m.setTheme(theme.get());
            m.setThemeSettings(themeSettings.toModel());

            return m;
        }
    }

    /**
     * Editable form of a markdown page body.
     */
    public record WebPageMarkdownBodyModel(
            SimpleStringProperty theme,
            SimpleStringProperty title,
            SimpleStringProperty subtitle,
            WebPageThemeSettingsModel themeSettings,
            SimpleStringProperty desc,
            SimpleStringProperty pageWidth,
            SimpleStringProperty text
    ) {

        /**
         * Empty or null JSON yields a default markdown body.
         */
        public static WebPageMarkdownBodyModel create(String json) {
            WebPageMarkdownBody body = StringUtils.isNotEmpty(json) ? new Gson().fromJson(json, WebPageMarkdownBody.class) : new WebPageMarkdownBody();
            return new WebPageMarkdownBodyModel(
                    new SimpleStringProperty(body.theme),
                    new SimpleStringProperty(body.title),
                    new SimpleStringProperty(body.subtitle),
                    WebPageThemeSettingsModel.create(body),
                    new SimpleStringProperty(body.description),
                    new SimpleStringProperty(body.pageWidth),
                    new SimpleStringProperty(body.text)
            );
        }

        public WebPageMarkdownBody toModel() {
            WebPageMarkdownBody m = new WebPageMarkdownBody();
            m.setTitle(title.get());
            m.setSubtitle(subtitle.get());
            m.setDescription(desc.get());
            m.setPageWidth(pageWidth.get());
            m.setText(text.get());
            m.setTheme(theme.get());
            m.setThemeSettings(themeSettings.toModel());
            // The page is marked static only when its text has no links to other pages.
            m.setStaticPage(!hasPageLinks(text.get()));
            return m;
        }

        public boolean hasPageLinks(String markdown) {
            Pattern pattern = Pattern.compile("\\[([^\\]]+)\\]\\(page/([^)]+)\\)");
            Matcher matcher = pattern.matcher(markdown);
            return matcher.find();
        }

    }

    /**
     * Theme settings with colors held as Color objects and the gradient split into start, end and
     * direction so color pickers can bind to them.
     */
    public record WebPageThemeSettingsModel(
            SimpleStringProperty background,
            SimpleObjectProperty<Color> backgroundColor,
            SimpleStringProperty backgroundURL,
            SimpleObjectProperty<Color> backgroundGradientStart,
            SimpleObjectProperty<Color> backgroundGradientEnd,
            SimpleObjectProperty<Integer> backgroundGradientDirection,
            SimpleStringProperty icon,
            SimpleStringProperty primaryColor,
            SimpleStringProperty surfaceColor,
            SimpleStringProperty iconURL) {

        public static WebPageThemeSettingsModel create(WebPageBodyBase body) {
            // A body with no theme settings gets a fresh default object, so every field below may
            // still be null or empty.
            final var settings = body.themeSettings != null ? body.themeSettings : new WebPageThemeSettings();

            var gradient = ColorUtils.parseGradient(settings.backgroundGradient);
            // An unparsable or missing gradient falls back to a fixed pair of colors with
            // direction 135.
            if (gradient == null) {
                gradient = Triple.of(Color.web("#3B82F6"), Color.web("#8B5CF6"), 135);
            }

            // An empty background color falls back to a fixed color, and empty primary or surface
            // colors become "default", which toModel turns back into null.
            return new WebPageThemeSettingsModel(
                    new SimpleStringProperty(settings.background),
                    new SimpleObjectProperty<>(Color.web(StringUtils.isEmpty(settings.backgroundColor) ? "#0F172A" : settings.backgroundColor)),
                    new SimpleStringProperty(settings.backgroundURL),
                    new SimpleObjectProperty<>(gradient.getLeft()),
                    new SimpleObjectProperty<>(gradient.getMiddle()),
                    new SimpleObjectProperty<>(gradient.getRight()),
                    new SimpleStringProperty(settings.icon),
                    new SimpleStringProperty(StringUtils.isEmpty(settings.primaryColor) ? "default" : settings.primaryColor),
                    new SimpleStringProperty(StringUtils.isEmpty(settings.surfaceColor) ? "default" : settings.surfaceColor),
                    new SimpleStringProperty(settings.iconURL)
            );
        }

        /**
         * The gradient is written as direction, then start and end colors each prefixed with "#",
         * joined by commas; for example a direction of 135 gives a string starting "135,#".
         */
        public WebPageThemeSettings toModel() {
            return new WebPageThemeSettings()
                    .setBackground(background.get())
                    .setBackgroundURL(backgroundURL.get())
                    .setBackgroundGradient(backgroundGradientDirection.getValue() + ",#" +
                            ColorUtils.getHexString(backgroundGradientStart.get()) + ",#" +
                            ColorUtils.getHexString(backgroundGradientEnd.get()))
                    .setBackgroundColor("#" + ColorUtils.getHexString(backgroundColor.get()))
                    .setIcon(icon.get())
                    .setIconURL(iconURL.get())
                    .setSurfaceColor("default".equals(surfaceColor.get()) ? null : surfaceColor.get())
                    .setPrimaryColor("default".equals(primaryColor.get()) ? null : primaryColor.get());
        }
    }

    /**
     * Page access settings: auth type, plain-text password while editing, and an observable list
     * of allowed users.
     */
    public record WebPageAuthModel(SimpleIntegerProperty authType,
                                   SimpleStringProperty pass,
                                   ObservableList<String> users
    ) {
        /**
         * The password is decrypted here, so the editor works with plain text and toModel encrypts
         * it again.
         */
        public static WebPageAuthModel create(WebPageModel model) {
            return new WebPageAuthModel(new SimpleIntegerProperty(model.getAuth()),
                    new SimpleStringProperty(decryptPassword(model.getPass())),
                    FXCollections.observableArrayList(model.getUsers()));
        }

        /**
         * Needs the same session id that was used to encrypt; an empty or null value gives null.
         */
        private static String decryptPassword(String password) {
            if (StringUtils.isEmpty(password)) {
                return null;
            } else {
                BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
                textEncryptor.setPassword(MementoAPI.GET.getSessionId());
                return textEncryptor.decrypt(password);
            }
        }
    }

    /**
     * Cells are reused as the list scrolls, so each update must undo the previous item's bindings.
     */
    private static class PageListItemCell extends ListCell<WebPageModelObservable> {

        @Override
        protected void updateItem(WebPageModelObservable item, boolean empty) {
            super.updateItem(item, empty);

            // Unbinding first prevents a reused cell from staying bound to an earlier page's name,
            // and lets setText work for empty cells.
            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                textProperty().bind(item.name());

                var image = createWebPageIcon(item.type.get());
                image.setFitHeight(20);
                image.setFitWidth(20);
                setGraphic(image);

                // Icon is drawn as disabled unless the page status is 1, and the binding follows
                // later status changes.
                SimpleBooleanProperty enabled = new SimpleBooleanProperty();
                enabled.bind(item.status.isEqualTo(1));

                UIUtils.bindDisabledColorEffect(image, enabled);
            }
        }
    }

    /**
     * Type 0 gets the form icon and 1 the table icon; every other type gets the document icon. The
     * cell resizes the icon to 20 pixels.
     */
    public static ImageView createWebPageIcon(int type) {
        return UIUtils.createIcon(type == 0 ? "/images/toolbar/icons8-web-48.png"
                : type == 1 ? "/images/toolbar/table-48.png" :
                "/images/toolbar/document2-48.png",
                24);
    }

    public LibraryDescriptor3 getCloudDescriptor() {
        return cloudDescriptor;
    }

    /**
     * Returns this so it can be chained; it only takes effect if set before onWebPages runs.
     */
    public WebPagesController setDefaultSelectedWebPageId(String defaultSelectedWebPageId) {
        this.defaultSelectedWebPageId = defaultSelectedWebPageId;
        return this;
    }

    /**
     * Returns this for chaining; accepted values are 0, 1 and 3, read once after the load and then
     * reset to -1.
     */
    public WebPagesController setDefaultNewViewPage(int defaultNewViewPage) {
        this.defaultNewViewPage = defaultNewViewPage;
        return this;
    }

}
