package org.elrovex.core.model;

import java.util.Vector;

import org.elrovex.core.services.locale.Localizable;

import externalizable.Externalizable;

/**
 * An element of a form's structure: the form itself, a group (or repeat), or a question.
 */
public interface IFormElement extends Localizable, Externalizable {
    int getID();

    void setID(int id);

    /** The instance data this element is bound to. */
    IDataReference getBind();

    /** The child elements, or null for an element that has none (a question). */
    Vector getChildren();

    void setChildren(Vector v);

    void addChild(IFormElement fe);

    IFormElement getChild(int i);

    /** The number of elements below this one, at all depths. */
    int getDeepChildCount();

    String getTextID();

    void setTextID(String id);

    String getLabelInnerText();

    String getAppearanceAttr();

    void setAppearanceAttr(String appearanceAttr);

    void registerStateObserver(FormElementStateListener qsl);

    void unregisterStateObserver(FormElementStateListener qsl);
}
