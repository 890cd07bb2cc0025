package com.eltalia.barcode;

/**
 * The actions of a barcode data formatting rule, applied in order to the scanned data. The name
 * is what a rule's action text starts with (see DataFormattingRule.ConvertCommandID).
 */
public enum DataFormattingAction {
    None,
    Send,
    Send_All_Data_That_Remains,
    Send_All_Data_That_Remains_And_Skip_Last,
    Send_Data_Up_To_Specific,
    Send_Data_Up_To,
    Send_Data_Next,
    Send_KeyEvent,
    Move_Cursor_To_Start,
    Move_Cursor_To_End,
    Move_Cursor_To_Specific,
    Move_Cursor_To_Next,
    Move_Cursor_To,
    Remove_Data,
    Remove_Char,
    Replace_Data,
    Replace_Char
}
