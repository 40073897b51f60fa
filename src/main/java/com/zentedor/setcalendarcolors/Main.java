/*
 * Shows the device's visible calendars from the calendar content provider and lets the user
 * recolor each one. Calendar rows come from a CursorLoader into a CalendarCursorAdapter, and a
 * click stores the row in a Bundle that the managed color dialogs read before the new color is
 * written back to the provider. Calendars whose account type equals GcalSyncService.TYPE_GCAL get
 * a fixed palette and may start a GcalSyncService job, whose completion broadcast updates the
 * row's sync status. Loader, adapter, receiver and dialog data live in one ActivityData object
 * that is handed across configuration changes. Backup and restore move name, account, type and
 * color to and from an XML file on external storage, on a background task.
 */
package com.zentedor.setcalendarcolors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentedor.setcalendarcolors.backup.CalendarColor;
import com.zentedor.setcalendarcolors.backup.CalendarColors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import yuku.ambilwarna.AmbilWarnaDialog;

public class Main extends Activity implements Loader.OnLoadCompleteListener<Cursor>
{

	/**
	 * Log tag shared by every log call in this activity.
	 */
	private static String TAG            = Main.class.getSimpleName();

	/**
	 * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog refreshes it before every show.
	 */
	final static int      DIALOG_ABOUT   = 0;
	final static int      DIALOG_GCAL_SYNC = 1;
	final static int      DIALOG_CHOOSECOLOR = 2;
	final static int      DIALOG_CHOOSECOLOR_GCAL = 3;
	final static int      DIALOG_WARN_NOCAL = 4;
	/**
	 * Listener id used whenever this activity registers on the calendar CursorLoader.
	 */
	final static int LOADER_CALENDARS = 0;
	/**
	 * Request code for the authentication activity, matched in onActivityResult to report back to
	 * GcalSyncService.
	 */
	final static int      ACT_REQUEST_AUTHENTICATION = 0;

	/**
	 * The one holder of state that must outlive a rotation; the same object is returned by
	 * onRetainNonConfigurationInstance and recovered in onCreate.
	 */
	ActivityData      mData;

	/**
	 * Everything kept across activity recreation: list adapter, loader, sync receiver, the account
	 * awaiting authentication, and the calendar chosen for the open dialog.
	 */
	public static class ActivityData {
		private CalendarCursorAdapter mCalendarsCursorAdapter = null;
		private CursorLoader          mCursorLoader           = null;
		private BroadcastReceiver     mGcalSyncReceiver = null;
		/**
		 * Non-null while an authentication activity is running; onNewIntent drops further requests
		 * until onActivityResult clears it.
		 */
		private String mLastAccountAuth = null;
		/**
		 * Id, color, account, account type and display name of the clicked calendar, read by the
		 * dialogs and by doGcalSync.
		 */
		private Bundle mDialogParam = null;
		
		/**
		 * onCreate passes nulls for a fresh start; the fields are filled lazily later.
		 */
		public ActivityData(CalendarCursorAdapter calendarsCursorAdapter,
							BroadcastReceiver     gcalSyncReceiver,
							Bundle dialogBundle,
							CursorLoader          cursorLoader) {
			mCalendarsCursorAdapter = calendarsCursorAdapter;
			mGcalSyncReceiver = gcalSyncReceiver;
			mDialogParam = dialogBundle;
			mCursorLoader = cursorLoader;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "creating activity");
		setContentView(R.layout.main);
		
		// Null on a fresh start; after a rotation this is the ActivityData of the previous
		// instance.
		mData=(ActivityData)getLastNonConfigurationInstance();
		if (mData==null){
			mData=new ActivityData(null, null, null, null);
		}
		// A retained loader delivers its results to this activity from now on.
		else if (mData.mCursorLoader!=null){
			mData.mCursorLoader.registerListener(LOADER_CALENDARS, this);
		}

		// Before Honeycomb there is no platform action bar, so the layout's own bar is filled in
		// by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			setupActionBarPreHoney(getTitle(), 0);
		
		AdapterView<Adapter> list=(AdapterView<Adapter>)findViewById(R.id.main_lv_cals);
		View empty=findViewById(R.id.main_lyt_loadingInfo);
		// The loading-info view shows in place of the list until it has rows.
		if (list!=null && empty!=null) {
			list.setEmptyView(empty);
		}

		// A null base URI means no calendar provider was found, so no query is made and the
		// warning dialog is shown instead.
		if (CalendarCompatHelper.getCalendarUriBase(this) != null)
		{


			// A retained adapter is reused only if its cursor is still open; otherwise the
			// calendars are queried again and the adapter arrives in onLoadComplete.
			if (mData.mCalendarsCursorAdapter == null || mData.mCalendarsCursorAdapter.getCursor() == null ||
					mData.mCalendarsCursorAdapter.getCursor().isClosed())
			{
				Log.d(TAG, "creating a new CalendarAdapter");
				askCursorReload();
			}
			else
			{
				list.setAdapter(mData.mCalendarsCursorAdapter);
			}
		}
		else
		{
			((TextView)findViewById(R.id.main_tv_loadingInfo)).setText(R.string.no_cals);
			showDialog(DIALOG_WARN_NOCAL);
		}


		// Captures the clicked row into mData.mDialogParam and opens the palette dialog for Google
		// calendars or the free color picker for all others.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					CalendarCursorAdapter adapter=(CalendarCursorAdapter)parent.getAdapter();
					Cursor c=(Cursor)adapter.getItem(position);
					String colorVal= c.getString(adapter.getColorColumn());
					String accountVal= c.getString(adapter.getAccountColumn());
					String accountTypeVal= "";
					if (adapter.getAccountTypeColumn()!=-1) 
					accountTypeVal= c.getString(	adapter.getAccountTypeColumn());
					String displayNameVal= c.getString(adapter.getDisplayNameColumn());
					String idVal= c.getString(adapter.getIdColumn());
					int colorValInt = CalendarCursorAdapter.DEFAULT_CAL_COLOR;
					// The color column is stored as a string; an unparsable or null value falls
					// back to DEFAULT_CAL_COLOR.
					try
					{colorValInt = Integer.parseInt(colorVal);}
					catch (NumberFormatException nfe) 
					{}
					long idValLong = -1;
					try
					{idValLong = Long.parseLong(idVal);}
					catch (NumberFormatException nfe) 
					{
						Log.e(TAG, "A calendar has been found with invalid id", nfe);
					}
					// A row whose id does not parse opens no dialog, so every bundle placed in
					// mDialogParam here carries a real id.
					if (idValLong!=-1) 
					{
						Bundle b = new Bundle();
						b.putLong(CalendarCompatHelper.CALENDAR.ID, idValLong);
						b.putInt(CalendarCompatHelper.CALENDAR.COLOR, colorValInt);
						b.putString(CalendarCompatHelper.CALENDAR.ACCOUNT, accountVal);
						b.putString(CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE, accountTypeVal);
						b.putString(CalendarCompatHelper.CALENDAR.DISPLAY_NAME, displayNameVal);
						// Must be set before showDialog, because onPrepareDialog reads it to fill
						// the dialog.
						mData.mDialogParam=b;

						if (GcalSyncService.TYPE_GCAL.equals(accountTypeVal))
						{
							showDialog(DIALOG_CHOOSECOLOR_GCAL);
						}
						else
						{
							showDialog(DIALOG_CHOOSECOLOR);
						}
					}
				}


			});


		
		// reset poisonous data state (if any)
		new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs on its own thread so that the service's state reset stays off the UI
					// thread.
					GcalSyncService.resetPoisonousStateContextData(Main.this);
				}
			}).start();
	}

	/**
	 * The loader is created once, with this activity as listener, and kept in mData; an activity
	 * recreated after a rotation registers itself on it in onCreate. Later calls only force a new
	 * query on the same loader, and the result arrives in onLoadComplete.
	 */
	private void askCursorReload() {
		Log.d(TAG, "ask for a cursor reload.");
		if( mData.mCursorLoader==null )
		{
			// Only visible calendars are listed.
			String selection = CalendarCompatHelper.CALENDAR.VISIBLE + "=1";
			mData.mCursorLoader = new CursorLoader(Main.this, Uri.parse(CalendarCompatHelper.getCalendarUriBase(Main.this) + "calendars"),
					CalendarCompatHelper.PROJECTION, selection, null, null);
			mData.mCursorLoader.registerListener(LOADER_CALENDARS, this);
			mData.mCursorLoader.startLoading();
		}
		else
		{
			mData.mCursorLoader.forceLoad();

		}    	
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The returned object is what getLastNonConfigurationInstance yields in the next onCreate.
		return mData;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The retained loader must not keep delivering to a destroyed activity; the next instance
		// registers itself again.
		if (mData.mCursorLoader!=null)
		{
			mData.mCursorLoader.unregisterListener(this);
			// Leaving for good releases the loader and its cursor; a rotation keeps them in mData.
			if (isFinishing())
				mData.mCursorLoader.reset();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The receiver exists only once a sync has been started; it is unregistered while paused
		// and registered again on resume.
		if (mData.mGcalSyncReceiver != null)
			unregisterReceiver(mData.mGcalSyncReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mData.mGcalSyncReceiver!=null)
			registerSyncReceiver();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// GcalSyncService asks for user authentication by sending this action with the account
		// name and the Intent to launch.
		if (GcalSyncService.ACTION_AUTHENTICATE.equals(intent.getAction())){

			String accountName = intent.getStringExtra(GcalSyncService.KEY_CALACCOUNT);
			if (accountName==null) {
				Log.e(TAG, "missing accountName parameter");
			}
			else
			{
				// Only one authentication runs at a time; requests arriving while one is pending
				// are ignored.
				if (mData.mLastAccountAuth == null)
				{
					mData.mLastAccountAuth=accountName;
					Intent auth=(Intent)intent.getParcelableExtra(GcalSyncService.KEY_AUTH_INTENT);
					Log.d(TAG, "Authent request from service. launching " +auth.getComponent().getClassName() );
					// FLAG_ACTIVITY_NEW_TASK is cleared because an activity launched in a new task
					// returns RESULT_CANCELED at once to startActivityForResult.
					int flags=auth.getFlags()& (~Intent.FLAG_ACTIVITY_NEW_TASK);
					auth.setFlags(flags);
					startActivityForResult(auth,ACT_REQUEST_AUTHENTICATION);
				}
			}
		}
	}
	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reports the authentication outcome to GcalSyncService for the account saved in
		// onNewIntent, and clears that account so new requests are accepted.
		switch (requestCode)
		{
			case ACT_REQUEST_AUTHENTICATION:
				Intent intent = new Intent(this, GcalSyncService.class);
				intent.setAction(GcalSyncService.ACTION_AUTHENTICATE_DONE);
				String accountName = mData.mLastAccountAuth;
				mData.mLastAccountAuth=null;
				intent.putExtra(GcalSyncService.KEY_CALACCOUNT, accountName );
				// Status 1 means authenticated, 0 means canceled; any other result code sends no
				// status extra.
				if (resultCode == Activity.RESULT_OK) 
				{
					Log.d(TAG,"User is now authentified.");
					intent.putExtra(GcalSyncService.KEY_AUTH_STATUS, 1);
				}
				else if (resultCode == Activity.RESULT_CANCELED) 
				{
					Log.d(TAG,"User canceled authentification.");
					intent.putExtra(GcalSyncService.KEY_AUTH_STATUS, 0);
				}
				startService(intent);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/** Lays out dynamically actionbar elements when running on pre-honeycomb android */
	private void setupActionBarPreHoney(CharSequence title, int bt)
	{
		// Adds a logo button, then either the title or an empty view, either one with width 0 and
		// weight 1 so it takes the remaining width and pushes any later views to the right edge.
		ViewGroup actionBar = getActionBarPreHoney();
		if (actionBar != null)
		{
			LinearLayout.LayoutParams springLayoutParams =
				new LinearLayout.LayoutParams(0,
											  LinearLayout.LayoutParams.MATCH_PARENT);
			springLayoutParams.weight = 1; // spring
			ImageButton logo = new ImageButton(this, null, R.attr.actionbarPreHoneyLogoStyle);
			actionBar.addView(logo);

			if (title != null)
			{ 
				TextView label = new TextView(this, null, R.attr.actionbarPreHoneyTextStyle); 
				label.setLayoutParams(springLayoutParams);
				label.setText(title);
				actionBar.addView(label);
			}
			else
			{
				View spring = new View(this);
				spring.setLayoutParams(springLayoutParams);
				actionBar.addView(spring);
			}
		}
	}

	/** Returns the view containing buttons for pre-honeycomb android actionbar. */
    public ViewGroup getActionBarPreHoney() {
        return (ViewGroup) findViewById(R.id.actionbar_prehoney);
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; anything else goes to the superclass.
		boolean result=true;
		switch (item.getItemId())
		{
			case R.id.backup:
				backup();
				break;
			case R.id.restore:
				restore();
				break;
			case R.id.about:
				showDialog(DIALOG_ABOUT);
				break;
			case R.id.prefs:
				Intent settingsActivity = new Intent(getBaseContext(),
													 Preferences.class);
				startActivity(settingsActivity);
				break;
			default:
				result=super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Called once per dialog id; the framework caches the result, so anything depending on the
	 * clicked calendar is set in onPrepareDialog instead.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
			case DIALOG_ABOUT:
			{
				LayoutInflater inflater = (LayoutInflater)getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
				// The inflater is cloned with the app's dialog theme so the inflated views take
				// that style.
				inflater=inflater.cloneInContext(
					new ContextThemeWrapper(this, R.style.AlertDialog_SetCalendarColors));

				View layoutAbout  = inflater.inflate(R.layout.about_dialog, null);
				TextView aboutMsg = (TextView)layoutAbout.findViewById(R.id.aboutDialog_tv_aboutMsg);
				String appname = getResources().getString(R.string.app_name);
				// The about text takes the application name for all three of its format arguments.
				String msg = getResources().getString(R.string.about_msg, appname, appname, appname);
				aboutMsg.setText(msg);

				// Build the dialog box itself
				builder
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						})
					.setView(layoutAbout);

				dialog = builder.create();
			}
			break;
			case DIALOG_GCAL_SYNC:
			{
				LayoutInflater inflater = (LayoutInflater)getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layoutAskForGcalSync = inflater.inflate(R.layout.gcalsyncconf_dialog, null);
				final CheckBox ck = (CheckBox)layoutAskForGcalSync.findViewById(R.id.gcalSyncConfDialog_cb_save);

				// Build the dialog box itself
				// "Yes" button must be set after creating the AlertDialog instance.
				builder
					.setPositiveButton(android.R.string.yes, null)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Declining with the checkbox ticked turns off both sync and its
								// confirmation, so later Google palette picks change the color
								// without syncing.
								if (ck.isChecked())
								{
									SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext());
									SharedPreferences.Editor ed = prefs.edit();
									ed.putBoolean(Preferences.GCAL_SYNC_CONFIRM, false);
									ed.putBoolean(Preferences.GCAL_SYNC_ENABLE, false);
									ed.commit();
								}
								dialog.cancel();
							}
						})
					.setView(layoutAskForGcalSync);

				dialog = builder.create();
			}
			break;
			case DIALOG_CHOOSECOLOR:
			{
				// With no calendar chosen yet, no dialog is created for this id.
				if (mData != null && mData.mDialogParam !=null){
					int colorValInt = mData.mDialogParam.getInt(CalendarCompatHelper.CALENDAR.COLOR,
						CalendarCursorAdapter.DEFAULT_CAL_COLOR);
					// The color listener is attached in onPrepareDialog, so a null one is passed
					// here.
					dialog = new AmbilWarnaDialog(this, null, colorValInt);
				}
			}
			break;
			case DIALOG_CHOOSECOLOR_GCAL:
			{
				if (mData != null && mData.mDialogParam !=null){
					LayoutInflater inflater = (LayoutInflater)getApplicationContext()
						.getSystemService(LAYOUT_INFLATER_SERVICE);
					inflater=inflater.cloneInContext(
						new ContextThemeWrapper(this, R.style.AlertDialog_SetCalendarColors));

					View layoutGcalPicker = inflater.inflate(R.layout.gcalcolorpicker_dialog, null);
					AdapterView<GcalColorAdapter> gcalColors=
						(AdapterView<GcalColorAdapter>)layoutGcalPicker.findViewById(R.id.gcalColorPickerDialog_gv_colors);
					gcalColors.setAdapter(new GcalColorAdapter(this));
					
					// The only button just cancels; a color is chosen by clicking a grid cell,
					// handled in onPrepareDialog.
					builder.setPositiveButton(android.R.string.cancel,
						new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
						});
					
					builder.setView(layoutGcalPicker);
					
					dialog = builder.create();
				}
			}
			break;
			case DIALOG_WARN_NOCAL:
			{
				LayoutInflater inflater = (LayoutInflater)getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
				inflater=inflater.cloneInContext(
					new ContextThemeWrapper(this, R.style.AlertDialog_SetCalendarColors));

				View layoutNoCal  = inflater.inflate(R.layout.contentprovidernotfound_dialog, null);
				
				// Build the dialog box itself
				builder
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						})
					.setView(layoutNoCal);

				dialog = builder.create();
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id) {
			case DIALOG_GCAL_SYNC:
				{
					// The checkbox is cleared on every show because the dialog instance is reused.
					final CheckBox checkbox=(CheckBox)dialog.findViewById(R.id.gcalSyncConfDialog_cb_save);
					checkbox.setChecked(false);
					AlertDialog alertDialog = (AlertDialog)dialog;
					// Accepting with the checkbox ticked enables sync and drops the confirmation,
					// so later picks sync directly; then the chosen calendar is synced.
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getResources().getString(android.R.string.yes),
						new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									if (checkbox.isChecked())
									{
										SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(getBaseContext());
										SharedPreferences.Editor ed = prefs.edit();
										ed.putBoolean(Preferences.GCAL_SYNC_CONFIRM, false);
										ed.putBoolean(Preferences.GCAL_SYNC_ENABLE, true);
										ed.commit();
									}
									dialog.dismiss();
									doGcalSync(mData.mDialogParam);
								}
							});
				}
				break;
			case DIALOG_CHOOSECOLOR:
				{
					// The reused picker is reset to the current calendar's color each time it
					// opens.
					AmbilWarnaDialog ambilWarnaDialog=(AmbilWarnaDialog)dialog;
					int colorValInt = mData.mDialogParam.getInt(CalendarCompatHelper.CALENDAR.COLOR,
																CalendarCursorAdapter.DEFAULT_CAL_COLOR);
					ambilWarnaDialog.setSrcColor(colorValInt);
					ambilWarnaDialog.setOnAmbilWarnaListener(new AmbilWarnaDialog.OnAmbilWarnaListener()
						{
							@Override
							public void onColorPicked(AmbilWarnaDialog dialog, int color)
							{
								// The picked color goes into the shared bundle, is written to the
								// provider by id, then the list is queried again to show it.
								mData.mDialogParam.putInt(CalendarCompatHelper.CALENDAR.COLOR,color);
								updateCalendarColor(mData.mDialogParam);
								askCursorReload();
							}

							@Override
							public void onCancel(AmbilWarnaDialog dialog)
							{}
						});
				}
				break;
			case DIALOG_CHOOSECOLOR_GCAL:
				{
					TextView tv=(TextView)dialog.findViewById(R.id.gcalColorPickerDialog_tv_gcal);
					String displayName=mData.mDialogParam.getString(CalendarCompatHelper.CALENDAR.DISPLAY_NAME);
					// String.valueOf turns a missing display name into the text "null" rather than
					// failing.
					String label = getResources().getString(R.string.gcal_picker, String.valueOf(displayName));
					tv.setText(label);
					AdapterView<GcalColorAdapter> gcalColors=
						(AdapterView<GcalColorAdapter>)dialog.findViewById(R.id.gcalColorPickerDialog_gv_colors);
					gcalColors.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id)
							{
								// The palette adapter's items are Integer colors.
								int color = (Integer)parent.getAdapter().getItem(position);
								mData.mDialogParam.putInt(CalendarCompatHelper.CALENDAR.COLOR,color);
								updateCalendarColor(mData.mDialogParam);
								askCursorReload();
								dialog.dismiss();
								// try to sync google's calendar data
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
								{
									
									// check setting which could prevent this synchronization from being launched
									SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext());
									// Both preferences default to true, so before any choice is
									// saved every pick shows the sync confirmation dialog.
									boolean allowSync = prefs.getBoolean(Preferences.GCAL_SYNC_ENABLE, true);
									if (allowSync)
									{
										boolean confirmSync =prefs.getBoolean(Preferences.GCAL_SYNC_CONFIRM, true);
										if (confirmSync)
										{
											// ask for synchronization
											showDialog(DIALOG_GCAL_SYNC);
										}
										else
										{
											// user unplugged the "confirm" option : launch directly the synchro
											doGcalSync(mData.mDialogParam);
										}
									}
								}
							}
						});
				}
				break;
		}
	}

	/** triggers a new GCal sync for that calendar id */
	private void doGcalSync(long calId, int color, String displayName, String account) {

		//log the start
		if (mData.mCalendarsCursorAdapter != null)
			mData.mCalendarsCursorAdapter.setSyncStatus(
			String.valueOf(calId), CalendarCursorAdapter.SYNC_ONGOING);

		// launch the service
		Intent intent = new Intent(this, GcalSyncService.class);
		intent.setAction(GcalSyncService.ACTION_NEW_JOB);
		intent.putExtra(GcalSyncService.KEY_CALID, String.valueOf(calId));
		// Only the low 24 bits are kept, dropping alpha: 0xFF3366CC becomes 0x3366CC before
		// formatting with width 6 after a "#".
		String colorHex = "#"+UtilHelper.toHexString(0xFFFFFF & (color),6);
		intent.putExtra(GcalSyncService.KEY_CALCOLOR,  colorHex);
		intent.putExtra(GcalSyncService.KEY_CALACCOUNT, account);
		intent.putExtra(GcalSyncService.KEY_CALDISPLAYNAME, displayName);
		// The receiver is registered before the service starts so the job's completion broadcast
		// can reach the list.
		registerSyncReceiver();
		startService(intent);
	}

	private void doGcalSync(Bundle b) {
		// An id of -1 means the bundle has no calendar; the error is logged with a fresh exception
		// for its stack trace and no sync starts.
		long calId = b.getLong(CalendarCompatHelper.CALENDAR.ID, -1);
		if (calId == -1) 
			Log.e(TAG, "a calId is mandatory", new InvalidParameterException());
		else {
			int color =b.getInt(CalendarCompatHelper.CALENDAR.COLOR, CalendarCursorAdapter.DEFAULT_CAL_COLOR);
			String displayName =b.getString(CalendarCompatHelper.CALENDAR.DISPLAY_NAME);
			String account =b.getString(CalendarCompatHelper.CALENDAR.ACCOUNT);
			doGcalSync(calId, color, displayName, account);
		}
	}

	/**
	 * Runs on an AsyncTask thread: it needs writable external storage, reads every visible
	 * calendar into CalendarColor entries and serializes them with Simple XML to the backup file.
	 * Every outcome is reported by a toast posted through runOnUiThread.
	 */
	private void backup()
	{
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... none)
			{
				String status = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(status))
				{
					String selection = CalendarCompatHelper.CALENDAR.VISIBLE + "=1";
					Cursor cursor = getContentResolver().query(Uri.parse(CalendarCompatHelper.getCalendarUriBase(Main.this) + "calendars"),
															   CalendarCompatHelper.PROJECTION, selection, null, null);

					if (cursor != null)
					{
						int idColumnDisplayName = cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.DISPLAY_NAME);
						int idColumnColor       = cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.COLOR);
						int idColumnAccount		= cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.ACCOUNT);
						int idColumnAccountType     = -1;
						// The account type column is only read above Donut; older builds store an
						// empty type.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) // Theses fields are not supported before this version
							idColumnAccountType		= cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE);
						ArrayList<CalendarColor> listCalendarColors = new ArrayList<CalendarColor>();
						if (cursor.moveToFirst())
						{
							do
							{
								String colorVal= cursor.getString(idColumnColor);
								int colorValInt = CalendarCursorAdapter.DEFAULT_CAL_COLOR;
								try
								{colorValInt = Integer.parseInt(colorVal);}
								catch (NumberFormatException nfe) 
								{}
								String accountTypeVal = "";
								if (idColumnAccountType != -1)
									accountTypeVal= cursor.getString(idColumnAccountType);
								CalendarColor cc = new CalendarColor(
									cursor.getString(idColumnDisplayName),
									cursor.getString(idColumnAccount),
									accountTypeVal,
									colorValInt);
								listCalendarColors.add(cc);
							}
							while (cursor.moveToNext());
						}
						cursor.close();
						CalendarColors cmc = new CalendarColors(listCalendarColors);
						File backupFile = getBackupFileName();
						// mkdirs returns false when the folder already exists, so success is
						// judged by checking that the folder exists afterwards.
						backupFile.getParentFile().mkdirs();
						if (backupFile.getParentFile().exists())
						{
							Serializer serializer = new Persister();
							try {
							    serializer.write(cmc, backupFile);
							}
							catch ( Exception e )
							{
								Log.e(TAG, "Unable to save backup file " + backupFile.getAbsoluteFile(), e);
								runOnUiThread(new Runnable()
										{
											public void run()
											{
									
												 Toast.makeText(
													 Main.this,
													 getResources().getString(R.string.backup_failed),
													 Toast.LENGTH_LONG).show();
											}
										});
								// Returning here keeps the success toast from showing after a
								// failed write.
								return null;
							}

							runOnUiThread(new Runnable()
									{
										public void run()
										{
									
											 Toast.makeText(
												 Main.this,
												 getResources().getString(R.string.backup_done, getBackupFileName().getAbsoluteFile()),
												 Toast.LENGTH_LONG).show();
										}
									});
						}
						else 
						{
							Log.e(TAG, "Backup folder cannot be created " +
								backupFile.getParentFile().getAbsolutePath());
							runOnUiThread(new Runnable()
									{
										public void run()
										{
									
											 Toast.makeText(
												 Main.this,
												 getResources().getString(R.string.backup_failed),
												 Toast.LENGTH_LONG).show();
										}
									});
						}
					}
					else
					{
						runOnUiThread(new Runnable()
								{
									public void run()
									{
								
										 Toast.makeText(
											 Main.this,
											 getResources().getString(R.string.cannot_read_calendars),
											 Toast.LENGTH_LONG).show();
									}
								});
					}
				}
				else
				{
					runOnUiThread(new Runnable()
							{
								public void run()
								{
							
									 Toast.makeText(
										 Main.this,
										 getResources().getString(R.string.no_sdcard),
										 Toast.LENGTH_LONG).show();
								}
							});
				}

				return null;
			}
			
		}.execute();
	}

	/**
	 * Reads the backup on an AsyncTask thread, finds each listed calendar by name, account and
	 * account type, and writes its saved color. Google calendars also get a sync, then the list is
	 * reloaded and the count of updated rows is shown.
	 */
	private void restore()
	{
		new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... arg0)
			{
				String status = Environment.getExternalStorageState();
				// A read-only mount is enough for restoring.
				if ( Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
				{
					File backupFile = getBackupFileName();
					if (backupFile.exists())
					{
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(backupFile);
							Serializer serializer = new Persister();
							CalendarColors src=null;
							try{
								src = serializer.read(CalendarColors.class, fis);
							}
							catch (Exception e)
							{
								// A file that does not parse leaves src null, so nothing is
								// updated beyond this toast.
								Log.e(TAG, "Unable to read backup " + backupFile.getAbsolutePath(), e);
								runOnUiThread(new Runnable()
										{
											public void run()
											{
										
												 Toast.makeText(
													 Main.this,
													 getResources().getString(R.string.restore_not_valid),
													 Toast.LENGTH_LONG).show();
											}
										});
							}
							if (src!=null){
								int nbCalUpdated = 0;
								for(CalendarColor cal:src.getColorCalendars())
								{
									// Entries older than version 1.1 carry no account type; it is
									// looked up from the provider by name and account first.
									if (cal.getVersion()<1.1)
										retreiveAccountType(cal);
									
									// Calendars that no longer exist return -1 and are skipped
									// without notice.
									long calId = getCalendarId(cal.getName(), cal.getAccount(), cal.getAccountType() );
									if (calId!=-1)
									{
										nbCalUpdated+=updateCalendarColor(calId, cal.getColor());
										
										if (GcalSyncService.TYPE_GCAL.equals(cal.getAccountType()))
										{
											// launch gcal synchronization
											runOnUiThread(new Runnable()
												{
													public void run()
													{
														doGcalSync(calId, cal.getColor(), cal.getName(), cal.getAccount());
													}
												});
										}
									}
								}
								askCursorReload();
								
								// The counter is reassigned in the loop, so a final copy is needed
								// for the anonymous Runnable.
								final int nbCalUpdatedFinal=nbCalUpdated;
								runOnUiThread(new Runnable()
										{
											public void run()
											{
												 Toast.makeText(
													 Main.this,
													 getResources().getQuantityString(R.plurals.restore_done, nbCalUpdatedFinal, nbCalUpdatedFinal),
													 Toast.LENGTH_LONG).show();
											}
										});
							}
						} catch (FileNotFoundException e) {
							// A missing file at this point is only logged; no toast is shown.
							Log.e(TAG, "Cannot find file " + backupFile.getAbsolutePath(), e);
						}finally{
							if (fis!=null){
								try {
									// Close failures are ignored; the data has already been read.
									fis.close();
								} catch (IOException e) {
								}
							}
						}
					}
					else
					{
						runOnUiThread(new Runnable()
								{
									public void run()
									{
								
										 Toast.makeText(
											 Main.this,
											 getResources().getString(R.string.restore_nofile),
											 Toast.LENGTH_LONG).show();
									}
								});
					}
					
				}
				else
				{
					runOnUiThread(new Runnable()
							{
								public void run()
								{
							
									 Toast.makeText(
										 Main.this,
										 getResources().getString(R.string.no_sdcard_read),
										 Toast.LENGTH_LONG).show();
								}
							});
				
				}
				return null;
			}
			
		}.execute();
	}

	/** retreive the AccountType for an old CalendarColor entry.
	 * the entry cal is updated if a valid AccountType is found.*/
	private void retreiveAccountType(CalendarColor cal) {
		// Queries visible calendars with the entry's name and account; every row is visited, so
		// the last non-null type wins, e.g. two matches typed A then B leave the entry with B.
		int idColumnAccountType;
		String selection = CalendarCompatHelper.CALENDAR.VISIBLE + "=1 and " + 
			CalendarCompatHelper.CALENDAR.DISPLAY_NAME + "=? and " + 
			CalendarCompatHelper.CALENDAR.ACCOUNT + "=?";
		Cursor cursor = getContentResolver().query(
			Uri.parse(CalendarCompatHelper.getCalendarUriBase(Main.this) + "calendars"),
			new String[] { CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE },
			selection,
			new String[] { cal.getName(), cal.getAccount() },
			null );

		if (cursor!=null){
			idColumnAccountType = cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE);

			if (cursor.moveToFirst())
			{
				do
				{
					String accountTypeVal= cursor.getString(idColumnAccountType);
					if (accountTypeVal != null)
						cal.setAccountType(accountTypeVal);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	private File getBackupFileName()
	{
		// Resolves to <external storage>/.<package name>/backup.xml; the leading dot makes the
		// folder hidden in usual file listings.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/." + getPackageName(), "backup.xml");
	}

	/**
	 * Updates by id when the bundle has one, as every bundle from the list click does; otherwise
	 * matches by display name, account and account type.
	 */
	private int updateCalendarColor(Bundle calData)
	{
		int numUpdated = 0;
		long calId = calData.getLong(CalendarCompatHelper.CALENDAR.ID, -1);
		int color =calData.getInt(CalendarCompatHelper.CALENDAR.COLOR, CalendarCursorAdapter.DEFAULT_CAL_COLOR);
		if (calId != -1)
		{
			numUpdated += updateCalendarColor(calId, color);
		}
		else
		{
			String displayName =calData.getString(CalendarCompatHelper.CALENDAR.DISPLAY_NAME);
			String account =calData.getString(CalendarCompatHelper.CALENDAR.ACCOUNT);
			String accountType =calData.getString(CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE);
			numUpdated += updateCalendarColor(displayName, account, accountType, color);
		}
	
		return numUpdated;

	}

	/** find an unique calendar with supplied properties. return -1 if not find */
	private long getCalendarId(String displayName, String account, String accountType)
	{
		Uri calEntriesUri = Uri.parse(CalendarCompatHelper.getCalendarUriBase(this) + "calendars");
		String selection = CalendarCompatHelper.CALENDAR.VISIBLE + "=1 and " + 
			CalendarCompatHelper.CALENDAR.DISPLAY_NAME + "=? and " + 
			CalendarCompatHelper.CALENDAR.ACCOUNT + "=?";
		String[] selectionArgs;
		// The account type filter is applied only when a type is known and the platform is above
		// Donut; otherwise name and account alone decide.
		if (accountType != null &&  Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
		{
			// AccountType is only supported from SDK version >4  => if SDK<=4, ignore this data
			selection +=" AND " + CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE + "=?";
			selectionArgs = new String[] { displayName, account, accountType };
		}
		else
		{
			selectionArgs = new String[] { displayName, account };
		}
		Cursor cursor = getContentResolver().query(
			calEntriesUri,
			new String[] { CalendarCompatHelper.CALENDAR.ID },
			selection,
			selectionArgs,
			null );

		if (cursor!=null)
		{
			int idColumnId = cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.ID);

			if (cursor.moveToFirst())
			{
				long calId = cursor.getLong(idColumnId);
				cursor.close();
				return calId;
			}

			cursor.close();
		}
		return -1;
	}

	/** update the color of the calendar with id calId
	 * @return number of updated entries */
	private int updateCalendarColor(long calId, int color)
	{
		// -1 stands for no calendar and updates nothing, returning 0.
		if (calId != -1)
		{
			ContentValues valuesCal = new ContentValues();
			valuesCal.put(CalendarCompatHelper.CALENDAR.COLOR, color);
			Uri calEntriesUri = Uri.parse(CalendarCompatHelper.getCalendarUriBase(this) + "calendars");
			// Targets the single row, e.g. id 42 gives the calendars URI followed by "/42".
			Uri calUri = ContentUris.withAppendedId(calEntriesUri, calId);
			return getContentResolver().update(calUri, valuesCal, null, null);
		}
		return 0;
	}

	/** try to find unambiguously a calendar, and update the color
	 * @return number of updated entries */
	private int updateCalendarColor(String displayName, String account, String accountType, int color)
	{
		Uri calEntriesUri = Uri.parse(CalendarCompatHelper.getCalendarUriBase(this) + "calendars");
		String selection = CalendarCompatHelper.CALENDAR.VISIBLE + "=1 and " + 
			CalendarCompatHelper.CALENDAR.DISPLAY_NAME + "=? and " + 
			CalendarCompatHelper.CALENDAR.ACCOUNT + "=?";
		String[] selectionArgs;
		if (accountType != null)
		{
			selection +=" AND " + CalendarCompatHelper.CALENDAR.ACCOUNT_TYPE + "=?";
			selectionArgs = new String[] { displayName, account, accountType };

		}
		else
		{
			selectionArgs = new String[] { displayName, account };
		}
		CursorLoader cursorLoader = new CursorLoader(
			this,
			calEntriesUri,
			new String[] { CalendarCompatHelper.CALENDAR.ID },
			selection,
			selectionArgs,
			null);

		
		// The query runs directly on the calling thread; the loader is never started or
		// registered.
		Cursor cursor = cursorLoader.loadInBackground();
		int iNumRowsUpdated = 0;
		if (cursor!=null)
		{
			int idColumnId = cursor.getColumnIndex(CalendarCompatHelper.CALENDAR.ID);
			
			if (cursor.moveToFirst())
			{
				do{
					long idCal=cursor.getLong(idColumnId);
					iNumRowsUpdated += updateCalendarColor(idCal, color);
				}while (cursor.moveToNext());
			}
			else
			{
				Log.w(TAG, "Unable to update calendar color for calendar: " +
					"[" + displayName + "," +
					account + "," +
					accountType + "]: cannot find it");
			}

			cursor.close();
		}
		Log.d(TAG, "Updated " + iNumRowsUpdated + " calendar entries.");
		return iNumRowsUpdated;
	}

	private void registerSyncReceiver()
	{
		// The receiver is created once and kept in mData so it survives rotation and onResume can
		// register it again.
		if (mData.mGcalSyncReceiver == null)
		{
			mData.mGcalSyncReceiver = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						if (GcalSyncService.ACTION_JOB_DONE.equals(intent.getAction()))
						{
							// The context of a receiver registered by an activity is that
							// activity, giving access to its current adapter.
							if (context instanceof Main)
							{
								Main activity = (Main)context;
								if (activity.mData!=null && activity.mData.mCalendarsCursorAdapter != null)
								{
									String calId = intent.getStringExtra(GcalSyncService.KEY_CALID);
									// SYNCSTATUS_OK maps to SYNC_OK; any other value, including a
									// missing extra, maps to SYNC_KO.
									if (intent.getIntExtra(GcalSyncService.KEY_SYNCSTATUS, GcalSyncService.SYNCSTATUS_KO) == GcalSyncService.SYNCSTATUS_OK)
									{
										activity.mData.mCalendarsCursorAdapter.setSyncStatus(calId, CalendarCursorAdapter.SYNC_OK);
									}
									else
									{
										activity.mData.mCalendarsCursorAdapter.setSyncStatus(calId, CalendarCursorAdapter.SYNC_KO);
									}
								}
							}
						}
					}
				};
		}

		IntentFilter filter = new IntentFilter(GcalSyncService.ACTION_JOB_DONE);
		registerReceiver(mData.mGcalSyncReceiver, filter);	

	}

	/**
	 * The first cursor creates the adapter and attaches it to the list; later cursors, such as
	 * after a color change, are swapped into the same adapter.
	 */
	@Override
	public void onLoadComplete(Loader<Cursor> cursorLoader, Cursor cursor)
	{
		if (cursor != null ) 
		{
			if (mData.mCalendarsCursorAdapter == null)
			{
				Log.d(TAG, "creating a new CalendarAdapter");
				// The application context is used so the retained adapter holds no reference to an
				// activity that may be recreated.
				mData.mCalendarsCursorAdapter = new CalendarCursorAdapter(getApplicationContext(), cursor);
				AdapterView<Adapter> list=(AdapterView<Adapter>)findViewById(R.id.main_lv_cals);
				list.setAdapter(mData.mCalendarsCursorAdapter);
			}
			else
			{
				Log.d(TAG, "Setting new Cursor");
				mData.mCalendarsCursorAdapter.swapCursor(cursor);
			}
			mData.mCalendarsCursorAdapter.notifyDataSetChanged();
		}
		else
		{
			((TextView)findViewById(R.id.main_tv_loadingInfo)).setText(R.string.no_cals);
		 	// A null cursor means the provider query failed, so the loading text changes to the
		 	// no-calendar message and a toast is shown.
		 	Toast.makeText(
		 		 this,
		 		 getResources().getString(R.string.cannot_read_calendars),
		 		 Toast.LENGTH_LONG).show();
		}
	}
}
