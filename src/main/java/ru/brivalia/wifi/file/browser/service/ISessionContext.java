/*
 * Creates sessions for a domain and finds them again by their id.
 */
package ru.brivalia.wifi.file.browser.service;

import java.io.Serializable;

public interface ISessionContext extends Serializable{
	
	ISession create(String domain);
	
	ISession get(String sid);

}
