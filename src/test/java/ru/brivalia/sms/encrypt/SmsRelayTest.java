/*
 * Checks the SMS encryption relays end to end. An encrypting relay sends through a lambda that
 * records the wire text and hands the message to a decrypting relay, which delivers "phone text"
 * strings to a list. Both cipher builders come from one factory call on the same key, so what one
 * side encrypts the other can decrypt. The test then registers close listeners and closes the
 * relays, one of them twice.
 */
package ru.brivalia.sms.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.brivalia.cipher.CipherFactory;
import ru.brivalia.sms.ISmsRelay;
import ru.brivalia.sms.SmsSenderTest;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.Pair;

@RunWith(RobolectricTestRunner.class)
public class SmsRelayTest {

    @Test
    public void encryptThenDecryptGivesTheTextBackForMatchingNumbers() throws Exception {
        Pair<IBuilder<Cipher>, IBuilder<Cipher>> ciphers = CipherFactory.newInstance("shared key").newInstance();
        List<String> wire = new ArrayList<String>();
        List<String> delivered = new ArrayList<String>();
        SmsDecryptRelay decrypt = new SmsDecryptRelay(m -> delivered.add(m.get_phone() + " " + m.get_message()), ciphers.second);
        SmsEncryptRelay encrypt = new SmsEncryptRelay(m -> {
            wire.add(m.get_message());
            return decrypt.send(m);
        }, ciphers.first);
        // Only numbers starting with "+7" pass the match, so the "+1555" message gets false from
        // send and never reaches the wire list.
        encrypt.set_sms_match(phone -> phone.startsWith("+7"));

        assertTrue(encrypt.send(SmsSenderTest.message("+7900", "привет, world", new ArrayList<String>())));
        assertFalse(encrypt.send(SmsSenderTest.message("+1555", "not for you", new ArrayList<String>())));
        // This text goes straight to the decrypting relay without being encrypted, and the test
        // expects it to be delivered unchanged as "Hello!".
        assertTrue(decrypt.send(SmsSenderTest.message("+7900", "Hello!", new ArrayList<String>())));
        assertEquals(List.of("+7900 привет, world", "+7900 Hello!"), delivered);
        // Only the matched message reached the wire, and its wire text differs from the plain
        // text.
        assertEquals(1, wire.size());
        assertNotEquals("привет, world", wire.get(0));

        List<ISmsRelay> closed = new ArrayList<ISmsRelay>();
        assertTrue(encrypt.register_close(closed::add));
        assertTrue(decrypt.register_close(closed::add));
        encrypt.close();
        decrypt.close();
        // The second close of encrypt must not notify again: the list expects each relay exactly
        // once, in closing order.
        encrypt.close();
        assertEquals(List.of(encrypt, decrypt), closed);
    }
}
