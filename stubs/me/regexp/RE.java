/*
 * Stand-in for the J2ME regular expression library me.regexp.RE (not on Maven Central), handing
 * on to java.util.regex. match() looks for the pattern anywhere in the text, as RE.match does.
 */
package me.regexp;

import java.util.regex.Pattern;

public class RE {
    private final Pattern pattern;

    public RE(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public boolean match(String text) {
        return pattern.matcher(text).find();
    }
}
