package se.zenmelia.phantom.client;

/**
 * Mutable holder pairing a control with how it shifts: mode 1 moves it, mode 2 resizes it.
 */
class ControlShift {
	PControl control;
	int xMode;
	int yMode;
	
	ControlShift(PControl control, int xMode, int yMode) {
		this.control = control;
		this.xMode = xMode;
		this.yMode = yMode;
	}
}
