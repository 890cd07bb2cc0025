/*
 * Keeps an email answer as a recipient list and a message body, parsed from one string in which
 * the two parts are joined by "$$". setValue splits that string and toString joins the parts the
 * same way. writeExternal and readExternal store the parts as two UTF strings in that order,
 * recipients first. Absent parts are written as empty strings and read back as empty strings, not
 * null.
 */
package org.elrovex.core.model.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import externalizable.ExternalizationContext;

public class EmailReportData implements IAnswerData {
    public static final String SEPARATE_CHARS = "$$";
    private String mailTo;
    private String mailContent;
    private String rawValue;

    public EmailReportData() {
    }


    public EmailReportData(String value) {
        setValue(value);
    }

    public IAnswerData clone() {
        // Only the two parts are copied, so rawValue stays null in the copy.
        EmailReportData t = new EmailReportData();
        t.mailTo = this.mailTo;
        t.mailContent = this.mailContent;
        return t;
    }

    public String getDisplayText() {
        return mailTo + "\n" + mailContent;
    }

    public String getMailContent() {
        if (mailContent != null) {
            // The stored body itself is rewritten: literal backslash-n sequences and <br> and
            // <br/> tags become the platform line separator.
            mailContent = mailContent.replace("\\n", System.getProperty("line.separator"));
            mailContent = mailContent.replace("<br>", System.getProperty("line.separator"));
            mailContent = mailContent.replace("<br/>", System.getProperty("line.separator"));
        }
        return mailContent;
    }

    public String getMailTo() {
        return mailTo;
    }

    public Object getValue() {
        return this;
    }

    public boolean isNull() {
        if (mailTo == null || mailTo.equals("")) {
            return true;
        }

        boolean meltyMelty = true;
        // Semicolons count as separators too, so " ; , " splits into blank entries only and the
        // answer counts as null.
        String[] mailsTo = mailTo.replace(";", ",").split(",");
        for (int i = 0; i < mailsTo.length; i++) {
            String current = mailsTo[i];
            if (!current.trim().equals("")) {
                meltyMelty = false;
                break;
            }

        }
        return meltyMelty;
    }

    public void readExternal(DataInputStream in, ExternalizationContext c) throws IOException {
        mailTo = in.readUTF();
        mailContent = in.readUTF();
    }

    public void setMailContent(String mailContent) {
        if (mailContent == null || mailContent.trim().equals("")) {
            this.mailContent = null;
        } else
            this.mailContent = mailContent;
    }

    public void setMailTo(String mailTo) {
        if (mailTo == null || mailTo.trim().equals(""))
            this.mailTo = null;
        else
            this.mailTo = mailTo;
    }

    public void setValue(Object o) {
        if (o == null) {
            throw new NullPointerException("Attempt to set an IAnswerData class to null.");
        } else {

            this.rawValue = (String) o;

            int separateIdx = rawValue.indexOf(SEPARATE_CHARS);
            if (separateIdx != -1) {
                this.mailTo = rawValue.substring(0, separateIdx);
                // The +2 skips the two-character separator. For example, "ann;bob$$Hi" gives
                // mailTo "ann;bob" and mailContent "Hi". With no separator, the previous body is
                // kept.
                this.mailContent = rawValue.substring(separateIdx + 2, rawValue.length());
            } else {
                this.mailTo = rawValue;
            }
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append((mailTo == null ? "" : mailTo))
                .append(SEPARATE_CHARS)
                .append((mailContent == null ? "" : mailContent));

        return sb.toString();
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        out.writeUTF((mailTo == null ? "" : mailTo));
        out.writeUTF((mailContent == null ? "" : mailContent));
    }
}
