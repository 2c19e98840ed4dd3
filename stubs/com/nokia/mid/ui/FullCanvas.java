/*
 * Stand-in for the Nokia UI API's FullCanvas, which a Nokia phone holds itself and no registry
 * serves: a Canvas that is shown in full-screen mode. Not packed into the MIDlet jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
