package ru.brivalia.sms;

import android.content.Intent;

import ru.brivalia.register.IRObject;
import ru.brivalia.register.IRegister;

/**
 * Register that gives the intents broadcast on an SMS's sent and delivered results.
 */
public interface ISmsRegister extends IRegister {
    Intent get_sms_intent_sent(IRObject obj);
    Intent get_sms_intent_delivered(IRObject obj);
}
