package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

/**
 * This interface is used to debug Phantom
 *
 */
public interface TraceInterface {
	void onReceiveTransaction(byte[] buff);

	void onSendTransaction(byte[] buff);

	void onSessionLocked(boolean locked);

	void onTerminalDisplayed(Component terminal);

	void onTerminalHidden();

	void onPanelCreation(PPanel panelInstance, String entityName);

	void onPanelDisplayed(PPanel panel);

	/**
	 * Returns an int result to the caller.
	 */
	int onClosePanel(PPanel panel);

	void onSessionSelected(int phantomId);

	void onProcessKeyEvent(Component component, KeyEvent e);

	void onIssueAction(AEvent event);

	void onLogEvent(String eventTitle);

	/**
	 * Returns an int result to the caller.
	 */
	int onExit(String reason);

	/**
	 * This method is used to handle Popups that appears in the Phantom
	 */
	int onShowOptionDialog(Component relative, String message,
			String dialogType, int optionType, int iconId, Icon icon, Object[] options,
			Object defDefault);

	/**
	 * This method is used to supply end-user with his reply on "onShowOptionDialog" request
	 */
	void onOptionDialogReply(int result);

	void onSetFocusComponent(PPanel panelInstance, Component c);
}
