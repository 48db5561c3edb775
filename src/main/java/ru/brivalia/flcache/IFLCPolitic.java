package ru.brivalia.flcache;

import java.io.File;
import java.net.URL;

/**
 * Интерфейс проверки необходимости загрузки файла.
 */
public interface IFLCPolitic
{
    /**
     * Проверить, нужно ли загружать указанный URL.
     *
     * @param from    Какой URL необходимо проверить.
     * @param file    Локальный файл для загрузки.
     * @param transact Транзакция.
     * @return        Нужно (true) или нет (false).
     */
    boolean need_to_reload(URL from, File file, IFLTransaction transact);
    
}// IFLCPolitic
