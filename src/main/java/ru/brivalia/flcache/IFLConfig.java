package ru.brivalia.flcache;

import java.io.File;

/**
 * Конфигурация.
 */
public interface IFLConfig
{
    /**
     * Получить имя директории где хранится кэш.
     *
     * @return Имя директории.
     */
    File get_cache_root();
    
    /**
     * Получить имя директории где хранятся временные
     * файлы загрузчика.
     *
     * @return Имя директории для временных файлов.
     */
    File get_tmp_dir();
    
}// IFLConfig
