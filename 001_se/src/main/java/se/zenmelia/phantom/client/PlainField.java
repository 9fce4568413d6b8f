/*
 * Edit field that only forwards its constructor arguments to EditField.
 */
package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

class PlainField extends EditField {
	

	PlainField(final FieldManager fm, final int pos, Transaction T) {
		super(fm, pos, T);
	}
}
