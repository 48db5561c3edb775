package ru.brivalia.flcache;

import java.io.File;

/**
 * Интерфейс транзакции.
 */
public interface IFLTransaction
{
    /**
     * Завершить транзакцию записи файла.
     *
     * @param file Файл для которого завершить транзакцию.
     * @return В случае удачи - true
     */
    boolean commit(File file);
    
    /**
     * Удалить транзакцию записи файла.
     *
     * @param file Файл, для которого удалить транзакцию.
     * @return В случае удачи - true
     */
    boolean remove(File file);
    
    /**
     * Проверить есть ли завершённая транзакция для файла.
     *
     * @param file Проверяемый файл.
     * @return Если транзакция есть - true
     */
    boolean exists(File file);
    
}// IFLTransaction
