/*
 * Declares a hook that receives the application's File and Help menus so it can customize them.
 */
package com.ixvara.mementofx.controllers;

import javafx.scene.control.Menu;

public interface IMainMenuCustomizer {
    public void customizeMainMenu(Menu file, Menu help);
}
