package ru.brivalia.register;

import java.io.Closeable;

/**
  Интерфейс для поиска обработчиков событий.
*/
public interface IRSearch extends Closeable
  {
    /**
      Функция поиска обработчика события.

      @param obj указатель на внешний ключ.

      @return внутренний ключ.
    */
    public IRListener search( IRObject obj);
  }
