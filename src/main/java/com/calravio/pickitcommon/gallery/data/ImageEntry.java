/*
 * Plain holder for one image's name, URI string and date taken, with a getter and setter for each
 * field and no checks on the values.
 */
package com.calravio.pickitcommon.gallery.data;

import java.util.Date;

public class ImageEntry {
	private String _name;
	private String _uri;
	private Date _dateTaken;
	public String get_name() {
		return _name;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	
	public Date get_dateTaken() {
		return _dateTaken;
	}
	public void set_dateTaken(Date dateTaken) {
		this._dateTaken = dateTaken;
	}
	public String get_uri() {
		return _uri;
	}
	public void set_uri(String _uri) {
		this._uri = _uri;
	}
}
