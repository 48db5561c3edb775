/*
 * Keeps process-wide application singletons behind synchronized static methods, so every thread
 * sees one configuration, one storage builder and one job queue. The configuration and the storage
 * builder are each set once by startup code, and later setters are ignored. The job queue is built
 * on first request, together with a single worker thread that runs it.
 */
package ru.brivalia.app;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.brivalia.csts.IStorage;
import ru.brivalia.qj.IJobQueue;
import ru.brivalia.qj.JBQueue;
import ru.brivalia.qj.sth.JQRun;
import ru.brivalia.util.IOBuilder;

public class AppInstance {

    private static IAppConfig _appConfig = null;
    private static IOBuilder<IStorage, String> _stBuilder = null;
    private static Executor _jQueueExec = null;
    private static IJobQueue _jQueue = null;


    /**
     * Only the first non-null value is kept; passing null leaves the slot open for a later call.
     */
    public synchronized static void set_app_config(IAppConfig cfg) {
        if(_appConfig == null) {
            _appConfig = cfg;
        }
    }

    public synchronized static IAppConfig get_app_config() {
        return _appConfig;
    }

    public synchronized static void set_st_builder(IOBuilder<IStorage, String> stb) {
        if(_stBuilder == null) {
            _stBuilder = stb;
        }
    }

    public synchronized static IStorage get_storage(String name) throws IOException {
        IStorage res = null;
        if(_stBuilder != null) {
            res = _stBuilder.newInstance(name);
        }
        return res;
    }

    public synchronized static IJobQueue get_job_queue() {
        if(_jQueue == null) {
            JBQueue tmp = new JBQueue();
            _jQueueExec = Executors.newFixedThreadPool(1);
            if(_jQueueExec != null) {
                _jQueueExec.execute(new JQRun(tmp));
                _jQueue = tmp;
            }
        }
        return _jQueue;
    }
}
