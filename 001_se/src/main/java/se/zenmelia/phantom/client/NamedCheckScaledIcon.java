/*
 * Passes the check state, state colour, icon and scale on to ThemedCheckIcon.
 */
package se.zenmelia.phantom.client;

import javax.swing.Icon;

class NamedCheckScaledIcon extends ThemedCheckIcon {
    
	NamedCheckScaledIcon(boolean checked, String iconName, int stateColor, Icon icon, double scale) {
        super(checked, stateColor, icon, scale);
    }

}
