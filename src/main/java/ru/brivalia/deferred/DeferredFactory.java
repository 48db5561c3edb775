package ru.brivalia.deferred;

import java.io.IOException;

import ru.brivalia.app.AppInstance;
import ru.brivalia.csts.IStorage;
import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

/**
 * класс-получатель готовых объектов работы с отложенной доставкой сообщений
 */
public class DeferredFactory
{
    private static final String LOG_TAG  = "DEFERRED_FACTORY";

    /**
     * статичный метод получения объекта работы с отложенной доставкой сообщений
     * @return объект работы с отложенной доставкой сообщений или null в случае ошибки
     */
    public static synchronized IDeferredDeliver newInstance()
    {
        IDeferredDeliver res = null;

        try
        {
            // The storage is requested under DeferredDeliver's class name, not this factory's. An
            // IOException or a null storage yields null rather than an exception.
            IStorage storage = AppInstance.get_storage(DeferredDeliver.class.getName());
            if (storage != null)
                res = new DeferredDeliver(storage);
        }
        catch (IOException exc)
        {
            ILog log = LogInstance.get_log(DeferredFactory.class);
            if (log != null)
                log.error(LOG_TAG, DeferredFactory.class.getName(), exc);
        }

        return res;
    }
}
