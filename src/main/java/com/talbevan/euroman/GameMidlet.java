/*
 * Application entry point that builds the menu and game canvases once, shows the menu first, and
 * exposes the display, both canvases and itself through static fields for other classes.
 */
package com.talbevan.euroman;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.LevelCanvas;
import unnamed.MenuCanvas;

public class GameMidlet extends MIDlet {
public static Display display;
public static LevelCanvas engine;
public static MenuCanvas menu;
public static MIDlet midlet = null;

public GameMidlet() {
	midlet = this;
	display = Display.getDisplay(this);
	engine = new LevelCanvas();
	menu = new MenuCanvas(this);
	display.setCurrent(menu);
	
}

public void startApp() {
	
}

public void pauseApp() {
}

/**
 * Clears the display, then tells the platform the application has finished.
 */
public void exit() {
	destroyApp(false);
	notifyDestroyed();
}

public void destroyApp(boolean unconditional) {
	Display.getDisplay(this).setCurrent(null);
}
}
