package ru.brivalia.register;

import java.io.Closeable;

/**
  Интерфейс хранения внешнего ключа для различных событий.
*/
public interface IRObject extends Closeable
  {
    /**
      Получить индекс регистрации.

      @return значение индекса регистрации.
    */
    public long get_key();
  }
