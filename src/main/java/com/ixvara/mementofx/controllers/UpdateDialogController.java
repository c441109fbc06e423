package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.CheckUpdateService;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;

/**
 * Body of the update notice: which version is out and its build.
 */
public class UpdateDialogController {
    public Label message;
    public Label build;

    public void setUpdateInfo(CheckUpdateService.UpdateInfo updateInfo) {
        message.setText(String.format(CommonStrings.getString("update.message"), updateInfo.getVersion()));
        build.setText(String.format(CommonStrings.getString("build"), updateInfo.getBuildNumber(), updateInfo.getBuildTime()));
    }
}
