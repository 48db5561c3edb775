package ru.brivalia.register;

import android.content.Context;

/**
  Интерфейс службы регистрации разлиных событий.
*/
public interface IRegister extends IRSearch
  {
    /**
      Функция возвращает активити, в котором находится событие.

      @return указатель на активити.
    */
    public Context get_context();

    /**
      Функция регистрации обработчика.

      @param listener указатель на обработчик события.
      @return указатель на внешний ключ.
    */
    public IRObject register( IRListener listener);

    /**
      Функция регистрации обработчика с возможностью срабатывания таймаута.

      @param listener указатель на обработчик события.
      @param timeOut значение таймаута.
      @return указатель на внешний ключ.
    */
    public IRObject register( IRListener listener, long timeOut);
  }
