/*
 * Defines what every answer value offers: a copy, text for display, getting and setting the
 * underlying value, and reading and writing itself through data streams.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.DeserializationException;
import externalizable.ExternalizationContext;
import externalizable.Externalizable;

public interface IAnswerData extends Externalizable {
    IAnswerData clone();

    String getDisplayText();

    Object getValue();

    void readExternal(DataInputStream in, ExternalizationContext context) throws IOException, DeserializationException;

    void setValue(Object value);

    void writeExternal(DataOutputStream out) throws IOException;
}
