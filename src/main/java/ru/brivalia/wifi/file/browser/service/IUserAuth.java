/*
 * Checks whether a supplied password grants access to the server.
 */
package ru.brivalia.wifi.file.browser.service;

public interface IUserAuth {

	boolean validate(String password);

}
