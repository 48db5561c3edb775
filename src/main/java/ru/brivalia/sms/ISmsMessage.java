package ru.brivalia.sms;

/**
 * Text message with the events run on its sent and delivered results.
 */
public interface ISmsMessage {
    String get_phone();
    String get_message();
    Runnable get_send_success_event();
    Runnable get_send_failed_event();
    Runnable get_delivered_success_event();
    Runnable get_delivered_failed_event();
}
