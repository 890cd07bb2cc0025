package org.elrovex.core.services.storage;

import externalizable.Externalizable;

/**
 * An object kept in storage under a numeric id.
 */
public interface Persistable extends Externalizable {
    void setID(int id);

    int getID();
}
