package ru.brivalia.obj.loader;

import java.io.InputStream;

import ru.brivalia.util.ActionListener;
import ru.brivalia.util.IExtRunnable;
import ru.brivalia.util.IFactory;

/**
  Общий интерфейс асинхронной реализации загрузки объекта.
*/
public interface IObjectLoader<T>
  {
      /**
        Процедура предназначена для загрузки объекта.

        @param recv  указатель на функцию получения буфера данных объекта.
        @param fact  указатель на фабрику содания объекта.
        @param action указатель на процедуру вывода результата.
      */
    public boolean load_object( IExtRunnable< ActionListener< InputStream> > recv,
                                IFactory< T, InputStream> fact,
                                ActionListener< T> action,
                                Runnable failed
                              );
  }
