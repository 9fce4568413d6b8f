/*
 * Callback contract for a terminal window: keys come as a KeyEvent or a plain int, single
 * characters and cursor cells are passed separately, and clipboard, popup and menu requests carry
 * a position, mouse event or character. Several methods return a boolean, and getBackground
 * receives a default Color plus cell coordinates.
 */
package se.zenmelia.phantom.common;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public interface TerminalWindowListener{
	/**
	 * UNDO through REMOVE_MARK are distinct values from 1 to 9, so 0 matches none of them.
	 */
	public final static int UNDO   =1;
	public final static int CUT    =2;
	public final static int COPY   =3;
	public final static int APPEND =4;
	public final static int PASTE  =5;
	public final static int CONTINUE_PASTE=6;
	public final static int SELECT_ALL=7;
	public final static int SET_MARK=8;
	public final static int REMOVE_MARK=9;

	public void sendKey(KeyEvent aKey,boolean aControlMessage);
	public void sendHostKey(int aKey);
	public boolean checkPrintWindow(KeyEvent aKey);
	public void sendCharacter(char aChar);
	public boolean setCursor(int x,int y);
	public void onClipboard(int toDo,Rectangle pos);
	public boolean onPopup(MouseEvent event);
	public boolean onActivateMenu(boolean aControlMessage);
	public boolean onActivateMenu(char c);
	public Color getBackground(Color aDefaultColor,int x,int y);
}
