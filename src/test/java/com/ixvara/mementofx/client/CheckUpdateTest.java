package com.ixvara.mementofx.client;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;

import javafx.concurrent.Worker;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Help > Check for updates against the web-API replacement, which offers version 4.1, build 2 (the program is build 1).
 */
class CheckUpdateTest {
    @BeforeAll
    static void startProgram() throws Exception {
        start();
        System.setProperty("update.url", webUrl + "desktop/update.properties");
        register("ulla", "pw");
        signIn("ulla", "pw");
    }

    @Test
    void newerBuildOpensTheUpdateDialogAndRemindLaterPostponesIt() throws Exception {
        // The check at sign-in already offers the newer build; Remind later stores it with tomorrow's date.
        fire(find(window("Update"), "Remind later"));
        waitFor("update_ignore", () -> Database.DB.mainOptionsString().get("update_ignore") != null);

        menu(mainStage(), "Check for updates");
        Window dialog = window("Update");
        assertEquals("Version 4.1 is available.", text(find(dialog, "message")));
        assertEquals("Build 2 (2027-01-20)", text(find(dialog, "build")));
        fire(find(dialog, "Remind later"));
        waitFor("update_ignore", () -> Database.DB.mainOptionsString().get("update_ignore") != null);
        String[] ignore = Database.DB.mainOptionsString().get("update_ignore").split("_");
        assertEquals("2", ignore[0]);
        assertTrue(Long.parseLong(ignore[1]) > System.currentTimeMillis() + 23 * 3600_000L);

        // Once the program is build 2 itself, the same file is not newer.
        MementoApp.app.getProperties().setProperty("build_number", "2");
        CheckUpdateService check = new CheckUpdateService();
        fx(() -> { check.start(); return null; });
        waitFor("the check", () -> check.getState() == Worker.State.SUCCEEDED);
        assertFalse(fx(() -> check.getValue().isNewVersion()));
        assertTrue(windows("Update").isEmpty());
    }
}
