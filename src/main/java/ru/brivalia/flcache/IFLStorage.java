package ru.brivalia.flcache;

import java.io.File;
import java.net.URL;

/**
 * Интерфейс получения имени и расположения локального
 * файла для загружаемого с удалённого сервера файла.
 */
public interface IFLStorage
{
    /**
     * Получить имя файла к локальной копии удалённого файла.
     *
     * @param from URL с удалённого сервера.
     * @param cfg Конфигурация.
     * @return Имя файла.
     */
    File get_file_name(URL from, IFLConfig cfg);
    
}// IFLStorage
