/*
 * Doubly linked node carrying a name and an integer index.
 */
package se.zenmelia.phantom.common;

class CacheNode {
	CacheNode previous, next;
	int index;
	final String name;

	CacheNode(String name) {
		this.name = name;
	}
}
