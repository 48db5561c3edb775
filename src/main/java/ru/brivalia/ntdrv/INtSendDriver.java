package ru.brivalia.ntdrv;

import java.io.InputStream;
import java.net.URL;

/**
 * Sends a stream to a URL and reports the outcome as a boolean.
 */
public interface INtSendDriver {

	/**
	 * Отправка данных.
	 * @param data Данные для отправки.
	 * @param desc Описание.
	 * @param url Адрес.
	 * @return True, если данные успешно отпрарвлены и False, если произошла ошибка.
	 */
	boolean send(InputStream data, INtStreamDescription desc, URL url);

}
