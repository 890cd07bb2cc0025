/*
 * Keeps an EditText holding date and time input in step with a fixed mask: typed characters are
 * stored in a separate raw buffer, and the visible text is rebuilt from that buffer and the mask
 * after each edit. An edit runs through the three TextWatcher callbacks in order.
 * beforeTextChanged removes the raw characters behind the replaced span and sets the cursor,
 * onTextChanged checks and pads the inserted characters for the month, day, hour, minute, second
 * or AM/PM segment they land in and adds them to the buffer, and afterTextChanged redraws the
 * field and places the cursor. The flags textChanging, textChangeSeen, updating and skipChange are
 * shared by those callbacks so that each edit is handled once and the redraw's own setText is
 * ignored. Mask positions and raw indices are translated through maskToRaw and digitPositions.
 */
package com.renvorio.doforms.android.views;

import android.device.DeviceStringUtils;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import com.renvorio.doforms.android.utilities.StringUtils;

public final class DateTimeMaskWatcher implements TextWatcher {
    public EditText editText;
    /**
     * When non-null, only characters contained in this string reach the raw buffer; null turns the
     * filter off.
     */
    public String allowedChars;
    public String mask;
    /**
     * For each mask position, the raw index drawn there, or -1 for a literal copied from the mask
     * itself.
     */
    public int[] maskToRaw;
    /**
     * For each raw index, the mask position it is drawn at; indexing it with the raw length gives
     * the slot the next character goes into.
     */
    public int[] digitPositions;
    public DateTimeTextWatcher.RawText rawText;
    /**
     * When true and a hint is set, afterTextChanged always draws through renderText, so the
     * unfilled part of the mask stays visible in the hint color.
     */
    public boolean keepHint;
    /**
     * Cap passed to addToString; a raw length equal to it counts as full in maxCursor.
     */
    public int maxRawLength;
    /**
     * Bound used by skipLiterals; positions past it are reported as maskLength + 1.
     */
    public int maskLength;
    /**
     * When set, onTextChanged moves cursor past what was just added; otherwise cursor keeps the
     * value beforeTextChanged gave it.
     */
    public boolean autoAdvance;
    /**
     * Mask position that afterTextChanged hands to setSelection.
     */
    public int cursor;
    /**
     * True only while afterTextChanged redraws, so the nested afterTextChanged caused by its own
     * setText does nothing.
     */
    public boolean updating;
    /**
     * Set by beforeTextChanged at the start of an edit and cleared by afterTextChanged; while set,
     * further beforeTextChanged calls are ignored.
     */
    public boolean textChanging;
    /**
     * Set by the first onTextChanged of an edit even when its input is then refused, so
     * afterTextChanged still redraws from the raw buffer and a refused keystroke vanishes from the
     * field.
     */
    public boolean textChangeSeen;
    /**
     * Set when an edit starts beyond the mask; onTextChanged then adds nothing.
     */
    public boolean skipChange;
    /**
     * Mask position of the first character of each segment, or -1 when the mask has no such
     * segment; the second character of a two-character segment sits at index + 1.
     */
    public int monthIndex;
    public int dayIndex;
    public int hour24Index;
    public int hour12Index;
    public int minuteIndex;
    public int secondIndex;
    public int amPmIndex;

    public final void applyMask() {
        // The visible length stops at the slot for the next raw character, so literals show only
        // up to there; a full buffer uses the whole mask, and with no buffer or map the text
        // becomes empty. Example: mask MM/dd with maskToRaw [0,1,-1,2,3] and digitPositions
        // [0,1,3,4]; raw 123 gives digitPositions[3] = 4, so the field shows 12/3, while raw 1234
        // fills all 5 positions as 12/34.
        int maxLen = rawText != null && digitPositions != null ? (rawText.length() < digitPositions.length ? digitPositions[rawText.length()] : mask.length()) : 0;

        char[] maskChars = new char[maxLen];
        for (int i = 0; i < maskChars.length; i++) {
            int r = maskToRaw[i];
            if (r == -1) {
                maskChars[i] = mask.charAt(i); // Char is a literal from the mask
            } else {
                maskChars[i] = rawText.charAt(r); // Char is from rawText
            }
        }

        String s = new String(maskChars);
        editText.setText(s);
    }

    /**
     * Draws the whole mask length at once: slots the raw buffer reaches show its characters and
     * the rest show the mask's own characters.
     */
    public final void renderText() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        DateTimeTextWatcher.RawText rt = rawText;
        TextView tv = editText;
        String maskText = mask;

        // With nothing typed, the field is cleared and the full mask becomes the hint.
        if (rt == null || rt.length() <= 0) {
            tv.setText("");
            tv.setHint(maskText);
        } else {
            // Mask position of the first editable slot; without keepHint, every position from here
            // to the end gets the hint color.
            int threshold = digitPositions[0];

            for (int i = 0; i < maskText.length(); i++) {
                int r = maskToRaw[i];
                if (r != -1) {
                    if (r < rawText.length()) {
                        ssb.append(rawText.charAt(r));
                    } else {
                        ssb.append(maskText.charAt(i));
                    }
                } else {
                    ssb.append(maskText.charAt(i));
                }

                // Positions not yet filled in are drawn in the hint color
                boolean shouldColor = !keepHint || rawText.length() < digitPositions.length && i >= digitPositions[rawText.length()];
                // With keepHint, only positions at or after the next empty slot are colored, and
                // none once the buffer fills digitPositions; without it the test reduces to i >=
                // threshold. Example: mask MM/dd, keepHint and raw 12 color positions 3 and 4
                // only.
                if (shouldColor && (keepHint || i >= threshold)) {
                    int color = tv.getCurrentHintTextColor();
                    ssb.setSpan(new ForegroundColorSpan(color), i, i + 1, 0);
                }
            }

            tv.setText(ssb);
        }
    }

    // Moves forward past mask literals to the next editable position
    public final int skipLiterals(int position) {
        while (position < maskLength && maskToRaw[position] == -1) {
            position += 1;
        }
        // A start already beyond the mask comes back as maskLength + 1, while a start equal to
        // maskLength is returned as is. Example with MM/dd (maskLength 5): 2 gives 3, and 7 gives
        // 6.
        if (position <= maskLength) {
            return position;
        } else {
            return maskLength + 1;
        }
    }

    /**
     * Furthest cursor position for the current buffer: just after the last filled slot when the
     * buffer holds maxRawLength characters, otherwise the slot for the next character. Example
     * with MM/dd and maxRawLength 4: raw 12 gives 3, raw 1234 gives digitPositions[3] + 1 = 5.
     */
    public final int maxCursor() {
        return rawText.length() == maxRawLength ? digitPositions[rawText.length() - 1] + 1 : skipLiterals(digitPositions[rawText.length()]);
    }

    // Moves back past mask literals to the previous editable position
    public final int previousRawIndex(int position) {
        // Running off the front lands on the first editable position instead of -1, and a negative
        // argument skips the loop and is returned unchanged. Example with MM/dd: 2 gives 1.
        while (position >= 0 && maskToRaw[position] == -1) {
            position -= 1;
            if (position < 0) {
                position = skipLiterals(0);
                break;
            }
        }
        return position;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String value = "";
        // Acts only on the first call after beforeTextChanged opened an edit; the nested calls
        // caused by the redraw find textChangeSeen already set.
        if (!textChangeSeen && textChanging) {
            textChangeSeen = true;
            if (!skipChange) {
                // Only added characters are handled here; the span they replace was already taken
                // out of the raw buffer in beforeTextChanged.
                if (count > 0) {
                    Log.i("onTextChanged", String.format("%s %d %d %d", s.toString(), start, before, count));
                    // Mask slot the insertion lands on; it picks which segment's rules apply.
                    int nextPosition = skipLiterals(start);

                    if (dayIndex > -1 && (nextPosition == dayIndex || nextPosition == dayIndex + 1)) {
                        String text2 = s.toString();
                        String newInput = "";
                        nextPosition = skipLiterals(start);
                        String diuNext;
                        // First day character: anything other than 0 to 3 or the letter d is
                        // padded into 0 plus the character, and count grows by one so the slice
                        // below takes both, so typing 5 yields 05; otherwise any d in the text is
                        // turned into 0.
                        if (dayIndex > -1 && nextPosition == dayIndex) {
                            diuNext = String.valueOf(s.charAt(nextPosition));
                            if (!(s.charAt(nextPosition) == '0') && !(s.charAt(nextPosition) == '1') && !(s.charAt(nextPosition) == '2') && !(s.charAt(nextPosition) == '3') && !(s.charAt(nextPosition) == 'd')) {
                                for (int i = 0; i < s.length(); ++i) {
                                    if (i == nextPosition) {
                                        newInput = DeviceStringUtils.concatTwo(newInput, "0", diuNext);
                                        ++count;
                                    } else {
                                        newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                    }
                                }
                            } else {
                                for (int i = 0; i < s.length(); ++i) {
                                    if (s.charAt(i) == 'd') {
                                        // Swapping one character for one keeps every index in
                                        // place, so start and count still mark the inserted span.
                                        newInput = DeviceStringUtils.concat(newInput, "0");
                                    } else {
                                        newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                    }
                                }
                            }

                            text2 = newInput;
                            value = text2.subSequence(start, start + count).toString();
                        } else if (dayIndex > -1 && nextPosition == dayIndex + 1) {
                            // Second day character: the pair with the previous character must
                            // parse to 1 through 31, or value stays empty and the return below
                            // drops the keystroke; for example 3 then 5 gives 35 and is refused.
                            diuNext = s.subSequence(nextPosition - 1, nextPosition + 1).toString();
                            if (StringUtils.isNullOrEmpty(diuNext)) {
                                value = text2.subSequence(start, start + count).toString();
                            } else if (isInRange(1, 31, diuNext)) {
                                for (int i = 0; i < s.length(); ++i) {
                                    if (s.charAt(i) == 'd') {
                                        newInput = DeviceStringUtils.concat(newInput, "0");
                                    } else {
                                        newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                    }
                                }

                                text2 = newInput;
                                value = text2.subSequence(start, start + count).toString();
                            }
                        }

                        // An empty value means the input was refused: nothing reaches the raw
                        // buffer, and afterTextChanged redraws from the unchanged buffer.
                        if (StringUtils.isNullOrEmpty(value)) {
                            return;
                        }
                    } else {
                        String text2 = s.toString();
                        String newInput = "";
                        if (monthIndex > -1 && (nextPosition == monthIndex || nextPosition == monthIndex + 1)) {
                            nextPosition = skipLiterals(start);
                            if (monthIndex > -1 && nextPosition == monthIndex) {
                                String digit = String.valueOf(s.charAt(nextPosition));
                                // First month character: digits 2 to 9 are padded to 02 through
                                // 09; otherwise each M is turned into 0 unless it follows A or P,
                                // so the M of AM or PM is kept.
                                if (!(s.charAt(nextPosition) == '0') && !(s.charAt(nextPosition) == '1') && Character.isDigit(s.charAt(nextPosition))) {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (i == nextPosition) {
                                            newInput = DeviceStringUtils.concatTwo(newInput, "0", digit);
                                            ++count;
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (s.charAt(i) == 'M') {
                                            if (i == 0) {
                                                newInput = DeviceStringUtils.concat(newInput, "0");
                                            } else if (i > 0 && !(s.charAt(i - 1) == 'A') && !(s.charAt(i - 1) == 'P')) {
                                                newInput = DeviceStringUtils.concat(newInput, "0");
                                            } else {
                                                newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                            }
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                }

                                text2 = newInput;
                                value = newInput.subSequence(start, start + count).toString();
                            } else if (monthIndex > -1 && nextPosition == monthIndex + 1) {
                                String mMIU = s.subSequence(nextPosition - 1, nextPosition + 1).toString();
                                if (StringUtils.isNullOrEmpty(mMIU)) {
                                    value = text2.subSequence(start, start + count).toString();
                                } else if (isInRange(1, 12, mMIU)) {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (s.charAt(i) == 'M') {
                                            if (i == 0) {
                                                newInput = DeviceStringUtils.concat(newInput, "0");
                                            } else if (i > 0 && !(s.charAt(i - 1) == 'A') && !(s.charAt(i - 1) == 'P')) {
                                                newInput = DeviceStringUtils.concat(newInput, "0");
                                            } else {
                                                newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                            }
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                    text2 = newInput;
                                    value = text2.subSequence(start, start + count).toString();
                                }
                            }

                            if (StringUtils.isNullOrEmpty(value)) {
                                return;
                            }
                        } else if (hour12Index > -1 && (nextPosition == hour12Index || nextPosition == hour12Index + 1)) {
                            nextPosition = skipLiterals(start);
                            // First 12-hour character: anything other than 0, 1 or h is padded, so
                            // 7 becomes 07; the pair checked below must be 0 to 12.
                            if (hour12Index > -1 && nextPosition == hour12Index) {
                                String digit = String.valueOf(s.charAt(nextPosition));
                                if (!(s.charAt(nextPosition) == '0') && !(s.charAt(nextPosition) == '1') && !(s.charAt(nextPosition) == 'h')) {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (i == nextPosition) {
                                            newInput = DeviceStringUtils.concatTwo(newInput, "0", digit);
                                            ++count;
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (s.charAt(i) == 'h') {
                                            newInput = DeviceStringUtils.concat(newInput, "0");
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                }

                                text2 = newInput;
                                value = newInput.subSequence(start, start + count).toString();
                            } else if (hour12Index > -1 && nextPosition == hour12Index + 1) {
                                String hhIU = s.subSequence(nextPosition - 1, nextPosition + 1).toString();
                                if (StringUtils.isNullOrEmpty(hhIU)) {
                                    value = text2.subSequence(start, start + count).toString();
                                } else if (isInRange(0, 12, hhIU)) {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (s.charAt(i) == 'h') {
                                            newInput = DeviceStringUtils.concat(newInput, "0");
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }

                                    text2 = newInput;
                                    value = text2.subSequence(start, start + count).toString();
                                }
                            }

                            if (StringUtils.isNullOrEmpty(value)) {
                                return;
                            }
                        } else if (hour24Index > -1 && (nextPosition == hour24Index || nextPosition == hour24Index + 1)) {
                            nextPosition = skipLiterals(start);
                            // First 24-hour character: anything other than 0, 1, 2 or H is padded,
                            // so 9 becomes 09; the pair checked below must be 0 to 23, so 2 then 4
                            // is refused.
                            if (hour24Index > -1 && nextPosition == hour24Index) {
                                String digit = String.valueOf(s.charAt(nextPosition));
                                if (!(s.charAt(nextPosition) == '0') && !(s.charAt(nextPosition) == '1') && !(s.charAt(nextPosition) == '2') && !(s.charAt(nextPosition) == 'H')) {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (i == nextPosition) {
                                            newInput = DeviceStringUtils.concatTwo(newInput, "0", digit);
                                            ++count;
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (s.charAt(i) == 'H') {
                                            newInput = DeviceStringUtils.concat(newInput, "0");
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }
                                }

                                text2 = newInput;
                                value = newInput.subSequence(start, start + count).toString();
                            } else if (hour24Index > -1 && nextPosition == hour24Index + 1) {
                                String HHIU = s.subSequence(nextPosition - 1, nextPosition + 1).toString();
                                if (StringUtils.isNullOrEmpty(HHIU)) {
                                    value = text2.subSequence(start, start + count).toString();
                                } else if (isInRange(0, 23, HHIU)) {
                                    for (int i = 0; i < s.length(); ++i) {
                                        if (s.charAt(i) == 'H') {
                                            newInput = DeviceStringUtils.concat(newInput, "0");
                                        } else {
                                            newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                        }
                                    }

                                    text2 = newInput;
                                    value = newInput.subSequence(start, start + count).toString();
                                }
                            } else {
                                value = text2.subSequence(start, start + count).toString();
                            }

                            if (StringUtils.isNullOrEmpty(value)) {
                                return;
                            }
                        } else if (minuteIndex > -1 && (nextPosition == minuteIndex || nextPosition == minuteIndex + 1)) {
                            // Minute and second share formatSegment, which returns an empty string
                            // to refuse the input.
                            value = formatSegment(s, start, count);
                            if (StringUtils.isNullOrEmpty(value)) {
                                return;
                            }
                        } else if (secondIndex > -1 && (nextPosition == secondIndex || nextPosition == secondIndex + 1)) {
                            value = formatSegment(s, start, count);
                            if (StringUtils.isNullOrEmpty(value)) {
                                return;
                            }
                        } else if (amPmIndex > -1 && nextPosition == amPmIndex + 1) {
                            // Second AM/PM character: the pair must read AM or PM in either case,
                            // else the input is refused; accepted text is taken unchanged.
                            String amPmText = s.subSequence(nextPosition - 1, nextPosition + 1).toString();
                            if (!StringUtils.isNullOrEmpty(amPmText) && !amPmText.toUpperCase().equals("AM") && !amPmText.toUpperCase().equals("PM")) {
                                return;
                            }
                            value = text2.subSequence(start, start + count).toString();
                        } else if (amPmIndex > -1 && nextPosition == amPmIndex) {
                            // First AM/PM character: only A or P in either case is accepted.
                            if (!(s.charAt(nextPosition) == 'A') && !(s.charAt(nextPosition) == 'a') && !(s.charAt(nextPosition) == 'P') && !(s.charAt(nextPosition) == 'p')) {
                                return;
                            }

                            String aPIU = String.valueOf(s.charAt(nextPosition));
                            if (!(s.charAt(nextPosition) == 'A') && !(s.charAt(nextPosition) == 'a') && !(s.charAt(nextPosition) == 'P') && !(s.charAt(nextPosition) == 'p')) {
                                return;
                            } else {
                                newInput = "";
                                for (int i = 0; i < s.length(); ++i) {
                                    if (i == nextPosition) {
                                        // The letter is written upper-case followed by M, and
                                        // count grows by one, so typing p adds PM in one step.
                                        newInput = DeviceStringUtils.newBuilder(newInput).append(aPIU.toUpperCase()).append("M").toString();
                                        ++count;
                                    } else {
                                        newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                                    }
                                }

                                text2 = newInput;
                                value = text2.subSequence(start, start + count).toString();
                            }
                        } else {
                            // Any other slot takes the typed text unchanged.
                            value = text2.subSequence(start, start + count).toString();
                        }
                    }

                    // Raw index of the slot the insertion starts at; characters outside
                    // allowedChars are then removed from value.
                    int rawIndex = maskToRaw[skipLiterals(start)];
                    DateTimeTextWatcher.RawText raw = rawText;
                    String set = allowedChars;
                    if (set != null) {
                        StringBuilder stringBuilder = new StringBuilder(value.length());
                        for (char c : value.toCharArray()) {
                            if (set.contains(String.valueOf(c))) {
                                stringBuilder.append(c);
                            }
                        }

                        value = stringBuilder.toString();
                    }

                    // addToString is given the cap maxRawLength, and its result is used as the
                    // number of characters added, which drives the cursor step below.
                    int added = raw.addToString(value, rawIndex, maxRawLength);
                    if (autoAdvance) {
                        int nextIndex = rawIndex + added;
                        // Example with MM/dd: typing 5 into an empty field gives value 05; if both
                        // are added, nextIndex is 2, digitPositions[2] is 3, and the cursor jumps
                        // past the slash to 3. A raw index past the last slot maps to maskLength +
                        // 1, which maxCursor then caps.
                        nextPosition = nextIndex < digitPositions.length ? digitPositions[nextIndex] : maskLength + 1;
                        cursor = nextPosition > maxCursor() ? maxCursor() : skipLiterals(nextPosition);
                    }
                }
            }
        }
    }

    // Pads and validates input typed into the minute or second field
    public final String formatSegment(CharSequence s, int start, int count) {
        String value = s.toString();
        String newInput = "";
        // Minutes and seconds share one set of rules, chosen by whether the insertion lands on the
        // first or second character of either segment.
        int nextSecondPosition = skipLiterals(start);
        String value2;

        // Neither segment starts here: the second-character check applies, or else the typed span
        // is returned as is.
        if ((minuteIndex <= -1 || nextSecondPosition != minuteIndex) && (secondIndex <= -1 || nextSecondPosition != secondIndex)) {
            if (minuteIndex > -1 && nextSecondPosition == minuteIndex + 1 || secondIndex > -1 && nextSecondPosition == secondIndex + 1) {
                value2 = s.subSequence(nextSecondPosition - 1, nextSecondPosition + 1).toString();
                if (!StringUtils.isNullOrEmpty(value2)) {
                    // The pair must parse to 0 through 59, or the empty result tells onTextChanged
                    // to drop the input; 5 then 9 gives 59 and is kept, while a pair that does not
                    // parse is refused.
                    if (isInRange(0, 59, value2)) {
                        newInput = "";
                        for (int i = 0; i < s.length(); ++i) {
                            if (!(s.charAt(i) == 'm') && !(s.charAt(i) == 's')) {
                                newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                            } else {
                                // The letters m and s become 0 one for one, so the slice at start
                                // still lines up.
                                newInput = DeviceStringUtils.concat(newInput, "0");
                            }
                        }
                        return newInput.subSequence(start, start + count).toString();
                    }
                    return "";
                }
            }
            return value.subSequence(start, start + count).toString();
        } else {
            value2 = String.valueOf(s.charAt(nextSecondPosition));
            // First character: anything other than 0 to 5, m or s is padded, so 7 becomes 07 and
            // count grows by one to take both characters.
            if (!(s.charAt(nextSecondPosition) == '0') && !(s.charAt(nextSecondPosition) == '1') && !(s.charAt(nextSecondPosition) == '2') && !(s.charAt(nextSecondPosition) == '3') && !(s.charAt(nextSecondPosition) == '4') && !(s.charAt(nextSecondPosition) == '5') && !(s.charAt(nextSecondPosition) == 'm') && !(s.charAt(nextSecondPosition) == 's')) {
                for (int i = 0; i < s.length(); ++i) {
                    if (i == nextSecondPosition) {
                        newInput = DeviceStringUtils.concatTwo(newInput, "0", value2);
                        ++count;
                    } else {
                        newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                    }
                }
            } else {
                for (int i = 0; i < s.length(); ++i) {
                    if (!(s.charAt(i) == 'm') && !(s.charAt(i) == 's')) {
                        newInput = DeviceStringUtils.newBuilder(newInput).append(s.charAt(i)).toString();
                    } else {
                        newInput = DeviceStringUtils.concat(newInput, "0");
                    }
                }
            }
            return newInput.subSequence(start, start + count).toString();
        }
    }

    /**
     * Inclusive range test on the parsed text; text that does not parse as an int, such as 1d or
     * an empty string, counts as out of range.
     */
    public static boolean isInRange(int min, int max, String value) {
        try {
            return min <= Integer.parseInt(value) && Integer.parseInt(value) <= max;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs once per edit, after both earlier callbacks ran. updating is raised first because
        // setText in renderText or applyMask re-enters the watcher, and the nested calls find
        // textChanging and textChangeSeen still set and do nothing; the flags are cleared only
        // afterwards for the next edit.
        if (!updating && textChanging && textChangeSeen) {
            updating = true;
            // renderText is used while a hint exists and either keepHint is set or the buffer is
            // empty; otherwise applyMask shows only what has been filled in.
            if (editText.getHint() != null && (keepHint || rawText.length() == 0)) {
                renderText();
            } else {
                applyMask();
            }
            // cursor was set by beforeTextChanged or by the auto-advance in onTextChanged.
            editText.setSelection(cursor);
            textChanging = false;
            textChangeSeen = false;
            updating = false;
            skipChange = false;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // First callback of an edit: it claims the cycle through textChanging and removes from the
        // raw buffer the characters behind the span being replaced, before the new text arrives.
        if (!textChanging) {
            textChanging = true;
            if (start > maskLength) {
                skipChange = true;
            }
            int startingPosition = start;
            int replacementEnd;
            DateTimeTextWatcher.Range selectionRange;
            // For a pure deletion, the scan start backs up from start to the nearest editable
            // position, or to 0, so deleting a literal still reaches the character before it.
            if (after == 0) {
                replacementEnd = start;

                while (replacementEnd > 0) {
                    if (maskToRaw[replacementEnd] != -1) {
                        break;
                    }
                    --replacementEnd;
                }
                startingPosition = replacementEnd;
            }

            // End of the replaced span, measured from start.
            replacementEnd = start + count;

            selectionRange = new DateTimeTextWatcher.Range();
            String changingMask = mask;
            if (!StringUtils.isNullOrEmpty(changingMask)) {
                // Collects the first and last raw index among mask positions startingPosition
                // through replacementEnd inclusive, so the position just after the span is counted
                // too; the code treats a start still at -1 as no range.
                for (int i = startingPosition; i <= replacementEnd && i < changingMask.length(); ++i) {
                    if (maskToRaw[i] != -1) {
                        if (selectionRange.getStart() == -1) {
                            selectionRange.setStart(maskToRaw[i]);
                        }

                        selectionRange.setEnd(maskToRaw[i]);
                    }
                }

                // A span reaching the end of the mask extends the range to the raw length.
                if (replacementEnd == changingMask.length()) {
                    selectionRange.setEnd(rawText.length());
                }
            }

            // When the span covers a single raw index, the start may move back to previousRawIndex
            // of the index before it.
            if (selectionRange.getStart() == selectionRange.getEnd() && startingPosition < replacementEnd) {
                startingPosition = previousRawIndex(selectionRange.getStart() - 1);
                if (startingPosition < selectionRange.getStart()) {
                    selectionRange.setStart(startingPosition);
                }
            }

            if (selectionRange.getStart() != -1) {
                // Example with MM/dd and text 12/3: backspace over the slash gives start 2, count
                // 1, after 0; startingPosition backs up to 1, replacementEnd is 3, and the scan
                // finds raw indices 1 and 2, so the range 1 to 2 goes to subtractFromString and
                // the cursor becomes previousRawIndex(2) = 1.
                rawText.subtractFromString(selectionRange);
            }

            // When characters are replaced or deleted, the cursor goes to start or to the nearest
            // editable position before it.
            if (count > 0) {
                cursor = previousRawIndex(start);
            }
        }
    }
}
