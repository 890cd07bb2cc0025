package org.elrovex.core.services.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;

import externalizable.ExtUtil;
import externalizable.Externalizable;
import externalizable.ExternalizationContext;

/**
 * The texts of a form in each of its languages (the itext), the default and the current locale, and
 * the Localizables told when the current locale changes.
 */
public class Localizer implements Externalizable {
    private Vector<String> locales = new Vector<String>();
    private Hashtable<String, Hashtable<String, String>> localeData = new Hashtable<String, Hashtable<String, String>>();
    private String defaultLocale;
    public String currentLocale;
    public Vector observers = new Vector();

    public Localizer() {
    }

    public boolean hasLocale(String locale) {
        return locale != null && locales.contains(locale);
    }

    /** Adds a locale (without texts yet); false if it was there already. */
    public boolean addAvailableLocale(String locale) {
        if (hasLocale(locale)) {
            return false;
        }
        locales.addElement(locale);
        localeData.put(locale, new Hashtable<String, String>());
        return true;
    }

    public String[] getAvailableLocales() {
        String[] out = new String[locales.size()];
        locales.copyInto(out);
        return out;
    }

    public void setDefaultLocale(String locale) {
        if (!hasLocale(locale)) {
            throw new UnregisteredLocaleException("Attempted to set default to a locale that is not defined: " + locale);
        }
        defaultLocale = locale;
    }

    /** Makes locale current and tells the observers. */
    public void setLocale(String locale) {
        if (!hasLocale(locale)) {
            throw new UnregisteredLocaleException("Attempted to set to a locale that is not defined: " + locale);
        }
        if (!locale.equals(currentLocale)) {
            currentLocale = locale;
            for (Enumeration e = observers.elements(); e.hasMoreElements(); ) {
                ((Localizable) e.nextElement()).localeChanged(locale, this);
            }
        }
    }

    /** Makes the default locale (else the first one) current. */
    public void setToDefault() {
        if (defaultLocale != null) {
            setLocale(defaultLocale);
        } else if (!locales.isEmpty()) {
            setLocale(locales.elementAt(0));
        }
    }

    /** Records the text of textId in locale. */
    public void setLocaleMapping(String locale, String textId, String text) {
        if (!hasLocale(locale)) {
            throw new UnregisteredLocaleException("Attempted to add text to a locale that is not defined: " + locale);
        }
        localeData.get(locale).put(textId, text);
    }

    /**
     * The text of textId in locale, falling back to the default locale; null if neither has it.
     * A locale that is not defined is a NoSuchElementException.
     */
    public String getText(String textId, String locale) {
        if (!hasLocale(locale)) {
            throw new NoSuchElementException("Attempted to get text from a locale that is not defined: " + locale);
        }
        String text = localeData.get(locale).get(textId);
        if (text == null && defaultLocale != null && !defaultLocale.equals(locale)) {
            text = localeData.get(defaultLocale).get(textId);
        }
        return text;
    }

    /** The text of textId in the current locale (an element without a text id has none). */
    public String getLocalizedText(String textId) {
        if (textId == null) {
            throw new NoLocalizedTextException("No text id");
        }
        if (currentLocale == null) {
            throw new UnregisteredLocaleException("Localizer has no current locale");
        }
        String text = getText(textId, currentLocale);
        if (text == null) {
            throw new NoLocalizedTextException("Can't find localized text for current locale! Text id: [" + textId + "]");
        }
        return text;
    }

    /** The names of the ${name} arguments of a text template, in order. */
    public static Vector getArgs(String text) {
        Vector args = new Vector();
        int i = text.indexOf("${");
        while (i != -1) {
            int j = text.indexOf("}", i);
            if (j == -1) {
                break;
            }
            String arg = text.substring(i + 2, j);
            if (!args.contains(arg)) {
                args.addElement(arg);
            }
            i = text.indexOf("${", j);
        }
        return args;
    }

    @Override
    public void readExternal(DataInputStream in, ExternalizationContext context) throws IOException {
        locales = new Vector<String>();
        localeData = new Hashtable<String, Hashtable<String, String>>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String locale = in.readUTF();
            addAvailableLocale(locale);
            int m = in.readInt();
            for (int k = 0; k < m; k++) {
                String id = in.readUTF();
                localeData.get(locale).put(id, in.readUTF());
            }
        }
        defaultLocale = ExtUtil.nullIfEmpty(in.readUTF());
        currentLocale = ExtUtil.nullIfEmpty(in.readUTF());
    }

    @Override
    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeInt(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            String locale = locales.elementAt(i);
            out.writeUTF(locale);
            Hashtable<String, String> data = localeData.get(locale);
            out.writeInt(data.size());
            for (Enumeration<String> e = data.keys(); e.hasMoreElements(); ) {
                String id = e.nextElement();
                out.writeUTF(id);
                out.writeUTF(data.get(id));
            }
        }
        out.writeUTF(ExtUtil.emptyIfNull(defaultLocale));
        out.writeUTF(ExtUtil.emptyIfNull(currentLocale));
    }
}
