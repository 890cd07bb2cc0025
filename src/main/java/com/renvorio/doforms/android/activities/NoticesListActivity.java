/*
 * Shows the notices returned by getUndismissedNotices as a list with a dismiss button on each,
 * either standalone or as a child of NavBarStyleMainActivity. onCreate copies the cursor rows into
 * Notice objects once, then hands that list and deleteClickListener to a NoticeListAdapter. A
 * dismiss click updates the database first and only then removes the item from the adapter's list.
 * When hosted by NavBarStyleMainActivity, finish and the back key are suppressed so the screen
 * stays inside the host, and emptying the list sends the host to its home page.
 */
package com.renvorio.doforms.android.activities;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.NoticeListAdapter;
import com.renvorio.doforms.android.data.Notice;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import org.raltalor.collect.android.database.FileDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class NoticesListActivity extends ListActivity {
  public Toast noticeToast;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before the layout is set, so the view is built after the language sync.
    DoFormsBaseActivity.syncLanguageWithSystem(this);
    AppUtils.instance.setActivityContentView(this, R.layout.notice_list);
    List<Notice> Notices = null;
    FileDbAdapter adapter = null;
    Cursor cursor = null;
    try {
      adapter = new FileDbAdapter(this);
      // Read-only access is enough here; dismissals go through dismissNotice, which opens its own
      // adapter with open().
      adapter.openReadOnly();
      cursor = adapter.getUndismissedNotices();
      startManagingCursor(cursor);
      Notices = new ArrayList<Notice>();

      // The loop reads from the cursor's current position without moving to the first row, so it
      // depends on the cursor returned by getUndismissedNotices already sitting on its first row;
      // an empty cursor yields an empty list.
      while (!cursor.isAfterLast()) {
        Notice info = new Notice();
        info.id = cursor.getInt(cursor.getColumnIndex("_id"));
        info.key = cursor.getString(cursor.getColumnIndex("noticeKey"));
        info.title = cursor.getString(cursor.getColumnIndex("title"));
        info.body = cursor.getString(cursor.getColumnIndex("body"));
        info.url = cursor.getString(cursor.getColumnIndex("url"));
        info.expired = cursor.getString(cursor.getColumnIndex("expiry_date"));
        info.index = cursor.getInt(cursor.getColumnIndex("dispIndex"));
        // Any value other than 1, including 0 or null, maps to not dismissed.
        if (cursor.getInt(cursor.getColumnIndex("dismissed")) == 1) {
          info.dismissed = true;
        } else {
          info.dismissed = false;
        }
        Notices.add(info);
        cursor.moveToNext();
      }
      // Management stops before the finally block closes the cursor, so the activity no longer
      // holds a cursor that is already closed.
      stopManagingCursor(cursor);
    } finally {
      Log.i("NoticesListActivity", "refreshView finally Notices.size: " + Notices.size());
      // The nested finally releases the adapter even if closing the cursor throws.
      try {
        if (cursor != null && !cursor.isClosed()) {
          cursor.close();
        }
      } finally {
        if (adapter != null) {
          adapter.release();
        }
      }
    }

    // Construct and set the adapter for the new list...
    NoticeListAdapter noticeListAdapter = new NoticeListAdapter(this, R.layout.notice_list_item);
    // The adapter shares this list with deleteClickListener, which removes items from it directly.
    noticeListAdapter.notices = Notices;
    noticeListAdapter.dismissListener = deleteClickListener;
    setListAdapter(noticeListAdapter);
    CustomLayoutUtils.INSTANCE.applyWallPaper(this);
  }

  public final View.OnClickListener deleteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View actionButton) {
      // Expects the dismiss button's tag to hold the Notice it belongs to.
      Notice item = (Notice) actionButton.getTag();
      // The database update comes first; if dismissNotice returns false the list and screen stay
      // unchanged.
      if (dismissNotice(item)) {
        NoticeListAdapter adpt = (NoticeListAdapter) getListAdapter();
        List<Notice> Notices = adpt.notices;
        // contains and remove use Notice equality; if the item is already gone, the refresh is
        // skipped.
        if (Notices != null && Notices.contains(item)) {
          Notices.remove(item);
          adpt.notifyDataSetInvalidated();
        }

        // Only inside the host does an emptied list matter: a centered short toast built from
        // toast_view shows no_notices, then the host switches to its home page. A standalone
        // screen just shows an empty list.
        if ((getParent() instanceof NavBarStyleMainActivity) && (adpt.getCount() <= 0)) {
          String noticemsg = getResources().getString(R.string.no_notices);
          LayoutInflater inflater2 = (LayoutInflater) NoticesListActivity.this
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View layout = inflater2.inflate(R.layout.toast_view, null);

          TextView text = (TextView) layout.findViewById(R.id.message);
          text.setText(noticemsg);

          // Created on first use and reused for later empty-list messages.
          if (noticeToast == null) {
            noticeToast = new Toast(NoticesListActivity.this);
          }
          noticeToast.setView(layout);
          noticeToast.setDuration(Toast.LENGTH_SHORT);
          noticeToast.setGravity(Gravity.CENTER, 0, 0);
          noticeToast.show();
          ((NavBarStyleMainActivity) getParent()).moveToHomePage();
        }
      }
    }
  };

  /**
   * Returns the adapter's dismissNotice result; close2 runs in the finally block even when the
   * dismissal throws, and the exception still propagates to the click listener.
   */
  private boolean dismissNotice(Notice item) {
    boolean result = false;
    FileDbAdapter adapter = null;
    try {
      adapter = new FileDbAdapter(this);
      adapter.open();
      result = adapter.dismissNotice(item.id);
    } finally {
      if (adapter != null) {
        adapter.close2();
      }
    }
    return result;

  }

  @Override
  public final void finish() {
    // Inside the host, finish is a no-op, so any call to finish(), from this code or the
    // framework, leaves this child activity open.
    if (getParent() instanceof NavBarStyleMainActivity) {
      Log.i("NoticesListActivity", "finish not exit due to parent is NavBarStyleMainActivity");
      return;
    }
    super.finish();
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // when hosted in NavBarStyleMainActivity, the back key is consumed and the menu key goes to the host
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      if (getParent() instanceof NavBarStyleMainActivity) {
        // Returning true keeps super.onKeyDown from running its default back handling.
        return true;
      }
      break;
    case KeyEvent.KEYCODE_MENU:
      if (getParent() instanceof NavBarStyleMainActivity) {
        NavBarStyleMainActivity app = (NavBarStyleMainActivity) getParent();
        app.showMenu();
      }
      break;
    }
    return super.onKeyDown(keyCode, event);
  }

}
