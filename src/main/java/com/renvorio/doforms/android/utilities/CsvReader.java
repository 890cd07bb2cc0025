/*
 * Reads comma-separated rows from a buffered character stream, one physical line at a time through
 * readNextLine, which sets hasMore to false at end of input. parseLine splits a line into fields.
 * While a quoted field is still open at the end of a line, it pulls further lines from the same
 * reader, so one record can consume several lines. readNext combines the two steps. readNextFixed
 * first tries a quick split on the quote-comma-quote pattern against an expected field count and
 * falls back to parseLine when the count differs.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

public final class CsvReader {

    public final char separator;

    public final char quote;

    public final BufferedReader reader;

    /**
     * Becomes false once readLine reports end of input and is never reset, so callers check it
     * after each read.
     */
    public boolean hasMore = true;

    public boolean started;

    public CsvReader(final BufferedReader reader){
        // The given reader is wrapped in a second BufferedReader, and the separator and quote are
        // fixed to comma and double quote.
        this.reader = new BufferedReader(reader);
        this.separator = ',';
        this.quote = '"';
    }

    public final String readNextLine() throws IOException {

        if(!started) started = true;
        String nextLine = reader.readLine();
        if (nextLine == null)  hasMore = false;

        final String c = hasMore ? nextLine : null;

        return c;
    }

    public final String[] parseLine(String nextLine) throws IOException {
        final String[] ret;

        if (nextLine == null) return null;

        final ArrayList<String> varArrayList = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();

        boolean inQuotes = false;

        // Runs once per physical line. A quote still open at the end of a line keeps the loop
        // going: it adds a newline to the field and reads the next line, or stops with the partial
        // field if input ends.
        do {
            if(inQuotes) {
                sb.append("\n");
                nextLine = readNextLine();
                if (nextLine == null)
                    break;
            }

            for (int i = 0; i < nextLine.length(); i++) {
                char c = nextLine.charAt(i);
                if (c == quote) {
                    // Inside quotes, a doubled quote becomes one literal quote only when a third
                    // character follows it and that character is not a separator.
                    if (inQuotes
                            && nextLine.length() > (i + 1)
                            && nextLine.charAt(i + 1) == quote
                            && nextLine.length() > i+2
                            && nextLine.charAt(i + 2) != separator
                    ) {
                        sb.append(nextLine.charAt(i + 1));
                        i++;
                        Log.i("CSVReader", "parseLine CO-4167 2: " + sb.toString());

                    } else {
                        // Any other quote toggles the quoted state only when it is among the first
                        // three characters, right after a separator, at the end of the line, or
                        // right before a separator. For a,"b,c",d both quotes toggle, giving the
                        // fields a, b,c and d.
                        if (i > 2 //not within the first characters of the line
                                && nextLine.charAt(i - 1) != separator //not right after a separator
                                && nextLine.length() > (i + 1) &&
                                nextLine.charAt(i + 1) != separator //not right before a separator
                                ) {

                            // a quote inside a field is kept as text and does not toggle the quoted state
                            sb.append(c);
                            Log.i("CSVReader", "parseLine CO-4167 1: " + sb.toString());

                        } else {
                            inQuotes = !inQuotes;
                        }
                    }
                } else if (c == separator && !inQuotes) {
                    varArrayList.add(sb.toString());
                    sb = new StringBuffer();
                } else {
                    sb.append(c);
                }
            }
        } while (inQuotes);

        // The last field has no trailing separator, so it is added here; an empty line yields one
        // empty field.
        varArrayList.add(sb.toString());
        ret = varArrayList.toArray(new String[0]);
        return ret;
    }

    public final String[] readNext() throws IOException {
        final String line = readNextLine();
        final String[] c =  hasMore ? parseLine(line) : null;
        return c;
    }

    /**
     * For "a","b","c" and num 3, the split gives the parts "a, b and c". The outer quotes are then
     * removed, and the last part is trimmed only when its first quote is its final character.
     * Returns null at end of input.
     */
    public final String[] readNextFixed(int num) throws IOException {
        String[] parts2 = null;
        String line = readNextLine();
        if(hasMore && line!=null) {
            parts2 = line.split("\",\"");
            if(num == parts2.length){
                if(parts2[0].indexOf("\"") == 0) {
                    parts2[0] = parts2[0].substring(1);
                }
                if(parts2[parts2.length-1].length() > 0 && parts2[parts2.length-1].indexOf("\"") == parts2[parts2.length-1].length()-1) {
                    parts2[parts2.length-1] = parts2[parts2.length-1].substring(0, parts2[parts2.length-1].length()-1);
                }
            }
            else {
                Log.e("CSVReader", "parseLine error " + num + " vs " + parts2.length + " - try old way: " + line);
                return parseLine(line);
            }
        }
        return parts2;
    }
}
