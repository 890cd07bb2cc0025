/*
 * Shows the projects stored in the local file database as a list, keeps one of them selected, and
 * saves a tapped choice in the "FirstStartPress" preferences. onCreate loads the list once into a
 * ProjectListAdapter. It then picks the selection from saved instance state or, on a fresh start,
 * from the training form's project (first run) or the stored "defaultproject". If that id is not
 * in the list, the first listed project is used. A tap stores the choice and refreshes the hosting
 * NavBarStyleMainActivity's tabs. If the saved account is current and the project has pending
 * forms, the tap also opens StartUpSignUpActivity with request code 1.
 */
package com.renvorio.doforms.android.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.adapters.ProjectListAdapter;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

/** 
 * 설치 후 최초 실행시 로그인 후 프로젝트 또는 사용자가 선택한 프로젝트의 화면을 
 * 보여주는 액티비티 
 * ProjectListActivity 
 */
public class ProjectListActivity extends ListActivity {

	/**
	 * Selected project id; set by onCreate and by item taps, saved under "project" in
	 * onSaveInstanceState and read back from that key in onCreate.
	 */
	public String projectId = "";
	public ProjectListAdapter adapter;
	/**
	 * Created lazily by showToast and reused on later calls, so only one Toast object exists for
	 * this activity.
	 */
	public Toast toast;

	/**
	 * Inflates a fresh toast_view each call, puts the text in it, and shows it centred for the
	 * short duration on the shared Toast.
	 */
	public final void showToast(String text) {

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate( R.layout.toast_view, null);

		TextView toastMsg = (TextView) layout.findViewById(R.id.message);
		toastMsg.setText(text);

		if (toast == null) {
			toast = new Toast(this);
		} 

		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent){

		// Re-applies the system language before any result is handled, including cancelled ones.
		DoFormsBaseActivity.syncLanguageWithSystem(this);

		if (resultCode == RESULT_CANCELED) {
			// request was canceled...don't auto close
			return;
		}

		// Request code 1 is the StartUpSignUpActivity launch made from an item tap; when it
		// returns without cancelling, the hosting tab activity's autoSelectEnabled flag is turned
		// on.
		if (requestCode == 1) {
			if(getParent() instanceof NavBarStyleMainActivity) {    
				NavBarStyleMainActivity curParent = (NavBarStyleMainActivity) getParent();   
				curParent.autoSelectEnabled = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		Log.i("TabletProjectFormChooserList", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DoFormsBaseActivity.syncLanguageWithSystem(ProjectListActivity.this);
		setContentView(R.layout.project_list_no_header);

		ListView lv = (ListView) this.findViewById(android.R.id.list);
		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Adapter items are project id strings; the id is copied into the adapter and the
				// list invalidated so the highlighted row moves to the tapped one.
				projectId = adapter.getItem(position);
				adapter.selectedProjectId = projectId;
				adapter.notifyDataSetInvalidated();
				
				/**
				 * 선택된 프로젝트 아이디를 선호저장소에 저장함
				 */ 				
				String defaultProject = projectId;
				SharedPreferences sharedPref = getSharedPreferences("FirstStartPress", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Clearing firststart on the first tap makes later fresh starts read
				// "defaultproject" instead of looking up the training form's project.
				boolean firstStart = sharedPref.getBoolean("firststart", true);
				if (firstStart) {
					editor.putBoolean("firststart", false);
				}
				editor.putString("defaultproject", defaultProject);
				// the Forms tab lists the project picked here, or every project for 'All projects'
				editor.putString("lastSelectedProject", defaultProject);
				// The id "ALL_PROJECTS" marks the all-projects row; tapping it stores true here,
				// and any other id stores false.
				editor.putBoolean("isSelectedAllProjects", "ALL_PROJECTS".equals(defaultProject));
				editor.commit();
				// the tab screens read it when they start
				if (getParent() instanceof NavBarStyleMainActivity) {
					((NavBarStyleMainActivity) getParent()).refreshAllTabs("Projects");
				}

				// The pending-form check and the sign-up screen apply only when the saved account
				// is the current one.
				if(DemoWelcomeActivity.isSavedAccountCurrent(ProjectListActivity.this))
				{													
					/**
					 * 계정이 스토어에 저장되어 있는 경우 미승인 설문지 존재 여부를 확인하여
					 * 존재하는 경우 설문지 다운로드 승인 화면으로 이동함.
					 */			 
					String projectId = ProjectListActivity.this.projectId; // 선택된 프로젝트아이디
					android.device.StringHelpers.logDebug("hasDownloaded: projectId = ", projectId, "TabletProjectFormChooserList");

					// count stays 0 unless the query succeeds; on an exception the catch returns
					// before any screen is opened.
					int count = 0; 
					FileDbAdapter dbAdapter = null;
					Cursor cursor = null;

					try{
						dbAdapter = new FileDbAdapter(ProjectListActivity.this);
						dbAdapter.openReadOnly();               

						cursor = dbAdapter.fetchPendingFormsByProjectId(projectId);
						startManagingCursor(cursor);
						count = cursor.getCount();
						Log.i("TabletProjectFormChooserList","hasDownloaded: Count = " + count);
						cursor.close();
						stopManagingCursor(cursor);
					} catch(Exception e) {
						Log.e("TabletProjectFormChooserList",e.toString());
						return;

					} finally {
						// The nested finally releases the database adapter even if closing the
						// cursor throws.
						try{
							if(cursor != null && !cursor.isClosed()) cursor.close();
						} finally{
							if (dbAdapter != null) dbAdapter.release();
						}
					}

					// Pending forms lead to the download approval screen, but only if external
					// storage is mounted and has space; otherwise a toast explains why and nothing
					// is started.
					if( count > 0 )
					{   
						// SD card is ready?
						if (!FileUtils.isExternalStorageMounted()) {
							showToast(ProjectListActivity.this.getString(R.string.sd_card_is_not_available));
							return;
						}

						// Enough storage space?
						if (!FileUtils.isSdCardSpaceAvailable()) {
							showToast(ProjectListActivity.this.getString(R.string.sdcard_full, 10));
							return;
						}

						// 선택된 projectID를 StartUpSignUpActivity로 전달함
						Intent i = new Intent(ProjectListActivity.this.getApplicationContext(), StartUpSignUpActivity.class);  
						i.putExtra("selectedProject", ProjectListActivity.this.projectId);

						startActivityForResult(i, 1);
					}
				}
			}
		});

		// 프로젝트 리스트를 로딩함.
		Log.i("TabletProjectFormChooserList","loadProjectList");

		// The project cursor is closed right after the adapter is built, and the database is
		// released in finally whether or not loading succeeded.
		Cursor c = null;
		FileDbAdapter dbAdapter = new FileDbAdapter(ProjectListActivity.this);

		try {
			dbAdapter.openReadOnly(); 
			c = dbAdapter.getAllProjectsByFile(); 
			startManagingCursor(c);
			adapter = new ProjectListAdapter(this, c,DemoWelcomeActivity.isSavedAccountCurrent(ProjectListActivity.this));
			c.close();
			stopManagingCursor(c);

		}catch(Exception e){
			e.printStackTrace();

		}finally{
			try{
				if(c != null && !c.isClosed()) c.close();
			}finally{
				dbAdapter.release();
			}
		}
		
		setListAdapter(adapter);
		
		// Restored state takes priority over preferences, so a rotation or process restore keeps
		// the current selection without repeating the lookups below.
		if (savedInstanceState != null) {
			projectId = savedInstanceState.getString("project");
		} else {
			Log.i("TabletProjectFormChooserList", "getRememberSelection: Start");
			
			// To hold default project id
			String defaultProjectId = "";

			SharedPreferences sharedPref = getSharedPreferences("FirstStartPress", Context.MODE_PRIVATE); 
			boolean firstStart = sharedPref.getBoolean("firststart", true);

			// First run: default to the project_id of the training form files; later runs: the
			// project last tapped, or "" if none was stored.
			if (firstStart) {

				dbAdapter = new FileDbAdapter(this);
				Cursor cursor = null;

				try {
					dbAdapter.openReadOnly(); 
					cursor = dbAdapter.fetchTrainingFormFiles(); //교육용 설문지 정보 획득
					startManagingCursor(cursor);

					if( cursor.getCount() > 0 ){

						// Grab out project_id from training form info
						defaultProjectId = cursor.getString(
								cursor.getColumnIndex("project_id")); 
						cursor.close();
					}else{
						cursor.close();
					}

					stopManagingCursor(cursor);

				} catch(Exception e){
					e.printStackTrace();
				} finally {
					try{ 
						if(cursor != null && !cursor.isClosed()) cursor.close();
					} finally{
						dbAdapter.release();
					}
				}
			} else {
				defaultProjectId = sharedPref.getString("defaultproject", "");
			}

			// 초기 실행시 프로젝트가 교육용(training)에 있는지 여부에 따라서 최초로 보여주는 프로젝트를 결정함.
			projectId = defaultProjectId;
			// 최초 로딩시 준비된 리스트에서 selected project 탐색
			dbAdapter = new FileDbAdapter(this);
			Cursor cursor = null;

			try {
				dbAdapter.openReadOnly(); 
				cursor = dbAdapter.getAllProjectsByFile();
				startManagingCursor(cursor); 
				cursor.moveToFirst();

				// Walks all projects, remembering the first id as a fallback and stopping at the
				// first id equal to projectId.
				String firstProjectId = "";
				boolean projectExists = false;

				// 현재 계정으로 첫번째 프로젝트 목록을 돌면서 ....
				while( !cursor.isAfterLast()) {    

					String mProjectId = cursor.getString( 
							cursor.getColumnIndex("project_id"));

					if(firstProjectId.equals("")) {
						firstProjectId = mProjectId;
					} 

					// On first start with the current saved account, a row whose name equals
					// nav_bar_main_project replaces projectId with its own id, so that row then
					// matches and ends the loop.
					if( DemoWelcomeActivity.isSavedAccountCurrent(ProjectListActivity.this) &&
							sharedPref.getBoolean("firststart", true) &&
							getString(R.string.nav_bar_main_project).equals(cursor.getString(
									cursor.getColumnIndex("project_name")))) {
						projectId = mProjectId;
					}

					if (mProjectId.equals(projectId)) {
						projectExists = true; break;
					}     

					cursor.moveToNext();
				}  

				stopManagingCursor(cursor);

				// Example: ids A, B, C with projectId "X" match nothing, so projectId becomes A;
				// with no rows at all it becomes "".
				if(!projectExists) {
					projectId = firstProjectId;
				}

			} catch(Exception e){
				e.printStackTrace();
			} finally {
				try{
					if(cursor != null && !cursor.isClosed()) cursor.close();
				} finally{
					dbAdapter.release();
				}        
			} 
			Log.i("TabletProjectFormChooserList", "getRememberSelection: END");
		} // savedInstanceState

		// Passes the final selection to the adapter so that row is shown highlighted.
		adapter.selectedProjectId = projectId;

		CustomLayoutUtils.applyWallPaper(this);

	} // onCreate  

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Inside the tab host, Menu opens the host's menu and Back is consumed by returning true
		// so this screen is not closed; Menu still falls through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if(getParent() instanceof NavBarStyleMainActivity) {   
				((NavBarStyleMainActivity)getParent()).openMenu();   
			}   
			break;
		case KeyEvent.KEYCODE_BACK:
			if(getParent() instanceof NavBarStyleMainActivity) {    
				return true;    
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {        
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onResume(){           
		super.onResume();	
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Store the project_id we are currently viewing
		outState.putString("project", projectId);
	} 
} // class
