/*
 * Holds one data-formatting rule: a name, a match criterion (code type, length, specific text and
 * position) and an ordered list of up to one hundred actions. Each action's code, two values and
 * combined command string are stored in four lists at the same index. mActionNumber tracks the
 * lists' common size. Every add, update and remove touches all four lists at one index, so the
 * entries stay aligned. The rule is passed through an Android Parcel, with fields written and read
 * in one fixed order.
 */
package com.eltalia.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;

import java.util.ArrayList;
import java.util.List;

public class DataFormattingRuleV2 implements Parcelable {
    /**
     * Default action limit, which the constructors copy into mMaxActionNumber.
     */
    private static int MAX_ACTION_NUMBER = 100;
    public static final Parcelable.Creator<DataFormattingRuleV2> CREATOR = new Parcelable.Creator<DataFormattingRuleV2>() {
        @Override
        public DataFormattingRuleV2 createFromParcel(Parcel source) {
            return new DataFormattingRuleV2(source);
        }

        @Override
        public DataFormattingRuleV2[] newArray(int size) {
            return new DataFormattingRuleV2[size];
        }
    };
    /**
     * The four lists share indexes: entry i of each belongs to action i, and each list's size
     * equals mActionNumber.
     */
    private List<DataFormattingAction> mActionId;
    private int mActionNumber;
    private List<String> mAction;
    private int mCriterionCodeLength;
    private DataFormattingCodeType mCriterionCodeType;
    private int mCriterionPosition;
    private String mCriterionSpecific;
    /**
     * Enforced by NewAction and carried through the parcel with the other fields.
     */
    private int mMaxActionNumber;
    private String mRuleName;
    private List<String> mValue1;
    private List<String> mValue2;

    /**
     * A null name leaves mRuleName null, while the no-argument constructor sets an empty string.
     */
    public DataFormattingRuleV2(String name) {
        this.mActionId = new ArrayList();
        this.mValue1 = new ArrayList();
        this.mValue2 = new ArrayList();
        this.mAction = new ArrayList();
        if (name != null) {
            this.mRuleName = name;
        }
        this.mCriterionCodeType = DataFormattingCodeType.None;
        this.mCriterionCodeLength = 0;
        this.mCriterionSpecific = "";
        this.mCriterionPosition = 0;
        this.mMaxActionNumber = MAX_ACTION_NUMBER;
        this.mActionNumber = 0;
    }

    public DataFormattingRuleV2() {
        this.mActionId = new ArrayList();
        this.mValue1 = new ArrayList();
        this.mValue2 = new ArrayList();
        this.mAction = new ArrayList();
        this.mRuleName = "";
        this.mCriterionCodeType = DataFormattingCodeType.None;
        this.mCriterionCodeLength = 0;
        this.mCriterionSpecific = "";
        this.mCriterionPosition = 0;
        this.mMaxActionNumber = MAX_ACTION_NUMBER;
        this.mActionNumber = 0;
    }

    /**
     * Maps an action and its values to the stored command string. None gives an empty string, and
     * the three start, end and remaining-data actions give the bare action text. The listed
     * one-argument actions add a space and Value1. Replace_Data and Replace_Char add Value1 and
     * Value2, each after a space, and anything else gives the bare text.
     */
    private String ConvertCommandID(DataFormattingAction AID, String Value1, String Value2) {
        String rtn;
        if (AID != DataFormattingAction.None) {
            rtn = AID.toString();
            if (AID == DataFormattingAction.Send_All_Data_That_Remains || AID == DataFormattingAction.Move_Cursor_To_Start || AID == DataFormattingAction.Move_Cursor_To_End) {
                return rtn;
            }
            if (AID == DataFormattingAction.Send_All_Data_That_Remains_And_Skip_Last || AID == DataFormattingAction.Send_Data_Up_To_Specific || AID == DataFormattingAction.Send_Data_Up_To || AID == DataFormattingAction.Send_Data_Next || AID == DataFormattingAction.Move_Cursor_To_Specific || AID == DataFormattingAction.Move_Cursor_To_Next || AID == DataFormattingAction.Move_Cursor_To || AID == DataFormattingAction.Remove_Data || AID == DataFormattingAction.Remove_Char || AID == DataFormattingAction.Send_KeyEvent || AID == DataFormattingAction.Send) {
                return android.device.StringHelpers.joined(rtn, " ", Value1);
            }
            if (AID == DataFormattingAction.Replace_Data || AID == DataFormattingAction.Replace_Char) {
                return SharedHelpers.concat(rtn, " ", Value1, " ", Value2);
            }
            return rtn;
        }
        rtn = "";
        return rtn;
    }

    /**
     * Empties all four lists as well as the name, criterion and count, so list sizes and
     * mActionNumber return to zero together.
     */
    public void Clear() {
        this.mRuleName = "";
        this.mCriterionCodeType = DataFormattingCodeType.None;
        this.mCriterionCodeLength = 0;
        this.mCriterionSpecific = "";
        this.mCriterionPosition = 0;
        this.mActionNumber = 0;
        this.mActionId.clear();
        this.mValue1.clear();
        this.mValue2.clear();
        this.mAction.clear();
    }

    public int GetCriterionCodeLength() {
        return this.mCriterionCodeLength;
    }

    public DataFormattingCodeType GetCriterionCodeType() {
        return this.mCriterionCodeType;
    }

    public int GetCriterionPosition() {
        return this.mCriterionPosition;
    }

    public String GetCriterionSpecific() {
        return this.mCriterionSpecific;
    }

    public String GetRuleName() {
        return this.mRuleName;
    }

    /**
     * Appends to all four lists and returns the new count, or -1 once the limit is reached. For
     * example, with 99 stored the call returns 100, and the next returns -1 without adding.
     */
    public int NewAction(DataFormattingAction ActionCode, String Value1, String Value2) {
        if (this.mActionNumber >= this.mMaxActionNumber) {
            return -1;
        }
        this.mActionId.add(ActionCode);
        this.mValue1.add(Value1);
        this.mValue2.add(Value2);
        this.mAction.add(ConvertCommandID(ActionCode, Value1, Value2));
        this.mActionNumber++;
        return this.mActionNumber;
    }

    /**
     * Out-of-range or negative indexes give None instead of reaching List.get, which would throw.
     */
    public DataFormattingAction QueryAction(int ActionSeq) {
        if (this.mActionNumber <= ActionSeq || ActionSeq < 0) {
            return DataFormattingAction.None;
        }
        return this.mActionId.get(ActionSeq);
    }

    public int QueryActionNumber() {
        return this.mActionNumber;
    }

    /**
     * Returns null when out of range, where the other query methods return None or an empty
     * string.
     */
    public String QueryCombineAction(int ActionSeq) {
        if (this.mActionNumber <= ActionSeq || ActionSeq < 0) {
            return null;
        }
        return this.mAction.get(ActionSeq);
    }

    /**
     * ValueNo 0 gives Value1 and 1 gives Value2; any other number or an out-of-range index gives
     * an empty string.
     */
    public String QueryValue(int ActionSeq, int ValueNo) {
        if (this.mActionNumber > ActionSeq && ActionSeq >= 0) {
            if (ValueNo == 0) {
                return this.mValue1.get(ActionSeq);
            }
            if (ValueNo == 1) {
                return this.mValue2.get(ActionSeq);
            }
        }
        return "";
    }

    /**
     * Each remove call has a primitive int argument, so the by-position overload is chosen; each
     * list drops the entry at that index and shifts later ones left, and the count is then lowered
     * to match.
     */
    public boolean RemoveAction(int NoToBeRemoved) {
        if (this.mActionNumber <= NoToBeRemoved || NoToBeRemoved < 0) {
            return false;
        }
        this.mActionId.remove(NoToBeRemoved);
        this.mValue1.remove(NoToBeRemoved);
        this.mValue2.remove(NoToBeRemoved);
        this.mAction.remove(NoToBeRemoved);
        this.mActionNumber--;
        return true;
    }

    /**
     * Stores the criterion as given, without validation, and always returns true.
     */
    public boolean SetCriteria(DataFormattingCodeType CodeType, int CodeLength, String CodeSpecific, int CodePosition) {
        this.mCriterionCodeType = CodeType;
        this.mCriterionCodeLength = CodeLength;
        this.mCriterionSpecific = CodeSpecific;
        this.mCriterionPosition = CodePosition;
        return true;
    }

    public boolean SetRuleName(String name) {
        this.mRuleName = name;
        return true;
    }

    /**
     * List.set replaces in place and keeps the sizes unchanged; an index equal to the count fails
     * instead of appending.
     */
    public boolean UpdateAction(int ActionSeq, DataFormattingAction ActionCode, String Value1, String Value2) {
        if (this.mActionNumber <= ActionSeq || ActionSeq < 0) {
            return false;
        }
        this.mActionId.set(ActionSeq, ActionCode);
        this.mValue1.set(ActionSeq, Value1);
        this.mValue2.set(ActionSeq, Value2);
        this.mAction.set(ActionSeq, ConvertCommandID(ActionCode, Value1, Value2));
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(this.mRuleName);
        out.writeSerializable(this.mCriterionCodeType);
        out.writeInt(this.mCriterionCodeLength);
        out.writeString(this.mCriterionSpecific);
        out.writeInt(this.mCriterionPosition);
        out.writeList(this.mActionId);
        out.writeStringList(this.mValue1);
        out.writeStringList(this.mValue2);
        out.writeStringList(this.mAction);
        out.writeInt(this.mActionNumber);
        out.writeInt(this.mMaxActionNumber);
    }

    /**
     * Reads in writeToParcel's order. The Parcel constructor supplies empty lists, so readList
     * appends exactly the written action codes and readStringList leaves each string list holding
     * the written entries.
     */
    public void readFromParcel(Parcel in) {
        this.mRuleName = in.readString();
        this.mCriterionCodeType = (DataFormattingCodeType) in.readSerializable();
        this.mCriterionCodeLength = in.readInt();
        this.mCriterionSpecific = in.readString();
        this.mCriterionPosition = in.readInt();
        in.readList(this.mActionId, DataFormattingAction.class.getClassLoader());
        in.readStringList(this.mValue1);
        in.readStringList(this.mValue2);
        in.readStringList(this.mAction);
        this.mActionNumber = in.readInt();
        this.mMaxActionNumber = in.readInt();
    }

    /**
     * The lists must exist before readFromParcel, which fills them instead of assigning new ones.
     */
    public DataFormattingRuleV2(Parcel in) {
        this.mActionId = new ArrayList();
        this.mValue1 = new ArrayList();
        this.mValue2 = new ArrayList();
        this.mAction = new ArrayList();
        readFromParcel(in);
    }
}
