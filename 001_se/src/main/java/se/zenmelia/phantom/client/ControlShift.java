package se.zenmelia.phantom.client;

/**
 * Mutable holder pairing a control with an index and a value.
 */
class ControlShift {
	PControl ctrl;
	int index;
	int value;
	
	ControlShift(PControl ctrl, int index, int value) {
		this.ctrl = ctrl;
		this.index = index;
		this.value = value;
	}
}
