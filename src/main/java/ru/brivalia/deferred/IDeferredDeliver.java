package ru.brivalia.deferred;

import java.io.InputStream;

/**
 * Интерфейс определяет сервис отложенной доставки.
 * Итератор возвращает Runnable, выполняющие сохранённые отложенные действия.
 */
public interface IDeferredDeliver extends Iterable<Runnable>
{
    /**
     * метод сохранения доставляемого объекта,
     * для дальнейшей его работы
     * @param elem выполняемая процедура
     * @param is поток данных, сопутствующий выполняемой процедуры
     * @return true в случае успеха, false в случае ошибки при выполнении
     */
    public boolean enqueue(IDeferredElement elem, InputStream is);
}
