/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * A canvas that covers the whole display: MIDP 2.0 full-screen mode, so that the soft keys
 * reach keyPressed as -6 (left) and -7 (right), as on the phone.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
