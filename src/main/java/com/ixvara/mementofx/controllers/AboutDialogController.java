/*
 * Fills the About dialog's labels from the application's properties and the running Java runtime,
 * and opens the product web site when asked. The lite-version label is shown only when the app
 * runs as the lite edition.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.resources.CommonStrings;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class AboutDialogController extends AnchorPane implements Initializable {
	public Label version;
	public Label build;
	public Label jre;
	public Label jvm;
	public Label liteVersion;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		version.setText("Memento Database Desktop " + MementoApp.app.getProperties().getProperty("version"));
		build.setText(getBuildString());

		jre.setText("JRE: " + System.getProperty("java.version"));
		jvm.setText("JVM: " + ManagementFactory.getRuntimeMXBean().getVmName());

		liteVersion.setVisible(MementoApp.app.isLite());
	}

	/**
	 * Fills the localized "build" format with build_number and then build_time, in that order, so
	 * the format's placeholders must expect them in that sequence.
	 */
	public static String getBuildString() {
		return String.format(CommonStrings.getString("build"),
			MementoApp.app.getProperties().getProperty("build_number"),
			MementoApp.app.getProperties().getProperty("build_time"));
	}

	public void openMementoSite(ActionEvent actionEvent) {
		MementoApp.app.getHostServices().showDocument("http://product-site.example");
	}
}
