/*
 * Supplies the password that UserAuth checks requests against.
 */
package ru.brivalia.wifi.file.browser.service;

public interface ISecurity {

	String get_password();

}
