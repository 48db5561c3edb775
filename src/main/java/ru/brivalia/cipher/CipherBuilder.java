/*
 * Turns a text key into a pair of cipher builders: the first produces encrypting AES ciphers and
 * the second decrypting ones. Both derive the AES key the same way, from the MD5 digest of the
 * key's UTF-8 bytes, so output of one decrypts with the other whenever the key strings are equal.
 * Each call returns a freshly initialised Cipher. If the platform lacks the algorithm, padding or
 * encoding, or rejects the key, the builder logs the failure and returns null, so callers must
 * check the result.
 */
package ru.brivalia.cipher;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;
import ru.brivalia.util.IBuilder;
import ru.brivalia.util.Pair;

public class CipherBuilder implements ICipherBuilder {

    private static final long serialVersionUID = 6064450535335147769L;
    private static final String LOG_TAG = "CBUILDER";

    /**
     * Holds only the key string and keeps no Cipher. Each caller therefore gets its own instance,
     * which matters because a Cipher carries state between update and doFinal calls.
     */
    private static class EncryptBuilder implements IBuilder<Cipher> {

        private String _key;

        public EncryptBuilder(String key) {
            _key = key;
        }

        @Override
        public Cipher newInstance() {
            Cipher res = null;
            try {
                if (_key != null) {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    if (digest != null) {
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        if (cipher != null) {
                            // MD5 always yields 16 bytes, so a key string of any length becomes a
                            // 128-bit AES key; a 3-character key and a 40-character key both give
                            // 16 bytes.
                            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest.digest(_key.getBytes("UTF-8")), "AES"));
                            res = cipher;
                        }
                    }
                }
            } catch (NoSuchAlgorithmException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            } catch (NoSuchPaddingException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            } catch (InvalidKeyException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            } catch (UnsupportedEncodingException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            }
            return res;
        }
    }

    /**
     * Uses the same derivation as EncryptBuilder but initialises in DECRYPT_MODE. Changing the
     * digest, charset or transformation in only one of the two breaks decryption of what the other
     * encrypted.
     */
    private static class DecryptBuilder implements IBuilder<Cipher> {

        private String _key;

        public DecryptBuilder(String key) {
            _key = key;
        }

        @Override
        public Cipher newInstance() {
            Cipher res = null;
            try {
                if (_key != null) {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    if (digest != null) {
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        if (cipher != null) {
                            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest.digest(_key.getBytes("UTF-8")), "AES"));
                            res = cipher;
                        }
                    }
                }
            } catch (NoSuchAlgorithmException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            } catch (NoSuchPaddingException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            } catch (InvalidKeyException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            } catch (UnsupportedEncodingException exc) {
                ILog log = LogInstance.get_log(CipherBuilder.class);
                if (log != null) {
                    log.error(LOG_TAG, CipherBuilder.class.getName(), exc);
                }
            }
            return res;
        }
    }

    private String _key;

    /**
     * Null is rejected here, so both inner builders always receive a non-null key and their own
     * null checks never fail when they are created through this class.
     */
    public CipherBuilder(String key) {
        if (key == null) {
            throw new NullPointerException("key must be not null");
        }
        _key = key;
    }

    public String get_key() {
        return _key;
    }

    /**
     * Builds new builder objects on each call, and both share the same key string. Callers can
     * drop the pair and request another without affecting ciphers already created.
     */
    @Override
    public Pair<IBuilder<Cipher>, IBuilder<Cipher>> newInstance() {
        return new Pair<IBuilder<Cipher>, IBuilder<Cipher>>(new EncryptBuilder(_key), new DecryptBuilder(_key));
    }
}
