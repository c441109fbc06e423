/*
 * Shows the user's current storage plan and a WebView of the server's pricing pages, and two
 * toggle buttons switch between individual and team pricing. init must run once after the FXML
 * fields are injected: it fills the plan label, loads individual pricing, styles the web view, and
 * wires the buttons and a page-load listener. When the web view reaches the order-completion page,
 * the main controller is refreshed two seconds later, so setMainController must have been called
 * by then. A background subscriptions lookup fills subsManagementURL, and that value alone decides
 * whether the subscription-management button is shown.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.GetSubscriptionsService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

public class UpgradeStorageController extends StackPane implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;
    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;
    public Button subsManagementButton;
    private MainController mainController;
    public ToggleButton individualButton;
    public ToggleButton teamButton;

    private final GetSubscriptionsService getSubscriptionsService = new GetSubscriptionsService();
    /**
     * Stays empty until the subscriptions lookup returns a management URL, and the management
     * button's visibility is bound to it being non-empty.
     */
    private final SimpleStringProperty subsManagementURL = new SimpleStringProperty();

    public void init(UserStorageModel3 storage) {
        setCurrentPlan(storage);

        loadIndividualPricing();
        if (MementoTheme.isDark()) {
            webView.getStylesheets().add(getClass().getResource("/css/webview_dark_fix.css").toExternalForm());
        }
        webView.getEngine().setUserStyleSheetLocation(getClass().getResource("/css/webview_engine_style.css").toExternalForm());
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                loadProgress.setVisible(false);
                // The location is compared with a fixed order-completion page. A match means a
                // purchase finished, so the app waits two seconds, refreshes the main controller
                // and records an analytics event.
                if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/sampleshop/order/complete")) {
                    Timeline timeline = new Timeline(new KeyFrame(Duration.millis(2000), ae -> mainController.refresh(null)));
                    timeline.play();
                    MementoApp.app.gaEventHit("feature", "subs_completed", null);
                }
            }
        });

        // The button is disabled while the history is at its first entry, because go(-1) in
        // onGoBack would have nowhere to return to.
        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));
        individualButton.setOnAction(event -> loadIndividualPricing());
        teamButton.setOnAction(event -> loadTeamPricing());
        subsManagementButton.visibleProperty().bind(subsManagementURL.isNotEmpty());
        // Binding managed to visible makes the hidden button take no layout space.
        subsManagementButton.managedProperty().bind(subsManagementButton.visibleProperty());

        getSubscriptionsService.setOnSucceeded(this::onGetSubscriptions);
        getSubscriptionsService.start();
    }

    private void onGetSubscriptions(WorkerStateEvent workerStateEvent) {
        // Both the subscription object and its URL can be null. In either case the property stays
        // empty and the button stays hidden.
        if (getSubscriptionsService.getValue().getSubs() != null && getSubscriptionsService.getValue().getSubs().getSubsManagementUrl() != null) {
            subsManagementURL.set(getSubscriptionsService.getValue().getSubs().getSubsManagementUrl());
        }
    }

    public void loadIndividualPricing() {
        // The URL is the server URL, then the pricing page, then the URL-encoded user name.
        // String.valueOf turns a null user name into the text "null" before encoding.
        StringBuilder url = new StringBuilder(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing2.jsp?user=" + URIUtils.encodeURLSafe(String.valueOf(MementoAPI.GET.getUserName())));
        // The language code defaults to "en", and a non-empty lang_country is joined to it with an
        // underscore. For example, lang "de" with lang_country "AT" gives "&lang=de_AT".
        url.append("&lang=").append(MementoApp.app.getUserConfig().getProperty("lang", "en"));
        final String lang_country = MementoApp.app.getUserConfig().getProperty("lang_country", "");
        if (StringUtils.isNotEmpty(lang_country)) {
            url.append("_").append(lang_country);
        }
        webView.getEngine().load(url.toString());
        System.out.println(url.toString());
    }

    public void loadTeamPricing() {
        // Team pricing passes only the user and no language parameter.
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing_teams.jsp?user=" + URIUtils.encodeURLSafe(String.valueOf(MementoAPI.GET.getUserName())));
    }

    public void setCurrentPlan(UserStorageModel3 storage) {
        // The plan name comes from the "cloud.plan." resource key plus the plan code, and it is
        // formatted into the "upgrade.current_plan" template.
        StringBuilder plan = new StringBuilder(String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan." + storage.getPlan())));
        // For the two team plans the seat count is appended when it is above one. For example,
        // TEAMX with 5 slave users gives the plan text followed by " 5".
        if (storage.getSlaveUsers() > 1
                && ("TEAMX".equals(storage.getPlan()) || "TEAMX_ANNUAL".equals(storage.getPlan()))) {
            plan.append(" ").append(storage.getSlaveUsers());
        }
        currentPlan.setText(plan.toString());
    }


    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onRefresh(ActionEvent actionEvent) {
        webView.getEngine().reload();
    }

    public void onGoBack(ActionEvent actionEvent) {
        webView.getEngine().getHistory().go(-1);
    }


    public void onSubsManagement(ActionEvent actionEvent) {
        // Opens the management URL outside the web view. The button is only visible when this URL
        // is non-empty.
        URIUtils.openURI(subsManagementURL.get());
    }
}
