/*
 * Creates cipher builder pairs from a key, returning null instead of throwing when the key is
 * null.
 */
package ru.brivalia.cipher;

import java.io.Serializable;

public class CipherFactory implements Serializable {

    private static final long serialVersionUID = -4217243733504598371L;

    public static ICipherBuilder newInstance(String key) {
        ICipherBuilder res = null;
        if (key != null) {
            res = new CipherBuilder(key);
        }
        return res;
    }

}
