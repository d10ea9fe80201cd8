// Stand-in for the phone's Nokia UI API, which no registry serves: a plain MIDP Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this adds nothing to Canvas, including no full-screen mode.
 */
public abstract class FullCanvas extends Canvas
{
}
