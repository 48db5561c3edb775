/*
 * A serializable session with an id, a domain and keyed attributes.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.Serializable;

public interface ISession extends Serializable{
	
	String get_id();
	
	String get_domain();
	
	boolean set_attribute(String key, Object value);
	
	Object get_attribute(String key);

}
