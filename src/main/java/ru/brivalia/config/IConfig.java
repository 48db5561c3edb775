/*
 * Exposes configuration properties, a temporary directory, a storage, an executor for queue work
 * and a file sender.
 */
package ru.brivalia.config;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Executor;

import ru.brivalia.csts.IStorage;
import ru.brivalia.fsq.IFQSend;

public interface IConfig {
    public Properties get_properties();
    public File get_temp_directory();
    public IStorage get_storage();
    public Executor get_queue_executor();
    public IFQSend get_file_sender();
}
