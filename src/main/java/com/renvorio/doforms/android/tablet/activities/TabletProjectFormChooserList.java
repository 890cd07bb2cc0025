/*
 * Lists the forms stored on the device, grouped by project, and starts form entry when one is
 * tapped. onCreate wires click and scroll handlers, then picks the starting project and form from
 * saved instance state, the "FirstStartPress" preferences or the training form in the forms
 * database, and builds the status title. onResume and onConfigurationChanged then choose, by
 * orientation, screen size, graphics style and the all-projects flag, between
 * loadFormListByProjectId and loadAllFormList. Each of those queries FileDbAdapter, builds a
 * ProjectFormChooserAdapter and installs it in the RecyclerView with a GridLayoutManager. The
 * selection fields and statusText carry state between these steps, and saveLastSelection persists
 * it across launches.
 */
package com.renvorio.doforms.android.tablet.activities;

import paths.StoragePaths;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.DemoWelcomeActivity;
import com.renvorio.doforms.android.activities.DoFormsBaseActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.drawable.CounterButtonShape;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FormListTitleView;
import com.renvorio.doforms.android.views.ListDividerDecoration;

import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

public class TabletProjectFormChooserList extends DoFormsBaseActivity
{
   /**
    * Tag for every log line this activity writes.
    */
   private static final String  NAV_TAG = "TabletProjectFormChooserList";
   
   /**
    * Row list for the "row" appearance; onCreate hides it and attaches click and scroll listeners,
    * while the form list itself is loaded into recyclerView.
    */
   public ListView  listView;
   public GridView  gridView;
   /**
    * Holds the form list built by loadFormListByProjectId or loadAllFormList; its layout manager
    * and adapter are replaced on each load.
    */
   public RecyclerView recyclerView;
   
   /**
    * Project and form whose forms are shown and which is scrolled to; set in onCreate from the
    * bundle, the preferences or the training form, and saved again in onSaveInstanceState.
    */
   public String mDefaultProjectId    = "";
   public String mDefaultFormId       = "";
   
   /**
    * Item count of the last adapter installed by a load method; onResume hides the title view when
    * it is zero.
    */
   public int mNumberOfFormByProject  = 0;
   /**
    * When true the list shows every project with its forms via loadAllFormList instead of one
    * project; read from the "isSelectedAllProjects" preference.
    */
   public boolean selectedAllProjects = false;
   /**
    * Title text last given to setStatusText; the load methods copy it into the adapter as its
    * title, so it must be set before a load to appear there.
    */
   public String statusText;
   public static final int defaultValue = 0;
   
   public TabletProjectFormChooserList( )
   {
   }
   
   
   @Override
   public final void onActivityResult( int requestCode, int resultCode, Intent intent )
   {
      // A cancelled result is dropped here and never reaches the base class handler; any other
      // result code is passed on.
      if ( resultCode == Activity.RESULT_CANCELED )
      {
         return;
      }
      else
      {
         super.onActivityResult( requestCode, resultCode, intent );
      }
   }
   
   
   @Override
   public final void onConfigurationChanged( Configuration newConfig )
   {
      // Rebuilds the list after a configuration change using the same branching as onResume, but
      // without resetting the requested orientation.
      Log.i( NAV_TAG, "onConfigurationChanged" );
      
      super.onConfigurationChanged( newConfig );
      
      // With no visible files in the forms directory there is nothing to list, so only the title
      // view is hidden and no load is attempted.
      final ArrayList< String > forms = FileUtils.listVisibleFilePaths( StoragePaths.formsDir );
      if ( forms == null || forms.size() == 0 )
      {
         FormListTitleView titleView = ( FormListTitleView ) findViewById( R.id.title_view );
         if ( titleView != null )
         {
            titleView.setVisibility( View.GONE );
         }
      }
      else
      {
         FormListTitleView titleView = (FormListTitleView)findViewById( R.id.title_view );
         if ( titleView != null )
         {
            titleView.setVisibility( View.VISIBLE );
            titleView.initViews( this );
         }
         
         // Landscape on a screen under 7 inches hides the title view and lets the adapter draw its
         // own top title unless the graphics style is "Banner"; this branch always loads by
         // project id, ignoring selectedAllProjects.
         if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
         {
            if( AppUtils.getScreenSizeInInch( this ) < 7 )
            {
               titleView.setVisibility( View.GONE );
               
               String graphicsStyle = CustomLayoutUtils.getMainMenuGraphicsStyle( this );
               if ( graphicsStyle != null && graphicsStyle.equals( "Banner" ) )
               {
                  loadFormListByProjectId( mDefaultProjectId, false );
               }
               else
               {
                  loadFormListByProjectId( mDefaultProjectId, true );
               }
            }
            else
            {
               // Hidden first; a successful load makes it visible again, so it stays hidden only
               // when the load fails before that point.
               recyclerView.setVisibility( View.GONE );
               
               if ( selectedAllProjects )
               {
                  loadAllFormList();
               }
               else
               {
                  loadFormListByProjectId( mDefaultProjectId, false );
               }
            }
         }
         else
         {
            recyclerView.setVisibility( View.GONE );
            
            if ( selectedAllProjects )
            {
               loadAllFormList();
            }
            else
            {
               loadFormListByProjectId( mDefaultProjectId, false );
            }
         }
      }
      
      // Banner style always hides the title view, whatever the branches above set, because this
      // check runs last.
      String graphicsStyle = CustomLayoutUtils.getMainMenuGraphicsStyle( this );
      if ( graphicsStyle != null && graphicsStyle.equals( "Banner" ) )
      {
         FormListTitleView titleView = ( FormListTitleView ) findViewById( R.id.title_view );
         if ( titleView != null )
         {
            titleView.setVisibility( View.GONE );
         }
      }
   }
   
   
   /** Called when the activity is first created. */
   @Override
   public final void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      
      // The layout must provide listview, gridview, recycler_view, title_view and the up and down
      // buttons, since each is looked up by id below and used without a null check.
      setContentView( R.layout.form_chooser_list );
      
      listView = (ListView)findViewById( R.id.listview );
      listView.setOnItemClickListener( new AdapterView.OnItemClickListener( )
      {
         @Override
         public void onItemClick( AdapterView< ? >parent, View view, int position, long id )
         {
            // Each item is a cursor row; the column names read here must exist in the cursor that
            // backs the adapter.
            Cursor c = ( Cursor ) parent.getAdapter().getItem( position );

            String formKey = c.getString( c.getColumnIndex( "form_key" ) );

            // Only when hasPaidForm returns false does the tap open anything; otherwise the
            // demo_paid_expired message is shown.
            if ( !AppUtils.hasPaidForm( TabletProjectFormChooserList.this, formKey ) )
            {
               String file = c.getString( c.getColumnIndex( "path" ) );
               
               String projectId     = c.getString( c.getColumnIndex( "project_id"   ) );
               String projectName   = c.getString( c.getColumnIndex( "project_name" ) );
               String formId        = c.getString( c.getColumnIndex( "form_id"      ) );
               String formName      = c.getString( c.getColumnIndex( "form_name"    ) );

               // Saved before dispatching, so the tapped form becomes the restored selection and
               // the first-start flag is cleared even if the entry activity never opens.
               saveLastSelection( TabletProjectFormChooserList.this, projectId, formId );
               
               // In a customer-branded build, a row whose form key equals its form id is a
               // shortcut rather than a form: the saved-forms key opens the saved forms tab and
               // any other such key runs the report.
               if ( AppUtils.isCustomerBrandedApp( TabletProjectFormChooserList.this ) && formKey.equals( formId ) )
               {
                  if ( formKey.equals( getResources().getString( R.string.bayada_saved_forms_key ) ) )
                  {
                     showSavedFormsTab();
                  }
                  else
                  {
                     showReportTab();
                  }
               }
               else
               {
                  // Starts form entry with the action supplied by AppUtils, passing the form file
                  // path and the project and form identity as extras.
                  Intent intent = new Intent( AppUtils.getFormEntryAction( TabletProjectFormChooserList.this ) );
                  intent.putExtra( "formpath",     file        );
                  intent.putExtra( "project_id",   projectId   );
                  intent.putExtra( "project_name", projectName );
                  intent.putExtra( "form_id",      formId      );
                  intent.putExtra( "form_name",    formName    );
                  intent.putExtra( "form_key",     formKey     );
                  
                  startActivity( intent );
               }
            }
            else
            {
               showMessageDialog( TabletProjectFormChooserList.this, getString( R.string.demo_paid_expired ) );
            }
         }
      } );
      
      // Set line divider
      int formListRowColor     = CustomLayoutUtils.getFormListRowColor( this, R.color.form_list_divider_color );
      // Divider color and thickness come from the custom layout settings, falling back to the
      // given resources.
      int formListRowThickness = CustomLayoutUtils.getFormListRowThickness( this, R.integer.form_list_divider_thickness );
      
      listView.setDivider( new ColorDrawable( formListRowColor ) );
      listView.setDividerHeight( formListRowThickness );
      
      //////////////////////////////////////////////////////////////
      // Set up button and down button image
      // Scroll style goes here for List View
      //////////////////////////////////////////////////////////////
      final Button buttonUp   = ( Button ) findViewById( R.id.form_list_up_button   );
      final Button buttonDown = ( Button ) findViewById( R.id.form_list_down_button );
      CounterButtonShape.Style style = CounterButtonShape.Style.FILL;
      // Both buttons get the same filled counter shape and color, differing only in arrow
      // direction.
      buttonUp.  setBackgroundDrawable( new ShapeDrawable( new CounterButtonShape( CounterButtonShape.Style.UP  , style, getResources().getColor( R.color.form_list_up_down_button_color ) ) ) );
      buttonDown.setBackgroundDrawable( new ShapeDrawable( new CounterButtonShape( CounterButtonShape.Style.DOWN, style, getResources().getColor( R.color.form_list_up_down_button_color ) ) ) );
      
      listView.setOnScrollListener( new AbsListView.OnScrollListener( )
      {
         @Override
         public void onScrollStateChanged( AbsListView view, int scrollState )
         {
            
         }

         @Override
         public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
         {
            // The appearance preference is re-read on every scroll callback, so a change in
            // settings takes effect without restarting the activity.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( TabletProjectFormChooserList.this );
            String[] formListAppearanceValues = getResources().getStringArray( R.array.form_list_appearance_values );
            String formListAppearanceValue = sharedPreferences.getString( "formlistappearance", formListAppearanceValues[ 0 ] );
            
            // The up and down buttons are driven from this list only in the second ("row")
            // appearance; the grid listener handles the first.
            if ( formListAppearanceValue.equals( formListAppearanceValues[ 1 ] ) )
            {
               Button buttonUp   = ( Button ) findViewById( R.id.form_list_up_button   );
               Button buttonDown = ( Button ) findViewById( R.id.form_list_down_button );
               
               int firstVisible = TabletProjectFormChooserList.this.listView.getFirstVisiblePosition();
               int lastVisible  = TabletProjectFormChooserList.this.listView.getLastVisiblePosition();
               
               // Negative positions mean no rows are laid out yet, so button visibility is left as
               // it is.
               if ( firstVisible >= 0 && lastVisible >= 0 )
               {
                  if ( firstVisible == 0 )
                  {
                     buttonUp.setVisibility( View.GONE );
                  }
                  else
                  {
                     buttonUp.setVisibility( View.VISIBLE );
                  }
                  
                  // Down is hidden once the last row is on screen; for example with 20 rows and
                  // last visible position 19 it hides, at 15 it shows.
                  if ( lastVisible == listView.getCount() -1 )
                  {
                     buttonDown.setVisibility( View.GONE );
                  }
                  else
                  {
                     buttonDown.setVisibility( View.VISIBLE );
                  }
               }
            }
         }
      } );
      
      //////////////////////////////////////////////////////////////
      // Grid View
      //////////////////////////////////////////////////////////////
      gridView = ( GridView ) findViewById( R.id.gridview );
      
      // The grid is shown and the row list hidden at start; the load methods only toggle
      // recyclerView.
      gridView.setVisibility( View.VISIBLE );
      listView.setVisibility( View.GONE    );

      //////////////////////////////////////////////////////////////
      // Set up on item listener and scrollable properties for
      // Grid View
      //////////////////////////////////////////////////////////////
      
      gridView.setOnItemClickListener( new AdapterView.OnItemClickListener( )
      {
         @Override
         public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
         {
            // Same handling as the row list click listener: paid check, save selection, then
            // either a host tab shortcut or form entry.
            Cursor c = ( Cursor ) parent.getAdapter().getItem( position );

            String formKey = c.getString( c.getColumnIndex( "form_key" ) );
            
            if ( !AppUtils.hasPaidForm( TabletProjectFormChooserList.this, formKey ) )
            { 
               String file          = c.getString( c.getColumnIndex( "path"         ) );
               String projectId     = c.getString( c.getColumnIndex( "project_id"   ) );
               String projectName   = c.getString( c.getColumnIndex( "project_name" ) );
               String formId        = c.getString( c.getColumnIndex( "form_id"      ) );
               String formName      = c.getString( c.getColumnIndex( "form_name"    ) );
               
               saveLastSelection( TabletProjectFormChooserList.this, projectId, formId );
               
               if ( AppUtils.isCustomerBrandedApp( TabletProjectFormChooserList.this ) && formKey.equals( formId ) )
               {
                  if ( formKey.equals( getResources().getString( R.string.bayada_saved_forms_key ) ) )
                  {
                     showSavedFormsTab();
                  }
                  else
                  {
                     showReportTab();
                  }
               }
               else
               {
                  Intent intent = new Intent( AppUtils.getFormEntryAction( TabletProjectFormChooserList.this ) );
                  intent.putExtra( "formpath",     file        );
                  intent.putExtra( "project_id",   projectId   );
                  intent.putExtra( "project_name", projectName );
                  intent.putExtra( "form_id",      formId      );
                  intent.putExtra( "form_name",    formName    );
                  intent.putExtra( "form_key",     formKey     );
                  
                  startActivity( intent );
               }
            }
            else
            {
               showMessageDialog( TabletProjectFormChooserList.this, getString( R.string.demo_paid_expired ) );
            }
         }
      } );

      gridView.setOnScrollListener( new AbsListView.OnScrollListener( )
      {
         @Override
         public void onScrollStateChanged( AbsListView view, int scrollState )
         {
            
         }

         @Override
         public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount )
         {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( TabletProjectFormChooserList.this );
            String[] formListAppearanceValues = getResources().getStringArray( R.array.form_list_appearance_values );
            String formListAppearanceValue = sharedPreferences.getString( "formlistappearance", formListAppearanceValues[ 0 ] );
            
            // The buttons track this grid only in the first ("icons") appearance.
            if ( formListAppearanceValue.equals( formListAppearanceValues[ 0 ] ) )
            {
               Button buttonUp   = ( Button ) findViewById( R.id.form_list_up_button   );
               Button buttonDown = ( Button ) findViewById( R.id.form_list_down_button );
               
               int firstVisible = gridView.getFirstVisiblePosition();
               int lastVisible  = gridView.getLastVisiblePosition ();
               
               // Column count used to turn item positions into row numbers; 0 falls back to 3 so
               // the divisions below never divide by zero.
               int colSize = CustomLayoutUtils.getMinScreenSizeForIcons( TabletProjectFormChooserList.this );
               if ( colSize == 0 )
               {
                  colSize = 3; // Set 3 columns as default
               }
               
               if ( firstVisible >= 0 && lastVisible >= 0 )
               {
                  // Up is hidden while the first row is visible: with 3 columns, first visible
                  // position 2 gives row 0 and hides it, position 3 gives row 1 and shows it.
                  if ( firstVisible/colSize == 0 )
                  {
                     buttonUp.setVisibility( View.GONE );
                  }
                  else
                  {
                     buttonUp.setVisibility( View.VISIBLE );
                  }
                  
                  // Down is hidden when the row just past the last visible item equals the total
                  // row count; with 9 items and 3 columns, last visible 8 gives 9/3 = 3 = 9/3 and
                  // hides it, while last visible 5 gives 2 and shows it.
                  if ( ( lastVisible + 1 )/colSize == gridView.getCount()/colSize )
                  {
                     buttonDown.setVisibility( View.GONE );
                  }
                  else
                  {
                     buttonDown.setVisibility( View.VISIBLE );
                  }
               }
            }
         }
      } );
      
      recyclerView = ( RecyclerView ) findViewById( R.id.recycler_view );
      // A one-column placeholder manager; each load method replaces it with one sized to the
      // chosen appearance.
      GridLayoutManager layoutManager = new GridLayoutManager( this, 1 );
      recyclerView.setLayoutManager( layoutManager );
      recyclerView.setVisibility(View.GONE);
      recyclerView.setHasFixedSize( true );
      
      //////////////////////////////////////////////////////////////
      // At first start, auto select the training form.
      //////////////////////////////////////////////////////////////

      /*!
       * If something called onCreate again, set up all variables
       * as well as views with previous saved information.
       */
      if ( savedInstanceState != null )
      {
         // On recreation the selection and status come from the bundle written by
         // onSaveInstanceState, but the all-projects flag is still read from preferences.
         mDefaultProjectId = savedInstanceState.getString( "project" );
         mDefaultFormId    = savedInstanceState.getString( "form"    );
         
         setStatusText( savedInstanceState.getString( "status" ) );
         selectedAllProjects = getSharedPreferences( "FirstStartPress", Context.MODE_PRIVATE ).getBoolean( "isSelectedAllProjects", false );
      }
      else
      {
         // Restore last selected information from shared preference
         SharedPreferences shrdPrefer = getSharedPreferences( "FirstStartPress", Context.MODE_PRIVATE );
         
         // A configured default project wins over first-start handling: the last saved selection
         // is used, and the configured default only fills in when no project was saved.
         String defaultProject = CustomLayoutUtils.getDefaultProject( this );
         
         if ( defaultProject != null && !defaultProject.equals( "" ) )
         {
            mDefaultProjectId = shrdPrefer.getString( "lastSelectedProject", "" );
            mDefaultFormId    = shrdPrefer.getString( "lastSelectedForm"   , "" );
            
            if ( mDefaultProjectId == null || mDefaultProjectId.equals( "" ) )
            {
               mDefaultProjectId = CustomLayoutUtils.getDefaultProject( this );
            }
         }
         else if ( shrdPrefer.getBoolean( "firststart", true ) )
         {
            Cursor cursor = null;

            FileDbAdapter fda = new FileDbAdapter( this );
            try
            {
               fda.openReadOnly();
               
               cursor = fda.fetchTrainingFormFiles();
               // The cursor is handed to the activity only while it is read, then released; the
               // finally block closes it and the adapter if reading threw.
               startManagingCursor( cursor );
               
               if ( cursor.getCount() > 0 )
               {
                  mDefaultProjectId = cursor.getString( cursor.getColumnIndex( "project_id" ) );
                  mDefaultFormId    = cursor.getString( cursor.getColumnIndex( "form_id"    ) );
                  
                  cursor.close();
               }
               else
               {
                  // No project to select
                  cursor.close();
               }
               
               stopManagingCursor( cursor );
            }
            catch ( Exception ex )
            {
               ex.printStackTrace();
            }
            finally
            {
               if ( cursor != null )
               {
                  if ( !cursor.isClosed() )
                  {
                     cursor.close();
                  }
               }
               
               fda.release();
            }
         }
         else
         {
            // After the first selection, later cold starts resume from the project and form saved
            // by saveLastSelection.
            mDefaultProjectId = shrdPrefer.getString( "lastSelectedProject", "" );
            mDefaultFormId    = shrdPrefer.getString( "lastSelectedForm"   , "" );
         }
         
         // Check if setting of Always Show All Forms is checked or not
         selectedAllProjects = shrdPrefer.getBoolean( "isSelectedAllProjects", false );
         
         // Outside all-projects mode the project list is scanned to confirm the chosen project
         // exists and to find its name for the status title.
         if ( !selectedAllProjects )
         {
            // Find status bar message
            FileDbAdapter fda = new FileDbAdapter( this );
            
            Cursor cursor = null;
            try
            {
               fda.openReadOnly();
               
               cursor = fda.getAllProjectsByFile();
               startManagingCursor( cursor );
               
               cursor.moveToFirst();
               
               // The pair ending in 1 tracks the current row; the pair ending in 2 keeps the first
               // row, used as the fallback project when no row matches.
               String tempProjectId1 = "";
               String tempProjectName1 = "";
               String tempProjectId2 = "";
               String tempProjectName2 = "";
               
               boolean isMatched = false;
               
               String strNavBarMain = getString( R.string.nav_bar_main_project );
               
               while( !cursor.isAfterLast() )
               {
                  tempProjectId1   = cursor.getString( cursor.getColumnIndex( "project_id"   ) );
                  tempProjectName1 = cursor.getString( cursor.getColumnIndex( "project_name" ) );
                  
                  if ( tempProjectId2.equals( "" ) )
                  {
                     tempProjectId2 = tempProjectId1;
                     tempProjectName2 = tempProjectName1;
                  }
                  
                  tempProjectName1 = cursor.getString( cursor.getColumnIndex( "project_name" ) );
                  
                  // While the saved account is current and no form has been picked yet, a project
                  // whose name equals the nav bar main project string replaces the default, so the
                  // loop below then matches it.
                  boolean enabledNavBarProject = DemoWelcomeActivity.isSavedAccountCurrent( this );
                  // HACK
                  if ( enabledNavBarProject && shrdPrefer.getBoolean( "firststart", true ) )
                  {
                     if ( strNavBarMain.equals( tempProjectName1 ) )
                     {
                        mDefaultProjectId = tempProjectId1;
                     }
                  }
                  // HACK
                  
                  if ( tempProjectId1.equals( mDefaultProjectId ) )
                  {
                     isMatched = true;
                     
                     break;
                  }
  
                  cursor.moveToNext();
               }
               
               stopManagingCursor( cursor );
               cursor.close();
               
               String customText = CustomLayoutUtils.getCustomText( this, "mb_selection_text", "" );
               String statusBar = "";
               
               // The format string comes from the project_status resource, or is built as "%s > "
               // plus the custom text; for example custom text "Forms" and project "Sales" give
               // "Sales > Forms".
               if ( customText.equals( "" ) )
               {
                  statusBar = getString( R.string.project_status );
               }
               else
               {
                  statusBar = "%s" + " > " + customText;
               }
               
               // With no match the first project becomes the default; if the cursor was empty both
               // fallbacks are still "" and the default project becomes "".
               if ( !isMatched )
               {
                  mDefaultProjectId = tempProjectId2;
                  
                  //HACK for nav bar
                  if ( DemoWelcomeActivity.isSavedAccountCurrent( this ) && tempProjectName2.equals( strNavBarMain ) )
                  {
                     setStatusText( String.format( statusBar, getString( R.string.nav_bar_all_forms ) ) );
                  }
                  else
                  {
                     setStatusText( String.format( statusBar, tempProjectName2 ) );
                  }
               }
               else
               {
                  //HACK for nav bar
                  if ( DemoWelcomeActivity.isSavedAccountCurrent( this ) && tempProjectName1.equals( strNavBarMain ) )
                  {
                     setStatusText( String.format( statusBar, getString( R.string.nav_bar_all_forms ) ) );
                  }
                  else
                  {
                     setStatusText( String.format( statusBar, tempProjectName1 ) );
                  }
               }
            }
            catch ( Exception ex )
            {
               ex.printStackTrace();
            }
            finally
            {
               if ( cursor != null )
               {
                  if ( !cursor.isClosed() )
                  {
                     cursor.close();
                  }
               }
               
               fda.release();
            }
         }
         else
         {
            // In all-projects mode only the last saved project is restored, and the title is the
            // custom text or select_a_form with no project name.
            mDefaultProjectId = shrdPrefer.getString( "lastSelectedProject", "" );
            String customText = CustomLayoutUtils.getCustomText( this, "mb_selection_text", "" );
            
            if ( customText.equals( "" ) )
            {
               setStatusText( getString( R.string.select_a_form ) );
            }
            else
            {
               setStatusText( customText );
            }
         }
      }
      
      // Set wallpaper
      CustomLayoutUtils.applyWallPaper( this );
      
      // A transparent cache color hint keeps the wallpaper visible behind the lists while they
      // scroll.
      listView.setCacheColorHint(Color.TRANSPARENT);
      gridView.setCacheColorHint(Color.TRANSPARENT);
      //If you want to keep the wallpaper when scrolling,please set the color transparent which are applied to 'cacheColorHint' method. 

      // Resize wallpaper
      final ViewGroup viewGroup = ( ViewGroup ) getWindow().getDecorView();
      // Runs on every global layout pass, so the Fit wallpaper is rescaled whenever the window's
      // visible area is known or changes.
      viewGroup.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener( )
      {
         @Override
         public void onGlobalLayout( )
         {
            final Rect rectgle = new Rect();
            getWindow().getDecorView().getLocalVisibleRect( rectgle );
            
            final Drawable back = getWindow().getDecorView().getBackground();
            // Only a bitmap wallpaper can be rescaled; other backgrounds are left alone.
            if ( back instanceof BitmapDrawable )
            {
               final BitmapDrawable drw = ( BitmapDrawable ) back;
               
               // Scale
               final String scaleType = CustomLayoutUtils.getCustomText( TabletProjectFormChooserList.this, "wallPaperPosition", null );
               CustomLayoutUtils.WallPos wallPos;
               wallPos = CustomLayoutUtils.WallPos.Fill;
               // An empty or absent wallPaperPosition setting means Fill; a non-empty value must
               // match a WallPos constant name exactly or valueOf throws.
               if ( !StringUtils.isNullOrEmpty( scaleType ) )
               {
                  wallPos = CustomLayoutUtils.WallPos.valueOf( scaleType );
               }
               if ( wallPos == CustomLayoutUtils.WallPos.Fit )
               {
                  Log.i( NAV_TAG, "refreshWallPaper , top:" + rectgle.top + ", left:" + rectgle.left + ", right:" + rectgle.right + ", bottom:" + rectgle.bottom );
                  
                  // Target size is the visible window area; for example left 0, right 800, top 0,
                  // bottom 1280 gives 800 by 1280, and a zero dimension before layout skips the
                  // rescale.
                  final float maxW = rectgle.right - rectgle.left;
                  final float maxH = rectgle.bottom - rectgle.top;
                  if ( maxW > 0 && maxH > 0 )
                  {
                     Drawable bg = CustomLayoutUtils.getWallPaperDrawable( TabletProjectFormChooserList.this, R.color.nav_bar_default_background );
                     if ( bg instanceof BitmapDrawable )
                     {
                        Bitmap origBmp = ( ( BitmapDrawable ) bg ).getBitmap();
                        Bitmap resBmp  = ImageUtils.createScaleBitmap( new ImageUtils.BitmapInfo( origBmp ), ( int )maxW, ( int )maxH );
                        // When createScaleBitmap returns the same bitmap nothing changes;
                        // otherwise the current background bitmap and the source bitmap are
                        // recycled and the scaled copy is set centered.
                        if ( origBmp != resBmp )
                        {
                           drw.getBitmap().recycle();
                           origBmp.recycle();
                           
                           float drwH = bg.getIntrinsicHeight(), drwW = bg.getIntrinsicWidth();
                           Log.i( NAV_TAG, "refreshWallPaper , drwH:" + drwH + "-> newH:" + resBmp.getHeight() + ", drwW:" + drwW + "-> newW:" + resBmp.getWidth() );
                           BitmapDrawable resDrw = new BitmapDrawable( getResources(), resBmp );
                           resDrw.setGravity(Gravity.CENTER);
                           getWindow().getDecorView().setBackgroundDrawable( resDrw );
                        }
                     }
                  }
               }
            }
         }
      } );
   }
   
   
   @Override
   public final void onDestroy( )
   {
      Log.d( NAV_TAG, "onDestroy" );
      
      // Releases list and grid adapters before the activity goes away.
      cleanUpCursor();
      
      super.onDestroy();
   }
   

   @Override
   public final boolean onKeyDown( int keyCode, KeyEvent event )
   {
      switch ( keyCode )
      {
         // Menu is forwarded to the host's menu when hosted in NavBarStyleMainActivity, then still
         // passed to the base class.
         case KeyEvent.KEYCODE_MENU:
         {
            if ( getParent() instanceof NavBarStyleMainActivity )
            {
               NavBarStyleMainActivity activity = ( NavBarStyleMainActivity ) getParent();
               activity.showMenu();
            }
            break;
         }
         // Back is consumed and turned into a tab switch in the host; without that host the
         // default back handling runs.
         case KeyEvent.KEYCODE_BACK:
         {
            if ( getParent() instanceof NavBarStyleMainActivity )
            {
               NavBarStyleMainActivity activity = ( NavBarStyleMainActivity ) getParent();
               activity.backToPreviousTab();
               return true;
            }
            break;
         }
      }
      return super.onKeyDown( keyCode, event );
   }


   @Override
   public final void onRestoreInstanceState( Bundle savedInstanceState )
   {
      super.onRestoreInstanceState( savedInstanceState );
   }


   @Override
   public final void onResume( )
   {
      super.onResume();
      
      // Reloads the list each time the activity returns to the foreground, with the same
      // empty-directory check and branching as onConfigurationChanged.
      ArrayList< String > forms = FileUtils.listVisibleFilePaths( StoragePaths.formsDir );
      if ( forms == null || forms.size() == 0 )
      {
         FormListTitleView titleView = ( FormListTitleView ) findViewById( R.id.title_view );
         if ( titleView != null )
         {
            titleView.setVisibility( View.GONE );
         }
      }
      else
      {
         FormListTitleView titleView = (FormListTitleView)findViewById( R.id.title_view );
         if ( titleView != null )
         {
            titleView.setVisibility( View.VISIBLE );
            titleView.initViews( this );
         }
         
         Log.d( NAV_TAG, "mDefaultProjectId = " + mDefaultProjectId );
         
         if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
         {
            if( AppUtils.getScreenSizeInInch( this ) < 7 )
            {
               titleView.setVisibility( View.GONE );
               
               String graphicsStyle = CustomLayoutUtils.getMainMenuGraphicsStyle( this );
               if ( graphicsStyle != null && graphicsStyle.equals( "Banner" ) )
               {
                  loadFormListByProjectId( mDefaultProjectId, false );
               }
               else
               {
                  loadFormListByProjectId( mDefaultProjectId, true );
               }
            }
            else
            {
               recyclerView.setVisibility( View.GONE );
               
               if ( selectedAllProjects )
               {
                  loadAllFormList();
               }
               else
               {
                  loadFormListByProjectId( mDefaultProjectId, false );
               }
            }
         }
         else
         {
            recyclerView.setVisibility( View.GONE );
            
            if ( selectedAllProjects )
            {
               loadAllFormList();
            }
            else
            {
               loadFormListByProjectId( mDefaultProjectId, false );
            }
         }
         
         // An empty project leaves no items in the adapter, so the title view is hidden too.
         if ( mNumberOfFormByProject == 0 )
         {
            FormListTitleView titleView2 = ( FormListTitleView ) findViewById( R.id.title_view );
            if ( titleView2 != null )
            {
               titleView2.setVisibility( View.GONE );
            }
         }
         
         Log.i( NAV_TAG, "onResume isPortraitMode " + AppUtils.isPortraitMode( this ) );
         // Phones in landscape follow the sensor; portrait devices and large screens are locked to
         // portrait, then AppUtils is asked to apply the app's orientation setting.
         if( !( AppUtils.isPortraitMode( this ) || AppUtils.isLargeScreen( this ) ) )
         {
            Log.i( NAV_TAG, "onResume setRequestedOrientation SCREEN_ORIENTATION_SENSOR" );
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
         }
         else
         {
            Log.i( NAV_TAG, "onResume setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT" );
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
         }
         
         AppUtils.refreshAppOrientation( this );
      }
      
      CustomLayoutUtils.getMainMenuGraphicsStyle( this );
   }
   
   
   @Override
   public final void onSaveInstanceState( Bundle outState )
   {
      super.onSaveInstanceState( outState );
      
      //////////////////////////////////////////////////////////////
      // Save current selected information
      //////////////////////////////////////////////////////////////
      outState.putString( "project", mDefaultProjectId );
      // The selection is saved so onCreate can restore it without re-reading preferences after the
      // activity is recreated.
      outState.putString( "form"   , mDefaultFormId    );
      
      FormListTitleView titleView = ( FormListTitleView ) findViewById( R.id.title_view );
      // The visible title text is saved as the status and passed back through setStatusText in
      // onCreate; with no title view an empty string is stored.
      outState.putString( "status", titleView != null ? titleView.getTitle() : "" );
   }
   
   
   /*!
    * Clean up cursor before loading the form list and on destroy
    */
   public final void cleanUpCursor( )
   {
      // Called at the start of each load method and from onDestroy.
      Log.d( NAV_TAG, "cleanUpCursor" );
      
      if ( listView != null && listView.getAdapter() != null )
      {
         ListAdapter adapter = listView.getAdapter();
         com.obvovan.ptouch.sdk.printdemo.SharedHelpers.throwClassCast( adapter );
         throw null;
      }
      
      if ( gridView != null && gridView.getAdapter() != null )
      {
         ListAdapter adapter = gridView.getAdapter();
         com.obvovan.ptouch.sdk.printdemo.SharedHelpers.throwClassCast( adapter );
         throw null;
      }
      
   }
   
   /*!
    * Display form list by using project id
    * 
    * @param projectId - Project id
    */
   public final void loadFormListByProjectId( String projectId, boolean showTopTitle )
   {
      // Builds the list for one project, or for every project when selectedAllProjects is set, and
      // scrolls to the saved selection; showTopTitle tells the adapter whether to draw its own
      // title row.
      Log.d( NAV_TAG, "loadFormListByProjectID: START - projectId = " + projectId + " showTopTitle = " + showTopTitle );
      
      // Old decorations are removed first so repeated loads do not stack a second divider on top
      // of the first.
      while ( recyclerView.getItemDecorationCount() > 0 )
      {
         recyclerView.removeItemDecorationAt( 0 );
      }
      
      cleanUpCursor();
      
      int        layoutId         = R.layout.form_grid_cell;
      boolean    gridMode         = false;
      int        requestColumnNum = 1;
      
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
      String[] formListAppearanceValues = getResources().getStringArray( R.array.form_list_appearance_values );
      String formListAppearanceValue = sharedPreferences.getString( "formlistappearance", formListAppearanceValues[ 0 ] );
      
      Log.d( NAV_TAG, "loadFormListByProjectID: Form List Type - " + formListAppearanceValue );
      
      // The first appearance uses icon cells with a column count from the custom layout, the
      // second a single-column row list with dividers, and any other value a grid cell layout with
      // gridMode set.
      if ( formListAppearanceValue.equals( formListAppearanceValues[ 0 ] ) )
      {
         layoutId = R.layout.form_grid_cell;
         gridMode = false;

         requestColumnNum = CustomLayoutUtils.getMinScreenSizeForIcons( this );
      }
      else if ( formListAppearanceValue.equals( formListAppearanceValues[ 1 ] ) )
      {
         layoutId = R.layout.form_grid_cell_2;
         gridMode = false;

         // Set line divider
         int formListRowColor     = CustomLayoutUtils.getFormListRowColor( this, R.color.form_list_divider_color );
         int formListRowThickness = CustomLayoutUtils.getFormListRowThickness( this, R.integer.form_list_divider_thickness );
         
         recyclerView.addItemDecoration( new ListDividerDecoration( formListRowThickness, formListRowColor ) );
      }
      else
      {
         layoutId = R.layout.form_grid_cell3;
         gridMode = true;
         
         requestColumnNum = CustomLayoutUtils.getMinScreenSizeForIcons( this );
      }
      
      FileDbAdapter fda = new FileDbAdapter( this );
      
      Cursor cursor     = null;
      try
      {
         fda.openReadOnly();
         
         boolean isNormalCell = true;
         // isNormalCell is true only for the all-projects cursor; a single-project cursor comes
         // from fetchProjectsByProjectId.
         if ( selectedAllProjects )
         {
            cursor = fda.getAllProjectsByFile();
         }
         else
         {
            cursor = fda.fetchProjectsByProjectId( projectId );
            isNormalCell = false;
         }

         startManagingCursor( cursor );         
         final ProjectFormChooserAdapter projectFormAdapter = new ProjectFormChooserAdapter( this, cursor, layoutId, showTopTitle, isNormalCell );
         projectFormAdapter.gridMode = gridMode;
         
         stopManagingCursor( cursor );
         
         // Show the status text as title
         projectFormAdapter.title = statusText;  
         
         GridLayoutManager gridLayoutManager = new GridLayoutManager( this, requestColumnNum );
         final int spanCount = requestColumnNum;
         // Header and top-title rows span the full width while each form takes one cell; with 4
         // columns a header uses all 4 spans and forms fill 1 each.
         gridLayoutManager.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup() {
             @Override
             public int getSpanSize(int position) {
                 if(projectFormAdapter.isHeaderAt(position) || projectFormAdapter.isTopTitleAt(position)) {
                     return spanCount;
                 } else {
                     return 1;
                 }
             }
         });
         
         recyclerView.setVisibility( View.VISIBLE );
         recyclerView.setLayoutManager( gridLayoutManager );
         recyclerView.setAdapter( projectFormAdapter );
         recyclerView.setFocusable( true );
         recyclerView.setFocusableInTouchMode( true );
         
         //////////////////////////////////////////////////////////////
         // Whether show forms list or not
         // Check Number of displayed form if it equals to 0
         // then title view will be invisible
         //////////////////////////////////////////////////////////////
         mNumberOfFormByProject = projectFormAdapter.getItemCount();
         Log.d( NAV_TAG, "loadFormListByProjectID: mNumberOfFormByProject = " + mNumberOfFormByProject );
         
         //////////////////////////////////////////////////////////////
         // Automatically scroll to selected item at position.
         //////////////////////////////////////////////////////////////
         SharedPreferences shrdPrefer = getSharedPreferences( "FirstStartPress", Context.MODE_PRIVATE );
         String tempProjectId = shrdPrefer.getString( "lastSelectedProject", "" );
         String tempFormId    = shrdPrefer.getString( "lastSelectedForm", ""    );
         
         Log.d( NAV_TAG, "loadFormListByProjectID: KEY_LAST_SELECTED_PROJECT = " + tempProjectId );
         Log.d( NAV_TAG, "loadFormListByProjectID: KEY_LAST_SELECTED_FORM = "    + tempFormId    );
         
         // The adapter is told the selection only when the saved last selection still equals the
         // current defaults; otherwise findSelectedPosition works from the adapter's own selection
         // fields.
         if ( tempProjectId.equals( mDefaultProjectId )  && tempFormId.equals( mDefaultFormId ) )
         {
            projectFormAdapter.selectedProjectId = mDefaultProjectId;
            projectFormAdapter.selectedFormId    = mDefaultFormId;
         }
         
         int position = projectFormAdapter.findSelectedPosition();
         
         gridLayoutManager.scrollToPosition( position );
      }
      catch( final Exception ex )
      {
         ex.printStackTrace();
      }
      finally
      {
         // The nested finally releases the database even if closing the cursor throws.
         try
         {
            if ( cursor != null )
            {
               if ( !cursor.isClosed() )
               {
                  Log.d( NAV_TAG, "loadFormListByProjectID: Closing Cursor" );
                  cursor.close();
               }
            }
         }
         finally
         {
            Log.d( NAV_TAG, "loadFormListByProjectID: Closing DB" );
            fda.close2();
         }
      }
   }
   
    
   /*!
    * Display all projects with related forms.
    * 
    */
   public final void loadAllFormList( )
   {
      // Builds the list with every project as a full-width header followed by its forms, without
      // the adapter's top title.
      Log.d( NAV_TAG, "loadAllFormList: START" );
      
      while ( recyclerView.getItemDecorationCount() > 0 )
      {
         recyclerView.removeItemDecorationAt( 0 );
      }
      
      cleanUpCursor();
      
      int        layoutId         = R.layout.form_grid_cell;
      boolean    gridMode         = false;
      int        requestColumnNum = 1;
      
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
      String[] formListAppearanceValues = getResources().getStringArray( R.array.form_list_appearance_values );
      String formListAppearanceValue = sharedPreferences.getString( "formlistappearance", formListAppearanceValues[ 0 ] );
      
      Log.d( NAV_TAG, "loadAllFormList: Form List Type - " + formListAppearanceValue );
      
      if ( formListAppearanceValue.equals( formListAppearanceValues[ 0 ] ) )
      {
         layoutId = R.layout.form_grid_cell;
         gridMode = false;
         
         requestColumnNum = CustomLayoutUtils.getMinScreenSizeForIcons( this );
      }
      else if ( formListAppearanceValue.equals( formListAppearanceValues[ 1 ] ) )
      {
         layoutId = R.layout.form_grid_cell_2;
         gridMode = false;

         // Set line divider
         int formListRowColor     = CustomLayoutUtils.getFormListRowColor( this, R.color.form_list_divider_color );
         int formListRowThickness = CustomLayoutUtils.getFormListRowThickness( this, R.integer.form_list_divider_thickness );
         
         recyclerView.addItemDecoration( new ListDividerDecoration( formListRowThickness, formListRowColor ) );
      }
      else
      {
         layoutId = R.layout.form_grid_cell3;
         gridMode = true;

         requestColumnNum = CustomLayoutUtils.getMinScreenSizeForIcons( this );
         
         // Only the grid cell appearance adds 10 pixels of padding on each side, and it is not
         // cleared when a later load picks another appearance.
         recyclerView.setPadding( 10, 10, 10, 10 );
      }
      
      FileDbAdapter fda = new FileDbAdapter( this );
      
      Cursor cursor     = null;
      try
      {
         fda.openReadOnly();

         cursor = fda.getAllProjectsByFile();

         startManagingCursor( cursor );         
         final ProjectFormChooserAdapter projectFormAdapter = new ProjectFormChooserAdapter( this, cursor, layoutId );
         projectFormAdapter.hasTopTitle = false;
         projectFormAdapter.gridMode = gridMode;
         
         // Set header text color, divider color & height
         projectFormAdapter.headerTextColor    = CustomLayoutUtils.getFormListTextColor(TabletProjectFormChooserList.this, R.color.form_list_project_text_color);
         projectFormAdapter.headerDividerColor = CustomLayoutUtils.getFormListDividerColor(TabletProjectFormChooserList.this, R.color.form_list_project_divider_color);
         projectFormAdapter.headerDividerHeight= CustomLayoutUtils.getFormListDividerThickness(TabletProjectFormChooserList.this, R.integer.form_list_project_divider_thickness);
         
         stopManagingCursor( cursor );

         GridLayoutManager gridLayoutManager = new GridLayoutManager( this, requestColumnNum );
         final int spanCount = requestColumnNum;
         gridLayoutManager.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup() {
             @Override
             public int getSpanSize(int position) {
                 // Only project headers span the full row here, because the top title is turned
                 // off above.
                 return projectFormAdapter.isHeaderAt(position) ? spanCount : 1;
             }
         });
         
         recyclerView.setVisibility( View.VISIBLE );
         recyclerView.setLayoutManager( gridLayoutManager );
         recyclerView.setAdapter( projectFormAdapter );
         recyclerView.setFocusable( true );
         recyclerView.setFocusableInTouchMode( true );
         
         //////////////////////////////////////////////////////////////
         // Whether show forms list or not
         // Check Number of displayed form if it equals to 0
         // then title view will be invisible
         //////////////////////////////////////////////////////////////
         mNumberOfFormByProject = projectFormAdapter.getItemCount();
         Log.d( NAV_TAG, "loadAllFormList: mNumberOfFormByProject = " + mNumberOfFormByProject );
         
         //////////////////////////////////////////////////////////////
         // Automatically scroll to selected item at position.
         //////////////////////////////////////////////////////////////
         SharedPreferences shrdPrefer = getSharedPreferences( "FirstStartPress", Context.MODE_PRIVATE );
         String tempProjectId = shrdPrefer.getString( "lastSelectedProject", "" );
         String tempFormId    = shrdPrefer.getString( "lastSelectedForm", ""    );
         
         Log.d( NAV_TAG, "loadAllFormList: KEY_LAST_SELECTED_PROJECT = " + tempProjectId );
         Log.d( NAV_TAG, "loadAllFormList: KEY_LAST_SELECTED_FORM = "    + tempFormId    );
         
         // Same rule as loadFormListByProjectId: the saved selection is highlighted only when it
         // matches the current defaults.
         if ( tempProjectId.equals( mDefaultProjectId )  && tempFormId.equals( mDefaultFormId ) )
         {
            projectFormAdapter.selectedProjectId = mDefaultProjectId;
            projectFormAdapter.selectedFormId    = mDefaultFormId;
         }
         
         int position = projectFormAdapter.findSelectedPosition();
         
         gridLayoutManager.scrollToPosition( position );
      }
      catch( final Exception ex )
      {
         ex.printStackTrace();
      }
      finally
      {
         try
         {
            if ( cursor != null )
            {
               if ( !cursor.isClosed() )
               {
                  Log.d( NAV_TAG, "loadAllFormList: Closing Cursor" );
                  cursor.close();
               }
            }
         }
         finally
         {
            Log.d( NAV_TAG, "loadAllFormList: Closing DB" );
            fda.close2();
         }
      }
      
      Log.d( NAV_TAG, "loadAllFormList: END" );
   }
   
   
   /**
    * Records the tapped project and form and clears the first-start flag, so later cold starts
    * resume from this selection and the first-start training-form and nav bar defaults no longer
    * apply.
    */
   public static void saveLastSelection( TabletProjectFormChooserList context, String projectId, String formId )
   {
      SharedPreferences shrdPref = context.getSharedPreferences( "FirstStartPress", Context.MODE_PRIVATE );
      SharedPreferences.Editor shrdPrefEditor = shrdPref.edit();
      
      if ( shrdPref.getBoolean( "firststart", true ) )
      {
         shrdPrefEditor.putBoolean( "firststart", false );
      }
      shrdPrefEditor.putString( "lastSelectedProject", projectId );
      shrdPrefEditor.putString( "lastSelectedForm"   , formId    );
      // commit writes synchronously, so the values are stored before the form entry activity
      // starts.
      shrdPrefEditor.commit();
   }
   
   
   /**
    * Shows a message with a single Close button that only dismisses the dialog.
    */
   public static void showMessageDialog( TabletProjectFormChooserList parentActivity, String message )
   {
      AlertDialog alertDialog = new AlertDialog.Builder( parentActivity ).create();
      
      // Set negative button
      alertDialog.setButton( parentActivity.getString( R.string.close ), new DialogInterface.OnClickListener( )
      {
         @Override
         public void onClick( DialogInterface dialog, int which )
         {
            dialog.dismiss();
         }
      } );
      
      // Set message
      alertDialog.setMessage( message );
      
      // Show the alert dialog
      alertDialog.show();
   }
   
   
   /**
    * Stores the text for later adapters and updates the title view at once when the layout has
    * one.
    */
   public final void setStatusText(String statusBarMessage)
   {
      this.statusText = statusBarMessage;
      FormListTitleView titleView = ( FormListTitleView ) findViewById( R.id.title_view );
      if(titleView != null)
      {
         titleView.setTitle( this.statusText );
         titleView.initViews(this);
      }
   }
   
   
   /**
    * Runs the host's Pdf report when hosted in NavBarStyleMainActivity; otherwise a tap on the
    * shortcut does nothing.
    */
   public final void showReportTab()
   {
            if(getParent() instanceof NavBarStyleMainActivity)
            {
               NavBarStyleMainActivity activity = ( NavBarStyleMainActivity )getParent();
               Log.i( "NavBarStyleMainActivity", "showBayadaReportTab" );
               Log.i( "NavBarStyleMainActivity", "processReportButton" );
               activity.processReport( "Pdf" );
               Log.i( "NavBarStyleMainActivity", "processReportButton: END" );
            }
   }
   
   
   /**
    * Switches the host to its saved forms view; without a NavBarStyleMainActivity parent nothing
    * happens.
    */
   public final void showSavedFormsTab()
   {
      if(getParent() instanceof NavBarStyleMainActivity)
         {
            NavBarStyleMainActivity activity = ( NavBarStyleMainActivity )getParent();
            Log.i( "NavBarStyleMainActivity", "showBayadaSavedForms" );
            activity.showSavedForms();
         }
   }
}
