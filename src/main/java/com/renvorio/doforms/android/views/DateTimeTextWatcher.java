/*
 * Masks date and time entry in an Android EditText against a pattern whose letters (day, month,
 * hour, minute, second, AM/PM) are input slots and whose other chars are literal separators. Two
 * index maps, maskToRaw and rawToMask, translate between positions in the displayed text and
 * positions in a RawText buffer that holds only the user's chars. Each edit passes through the
 * three TextWatcher callbacks in order: beforeTextChanged removes the affected raw chars,
 * onTextChanged validates and inserts new ones, and afterTextChanged redraws the whole field and
 * places the cursor. Phase flags make each callback act once per edit and skip the callbacks
 * raised by the watcher's own redraws.
 */
package com.renvorio.doforms.android.views;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.StringUtils;

/**
 * The constructor sets the hint and draws the initial text but does not register itself as a
 * listener, so the callbacks run only once it is added to the same EditText.
 */
public class DateTimeTextWatcher implements TextWatcher {
    /**
     * Appended to the collected set of literal chars when the mask has no space.
     */
    public static final String SPACE = " ";
    private EditText mEditText;
    private View.OnFocusChangeListener focusChangeListener;
    private final TextView.OnEditorActionListener onEditorActionListener = (textView, actionId, keyEvent) -> {
        // Consume every editor action
        return true;
    };
    /**
     * Pattern text; every char accepted by isCharRepresentation is an input slot and every other
     * char is a literal copied to the display.
     */
    private String mask;
    /**
     * Chars that clear() keeps; null turns this filter off.
     */
    private String allowedChars;
    /**
     * Chars that clear() strips before the allowed-char filter runs; null until assigned.
     */
    private String deniedChars;
    /**
     * Extra slot char besides the fixed date/time letters; holds the null character until set.
     */
    private char charRepresentation;

    /**
     * Mask index of the first "dd" pair, or -1 when absent; the fields below follow the same rule
     * for MM, hh, HH, mm, ss and aa, and onTextChanged routes an insertion to a validator when it
     * lands on the first or second char of a pair.
     */
    private int mFirstIndexOfDay = -1;
    private int mFirstIndexOfMonth = -1;
    private int mFirstIndexOfHour = -1;
    private int mFirstIndexOfHourHH = -1;
    private int mFirstIndexOfMinute = -1;
    private int mFirstIndexOfSecond = -1;
    private int mFirstIndexOfAMPM = -1;

    /**
     * Each callback sets its own flag, so a nested callback fired by the watcher's own setText
     * finds the flag already set and does nothing; afterTextChanged clears all three at the end of
     * an edit.
     */
    private boolean editingBefore;
    private boolean editingOnChanged;
    private boolean editingAfter;
    private boolean shouldKeepText = false;
    /**
     * Set when an edit starts past lastValidMaskPosition; onTextChanged then inserts nothing for
     * that edit, and afterTextChanged resets it.
     */
    private boolean ignore;
    /**
     * When true, unfilled slots stay visible in hint color after the typed chars.
     */
    private boolean keepHint;
    /**
     * False while cleanUp runs, so onTextChanged leaves selection alone for text drawn during
     * setup.
     */
    private boolean initialized;
    /**
     * Number of slots in the mask, passed to RawText.addToString as the buffer cap.
     */
    protected int maxRawLength;
    /**
     * Mask index of the last slot.
     */
    private int lastValidMaskPosition;
    /**
     * Mask index where afterTextChanged puts the cursor; written by beforeTextChanged and
     * onTextChanged.
     */
    private int selection;
    private boolean selectionChanged;
    /**
     * User chars without literals, one per filled slot, in slot order.
     */
    private RawText rawText;
    /**
     * maskToRaw[i] is the raw index of mask slot i or -1 for a literal; rawToMask[r] is the mask
     * index of raw char r. For "dd/MM": maskToRaw is [0,1,-1,2,3] and rawToMask is [0,1,3,4].
     */
    private int[] rawToMask, maskToRaw;

    /**
     * @param editText  {@code EditText} to watch and mask
     * @param mask      {@code String} to mask input with
     */
    public DateTimeTextWatcher(
            EditText editText,
            String mask) {
        mEditText = editText;
        // The mask doubles as the empty-field hint, which also makes hasHint() true.
        mEditText.setHint(mask);
        // use dummy allow all character
        this.allowedChars = "0123456789aApPmM";
        this.mask = mask;
        this.keepHint = true;
        calcIndexOfDateParts();
        // Builds the maps and draws the initial text.
        cleanUp();
    }

    /**
     * Rebuilds maps, buffer and derived limits after any change to the mask or the representation
     * char; with shouldKeepText false the entered text is discarded.
     */
    private void cleanUp() {
        initialized = false;

        // Returns with initialized still false, and maps built for an earlier mask stay in place.
        if (mask == null || mask.isEmpty()) {
            // Normally there can be nothing to do here
            return;
        }

        generatePositionArrays();

        if (!shouldKeepText || rawText == null) {
            rawText = new RawText();
        }

        // Raising all three flags makes the callbacks fired by the redraw below do nothing, so the
        // redraw does not touch rawText.
        editingBefore = true;
        editingOnChanged = true;
        editingAfter = true;
        // An empty buffer with a hint set clears the field so the mask shows as hint.
        if (hasHint() && rawText.length() == 0) {
            makeMaskedTextWithHint();
        } else {
            makeMaskedText();
        }
        editingBefore = false;
        editingOnChanged = false;
        editingAfter = false;

        // The raw index of the last slot plus one equals the slot count: for "dd/MM/yyyy" the last
        // slot is mask index 9 with raw index 7, so maxRawLength is 8.
        maxRawLength = maskToRaw[previousValidPosition(mask.length() - 1)] + 1;
        lastValidMaskPosition = findLastValidMaskPosition();

        initialized = true;
    }

    private int findLastValidMaskPosition() {
        // Scans maskToRaw from the end and returns the first slot it meets.
        for (int i = maskToRaw.length - 1; i >= 0; i--) {
            if (maskToRaw[i] != -1) {
                return i;
            }
        }
        // Thrown for a mask with no slot, which leaves cleanUp before initialized is set.
        throw new RuntimeException("Mask must contain at least one representation char");
    }

    /**
     * The entered text remains when the watcher is reset.
     * @param shouldKeepText {@code boolean}
     */
    public void setShouldKeepText(boolean shouldKeepText) {
        // Read only by cleanUp, so it takes effect on the next setMask or setCharRepresentation.
        this.shouldKeepText = shouldKeepText;
    }

    public boolean isKeepingText() {
        return shouldKeepText;
    }

    public void setMask(String mask) {
        this.mask = mask;
        // Part indexes are recomputed before cleanUp rebuilds the maps for the new mask.
        calcIndexOfDateParts();
        cleanUp();
    }

    public String getMask() {
        return mask;
    }

    /**
     * @return {@code String}
     */
    public String getRawText() {
        // Uppercases a, p and m so AM/PM letters come back as AM or PM; raw "0830pm" gives
        // "0830PM", and digits pass through unchanged.
        String rv = rawText.getText().replace("a", "A");
        rv = rv.replace("p","P").replace("m", "M");
        return rv;
    }

    /**
     * Sets the {@code char} that signifies that it should be replaced with a user-entered {@code char}
     * @param charRepresentation {@code char}
     */
    public void setCharRepresentation(char charRepresentation) {
        this.charRepresentation = charRepresentation;
        // The new char can change which mask chars are slots, so the maps are rebuilt.
        cleanUp();
    }

    /**
     * @return {@code char}
     */
    public char getCharRepresentation() {
        return charRepresentation;
    }

    /**
     * Generates positional array to properly place characters in the mask
     */
    private void generatePositionArrays() {
        // Walks the mask once; aux collects the mask index of each slot in order and is later
        // trimmed into rawToMask, while maskToRaw gets a raw index per slot or -1 per literal.
        final int len = mask.length();
        int[] aux = new int[len];

        maskToRaw = new int[len];
        // Gathers each distinct literal once, with a space added below when none is present.
        String charsInMaskAux = "";

        int charAddedToMask = 0;
        for (int i = 0; i < len; i++) {
            char current = mask.charAt(i);
            if (isCharRepresentation(current)) {
                aux[charAddedToMask] = i;
                maskToRaw[i] = charAddedToMask;
                charAddedToMask++;
            } else {
                String charInMaskToAdd = Character.toString(current);
                if (!charsInMaskAux.contains(charInMaskToAdd)) {
                    charsInMaskAux = charsInMaskAux.concat(charInMaskToAdd);
                }
                maskToRaw[i] = -1;
            }
        }

        if (charsInMaskAux.indexOf(SPACE.charAt(0)) < 0) {
            charsInMaskAux = charsInMaskAux + SPACE;
        }
        charsInMaskAux.toCharArray();

        // Copying only the filled prefix of aux gives rawToMask exactly one entry per slot.
        rawToMask = new int[charAddedToMask];
        System.arraycopy(aux, 0, rawToMask, 0, charAddedToMask);
    }

    //
    // TextWatcher implementation
    //

    @Override
    public void beforeTextChanged(
            CharSequence charSequence,
            int start,
            int characterCount,
            int after) {
        // Acts only on the first call of an edit; nested calls during the watcher's own redraw see
        // editingBefore already set.
        if (!editingBefore) {
            editingBefore = true;

            // A start past the last slot has no raw position; the flag makes onTextChanged skip
            // insertion for this edit.
            if (start > lastValidMaskPosition) {
                ignore = true;
            }

            // Too many characters cleared, trim start accordingly
            int startPos = start;
            if (after == 0) {    // Something was deleted
                // For a pure deletion the start moves back over literals so deleting a separator
                // removes the slot char before it: with mask "dd/MM" and text "12/05", deleting
                // the '/' at 2 starts from 1, removes the '2' and leaves raw "105".
                startPos = erasingStart(start);
            }

            // The mask span runs from startPos to start + characterCount; for a pure insertion
            // (characterCount 0) the range either has start equal to end, which subtractFromString
            // leaves unchanged, or has start -1 and is skipped.
            Range range = calculateRange(startPos, start + characterCount);
            // -1 means no slot lay inside the span.
            if (range.getStart() != -1) {
                rawText.subtractFromString(range);
            }

            // Move the cursor back to the previous valid position
            if (characterCount > 0) {
                // Cursor target for a replacement or deletion; onTextChanged overwrites it when
                // chars are inserted.
                selection = previousValidPosition(start);
            }
        }
    }

    private int erasingStart(int start) {
        // Walks back over literals, stopping at index 0 even when that index is a literal.
        int current = start;
        while (current > 0 && maskToRaw[current] == -1) {
            current--;
        }
        return current;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs once per edit and only inside an edit opened by beforeTextChanged.
        if (!editingOnChanged && editingBefore) {
            editingOnChanged = true;

            // Returning early still lets afterTextChanged redraw from rawText, since
            // editingOnChanged is already set.
            if (ignore) {
                return;
            }

            // Preciso capurar a string para colocar dentro do rawText
            if (count > 0) {
                Log.i("onTextChanged", String.format("%s %d %d %d", s.toString(),start, before, count));
                String currentText = s.toString();
                String aux = "";

                // Routes by the slot the insertion lands on: the first or second char of a
                // two-letter part goes to its validator, and an empty result rejects the typed
                // chars, so the redraw in afterTextChanged shows rawText without them.
                int startingPosition = nextValidPosition(start);
                if (mFirstIndexOfDay > -1 &&
                        (startingPosition == mFirstIndexOfDay || startingPosition == mFirstIndexOfDay + 1)) {
                    // correct number for Day in rage 1 -> 31
                    aux = correctDay(s, start, count);
                    if (StringUtils.isNullOrEmpty(aux)) {
                        return;
                    }
                } else if (mFirstIndexOfMonth > -1 &&
                        (startingPosition == mFirstIndexOfMonth || startingPosition == mFirstIndexOfMonth + 1)) {
                    // correct number for Month in range 1 -> 12
                    aux = correctMonth(s, start, count);
                    if (StringUtils.isNullOrEmpty(aux)) {
                        return;
                    }
                } else if (mFirstIndexOfHour > -1 &&
                        (startingPosition == mFirstIndexOfHour || startingPosition == mFirstIndexOfHour + 1)) {
                    // correct number for Hour in range 0 -> 12
                    aux = correctHour(s, start, count);
                    if (StringUtils.isNullOrEmpty(aux)) {
                        return;
                    }
                } else if (mFirstIndexOfHourHH > -1 &&
                        (startingPosition == mFirstIndexOfHourHH || startingPosition == mFirstIndexOfHourHH + 1)) {
                    // correct number for Hour in range 0 -> 23
                    aux = correctHourHH(s, start, count);
                    if (StringUtils.isNullOrEmpty(aux)) {
                        return;
                    }
                } else if (mFirstIndexOfMinute > -1 &&
                        (startingPosition == mFirstIndexOfMinute || startingPosition == mFirstIndexOfMinute + 1)) {
                    // correct number for Minute in range 0 -> 59
                    aux = correctMinuteSecond(s, start, count);
                    if (StringUtils.isNullOrEmpty(aux)) {
                        return;
                    }
                } else if (mFirstIndexOfSecond > -1 &&
                        (startingPosition == mFirstIndexOfSecond || startingPosition == mFirstIndexOfSecond + 1)) {
                    // correct number for Second in range 0 -> 59
                    aux = correctMinuteSecond(s, start, count);
                    if (StringUtils.isNullOrEmpty(aux)) {
                        return;
                    }
                } else if (mFirstIndexOfAMPM > -1 && startingPosition == mFirstIndexOfAMPM +1) {
                    String sub = s.subSequence(startingPosition - 1, startingPosition +1).toString();
                    if (!StringUtils.isNullOrEmpty(sub) && !sub.toUpperCase().equals("AM") && !sub.toUpperCase().equals("PM")) {
                        return;
                    }
                    aux=currentText.subSequence(start, start+count).toString();
                } else if (mFirstIndexOfAMPM > -1 && startingPosition==mFirstIndexOfAMPM) {
                    char firstam = s.charAt(startingPosition);
                    if (firstam == 'A'|| firstam == 'a' || firstam == 'p' || firstam == 'P') {
                        String str = String.valueOf(s.charAt(startingPosition));
                        if(firstam == 'A' || firstam=='a' || firstam == 'p' || firstam == 'P') {
                            aux = "";
                            for (int i = 0;i< s.length();i++) {
                                if(i==startingPosition) {
                                    aux += str.toUpperCase() + "M";
                                    count++;
                                }  else {
                                    aux += s.charAt(i);
                                }
                            }
                        }
                        aux = aux.subSequence(start, start+count).toString();
                    } else {
                        return;
                    }
                }
                else {
                    // Positions outside every date part take the inserted chars unchanged.
                    aux=currentText.subSequence(start, start+count).toString();
                }

                // ignore already excludes starts past lastValidMaskPosition, so nextValidPosition
                // lands on a slot here and the lookup stays in range.
                int rawStartPosition = maskToRaw[nextValidPosition(start)];
                // clear() filters denied and non-allowed chars, then addToString caps the buffer
                // at maxRawLength and reports how many chars went in.
                int addedChars = rawText.addToString(clear(aux), rawStartPosition, maxRawLength);
                // Cursor goes to the slot after the inserted chars, or one past the last slot when
                // the buffer is full, and fixSelection clamps it to the end of the typed text.
                if (initialized) {
                    int currentPosition = rawStartPosition + addedChars;
                    selection = fixSelection(currentPosition < rawToMask.length ? rawToMask[currentPosition] : lastValidMaskPosition + 1);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit, after both earlier callbacks have acted.
        if (!editingAfter && editingBefore && editingOnChanged) {
            editingAfter = true;

            // With a hint present, keepHint shows the remaining mask in hint color; without
            // keepHint the plain rendering is used unless the buffer is empty.
            if (hasHint() && (keepHint || rawText.length() == 0)) {
                makeMaskedTextWithHint();
            } else {
                makeMaskedText();
            }

            selectionChanged = false;

            // The redraw replaced the text, so the cursor is set again from the position computed
            // during the edit.
            mEditText.setSelection(selection);

            // Clearing the flags last keeps the callbacks raised by the redraw inert and opens the
            // watcher for the next edit.
            editingBefore = false;
            editingOnChanged = false;
            editingAfter = false;
            ignore = false;
        }
    }

    /**
     * Replace default ({@code 0123456789aApPmM}) allowed chars.
     * @param allowedChars {@code String}
     */
    public void setAllowedChars(String allowedChars) {
        // No rebuild is needed; clear() reads the new set on the next insertion, and null turns
        // the filter off.
        this.allowedChars = allowedChars;
    }

    /**
     * @return {@code boolean}
     */
    public boolean isKeepHint() {
        return keepHint;
    }

    /**
     * Mask will remain visible when nothing is entered
     * @param keepHint {@code boolean}
     */
    public void setKeepHint(boolean keepHint) {
        this.keepHint = keepHint;
        // Redraws by setting the uppercased raw text as the field's text.
        mEditText.setText(getRawText());
    }

    private boolean hasHint() {
        // The constructor sets the mask as hint, so this is false only after the EditText's hint
        // has been cleared.
        return mEditText.getHint() != null;
    }

    private int fixSelection(int current) {
        // Targets past the slot after the typed text are clamped to it; earlier targets move
        // forward past literals.
        if (current > lastValidPosition()) {
            return lastValidPosition();
        } else {
            return nextValidPosition(current);
        }
    }

    private int nextValidPosition(int current) {
        // Skips literals forward without passing lastValidMaskPosition; in "dd/MM", 2 becomes 3.
        while (current < lastValidMaskPosition && maskToRaw[current] == -1) {
            current++;
        }

        // Make sure not to go too far
        if (current > lastValidMaskPosition) {
            current = lastValidMaskPosition + 1;
        }
        return current;
    }

    private int previousValidPosition(int current) {
        // Skips literals backward; a negative start skips the loop and is returned as is.
        while (current >= 0 && maskToRaw[current] == -1) {
            current--;

            // Never go out of bounds
            if (current < 0) {
                // Running off the front returns the first slot instead of an index below 0.
                current = nextValidPosition(0);
                break;
            }
        }
        return current;
    }

    private int lastValidPosition() {
        // With the buffer full the limit is one past the last filled slot; otherwise it is the
        // slot of the next raw char, so raw "12" in "dd/MM" gives rawToMask[2] = 3.
        if (rawText.length() == maxRawLength) {
            return rawToMask[rawText.length() - 1] + 1;
        }
        return nextValidPosition(rawToMask[rawText.length()]);
    }

    private void makeMaskedText() {
        // Draws slots and literals only up to the slot of the next raw char, so a separator right
        // after the typed part appears: raw "12" in "dd/MM" gives maskLen 3 and text "12/". A full
        // buffer draws the whole mask.
        int maskLen;
        if(this.rawText == null || this.rawToMask == null)
            maskLen = 0;
        else if(this.rawText.length() < this.rawToMask.length)
            maskLen = this.rawToMask[this.rawText.length()];
        else
            maskLen = this.mask.length();
        char[] maskAux = new char[maskLen];
        for (int i = 0; i < maskLen; i++) {
            int maskCharAux = maskToRaw[i];
            if(maskCharAux == -1) {
                maskAux[i] = this.mask.charAt(i);
            }  else {
                maskAux[i] = this.rawText.charAt(maskCharAux);
            }
        }

        mEditText.setText(new String(maskAux));
    }

    private void makeMaskedTextWithHint() {
        // Draws the full mask length, taking filled slots from rawText and unfilled slots and
        // literals from the mask, then colors some positions with the hint color.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (rawText != null && rawText.length() > 0) {
            int firstMaskedPosition = rawToMask[0];
            for (int i = 0; i < mask.length(); i++) {
                int rawIndex = maskToRaw[i];
                if (rawIndex != -1) { // charAt
                    if (rawIndex < rawText.length()) {
                        ssb.append(rawText.charAt(rawIndex));
                    } else {
                        ssb.append(mask.charAt(i));
                    }
                } else { // literal
                    // rawIndex == -1
                    ssb.append(mask.charAt(i));
                }

                // Choose which positions take the hint color
                boolean isHintPart = keepHint && rawText.length() < rawToMask.length
                        && i >= rawToMask[rawText.length()];
                // With keepHint, positions from the next unfilled slot to the end take the hint
                // color; without it, every position from the first slot on does. For "dd/MM" with
                // raw "1" and keepHint, text "1d/MM" has positions 1 to 4 colored.
                if (!isHintPart && (keepHint || i < firstMaskedPosition)) {
                    continue;
                }
                ssb.setSpan(
                        new ForegroundColorSpan(mEditText.getCurrentHintTextColor()),
                        i,
                        i + 1,
                        0);
            }
            mEditText.setText(ssb);
        } else {
            // Remove secondary colored text
            mEditText.setText("");
            // An empty buffer leaves an empty field that shows the mask as hint.
            mEditText.setHint(mask);
        }
    }

    /**
     * Calculates opening and closing position (used for replacing range)
     * @param start {@code int}
     * @param end {@code int}
     * @return {@link Range}
     */
    private Range calculateRange(int start, int end) {
        // Maps a mask span with both ends inclusive to raw indexes: start is the first slot's raw
        // index and end the last slot's, which subtractFromString treats as exclusive. Deleting
        // the '0' at mask 3 of "12/05" gives span 3..4, range (2,3) and raw "125".
        Range range = new Range();
        if (!StringUtils.isNullOrEmpty(mask)) {
            for (int i = start; i <= end && i < mask.length(); i++) {
                if (maskToRaw[i] != -1) {
                    // Only the first valid spot sets the start
                    if (range.getStart() == -1) {
                        range.setStart(maskToRaw[i]);
                    }

                    // This line should be executed for each valid spot
                    range.setEnd(maskToRaw[i]);
                }
            }

            // Remove extra chars at end only when cursor is at the end
            if (end == mask.length()) {
                // A span reaching the mask's length stretches the end to the buffer length so
                // trailing raw chars are removed too.
                range.setEnd(rawText.length());
            }
        }


        // A range collapsed to one raw index over a non-empty span has its start replaced by
        // previousValidPosition(start - 1) when that is smaller; with start 0 that call returns
        // -1, so beforeTextChanged then subtracts nothing.
        if (range.getStart() == range.getEnd() && start < end) {
            int newGreaterThanStart = previousValidPosition(range.getStart() - 1);
            if (newGreaterThanStart < range.getStart()) {
                range.setStart(newGreaterThanStart);
            }
        }

        return range;
    }

    private String clear(String text) {
        // Drops every denied char, then keeps only allowed chars, skipping either step when its
        // set is null; with the default allowed set "1a/x" becomes "1a".
        if (deniedChars != null) {
            char[] black = deniedChars.toCharArray();
            for (char ch : black) {
                text = text.replace(Character.toString(ch), "");
            }
        }
        if (allowedChars != null) {
            StringBuilder sb = new StringBuilder(text.length());
            char[] txt = text.toCharArray();
            for (char ch : txt) {
                if (allowedChars.contains(String.valueOf(ch))) {
                    sb.append(ch);
                }
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * Check if a {@code char} is a mask representation char
     * @param ch {@code char}
     * @return {@code boolean}
     */
    private boolean isCharRepresentation(char ch) {
        // The configurable char is checked first, then the fixed letters, where both m and M, a
        // and A, p and P count as slots.
        if (ch == charRepresentation)
            return true;
        char[] rep = "dDmMyhHmMsaAapP".toCharArray();
        for (char c : rep) {
            if (ch == c)
                return true;
        }
        return false;
    }

    private void calcIndexOfDateParts() {
        // Records the first index of each two-letter part via String.indexOf, -1 when absent; a
        // null mask keeps the previous values.
        if (mask != null) {
            mFirstIndexOfDay = mask.indexOf("dd");
            mFirstIndexOfMonth = mask.indexOf("MM");
            mFirstIndexOfHour = mask.indexOf("hh");
            mFirstIndexOfHourHH = mask.indexOf("HH");
            mFirstIndexOfMinute = mask.indexOf("mm");
            mFirstIndexOfSecond = mask.indexOf("ss");
            mFirstIndexOfAMPM = mask.indexOf("aa");
        }
    }

    /**
     * Correct day in month {@code day} verification :
     * - <b>d</b> : -> <b>0d</b> && <b>01</b>->31
     * - <b>01</b> -> <b>01</b>->31
     * - <b>30</b> -> <b>01</b>->31
     * - <b>31</b> -> <b>01</b>->31
     * - <b>45</b> -> <b>xx</b>-><b>3</b> add to begin
     * @param {@code CharSequence} s,{@code int} start, {@code int} count
     * @return new CharSequence
     */
    private String correctDay(CharSequence s, int start, int count) {
        // Works on the whole changed text s but returns only the slice start..start+count. On the
        // first day slot 0 to 3 or a hint 'd' pass with each 'd' turned into '0'; any other char
        // is padded, so typing '5' into "dd/MM" makes s "5dd/MM", aux "05dd/MM", count 2 and
        // result "05".
        String aux = s.toString();
        int startingPosition = nextValidPosition(start);
        if (mFirstIndexOfDay > -1 && startingPosition == mFirstIndexOfDay) {
            String str = String.valueOf(s.charAt(startingPosition));
            if(s.charAt(startingPosition)=='0' || s.charAt(startingPosition)=='1' || s.charAt(startingPosition)=='2' || s.charAt(startingPosition)=='3' || s.charAt(startingPosition)=='d') {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(s.charAt(i)=='d') {
                        aux += "0";
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }  else {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(i==startingPosition) {
                        aux += "0" + str;
                        count++;
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }
        } else if (mFirstIndexOfDay > -1 && startingPosition == mFirstIndexOfDay+1) {
            // Second day slot: the pair ending here must parse to 1..31, else "" rejects the
            // digit; typing '2' after '1' in "1d/MM" gives s "12d/MM", pair "12" and result "2". A
            // hint letter in the pair fails to parse and is rejected as well.
            String sub = s.subSequence(startingPosition-1, startingPosition+1).toString();
            if (!StringUtils.isNullOrEmpty(sub)) {
                if (isInRange(sub, 1, 31)) {
                    aux = "";
                    for (int i = 0;i< s.length();i++) {
                        if(s.charAt(i)=='d') {
                            aux += "0";
                        } else {
                            aux += s.charAt(i);
                        }
                    }
                } else {
                    return "";
                }
            }
        }
        return aux.subSequence(start, start+count).toString();
    }

    /**
     * Correct month in year value verification :
     * - <b>M</b> : -> <b>0M</b> && <b>01</b>->12
     * - <b>01</b> -> <b>01</b>->12
     * - <b>13</b> -> <b>01</b>->12
     * - <b>45</b> -> <b>xx</b>->ignore
     * @param {@code CharSequence} s,{@code int} start, {@code int} count
     * @return new CharSequence
     */
    private String correctMonth(CharSequence s, int start, int count) {
        // Same scheme as correctDay: the first month slot accepts 0, 1 or any non-digit and pads 2
        // to 9 with '0', and a hint 'M' turns into '0' unless it follows 'A' or 'P', so the M of
        // AM or PM is kept.
        String aux = s.toString();
        int startingPosition = nextValidPosition(start);
        if (mFirstIndexOfMonth > -1 && startingPosition == mFirstIndexOfMonth) {
            String str = String.valueOf(s.charAt(startingPosition));
            if(s.charAt(startingPosition)=='0' || s.charAt(startingPosition)=='1' || !Character.isDigit(s.charAt(startingPosition)) ) {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(s.charAt(i)=='M' && (i == 0
                            || (i > 0
                            && s.charAt(i-1) != 'A' && s.charAt(i-1) != 'P'))) {
                        aux += "0";
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }  else {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(i==startingPosition) {
                        aux += "0" + str;
                        count++;
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }
        } else if (mFirstIndexOfMonth > -1 && startingPosition == mFirstIndexOfMonth+1) {
            // Second month slot: the pair must parse to 1..12, so "13" is rejected.
            String sub = s.subSequence(startingPosition-1, startingPosition+1).toString();
            if (!StringUtils.isNullOrEmpty(sub)) {
                if (isInRange(sub, 1, 12)) {
                    aux = "";
                    for (int i = 0;i< s.length();i++) {
                        if(s.charAt(i)=='M' && (i == 0
                                || (i > 0
                                && s.charAt(i-1) != 'A' && s.charAt(i-1) != 'P'))) {
                            aux += "0";
                        } else {
                            aux += s.charAt(i);
                        }
                    }
                } else {
                    return "";
                }
            }
        }
        return aux.subSequence(start, start+count).toString();
    }

    /**
     * Correct Hour value (12-hour) verification :
     * - <b>h</b> : -> <b>0h</b> && <b>0</b>->12
     * - <b>01</b> -> <b>0</b>->12
     * - <b>13</b> -> <b>0</b>->12
     * - <b>45</b> -> <b>xx</b>->ignore
     * @param {@code CharSequence} s,{@code int} start, {@code int} count
     * @return new CharSequence
     */
    private String correctHour(CharSequence s, int start, int count) {
        // First 12-hour slot accepts 0, 1 or 'h' and pads any other char with '0', so '7' becomes
        // "07".
        String aux = s.toString();
        int startingPosition = nextValidPosition(start);
        if (mFirstIndexOfHour > -1 && startingPosition == mFirstIndexOfHour) {
            String str = String.valueOf(s.charAt(startingPosition));
            if(s.charAt(startingPosition)=='0' || s.charAt(startingPosition)=='1' || s.charAt(startingPosition)=='h') {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(s.charAt(i)=='h') {
                        aux += "0";
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }  else {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(i==startingPosition) {
                        aux += "0" + str;
                        count++;
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }
        } else if (mFirstIndexOfHour > -1 && startingPosition == mFirstIndexOfHour+1) {
            // The pair must parse to 0..12, so "00" passes and "13" is rejected.
            String sub = s.subSequence(startingPosition-1, startingPosition+1).toString();
            if (!StringUtils.isNullOrEmpty(sub)) {
                if (isInRange(sub, 0, 12)) {
                    aux = "";
                    for (int i = 0;i< s.length();i++) {
                        if(s.charAt(i)=='h') {
                            aux += "0";
                        } else {
                            aux += s.charAt(i);
                        }
                    }
                } else {
                    return "";
                }
            }
        }
        return aux.subSequence(start, start+count).toString();
    }

    /**
     * Correct Hour value (24-hour) verification :
     * - <b>H</b> : -> <b>0H</b> && <b>0</b>->23
     * - <b>01</b> -> <b>0</b>->23
     * - <b>34</b> -> <b>0</b>->23
     * - <b>45</b> -> <b>xx</b>->ignore
     * @param {@code CharSequence} s,{@code int} start, {@code int} count
     * @return new CharSequence
     */
    private String correctHourHH(CharSequence s, int start, int count) {
        // First 24-hour slot accepts 0, 1, 2 or 'H' and pads any other char, so '9' becomes "09".
        String aux = s.toString();
        int startingPosition = nextValidPosition(start);
        if (mFirstIndexOfHourHH > -1 && startingPosition == mFirstIndexOfHourHH) {
            String str = String.valueOf(s.charAt(startingPosition));
            if(s.charAt(startingPosition)=='0' || s.charAt(startingPosition)=='1'
                    || s.charAt(startingPosition)=='2' || s.charAt(startingPosition)=='H') {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(s.charAt(i)=='H') {
                        aux += "0";
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }  else {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(i==startingPosition) {
                        aux += "0" + str;
                        count++;
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }
        } else if (mFirstIndexOfHourHH > -1 && startingPosition == mFirstIndexOfHourHH+1) {
            // The pair must parse to 0..23, so "24" is rejected.
            String sub = s.subSequence(startingPosition-1, startingPosition+1).toString();
            if (!StringUtils.isNullOrEmpty(sub)) {
                if (isInRange(sub, 0, 23)) {
                    aux = "";
                    for (int i = 0;i< s.length();i++) {
                        if(s.charAt(i)=='H') {
                            aux += "0";
                        } else {
                            aux += s.charAt(i);
                        }
                    }
                } else {
                    return "";
                }
            }
        }
        return aux.subSequence(start, start+count).toString();
    }
    /**
     * Correct number of minute/second in the range 0 -> 59
     * @param {@code CharSequence} s,{@code int} start, {@code int} count
     * @return new CharSequence
     */
    private String correctMinuteSecond(CharSequence s, int start, int count) {
        // Serves both minute and second slots by matching either part's index. The first slot
        // accepts 0 to 5, 'm' or 's' and pads other chars, so '7' becomes "07"; hint 'm' and 's'
        // turn into '0' in the returned slice.
        String aux = s.toString();
        int startingPosition = nextValidPosition(start);
        if ((mFirstIndexOfMinute > -1 && startingPosition == mFirstIndexOfMinute)
                || (mFirstIndexOfSecond > -1 && startingPosition == mFirstIndexOfSecond)) {
            String str = String.valueOf(s.charAt(startingPosition));
            if(s.charAt(startingPosition)=='0' || s.charAt(startingPosition)=='1'
                    || s.charAt(startingPosition)=='2' || s.charAt(startingPosition)=='3'
                    || s.charAt(startingPosition)=='4' || s.charAt(startingPosition)=='5'
                    || s.charAt(startingPosition)=='m'
                    || s.charAt(startingPosition)=='s') {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(s.charAt(i)=='m' || s.charAt(i)=='s') {
                        aux += "0";
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }  else {
                aux = "";
                for (int i = 0;i< s.length();i++) {
                    if(i==startingPosition) {
                        aux += "0" + str;
                        count++;
                    } else {
                        aux += s.charAt(i);
                    }
                }
            }
        } else if ((mFirstIndexOfMinute > -1 && startingPosition == mFirstIndexOfMinute+1)
                || (mFirstIndexOfSecond > -1 && startingPosition == mFirstIndexOfSecond+1)) {
            // The pair must parse to 0..59, so "60" is rejected.
            String sub = s.subSequence(startingPosition-1, startingPosition+1).toString();
            if (!StringUtils.isNullOrEmpty(sub)) {
                if (isInRange(sub, 0, 59)) {
                    aux = "";
                    for (int i = 0;i< s.length();i++) {
                        if(s.charAt(i)=='m' || s.charAt(i)=='s') {
                            aux += "0";
                        } else {
                            aux += s.charAt(i);
                        }
                    }
                } else {
                    return "";
                }
            }
        }
        return aux.subSequence(start, start+count).toString();
    }

    /*
     * Judgment data range
     */
    private boolean isInRange(String sub, int start, int end) {
    try {
        // Bounds are inclusive; any parse failure, such as a hint letter in the pair, yields
        // false.
        if (start <= Integer.parseInt(sub) && Integer.parseInt(sub) <= end) {
            return true;
        } else {
            return false;
        }
    } catch (Exception ex) {
        return false;
    }
}
    // Helper class containing raw text of this EditText
    public class RawText {
        /**
         * Starts empty and changes only through subtractFromString and addToString.
         */
        private String text;

        public RawText() {
            text = "";
        }

        /**
         * Keeps text before the range start and from the range end on, so end is exclusive: "1205"
         * with range (2,3) becomes "125". A start of 0 or less gives an empty prefix and an end at
         * or past the text length an empty suffix.
         */
        public void subtractFromString(Range range) {
            String aux = "";
            if (range.getStart() > 0 && range.getStart() <= text.length()) {
                aux = text.substring(0, range.getStart());
            }

            String aux2 = "";
            if (range.getEnd() >= 0 && range.getEnd() < text.length()) {
                aux2 = text.substring(range.getEnd(), text.length());
            }

            text = aux.concat(aux2);
        }

        /**
         * Inserts at stringStart and returns the count actually added; empty input, a negative
         * start or a start past the end of the text, which would leave a gap, add nothing.
         */
        public int addToString(String string, int stringStart, int maxLength) {
            if (string == null || string.equals("")) {
                return 0;
            }

            if (stringStart < 0) {
                return 0;
            }

            if (stringStart > text.length()) {
                return 0;
            }

            int charsAdded = string.length();

            String aux1 = "";
            if (stringStart > 0) {
                aux1 = text.substring(0, stringStart);
            }
            String aux2 = "";
            if (stringStart >= 0 && stringStart < text.length()) {
                aux2 = text.substring(stringStart, text.length());
            }

            // If over size, this only takes the first chars that fit
            if (text.length() + string.length() > maxLength) {
                // With maxLength 4, text "120" and input "56", only "5" fits and 1 is returned; a
                // full buffer adds 0.
                charsAdded = maxLength - text.length();
                string = string.substring(0, charsAdded);
            }

            text = aux1.concat(string).concat(aux2);

            return charsAdded;
        }

        public String getText() {
            return text;
        }

        public int length() {
            return text.length();
        }

        public char charAt(int index) {
            return text.charAt(index);
        }
    }

    /**
     * Raw index pair built by calculateRange; a start of -1 means no slot was found, and
     * subtractFromString treats start as inclusive and end as exclusive.
     */
    public static class Range {
        private int start, end;

        public Range() {
            start = end = -1;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }
}
