/*
 * Holds a decimal answer as a BigDecimal. It shows the value through the app's decimal formatter
 * and stores it in a stream as a plain digit string, which readExternal parses back.
 */
package org.elrovex.core.model.data;

import com.renvorio.doforms.android.utilities.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import externalizable.ExternalizationContext;

public class BigDecimalData implements IAnswerData {

    public int decPlace;
    public int minDecPlace;
    BigDecimal d;

    /**
     * Create an "unset" answer.
     */
    public BigDecimalData() {

    }

    public BigDecimalData(BigDecimal val) {
        d = val;
    }

    public IAnswerData clone() {
        // The copy shares the same immutable BigDecimal, while decPlace and minDecPlace start at
        // zero.
        return new BigDecimalData(d);
    }

    /**
     * Create an answer with a given value
     */
    public BigDecimalData(Double val) {
        // A null argument is passed on as null, so setValue throws.
        setValue(val == null ? null : BigDecimal.valueOf(val));
    }

    public String getDisplayText() {
         return AppUtils.instance.formatDecimal(d);
    }

    public Object getValue() {
        return d;
    }


    public void readExternal(DataInputStream in, ExternalizationContext context) {
        try {
            d = new BigDecimal(in.readUTF());
        } catch (Exception e) {
            // Any read or parse failure leaves the answer unset rather than propagating.
            d = null;
        }
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        } else {
            try {
                // A value of another type fails this cast and is reported as a
                // NullPointerException.
                this.d = (BigDecimal) o;
            } catch (Exception e) {
                throw new NullPointerException("Attempt to set an IAnswerData class to an invalid value.");
            }
        }
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        // toPlainString avoids exponent form, so a value such as 1E+3 is written as 1000.
        out.writeUTF(this.d.toPlainString());
    }
}
