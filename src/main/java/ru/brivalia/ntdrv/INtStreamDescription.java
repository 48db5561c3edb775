/*
 * Supplies a stream's name, which NtSendDriver sends as the multipart filename.
 */
package ru.brivalia.ntdrv;

public interface INtStreamDescription {
	String get_stream_name();
}
