package ru.brivalia.sms;

import java.io.Closeable;

import ru.brivalia.util.ActionListener;

/**
 * Sender that forwards to another sender; close listeners are told when it closes.
 */
public interface ISmsRelay extends ISmsSender, Closeable {
    boolean register_close(ActionListener<ISmsRelay> action);
    boolean unregister_close(ActionListener<ISmsRelay> action);
}
