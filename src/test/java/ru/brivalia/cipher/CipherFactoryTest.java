/*
 * Checks that the cipher pair CipherFactory builds from a key string encrypts and decrypts back,
 * and that a different key does not recover the text.
 */
package ru.brivalia.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.junit.Test;

import ru.brivalia.util.IBuilder;
import ru.brivalia.util.Pair;

public class CipherFactoryTest {

    @Test
    public void roundTripsAndAWrongKeyDoesNotGiveTheText() throws Exception {
        byte[] text = "text to keep secret".getBytes("UTF-8");
        Pair<IBuilder<Cipher>, IBuilder<Cipher>> pair = CipherFactory.newInstance("right key").newInstance();
        // first encrypts; the leading bytes of the result must differ from the plain text.
        byte[] secret = pair.first.newInstance().doFinal(text);
        assertFalse(Arrays.equals(text, Arrays.copyOf(secret, text.length)));
        assertArrayEquals(text, pair.second.newInstance().doFinal(secret));
        try {
            // A wrong key may fail the padding check with BadPaddingException, which also passes;
            // if it decrypts without error, the result must differ from the text.
            assertFalse(Arrays.equals(text, CipherFactory.newInstance("wrong key").newInstance().second.newInstance().doFinal(secret)));
        } catch (BadPaddingException expected) {
        }
    }
}
