/*
 * Holds one data-formatting rule: a name, a match criterion (code type, code length, specific text
 * and position) and an ordered list of up to twenty actions. Each action is kept as an action
 * code, two value strings and a combined command string built from them. The four values sit in
 * four fixed arrays at the same index, and mActionNumber says how many leading slots are live.
 * Every add, update and removal writes that index in all four arrays, so they stay aligned. The
 * rule can be passed through an Android Parcel, written and read back field by field in one fixed
 * order.
 */
package com.eltalia.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvovan.ptouch.sdk.printdemo.SharedHelpers;

public class DataFormattingRule implements Parcelable {
    /**
     * Capacity of each per-action array; the constructors copy it into mMaxActionNumber, which
     * NewAction checks before storing.
     */
    private static int MAX_ACTION_NUMBER = 20;
    public static final Parcelable.Creator<DataFormattingRule> CREATOR = new Parcelable.Creator<DataFormattingRule>() {
        @Override
        public DataFormattingRule createFromParcel(Parcel source) {
            return new DataFormattingRule(source);
        }

        @Override
        public DataFormattingRule[] newArray(int size) {
            return new DataFormattingRule[size];
        }
    };
    /**
     * mActionId, mValue1, mValue2 and mAction work together: slot i of each describes action i,
     * and only slots below mActionNumber are meaningful.
     */
    private DataFormattingAction[] mActionId;
    /**
     * Count of live actions and also the next free slot index; it ranges from zero to
     * mMaxActionNumber.
     */
    private int mActionNumber;
    private String[] mAction;
    private int mCriterionCodeLength;
    private DataFormattingCodeType mCriterionCodeType;
    private int mCriterionPosition;
    private String mCriterionSpecific;
    /**
     * The limit NewAction enforces; it is written to and restored from the parcel, so a restored
     * rule keeps the writer's limit.
     */
    private int mMaxActionNumber;
    private String mRuleName;
    private String[] mValue1;
    private String[] mValue2;

    /**
     * A null name leaves mRuleName at its default null, whereas the no-argument constructor sets
     * an empty string; all other fields start the same way in both constructors.
     */
    public DataFormattingRule(String name) {
        this.mActionId = new DataFormattingAction[MAX_ACTION_NUMBER];
        this.mValue1 = new String[MAX_ACTION_NUMBER];
        this.mValue2 = new String[MAX_ACTION_NUMBER];
        this.mAction = new String[MAX_ACTION_NUMBER];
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

    public DataFormattingRule() {
        this.mActionId = new DataFormattingAction[MAX_ACTION_NUMBER];
        this.mValue1 = new String[MAX_ACTION_NUMBER];
        this.mValue2 = new String[MAX_ACTION_NUMBER];
        this.mAction = new String[MAX_ACTION_NUMBER];
        this.mRuleName = "";
        this.mCriterionCodeType = DataFormattingCodeType.None;
        this.mCriterionCodeLength = 0;
        this.mCriterionSpecific = "";
        this.mCriterionPosition = 0;
        this.mMaxActionNumber = MAX_ACTION_NUMBER;
        this.mActionNumber = 0;
    }

    /**
     * Builds the combined command string stored in mAction. None gives an empty string, and the
     * three whole-data or cursor-end actions give just the action's string form. The listed
     * one-argument actions pass that text, a space and Value1 to the helper. The two replace
     * actions pass it with Value1 and Value2, each after a space, so a replace with values "a" and
     * "b" sends the action text, " ", "a", " ", "b". Any other action gives its string form alone.
     */
    private String ConvertCommandID(DataFormattingAction AID, String Value1, String Value2) {
        String rtn;
        if (AID != DataFormattingAction.None) {
            rtn = AID.toString();
            if (AID == DataFormattingAction.Send_All_Data_That_Remains || AID == DataFormattingAction.Move_Cursor_To_Start || AID == DataFormattingAction.Move_Cursor_To_End) {
                return rtn;
            }
            if (AID == DataFormattingAction.Send_All_Data_That_Remains_And_Skip_Last || AID == DataFormattingAction.Send_Data_Up_To_Specific || AID == DataFormattingAction.Send_Data_Up_To || AID == DataFormattingAction.Send_Data_Next || AID == DataFormattingAction.Move_Cursor_To_Specific || AID == DataFormattingAction.Move_Cursor_To_Next || AID == DataFormattingAction.Move_Cursor_To || AID == DataFormattingAction.Remove_Data || AID == DataFormattingAction.Remove_Char || AID == DataFormattingAction.Send_KeyEvent || AID == DataFormattingAction.Send) {
                // Value2 is not used here, although NewAction and UpdateAction still store it.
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
     * Resets the name and criterion and sets the count to zero without emptying the arrays. Old
     * slots remain until NewAction overwrites them, and the query methods ignore them because they
     * check the count first.
     */
    public void Clear() {
        this.mRuleName = "";
        this.mCriterionCodeType = DataFormattingCodeType.None;
        this.mCriterionCodeLength = 0;
        this.mCriterionSpecific = "";
        this.mCriterionPosition = 0;
        this.mActionNumber = 0;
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
     * Appends an action at index mActionNumber and returns the new count, or -1 when the rule is
     * full. For example, with 19 actions stored the call fills slot 19 and returns 20; the next
     * call returns -1 and stores nothing.
     */
    public int NewAction(DataFormattingAction ActionCode, String Value1, String Value2) {
        if (this.mActionNumber >= this.mMaxActionNumber) {
            return -1;
        }
        this.mActionId[this.mActionNumber] = ActionCode;
        this.mValue1[this.mActionNumber] = Value1;
        this.mValue2[this.mActionNumber] = Value2;
        // The slot index is read before the count is raised, so the combined string lands in the
        // same slot as the code and values written just above.
        String[] strArr = this.mAction;
        int i = this.mActionNumber;
        this.mActionNumber = i + 1;
        strArr[i] = ConvertCommandID(ActionCode, Value1, Value2);
        return this.mActionNumber;
    }

    /**
     * Out-of-range indexes, negative ones included, give None instead of throwing.
     */
    public DataFormattingAction QueryAction(int ActionSeq) {
        if (this.mActionNumber <= ActionSeq || ActionSeq < 0) {
            return DataFormattingAction.None;
        }
        return this.mActionId[ActionSeq];
    }

    public int QueryActionNumber() {
        return this.mActionNumber;
    }

    /**
     * Returns null for an out-of-range index, unlike QueryAction and QueryValue, which return None
     * and an empty string.
     */
    public String QueryCombineAction(int ActionSeq) {
        if (this.mActionNumber <= ActionSeq || ActionSeq < 0) {
            return null;
        }
        return this.mAction[ActionSeq];
    }

    /**
     * ValueNo 0 selects Value1 and 1 selects Value2; any other number, or an index outside zero to
     * count minus one, gives an empty string.
     */
    public String QueryValue(int ActionSeq, int ValueNo) {
        if (this.mActionNumber > ActionSeq && ActionSeq >= 0) {
            if (ValueNo == 0) {
                return this.mValue1[ActionSeq];
            }
            if (ValueNo == 1) {
                return this.mValue2[ActionSeq];
            }
        }
        return "";
    }

    /**
     * Deletes one action and shifts the later ones down a slot in all four arrays, keeping them
     * aligned. For example, with three actions and index 0, slots 1 and 2 move to 0 and 1, the
     * count drops to 2, and slot 2 is reset to None and empty strings.
     */
    public boolean RemoveAction(int NoToBeRemoved) {
        if (this.mActionNumber <= NoToBeRemoved || NoToBeRemoved < 0) {
            return false;
        }
        for (int i = NoToBeRemoved; i < this.mActionNumber - 1; i++) {
            this.mActionId[i] = this.mActionId[i + 1];
            this.mValue1[i] = this.mValue1[i + 1];
            this.mValue2[i] = this.mValue2[i + 1];
            this.mAction[i] = this.mAction[i + 1];
        }
        this.mActionNumber--;
        this.mAction[this.mActionNumber] = "";
        this.mActionId[this.mActionNumber] = DataFormattingAction.None;
        this.mValue1[this.mActionNumber] = "";
        this.mValue2[this.mActionNumber] = "";
        return true;
    }

    /**
     * Stores the criterion values as given, with no checks, and always reports success.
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
     * Replaces an existing action in place and rebuilds its combined string; it cannot add a slot,
     * so an index equal to the count fails.
     */
    public boolean UpdateAction(int ActionSeq, DataFormattingAction ActionCode, String Value1, String Value2) {
        if (this.mActionNumber <= ActionSeq || ActionSeq < 0) {
            return false;
        }
        this.mActionId[ActionSeq] = ActionCode;
        this.mValue1[ActionSeq] = Value1;
        this.mValue2[ActionSeq] = Value2;
        this.mAction[ActionSeq] = ConvertCommandID(ActionCode, Value1, Value2);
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
        out.writeSerializable(this.mActionId);
        out.writeStringArray(this.mValue1);
        out.writeStringArray(this.mValue2);
        out.writeStringArray(this.mAction);
        out.writeInt(this.mActionNumber);
        out.writeInt(this.mMaxActionNumber);
    }

    /**
     * Reads fields back in writeToParcel's order. readStringArray fills the existing arrays and
     * requires their lengths to equal the written ones, so the Parcel constructor allocates them
     * at MAX_ACTION_NUMBER first. mActionId, by contrast, is replaced by the deserialized array.
     */
    public void readFromParcel(Parcel in) {
        this.mRuleName = in.readString();
        this.mCriterionCodeType = (DataFormattingCodeType) in.readSerializable();
        this.mCriterionCodeLength = in.readInt();
        this.mCriterionSpecific = in.readString();
        this.mCriterionPosition = in.readInt();
        this.mActionId = (DataFormattingAction[]) in.readSerializable();
        in.readStringArray(this.mValue1);
        in.readStringArray(this.mValue2);
        in.readStringArray(this.mAction);
        this.mActionNumber = in.readInt();
        this.mMaxActionNumber = in.readInt();
    }

    /**
     * CREATOR calls this constructor; the arrays must exist before readFromParcel fills them.
     */
    public DataFormattingRule(Parcel in) {
        this.mActionId = new DataFormattingAction[MAX_ACTION_NUMBER];
        this.mValue1 = new String[MAX_ACTION_NUMBER];
        this.mValue2 = new String[MAX_ACTION_NUMBER];
        this.mAction = new String[MAX_ACTION_NUMBER];
        readFromParcel(in);
    }
}
