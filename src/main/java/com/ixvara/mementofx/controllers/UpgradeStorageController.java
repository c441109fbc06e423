/*
 * A JavaFX pane shows the user's current storage plan and loads the server's pricing pages into an
 * embedded web view. init fills the plan label, starts loading individual pricing, then wires the
 * view: a load-state listener hides the progress indicator and, when the page reaches the
 * order-completion location, asks the main controller to refresh two seconds later.
 * setMainController has to be called before an order completes, because that refresh uses the
 * stored controller. Toggle buttons switch between individual and team pricing, and the refresh
 * and back handlers act on the engine and its history.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.URIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class UpgradeStorageController extends StackPane implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;
    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;
    private MainController mainController;
    public ToggleButton individualButton;
    public ToggleButton teamButton;

    public void init(UserStorageModel3 storage) {
        setCurrentPlan(storage);

        loadIndividualPricing();

        webView.getEngine().getLoadWorker().stateProperty().addListener(
                (ChangeListener) (observable, oldValue, newValue) -> {
                    if (newValue == Worker.State.SUCCEEDED) {
                        loadProgress.setVisible(false);

                        // After the order is completed, refresh the main view with a short delay
                        if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/examplestore/order/complete")) {
                            // A Timeline with a single 2000 ms key frame runs the refresh once, on
                            // the FX thread, after the delay.
                            new Timeline(new KeyFrame(
                                    Duration.millis(2000),
                                    ae -> mainController.refresh(null))).play();
                        }

                    }
                }
        );

        // The binding tracks the history index as the user navigates, so Back stays disabled while
        // the first loaded page is shown, at index 0.
        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));


        individualButton.setOnAction(event -> loadIndividualPricing());
        teamButton.setOnAction(event -> loadTeamPricing());

    }

    public void loadIndividualPricing() {
        // String.valueOf turns a null user name into the text "null" before it is URL-encoded into
        // the query.
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing.jsp?user=" + URIUtils.encodeURLSafe(String.valueOf(MementoAPI.GET.getUserName())));
    }


    public void loadTeamPricing() {
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing_teams.jsp?user=" + URIUtils.encodeURLSafe(String.valueOf(MementoAPI.GET.getUserName())));
    }

    public void setCurrentPlan(UserStorageModel3 storage){
        // The plan name comes from the resource key "cloud.plan." plus the plan value, and it is
        // inserted into the localized "current plan" format string.
        currentPlan.setText(String.format(CommonStrings.getString("upgrade.current_plan"), CommonStrings.getString("cloud.plan."+storage.getPlan())));
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onRefresh(ActionEvent actionEvent) {
        webView.getEngine().reload();
    }

    public void onGoBack(ActionEvent actionEvent) {
        // Moves one entry back in the page history; the binding in init keeps this from being
        // reached at index 0.
        webView.getEngine().getHistory().go(-1);
    }
}
