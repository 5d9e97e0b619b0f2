/*
 * Stand-in for the handset vendor's full-screen canvas, which no registry serves. It adds no
 * member of its own: everything the game calls on it is javax.microedition.lcdui.Canvas's.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
