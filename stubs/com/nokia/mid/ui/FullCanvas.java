/*
 * Stand-in for the phone's own com.nokia.mid.ui.FullCanvas, which no package registry serves:
 * a plain Canvas that asks for the whole screen, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub defines no soft-key constants and allows commands.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
