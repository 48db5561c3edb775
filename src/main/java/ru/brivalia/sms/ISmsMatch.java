package ru.brivalia.sms;

import ru.brivalia.phone.IPhoneMatch;

/**
 * Phone number rule that a relay forwards by.
 */
public interface ISmsMatch extends IPhoneMatch {
}
