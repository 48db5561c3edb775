package ru.brivalia.register;

import android.content.Context;
import android.content.Intent;

/**
 * Listener of a registered event, or of its timeout.
 */
public interface IRListener {
    void action(Context context, int resultCode, Intent intent);
    void timeout();
}
