/*
 * Builds encrypt and decrypt cipher builder pairs and exposes the key they derive from.
 */
package ru.brivalia.cipher;

import javax.crypto.Cipher;

import ru.brivalia.util.IBuilder;
import ru.brivalia.util.ISBuilder;
import ru.brivalia.util.Pair;

public interface ICipherBuilder extends ISBuilder<Pair<IBuilder<Cipher>, IBuilder<Cipher>>>{

    public String get_key();

}
