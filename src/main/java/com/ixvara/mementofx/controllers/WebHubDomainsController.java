/*
 * Fills a table of registered subdomains, each row showing the subdomain with a fixed hosting
 * suffix, the names of the sites and pages assigned to it, and a delete button. init must run
 * first because it stores the sites list and hub controller that the delete handler later reads.
 * Deleting is refused with an information dialog while any site uses the domain. Otherwise, after
 * confirmation, the row is removed locally and a background cloud command deletes the domain,
 * refreshing the whole hub when it succeeds.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.AddWebPageSubdomainDialog;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.table.SimpleTextTableCell;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;
import com.ixvara.web.WebPageModel;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.StringConverter;

public class WebHubDomainsController {
    public TableView<String> domainsTable;
    public TableColumn<String, String> domainNameColumn;
    public TableColumn<String, String> domainPagesColumn;
    public TableColumn<String, Button> deleteDomainColumn;

    private ObservableList<WebPageModel> sites;
    private WebHubController webHubController;

    public void init(List<String> domains, ObservableList<WebPageModel> pages,
                     ObservableList<WebPageModel> sites, WebHubController webHubController) {
        this.sites = sites;
        this.webHubController = webHubController;
        this.domainsTable.getItems().setAll(domains);
        // Rows hold only the bare subdomain, so the visible name is built here by appending the
        // fixed suffix.
        this.domainNameColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue()+".mementodb.com"));
        StringConverter<WebPageModel> pageNameConverter = webHubController.getPageNameConverter();
        // Computed once when the cell asks for its value, not bound to the lists. Sites come
        // before pages, each matched by equals on the subdomain (pages with a null domain are
        // skipped), named through the hub's converter and joined. For example, domain "shop" with
        // site A and page B shows "A, B", and a domain with neither shows an empty string.
        this.domainPagesColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
                FXCollections.concat(
                        FXCollections.observableArrayList(sites.stream().filter(s -> cellData.getValue().equals(s.getDomain())).toList()),
                        FXCollections.observableArrayList(pages.stream().filter(page -> page.getDomain() != null && page.getDomain().equals(cellData.getValue())).toList()))
                .stream()
                .map(pageNameConverter::toString)
                .collect(Collectors.joining(", "))
        ));
        this.domainPagesColumn.setCellFactory(c -> new SimpleTextTableCell<>(this.domainNameColumn));
        this.domainsTable.setColumnResizePolicy( TableView.CONSTRAINED_RESIZE_POLICY_FLEX_NEXT_COLUMN );
        // Each row's trash button calls onDeleteDomain with that row's domain.
        this.deleteDomainColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"), "fth-trash", this::onDeleteDomain));
    }

    /**
     * Shows the confirmation dialog only when no site uses the domain.
     */
    private void onDeleteDomain(String domain) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("web.hub.domains.delete.confirmation"), domain));
        // Only sites block deletion. Pages assigned to the domain do not stop it.
        if (sites.stream().anyMatch(s -> domain.equals(s.getDomain()))) {
            final Alert dlg = UIUtils.createThemedDialog(Alert.AlertType.INFORMATION, CommonStrings.getString("delete"));
            dlg.setHeaderText(domain+".mementodb.com");
            dlg.setContentText(CommonStrings.getString("web.hub.domain.used"));
            dlg.showAndWait();
        } else if (alert.showAndWait().get() == ButtonType.OK) {
            // The row disappears before the server answers. The hub refresh on success then
            // reloads state from the server.
            domainsTable.getItems().remove(domain);
            CloudCommandService<MementoResultBase> deleteDomainCommand = new CloudCommandService<>(() -> MementoAPI.GET.deleteWebDomain(domain));
            deleteDomainCommand.setOnSucceeded(workerStateEvent -> webHubController.refreshWebHub());
            deleteDomainCommand.start();
        }

    }

    /**
     * Adds the subdomain entered in the dialog to the table only. No server call is made here.
     */
    public void onRegisterDomain(ActionEvent actionEvent) {
        new AddWebPageSubdomainDialog().showAndWait().ifPresent(s -> {
            domainsTable.getItems().add(s);
        });
    }
}
