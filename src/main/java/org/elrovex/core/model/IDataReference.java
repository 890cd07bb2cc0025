package org.elrovex.core.model;

import externalizable.Externalizable;

/**
 * A binding of a form element to instance data (XPathReference implements it); getReference()
 * gives the TreeReference it stands for.
 */
public interface IDataReference extends Externalizable {
    Object getReference();

    void setReference(Object reference);
}
