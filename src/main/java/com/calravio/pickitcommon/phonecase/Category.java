/*
 * Holds a category's id, name and its unchecked and checked icon values.
 */
package com.calravio.pickitcommon.phonecase;

class Category {
	String id;
	String name;
	String uncheckIcon;
	String checkIcon;
}
