package ru.brivalia.deferred;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Stored action run over the stored stream; true when it is done.
 */
public interface IDeferredElement extends Serializable {
    boolean exec(InputStream is) throws IOException;
}
