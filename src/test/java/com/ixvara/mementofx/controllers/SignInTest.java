/*
 * Drives the running program's sign-in screen through the RunningProgram helpers, as a user would.
 * The program starts once and registers one account, alice with password pw, for all tests, so a
 * remembered password or a saved setting left by one test is still there for the next. Each test
 * first reaches the login window through loginWindow(), which signs out when the main window
 * shows. The login screen and the main window share the main stage, and a control with id
 * passwordField is what tells them apart. The settings test checks the saved config.properties,
 * the server URL the API now uses, and the default Authenticator.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.net.Authenticator;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.RunningProgram.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The sign-in screen as a user meets it: remember me and sign out, reset password, connection settings.
 */
class SignInTest {

    @BeforeAll
    static void startProgram() throws Exception {
        // Runs once for the class, so every test here shares this one program and this one
        // account.
        start();
        register("alice", "pw");
    }

    /**
     * Looks up the shown text for a key, so controls found by their label follow the strings the
     * program itself uses.
     */
    static String s(String key) {
        return CommonStrings.getString(key);
    }

    static boolean onLoginWindow() throws Exception {
        // Only the login screen has a passwordField on the main stage.
        return find(mainStage(), "passwordField") != null;
    }

    /** The login window, signing out first where the main window shows. */
    static Window loginWindow() throws Exception {
        if (!onLoginWindow()) {
            // Signing out goes through the main menu; the wait is needed because the switch to the
            // login screen happens after the menu action returns.
            menu(mainStage(), s("main.menu.logout"));
            waitFor("the login window", SignInTest::onLoginWindow);
        }
        return mainStage();
    }

    static void signInRemembering() throws Exception {
        Window login = loginWindow();
        // fx runs the block on the JavaFX thread and hands back its result; the box must be ticked
        // before signIn submits the form.
        fx(() -> {
            ((CheckBox) find(login, "remember")).setSelected(true);
            return null;
        });
        signIn("alice", "pw");
    }

    @Test
    void rememberMeSignsInByItselfOnTheNextStart() throws Exception {
        signInRemembering();
        // what a start does: the login window again, with nothing typed
        fx(() -> {
            // Calling gotoLogin stands for a fresh start; with the password remembered it must go
            // on to the main window, which is the one with librariesTree.
            MementoApp.app.gotoLogin();
            return null;
        });
        waitFor("the main window without typing", () -> find(mainStage(), "librariesTree") != null);
    }

    @Test
    void signOutForgetsThePassword() throws Exception {
        // When an earlier test left the login window, sign in remembering first so the sign-out
        // below has a remembered password to forget.
        if (onLoginWindow()) signInRemembering();
        menu(mainStage(), s("main.menu.logout"));
        waitFor("the login window", SignInTest::onLoginWindow);
        fx(() -> {
            MementoApp.app.gotoLogin();
            return null;
        });
        // Gives an automatic sign-in two seconds to happen, so the assertion below can show that
        // none did.
        Thread.sleep(2000);
        assertTrue(onLoginWindow(), "no sign in by itself after signing out");
        // After sign-out the user name is kept, the password field is empty, the box is unticked
        // and no pass key is left in the main options.
        assertEquals("alice", text(find(mainStage(), "userField")));
        assertEquals("", text(find(mainStage(), "passwordField")));
        assertFalse(fx(() -> ((CheckBox) find(mainStage(), "remember")).isSelected()));
        assertFalse(Database.DB.mainOptionsString().containsKey("pass"));
    }

    @Test
    void resetPasswordForUnknownAndKnownEmail() throws Exception {
        // Whatever screen the last test left, loginWindow() gets back to the login screen before
        // the forgot-password control is fired.
        fire(find(loginWindow(), s("login.forgot_password")));
        Window dialog = window(s("reset_pass.title"));
        TextInputControl email = (TextInputControl) find(dialog, ".TextField");
        fx(() -> {
            email.setText("nobody@example.org");
            return null;
        });
        // An unknown address shows the fail message inside the dialog and keeps it open, so the
        // same email field is reused below.
        fire(find(dialog, "OK"));
        waitFor("the not found message", () -> find(dialog, s("reset_pass.fail")) != null);
        assertTrue(dialog.isShowing());

        fx(() -> {
            email.setText("alice@example.org");
            return null;
        });
        // The second address is accepted: a window with the sent message appears and the reset
        // dialog closes.
        fire(find(dialog, "OK"));
        windowWith(s("reset_pass.sent"));
        assertFalse(dialog.isShowing());
    }

    @SuppressWarnings("unchecked")
    @Test
    void connectionSettingsStoreProxyAndPrivateServer() throws Exception {
        // The greedy pattern drops everything up to the last colon, keeping the port: a cloud URL
        // ending in :8080 gives localhost:8080.
        String server = "localhost:" + cloud.getUrl().replaceAll(".*:", "");
        fire(find(loginWindow(), s("login.settings")));
        Window dialog = window(s("settings.connection"));
        fx(() -> {
            // The grid is reached as the ChoiceBox's parent, and each control is picked by its row
            // in column 1; row 6 is left untouched.
            GridPane grid = (GridPane) find(dialog, ".ChoiceBox").getParent();
            ((ChoiceBox<Proxy.Type>) cell(grid, 0)).setValue(Proxy.Type.HTTP);
            ((TextInputControl) cell(grid, 1)).setText("localhost");
            ((Spinner<Integer>) cell(grid, 2)).getValueFactory().setValue(3128);
            ((CheckBox) cell(grid, 3)).setSelected(true);
            ((TextInputControl) cell(grid, 4)).setText("joe");
            ((TextInputControl) cell(grid, 5)).setText("pw");
            ((TextInputControl) cell(grid, 7)).setText(server);
            return null;
        });
        fire(find(dialog, "OK"));
        // The dialog saves and closes after the OK handler runs, so the file is read only once it
        // has gone.
        waitFor("the dialog to close", () -> !dialog.isShowing());

        Properties config = new Properties();
        // The saved file is read straight from the app directory rather than through the program.
        try (var in = Files.newInputStream(appDir.resolve("config.properties"))) {
            config.load(in);
        }
        assertEquals("HTTP", config.getProperty("proxy_type"));
        assertEquals("localhost", config.getProperty("proxy_host"));
        assertEquals("3128", config.getProperty("proxy_port"));
        assertEquals("true", config.getProperty("private_server"));
        assertEquals(server, config.getProperty("private_server_host"));
        assertEquals("http://" + server, MementoAPI.GET.getMementoServerUrl());
        // a private server ticked with no host typed in yet
        Properties blank = new Properties();
        blank.setProperty("private_server", "true");
        assertDoesNotThrow(() -> new MementoClientSettings(blank).getMementoServerHost());
        // the proxy login is handed to the proxy alone, not to a server that asks for a password
        assertEquals("joe", Authenticator.requestPasswordAuthentication("localhost", null, 3128, "http", "", "basic", null,
                Authenticator.RequestorType.PROXY).getUserName());
        // requestPasswordAuthentication returns null when the default authenticator gives no
        // credentials for the request.
        assertNull(Authenticator.requestPasswordAuthentication("example.org", null, 80, "http", "", "basic", null,
                Authenticator.RequestorType.SERVER));
    }

    /** The control in column 1 of the settings grid's row. */
    static Node cell(GridPane grid, int row) {
        // Every child of the grid needs both a row and a column index, since a missing one unboxes
        // null and throws; orElseThrow fails when no control is in that row.
        return grid.getChildren().stream().filter(n -> GridPane.getRowIndex(n) == row && GridPane.getColumnIndex(n) == 1)
                .findFirst().orElseThrow();
    }
}
