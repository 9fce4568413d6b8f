/*
 * Edit field that refuses plus, minus and erase by returning false, always allows exit, and
 * inserts characters exactly as EditField does.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

class ReadOnlyField extends EditField {

	
	ReadOnlyField(final FieldManager fm, final int pos, Transaction T) {
		super(fm, pos, T);
	}
	
	
	@Override
	boolean insertChar(char C, final int start) {
		return super.insertChar(C, start);
	}
	
	
	@Override
	boolean allowsExit() {
		return true;
	}


	@Override
	boolean typeMinusAt(int start) {
		return false;
	}


	@Override
	boolean typePlusAt(int start) {
		return false;
	}


	@Override
	boolean eraseFrom(final int start) {
		return false;
	}
	
}
