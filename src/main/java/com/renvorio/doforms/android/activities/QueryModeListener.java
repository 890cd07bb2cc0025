/*
 * Reacts to the query-mode spinner by enabling the memory bank address and length fields of the
 * owning settings screen only when the chosen mode is neither EPC nor FASTTID.
 */
package com.renvorio.doforms.android.activities;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.obrovik.usdk.bean.enums.QueryMemBank;

class QueryModeListener
  implements AdapterView.OnItemSelectedListener
{
  /**
   * The settings activity whose two memory bank fields this listener toggles; it is set once in
   * the constructor.
   */
  UrovoSettingActivity owner;

  public QueryModeListener(UrovoSettingActivity paramUrovoSettingActivity)
  {
    this.owner = paramUrovoSettingActivity;
  }

  public void onItemSelected(AdapterView paramAdapterView, View paramView, int paramInt, long paramId)
  {
    Log.i("SacnView", "onItemSelected spinnerQueryMode position:" + paramInt);
    // The spinner position is used directly as the QueryMemBank ordinal, so the spinner entries
    // must be listed in the enum's order.
    QueryMemBank qm = QueryMemBank.fromOrdinal(paramInt);
    if ((qm == QueryMemBank.EPC) || (qm == QueryMemBank.FASTTID))
    {
      this.owner.memBankAddressView.setEnabled(false);
      this.owner.memBankLengthView.setEnabled(false);
    }
    else
    {
      this.owner.memBankAddressView.setEnabled(true);
      this.owner.memBankLengthView.setEnabled(true);
    }
  }
  public void onNothingSelected(AdapterView<?> paramAdapterView)
  {
  }
}
