package com.obtenor.paint.serializable;

import java.io.IOException;

/**
 * An object written to and read back from the binary note format. Both return false when the
 * data could not be written or read.
 */
public interface ObjectSerializable {
    boolean writeObject(SerialOutput output) throws IOException;

    boolean readObject(SerialInput input) throws IOException;
}
