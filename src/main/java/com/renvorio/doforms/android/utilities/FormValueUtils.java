/*
 * Copies values triggered by one question into other questions of a form model.
 * getDestinationTreeElements resolves XPath path keys to instance elements, and
 * populateDestinationValues then walks those elements, keeps the ones inside the current
 * question's group via isWithinGroup, looks up each mapped text and converts it to the
 * destination's answer type. For select questions it reads the choices through getFormEntryPrompt,
 * and replaceBrTags turns HTML break tags into separators. parseValues splits a raw string by an
 * element's start, end and separator delimiters, and extractVin pulls a VIN out of a string and
 * checks its check digit. getFormEntryPrompt moves the controller's current index while searching
 * and then jumps back to where it was.
 */
package com.renvorio.doforms.android.utilities;

import org.elrovex.xform.util.XFormAnswerDataParser;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathPathExpr;

public final class FormValueUtils {
    /**
     * Matches 17 digits or capital letters other than I, O and Q, so a matched VIN only holds
     * characters that the transliteration switch below maps.
     */
    public static final Pattern vinPattern = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    /**
     * Weight for each VIN position; position 9 has weight 0, so the check digit never counts
     * toward its own sum.
     */
    public static final int[] vinWeights = {8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2};
    public static FormValueUtils instance = null;

    /**
     * Trims surrounding characters according to the string's length, then takes the VIN only if
     * all 17 remaining characters match the pattern. It logs whether the check digit holds, but
     * returns the VIN either way. Null input and lengths other than 17 to 20 return null.
     */
    public static String extractVin(String str) {
        String vinToDecode = null;
        String vin = null;
        if (str != null) {
            // For example, a 19-character string of 'A', seventeen '1' digits and 'Z' drops its
            // first and last characters and keeps the seventeen digits.
            switch (str.length()) {
                case 17:
                    vinToDecode = str;
                    break;
                case 18:
                    vinToDecode = str.substring(1);
                    break;
                case 19:
                    vinToDecode = str.substring(1, 18);
                    break;
                case 20:
                    vinToDecode = str.substring(2, 19);
                    break;
            }
        }
        if (vinToDecode != null) {
            Matcher m = vinPattern.matcher(vinToDecode);
            // vinToDecode is exactly 17 characters and the pattern needs 17, so find succeeds only
            // when the whole string matches.
            if (m.find()) {
                vin = m.group();
                StringBuilder builder = new StringBuilder("extractVin checksum:");
                boolean checksumValid = false;
                if (vin != null && vin.matches("^" + vinPattern + "$")) {
                    int sum = 0;
                    for (int i = 0; i < 17; i++) {
                        // VIN transliteration value; H and Y keep the default of 8
                        int charValue = 8;
                        char ch = vin.charAt(i);
                        if (ch >= '0' && ch <= '9') {
                            charValue = ch - '0';
                        } else {
                            switch (ch) {
                                case 'A':
                                case 'J':
                                    charValue = 1;
                                    break;
                                case 'B':
                                case 'K':
                                case 'S':
                                    charValue = 2;
                                    break;
                                case 'C':
                                case 'L':
                                case 'T':
                                    charValue = 3;
                                    break;
                                case 'D':
                                case 'M':
                                case 'U':
                                    charValue = 4;
                                    break;
                                case 'E':
                                case 'N':
                                case 'V':
                                    charValue = 5;
                                    break;
                                case 'F':
                                case 'W':
                                    charValue = 6;
                                    break;
                                case 'G':
                                case 'P':
                                case 'X':
                                    charValue = 7;
                                    break;
                                case 'H':
                                case 'Y':
                                    break;
                                case 'R':
                                case 'Z':
                                    charValue = 9;
                                    break;
                                default:
                                    throw new IllegalArgumentException();
                            }
                        }
                        // Each character's value is multiplied by the weight for its position and
                        // added to a running sum.
                        sum += charValue * vinWeights[i];
                    }
                    // For seventeen '1' digits the sum is the total of the weights, 89, and 89 %
                    // 11 = 1. The check digit is then '1', which matches the ninth character.
                    int remainder = sum % 11;
                    // A remainder of 10 has no single digit, so it is compared as 'X'; remainders
                    // 0 to 9 become the matching digit character.
                    char checkDigit = remainder == 10 ? 'X' : (char) (remainder + '0');
                    // The check digit sits at position 9 of the VIN
                    checksumValid = vin.charAt(8) == checkDigit;
                }
                Log.d("e", builder.append(checksumValid).toString());
            }
        }
        android.device.StringHelpers.logInfo("extractVin:", vin, "e");
        return vin;
    }

    /**
     * Maps each XPath key of triggerDestinations to the instance element it points to, keeping the
     * key's string value. The result is then used by populateDestinationValues. Relative paths are
     * resolved against treeContext.
     */
    public static Hashtable getDestinationTreeElements(FormEntryController formController, Hashtable triggerDestinations, TreeReference treeContext) {
        Hashtable destinationHashtable = new Hashtable();
        // The evaluation context wraps the form's own expression context so that relative
        // references resolve from treeContext.
        EvaluationContext ec = new EvaluationContext(formController.model.formDef.exprEvalContext, treeContext);
        ec.isConstraint = true;
        ec.candidateValue = new StringData("");
        Enumeration en = triggerDestinations.keys();
        while (en.hasMoreElements()) {
            String keyXPathCondExpr = (String) en.nextElement();
            String value = (String) triggerDestinations.get(keyXPathCondExpr);
            // A key that fails to parse, or resolves to no element, is skipped; Hashtable throws
            // on a null key and the catch absorbs it. The remaining keys are still handled.
            try {
                XPathConditional xpathCondExpr = new XPathConditional(keyXPathCondExpr);
                // Only plain path expressions name a destination; any other expression is ignored.
                if (xpathCondExpr.getExpr() instanceof XPathPathExpr) {
                    XPathPathExpr xPathPathExpr = (XPathPathExpr) xpathCondExpr.getExpr();
                    TreeReference ref2 = xPathPathExpr.getReference().contextualize(ec.getContextRef());
                    // If two keys resolve to the same element, the key enumerated later overwrites
                    // the value, and Hashtable enumeration order is unspecified.
                    destinationHashtable.put(formController.model.formDef.getInstance().resolveReference(ref2), value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        en = destinationHashtable.keys();
        while (en.hasMoreElements()) {
            Object treeElement = en.nextElement();
            Log.i("e", "getDestinationTreeElements key: " + treeElement + ", value: " + destinationHashtable.get(treeElement));
        }
        return destinationHashtable;
    }

    /**
     * Finds the question prompt whose index resolves to targetTreeElement by stepping through the
     * whole form from its start. Returns null when no question matches or the walk fails.
     */
    public static FormEntryPrompt getFormEntryPrompt(FormEntryController formController, TreeElement targetTreeElement) {
        FormEntryPrompt targetPrompt = null;
        FormEntryModel model = formController.model;
        FormIndex subFormIndex = model.currentIndex;
        FormDef formDef = model.formDef;
        try {
            // Searching starts at the beginning of the form, so a target before the current index
            // is still found.
            formController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex fi = model.currentIndex;
            do {
                fi = formDef.incrementIndex(fi);
                if (model.getElementType(fi) == FormEntryController.EVENT_QUESTION) {
                    TreeReference formIndexRef = fi.getReference();
                    // Compares by identity, so only the very same element object matches, not an
                    // equal copy.
                    if (formDef.getInstance().resolveReference(formIndexRef) == targetTreeElement) {
                        targetPrompt = model.getQuestionPrompt(fi);
                        break;
                    }
                }
            } while (fi.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("e", "getFormEntryPrompt OutOfMemoryError");
        } catch (StackOverflowError e2) {
            Log.i("e", "getFormEntryPrompt StackOverflowError");
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // Go back to the index the controller was on before the search
        formController.jumpToIndex(subFormIndex);
        return targetPrompt;
    }

    /**
     * Cuts the part between the element's start and end delimiters and splits it on the separator
     * delimiter. For example, "ID:[a,b,c]" with "[", "]" and "," gives start 4 and end 9, so
     * "a,b,c" becomes {"a", "b", "c"}. Null or empty input returns null.
     */
    public static String[] parseValues(String strUnmergedValue, TreeElement destTreeElement) {
        String[] values = null;
        String startDelimiter = destTreeElement.getParsingStartDelimeter();
        String endDelimiter = destTreeElement.getParsingEndDelimeter();
        if (strUnmergedValue != null && !strUnmergedValue.equals("")) {
            int start = 0;
            int end = 0;
            if (!(startDelimiter == null || startDelimiter.equals(""))) {
                start = strUnmergedValue.indexOf(startDelimiter);
                if (start >= 0) {
                    // Start moves just past the delimiter; a start delimiter that is not found
                    // falls back to the start of the string.
                    start += startDelimiter.length();
                } else {
                    start = 0;
                }
            }
            if (endDelimiter == null || endDelimiter.equals("")) {
                end = strUnmergedValue.length();
            } else {
                // The end delimiter is searched from position 0, so it can lie before the start.
                end = strUnmergedValue.indexOf(endDelimiter);
                if (end < 0) {
                    end = strUnmergedValue.length();
                }
            }
            String strMergedValue = null;
            // When end lies before start, everything after the start delimiter is kept. For
            // example, "]x[y" with "[" and "]" gives start 3 and end 0, so "y".
            if (start <= end) {
                strMergedValue = strUnmergedValue.substring(start, end);
            } else {
                strMergedValue = strUnmergedValue.substring(start);
            }
            if (strMergedValue != null) {
                if (!(destTreeElement.getParsingSeperationDelimeter() == null || destTreeElement.getParsingSeperationDelimeter().equals(""))) {
                    // Pattern.quote makes the separator literal even if it holds regex characters.
                    // split drops trailing empty strings, so "a,b," gives two values.
                    values = strMergedValue.split(Pattern.quote(destTreeElement.getParsingSeperationDelimeter()));
                }
                // Without a separator the whole cut part becomes the only value.
                if (values == null) {
                    values = new String[]{strMergedValue};
                }
            }
        }
        com.obvovan.ptouch.sdk.printdemo.SharedHelpers.logDebugAppended(android.device.StringHelpers.newBuilder("parsingValues ", strUnmergedValue, " -> size:"), values != null ? Integer.valueOf(values.length) : "", "e");
        return values;
    }

    /**
     * Walks up from dest through its ancestors until one of them belongs to the question's group.
     * It ends with false at a missing or template parent.
     */
    public static boolean isWithinGroup(TreeElement questionTreeElement, TreeElement dest) {
        boolean isWithin;
        // A missing parent or a template parent (multiplicity -2) is never within the group
        if (dest.getParent() != null && dest.getParent().getMult() != -2) {
            TreeElement parent = dest.getParent();
            isWithin = true;
            // The walk stops with true when the parent is the question element itself, when both
            // the question and the parent are JLL grid tables, or when the parent shares the
            // question's own parent.
            if (parent != questionTreeElement
                    && (!questionTreeElement.isJLLGridTable() || !dest.getParent().isJLLGridTable())
                    && dest.getParent() != questionTreeElement.getParent()) {
                // Otherwise the check repeats one level higher, with dest's parent as the new
                // dest.
                isWithin = isWithinGroup(questionTreeElement, dest.getParent());
            }
        } else {
            isWithin = false;
        }
        return isWithin;
    }

    /**
     * For each destination element in the current group, looks up the text mapped to its trigger
     * value and sets an answer converted to its data type. Conversions that fail set a null
     * answer, which clears the destination.
     */
    public static void populateDestinationValues(TreeElement questionTreeElement, FormEntryController formController, Hashtable destinationHashtable, Hashtable mappingHashtable) {
        FormEntryModel model = formController.model;
        // The group check uses the parent of the element at the controller's current index, not
        // questionTreeElement.
        TreeElement parent_questionTreeElement = model.formDef.getInstance().resolveReference(model.currentIndex.getReference()).getParent();
        Enumeration en = destinationHashtable.keys();
        // Chooses whether select and plain answers are matched by the underlying value (true) or
        // by the caption (false).
        boolean bIsSearchUndValue = questionTreeElement.bIsSearchUndValue;
        while (en.hasMoreElements()) {
            try {
                TreeElement dest = (TreeElement) en.nextElement();
                if (dest != null && isWithinGroup(parent_questionTreeElement, dest)) {
                    String value = (String) destinationHashtable.get(dest);
                    String answerText = "";
                    // With an empty mapping, answerText stays "" and the destination is cleared
                    // below.
                    if (!mappingHashtable.isEmpty()) {
                        answerText = (String) mappingHashtable.get(value);
                    }
                    Log.i("e", "populateN populateValue: \"" + answerText + "\"");
                    if (answerText != null && !answerText.equals("")) {
                        IAnswerData answer = null;
                        // Type 13 turns double breaks into "$$" and strips leading "- " markers.
                        // For example, "- a<br><br>- b" becomes "a$$- b" and then "a$$b".
                        if (dest.dataType == 13) {
                            answerText = answerText.replace("<br><br>", "$$");
                            if (answerText.indexOf("- ") == 0) {
                                answerText = answerText.substring(2);
                            }
                            if (answerText.indexOf("$$- ") != 0) {
                                answerText = answerText.replace("$$- ", "$$");
                            }
                            answer = XFormAnswerDataParser.getAnswerData(answerText, dest.dataType);
                        } else if (dest.dataType == 10) {
                            // Type 10 needs exactly four space-separated numbers. Several spaces
                            // in a row leave empty parts, which fail to parse and give null.
                            String[] values = answerText.trim().split(" ");
                            if (values.length == 4) {
                                try {
                                    Double.parseDouble(values[0]);
                                    Double.parseDouble(values[1]);
                                    Double.parseDouble(values[2]);
                                    Double.parseDouble(values[3]);
                                    answer = XFormAnswerDataParser.getAnswerData(answerText.trim(), dest.dataType);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    answer = null;
                                }
                            }
                        } else if (dest.dataType == 4) {
                            // Types 4 and 6 need a "/" and a parse by DateUtils, and then build
                            // DateData or DateTimeData. Type 5 below needs a ":" and builds
                            // TimeData.
                            if (!answerText.contains("/")) {
                                answer = null;
                            } else if (DateUtils.parseDateTimeN(answerText.trim()) != null) {
                                answer = new DateData(DateUtils.parseDateTimeN(answerText.trim()));
                            } else {
                                answer = null;
                            }
                        } else if (dest.dataType == 6) {
                            if (!answerText.contains("/")) {
                                answer = null;
                            } else if (DateUtils.parseDateTimeN(answerText.trim()) != null) {
                                answer = new DateTimeData(DateUtils.parseDateTimeN(answerText.trim()));
                            } else {
                                answer = null;
                            }
                        } else if (dest.dataType == 5) {
                            if (!answerText.contains(":")) {
                                answer = null;
                            } else if (DateUtils.parseDateTimeN(answerText.trim()) != null) {
                                answer = new TimeData(DateUtils.parseDateTimeN(answerText.trim()));
                            } else {
                                answer = null;
                            }
                        } else if (dest.dataType == 2 || dest.dataType == 21) {
                            try {
                                // Line breaks become spaces before parsing; a decimal such as
                                // "12.5" fails Long.parseLong and gives null.
                                answerText = answerText.replace("\n", " ").trim();
                                answer = new LongData(Long.parseLong(answerText));
                            } catch (NumberFormatException e3) {
                                Log.d("e", e3.toString());
                                answer = null;
                            }
                        } else if (dest.dataType == 8) {
                            // Breaks become spaces, and '-' and '/' become '_' before the text is
                            // parsed into selections.
                            answerText = replaceBrTags(answerText, " ").replace("-", "_").replace("/", "_");
                            answer = XFormAnswerDataParser.getAnswerData(answerText, dest.dataType);
                            Vector choices = getFormEntryPrompt(formController, dest).getSelectChoices();
                            Vector choiceSelectionAnswers = new Vector();
                            if (answer != null) {
                                choiceSelectionAnswers = (Vector) answer.getValue();
                            }
                            ArrayList<Selection> notFoundSelections = new ArrayList<>();
                            // Each selection is checked against the question's choices. An exact
                            // match stays, a case-insensitive match is replaced by the choice's
                            // own value, and any other selection is marked for removal. For
                            // example, with choices "Red" and "Blue", "red" becomes "Red" and
                            // "green" is dropped.
                            for (int i = 0; i < choiceSelectionAnswers.size(); i++) {
                                Selection choiceSelection = (Selection) choiceSelectionAnswers.elementAt(i);
                                boolean bFound = false;
                                for (int j = 0; j < choices.size(); j++) {
                                    SelectChoice choice = (SelectChoice) choices.get(j);
                                    if (choice.getValue().equals(choiceSelection.getValue())) {
                                        bFound = true;
                                        break;
                                    } else if (choice.getValue().toLowerCase().equals(choiceSelection.getValue().toLowerCase())) {
                                        bFound = true;
                                        choiceSelectionAnswers.setElementAt(new Selection(choice.getValue()), i);
                                        break;
                                    }
                                }
                                if (!bFound) {
                                    notFoundSelections.add(choiceSelection);
                                }
                            }
                            // Removal happens after the index loop so that removing elements does
                            // not shift the indexes still to be visited.
                            for (Selection choiceSelection : notFoundSelections) {
                                answerText = answerText.replace(choiceSelection.getValue(), "");
                                Log.i("e", "populateN remove item: " + choiceSelection.getValue());
                                choiceSelectionAnswers.remove(choiceSelection);
                            }
                            answer.setValue(choiceSelectionAnswers);
                        } else if (dest.dataType == 7) {
                            answerText = replaceBrTags(answerText, " ").replace("-", "_").replace("/", "_");
                            // Text before "$$" is the underlying value and text after it is the
                            // caption. For example, "r1$$Red" gives value "r1" and caption "Red".
                            // Without "$$" both are the whole text.
                            String[] captionAndValues = answerText.split("\\$\\$");
                            String captionText;
                            String underlyingValue;
                            if (captionAndValues.length >= 2) {
                                captionText = captionAndValues[1];
                                underlyingValue = captionAndValues[0];
                            } else {
                                underlyingValue = answerText;
                                captionText = underlyingValue;
                            }
                            Log.i("e", "populateN captionText: " + captionText + ", underlyingValue: " + underlyingValue);
                            if (bIsSearchUndValue) {
                                answer = XFormAnswerDataParser.getAnswerData(underlyingValue, dest.dataType);
                            } else {
                                answer = new SelectOneData();
                                answer = XFormAnswerDataParser.getAnswerData(captionText, dest.dataType);
                            }
                            Vector choices = getFormEntryPrompt(formController, dest).getSelectChoices();
                            boolean choiceMatches = false;
                            if (answer != null) {
                                for (int i = 0; i < choices.size(); i++) {
                                    SelectChoice choice = (SelectChoice) choices.get(i);
                                    // In caption mode, a caption that matches exactly or ignoring
                                    // case sets the answer to that choice's value.
                                    if (!bIsSearchUndValue) {
                                        String answerCaption = captionText.trim();
                                        if (choice.getCaption().equals(answerCaption)) {
                                            choiceMatches = true;
                                            answer.setValue(new Selection(choice.getValue()));
                                            break;
                                        } else if (choice.getCaption().toLowerCase().equals(answerCaption.toLowerCase())) {
                                            choiceMatches = true;
                                            answer.setValue(new Selection(choice.getValue()));
                                            break;
                                        }
                                    } else {
                                        String answerValue = underlyingValue.trim();
                                        if (choice.getValue().equals(answerValue)) {
                                            choiceMatches = true;
                                            break;
                                        } else if (choice.getValue().toLowerCase().equals(answerValue.toLowerCase())) {
                                            choiceMatches = true;
                                            answer.setValue(new Selection(choice.getValue()));
                                            break;
                                        }
                                    }
                                }
                            }
                            // A single-select answer that matches no choice clears the destination
                            // instead of storing an unknown value.
                            if (!choiceMatches) {
                                answer = null;
                            }
                        } else if (dest.dataType == 11 && "int".equals(dest.inputType)) {
                            try {
                                answerText = answerText.replace("\n", " ").trim();
                                // BigDecimal accepts decimals, and longValue drops the fraction,
                                // so "12.7" stores 12.
                                answer = new LongData(new BigDecimal(answerText).longValue());
                            } catch (NumberFormatException e3) {
                                Log.d("e", e3.toString());
                                answer = null;
                            }
                        } else if (dest.dataType != 1) {
                            // Other types except type 1 go straight to the answer parser.
                            answer = XFormAnswerDataParser.getAnswerData(answerText, dest.dataType);
                        } else if ("int".equals(dest.inputType)) {
                            try {
                                answerText = answerText.replace("\n", " ").trim();
                                answer = new LongData(new BigDecimal(answerText).longValue());
                            } catch (NumberFormatException e32) {
                                Log.d("e", e32.toString());
                                answer = null;
                            }
                        } else {
                            // Plain type 1 text uses the same "$$" split into value and caption as
                            // type 7 above.
                            String[] captionAndValues2 = answerText.split("\\$\\$");
                            String captionText;
                            String answerValue;
                            if (captionAndValues2.length >= 2) {
                                captionText = captionAndValues2[1];
                                answerValue = captionAndValues2[0];
                            } else {
                                answerValue = answerText;
                                captionText = answerValue;
                            }
                            // Without "@", the caption is used unless bIsSearchUndValue is set.
                            // Text containing "@" is kept whole, including any "$$".
                            if (!answerValue.contains("@")) {
                                Log.i("e", "populateN plain answers: " + answerText + ", bIsSearchUndValue:  " + bIsSearchUndValue);
                                if (!bIsSearchUndValue) {
                                    answerValue = captionText;
                                }
                            } else {
                                answerValue = answerText;
                            }
                            // Break tags become line breaks, so multi-line text keeps its lines.
                            answer = XFormAnswerDataParser.getAnswerData(replaceBrTags(answerValue, "\n"), dest.dataType);
                        }
                        if (answer != null) {
                            Log.i("e", "populateN SET value: " + answerText);
                        } else {
                            Log.i("e", "populateN NOT SET due to null/empty/invalid value !");
                        }
                        // A null answer is set as well, so a failed conversion clears any earlier
                        // value.
                        dest.setValue(answer);
                    } else {
                        // A missing or empty mapped text clears the destination.
                        dest.setValue(null);
                        Log.i("e", "populateN SET null due to null/empty");
                        Date date = new Date();
                        Log.i("ElapseTime", "ELAPSED TIME: triggerDestinationQuestions: " + (new Date().getTime() - date.getTime()) / 1000.0F + " second(s)");
                    }
                }
            } catch (Exception e6) {
                // An error on one destination is logged, and the loop moves on to the next one.
                Log.e("e", "populateN error :");
                e6.printStackTrace();
            }
        }
    }

    /**
     * Escaped tags are unescaped first so they are replaced too. Only all-lowercase or
     * all-uppercase tags match. For example, "a&lt;br&gt;b" with " " gives "a b".
     */
    public static String replaceBrTags(String text, String replacement) {
        return text.replace("&lt;br&gt;", "<br>").replace("&lt;BR&gt;", "<BR>").replace("&lt;br/&gt;", "<br/>").replace("&lt;BR/&gt;", "<BR/>").replace("<br/>", replacement).replace("<br>", replacement).replace("<BR/>", replacement).replace("<BR>", replacement);
    }
}
