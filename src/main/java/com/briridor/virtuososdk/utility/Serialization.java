package com.briridor.virtuososdk.utility;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of objects to and from bytes.
 */
public final class Serialization {

    private Serialization() {}

    /**
     * @param object a serializable object
     * @return its serialized bytes, or null if it could not be serialized
     */
    public static byte[] serializeObject(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException e) {
            CnCLogger.Log.e("Could not serialize object", e);
            return null;
        }
    }

    /**
     * @param data bytes made by {@link #serializeObject(Object)}
     * @return the object, or null if it could not be read
     */
    public static Object deserializeObject(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object object = in.readObject();
            in.close();
            return object;
        }
        catch (IOException | ClassNotFoundException e) {
            CnCLogger.Log.e("Could not deserialize object", e);
            return null;
        }
    }
}
