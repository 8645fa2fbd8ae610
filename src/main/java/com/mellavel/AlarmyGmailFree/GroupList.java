/*
 * Shows the device's contact groups not marked deleted as a checkable list, plays a group's tone
 * when its row is tapped, and sets or clears one notification tone on all checked rows at once.
 * initGroupList reads the groups into listGroup, sorts them and binds them through AlarmyAdapter.
 * The checked flags on those GroupRowModel objects are the shared state that the menus, the title
 * counter and the worker threads all read. Setting a tone goes menu, ringtone picker,
 * onActivityResult, confirm dialog, then worker thread; clearing goes menu, confirm dialog, then
 * worker thread. Workers move the bar through handler and finish on the UI thread, which dismisses
 * the dialog and redraws the list.
 */
package com.mellavel.AlarmyGmailFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the device's contact groups so one notification tone can be set on, or removed from, every
 * checked group at once. Each tone is stored through DBOpener under the group id with type
 * TYPE_GMAIL_SOUND_FOR_GROUP.
 */
public class GroupList extends ListActivity {
	/**
	 * Kept so the worker threads can post UI work back through runOnUiThread.
	 */
	private Activity activity;

	/**
	 * The launch title plus a space; resetTitle appends the selection count to it, so it has to be
	 * captured before the first resetTitle call.
	 */
	private String appTitle;

	/**
	 * Row the list scrolls to once built; nothing in this class changes it from 0.
	 */
	private int lastPosition = 0;

	/**
	 * Progress bar of whichever confirm dialog was shown last; handler and the workers set and
	 * tick it.
	 */
	private ProgressBar progBar;

	/**
	 * Menu group and item ids. The check submenu entries share group EVENT_CHECK and differ by
	 * item id; the set and clear entries use one number for both group and item, and the menu
	 * handlers switch on the group id.
	 */
	private final int EVENT_CHECK = 10;
	private final int EVENT_CHECK_ALL = 11;
	private final int EVENT_CHECK_NO = 12;
	private final int EVENT_SET_GMAILTONE = 21;
	private final int EVENT_RELEASE_GMAILTONE = 31;
	// Ringtone picker request
	private final int REQUEST_CODE_SET_GMAILTONE = 21;

	/**
	 * Recounted from listGroup each time an options item is selected.
	 */
	private int countCheckedGroup = 0;

    public static final int POS_CONTACT_ID = 0;

	/**
	 * Backing list of the adapter and the record of which rows are checked; worker threads change
	 * it while the confirm dialog blocks input.
	 */
	private ArrayList<GroupRowModel> listGroup;

	/**
	 * audioManager is fetched here, before any row can be tapped, because onListItemClick and
	 * playDefaultNotificationTone read its ringer mode.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		activity = this;
        
		super.onCreate(savedInstanceState);
		
		// For a launch title "Groups", appTitle becomes "Groups " and resetTitle later shows
		// "Groups (" plus the formatted count plus ")".
		appTitle = getTitle().toString() + " ";
		setTitle(appTitle);
		setContentView(R.layout.groupmain);
		// Long-pressing a row opens the context menu, which offers the same set and clear actions
		// as the options menu.
		registerForContextMenu(getListView());
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		initGroupList();

		resetTitle();
		getListView().setSelectionFromTop(lastPosition, 0);
    }

	protected void onPause() {
        Log.i("MELLAVEL", "onPause");
        super.onPause();
    }

    protected void onResume() {
        Log.i("MELLAVEL", "onResume");
        super.onResume();
    }

	/**
	 * Rebuilds listGroup from the contacts provider. The projection order _ID, TITLE, ACCOUNT_NAME
	 * is what the getString(0), getString(1) and getString(2) calls below rely on.
	 */
	private void initGroupList() {
	    Log.i("MELLAVEL", "initContactList");
        
		//	変数宣言
		listGroup = new ArrayList<GroupRowModel>();

        String[] projectionGroup = new String[]{
                ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.ACCOUNT_NAME,
        };
        // The selection is built inline with no arguments, so only groups whose DELETED column is
        // 0 are returned.
        String where = ContactsContract.Groups.DELETED + "=" + 0;
        
        Cursor cursorGroup = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projectionGroup, where, null, null);

		// A null cursor leaves the list empty; the adapter is still set, so the screen shows no
		// rows.
		if (cursorGroup != null) {
            while (cursorGroup.moveToNext()) {
                String account_name;
                
                // A null account name becomes "" so every model holds a non-null account string.
                if (cursorGroup.getString(2) == null) {
                    account_name = "";
                } else {
                    account_name = cursorGroup.getString(2);
                }
                
                listGroup.add(new GroupRowModel(cursorGroup.getString(0), 
                  				                 cursorGroup.getString(1),
                                                 account_name));
            }
			cursorGroup.close();
		}

		// Sorted by GroupRowModel's natural order; every position used later by the adapter, the
		// check listeners and getModel is a position in this sorted list.
		Collections.sort(listGroup);
		setListAdapter(new AlarmyAdapter(this, listGroup));
	}

	/**
	 * Previews the tone a group would get: a path stored for the group id wins, else the basic
	 * tone from preferences. Nothing sounds unless the ringer is in normal mode. The shared player
	 * is reset before each use, so a new tap replaces a tone still playing. Any failure while
	 * loading or starting shows a toast and falls back to the default notification tone.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.i("MELLAVEL", "onListItemClick_END");
        
        String sender = getModel(position).getId();
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The basic tone from preferences is the fallback when the group has no entry in the
        // database.
        String basicRingtonePath = pref.getString(getResources().getString(R.string.config_gmail_set_basic_key), null);
        
        String playRingtonePath = basicRingtonePath;
        // A null or empty id skips the database lookup. If group "5" has a stored path, that URI
        // plays; if not, the basic tone from preferences plays.
        if (sender != null && sender.length() > 0) {
            DBOpener db = new DBOpener(getApplicationContext());
            String ringtonePath = db.getPath(getApplicationContext(), sender, DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP);
            db.closeDB();
            if (ringtonePath != null) {
                playRingtonePath = ringtonePath;
            }
        }

        try {
            if (playRingtonePath != null) {
        		// An empty path is what onActivityResult stores when the picker's silent choice is
        		// taken, so a group set to silence plays nothing.
        		if (!"".equals(playRingtonePath)) {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        player.setDataSource(getApplicationContext(), Uri.parse(playRingtonePath));
                        player.prepare();
                        player.start();
                    }
        		}
            } else {
                if (basicRingtonePath != null) {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        player.reset();
                        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        player.setDataSource(getApplicationContext(), Uri.parse(basicRingtonePath));
                        player.prepare();
                        player.start();
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), 
                           getResources().getString(R.string.msg_cant_find_ringtone), 
                           Toast.LENGTH_LONG).show();
            playDefaultNotificationTone();
        }
	}

	/**
	 * The adapter wraps the same listGroup, so position n here is listGroup.get(n).
	 */
	private GroupRowModel getModel(int position) {
	    Log.i("MELLAVEL", "getModel____");
	    return (((AlarmyAdapter) getListAdapter()).getItem(position));
	}
	
	/**
	 * Binds each GroupRowModel to a grouprow view, reusing recycled views through the GroupWrapper
	 * kept in the view's tag.
	 */
	public class AlarmyAdapter extends ArrayAdapter<GroupRowModel> {
		private Activity context;

		public AlarmyAdapter(Activity context, ArrayList<GroupRowModel> list) {
			// contactrow is only ArrayAdapter's default layout; getView always inflates grouprow
			// itself.
			super(context, R.layout.contactrow, list);
			this.context = context;
			Log.i("MELLAVEL", "GroupyAdapter constructor___");
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.i("MELLAVEL", "getView");
			
            View row = convertView;
			
			GroupRowModel model = getModel(position);
			
			GroupWrapper wrapper;
			if (row == null) {
				row = context.getLayoutInflater().inflate(R.layout.grouprow, null);

				wrapper = new GroupWrapper(row);
				row.setTag(wrapper);
			} else {
				wrapper = (GroupWrapper) row.getTag();
			}

			wrapper.getTitle().setText(model.getTitle());
			wrapper.getAccount().setText(model.getAccount());
			
            // The tone title is read from the database once per model and then cached in it. The
            // set and clear workers write the cache directly, and setGmail(null) makes the next
            // bind read the database again.
            if (model.getGmail() == null) {
                DBOpener db = new DBOpener(getApplicationContext());
                model.setGmail(db.getTitle(getApplicationContext(), model.getId(), DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP));
                db.closeDB();
            }
            wrapper.getGmail().setText(model.getGmail());
				
			// A new listener is attached on each bind because recycled views move between
			// positions; the captured position decides which model flips. It toggles the model
			// rather than reading the box, then refreshes the count in the title.
			wrapper.getCheckBox().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean itemChecked = true;
					if (listGroup.get(position).isChecked()) {
						itemChecked = false;
					} else {
						itemChecked = true;
					}
					
					listGroup.get(position).setChecked(itemChecked);
					
					resetTitle();
				}
			});

            // The box is set from the model on every bind so a recycled view never keeps another
            // row's state; a failed lookup shows it unchecked.
            try {
                wrapper.getCheckBox().setChecked(listGroup.get(position).isChecked());
            } catch (Exception e) {
                wrapper.getCheckBox().setChecked(false);
            }
            // An unfocusable checkbox lets taps on the rest of the row still reach
            // onListItemClick.
            wrapper.getCheckBox().setFocusable(false);
            
            Log.i("MELLAVEL", "getView_END");
			return (row);
		}
	}

    /**
     * Both actions act on the checked rows, not on the row that was long-pressed.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.i("MELLAVEL", "onCreateContextMenu");
		
	    menu.setHeaderTitle(getResources().getString(R.string.menu_select));
        menu.add(EVENT_SET_GMAILTONE, EVENT_SET_GMAILTONE, 0, getResources().getString(R.string.menu_set_ringtone_for_gmail));
		menu.add(EVENT_RELEASE_GMAILTONE, EVENT_RELEASE_GMAILTONE, 0, getResources().getString(R.string.menu_release_ringtone_for_gmail));

		super.onCreateContextMenu(menu, v, menuInfo);
		
		Log.i("MELLAVEL", "onCreateContextMenu_END");
	}

    /**
     * With no checked rows each action only shows a toast. Setting a tone first opens the system
     * notification picker, whose result comes back through onActivityResult.
     */
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getGroupId()) {
			case EVENT_RELEASE_GMAILTONE:
				if (hasSelectedItem()) {
		            createDialog(EVENT_RELEASE_GMAILTONE);
				} else {
				    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
				}
				break;

			case EVENT_SET_GMAILTONE:	
                if (hasSelectedItem()) {
                    Intent iGmail = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    iGmail.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    startActivityForResult(iGmail, REQUEST_CODE_SET_GMAILTONE);
	    		} else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
	    		}
			    break;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Rebuilds the menu from scratch each time it opens, which also restores a check submenu that
	 * onOptionsItemSelected cleared.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("MELLAVEL", "onPrepareOptionsMenu");

		menu.clear();

        SubMenu menuCheck = menu.addSubMenu(EVENT_CHECK, 0, 0, getResources().getString(R.string.menu_check));
        menuCheck.add(EVENT_CHECK, EVENT_CHECK_ALL, 0, getResources().getString(R.string.menu_check_all));
        menuCheck.add(EVENT_CHECK, EVENT_CHECK_NO, 0, getResources().getString(R.string.menu_check_no));
		menu.add(EVENT_SET_GMAILTONE, EVENT_SET_GMAILTONE, 0, getResources().getString(R.string.menu_set_ringtone_for_gmail));
		menu.add(EVENT_RELEASE_GMAILTONE, EVENT_RELEASE_GMAILTONE, 0, getResources().getString(R.string.menu_release_ringtone_for_gmail));
		return (true);
	}

    /**
     * Check-all and check-none change every model and then call notifyDataSetChanged so visible
     * checkboxes redraw from the models.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("MELLAVEL", "onOptionsItemSelected");
        
        countCheckedGroup = 0;
        for (int index = 0; index < listGroup.size(); index++) {
            if (listGroup.get(index).isChecked()) {
                countCheckedGroup++;
            }
        }

        if ((countCheckedGroup > 0) || (item.getGroupId() >= EVENT_CHECK)) {
            switch (item.getGroupId()) {
    			case EVENT_CHECK:
    			    switch (item.getItemId()) {
    				    case EVENT_CHECK_ALL:
    	                    setAllCheckedAndCheckedDisplay(true);
                            ((AlarmyAdapter) getListAdapter()).notifyDataSetChanged();
    					    break;
    					    
    				    case EVENT_CHECK_NO:
    	                    setAllCheckedAndCheckedDisplay(false);
                            ((AlarmyAdapter) getListAdapter()).notifyDataSetChanged();
    					    break;
    				}
    			    break;
    			    
				case EVENT_RELEASE_GMAILTONE:
				    if (hasSelectedItem()) {
		                createDialog(EVENT_RELEASE_GMAILTONE);
				    } else {
				        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
				    }
	    			break;

				case EVENT_SET_GMAILTONE:	
	                if (hasSelectedItem()) {
	                    Intent iGmail = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	                    iGmail.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	                    startActivityForResult(iGmail, REQUEST_CODE_SET_GMAILTONE);
		    		} else {
	                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
		    		}
				    break;
            }
    	} else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();

            // When no row is checked, a submenu item has its entries cleared; onPrepareOptionsMenu
            // adds them back the next time the menu opens.
            if (item.hasSubMenu()) {
                item.getSubMenu().clear();
            }
        }
        
        Log.i("MELLAVEL", "onOptionsItemSelected_END");
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Confirm dialog for setting a tone. It shows the picked title in a disabled field above a
     * progress bar; on confirm a worker thread writes the tone for each checked group. The bar's
     * max is the whole list size because setNotificationTone ticks once per row, checked or not:
     * with 8 groups and 3 checked the bar runs to 8 while 3 rows are written.
     */
    private void createDialog(int eventId, final String title, final String path) {
        Log.i("MELLAVEL", "createDialog");
        
        String dialogTitle = getResources().getString(R.string.menu_set_ringtone_for_gmail);

        final Context mContext =  getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialognormal, (ViewGroup) findViewById(R.id.layoutRootNormal));

        switch (eventId) {
            case EVENT_SET_GMAILTONE:
                dialogTitle = getResources().getString(R.string.menu_set_ringtone_for_gmail);
                break;
        }
        
        AlertDialog dialog = new AlertDialog.Builder(this).setView(layout)
                                                          .setTitle(dialogTitle)
                                                          .create();                                                        

        dialog.show();

        // progBar is a field so handler, which is outside this method, can reach the bar.
        progBar = (ProgressBar) dialog.findViewById(R.id.dialogNormalProgressBar);
        progBar.setVisibility(View.VISIBLE);
        
        TextView dialogLabel = (TextView) dialog.findViewById(R.id.dialogNormalLabel);
        dialogLabel.setVisibility(View.GONE);

        final EditText ringtoneTitle = (EditText) dialog.findViewById(R.id.dialogNormalEditText);
        ringtoneTitle.setVisibility(View.VISIBLE);
        // Disabled, and the worker stores the title parameter, not the field's text.
        ringtoneTitle.setEnabled(false);
        ringtoneTitle.setText(title);
        
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        
        // Cancelling only dismisses; nothing has been written yet.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(mContext, getResources().getString(R.string.msg_canceled), Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });
        
        final int eventFinalId = eventId;
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Database writes run off the main thread. Title, toast, dismiss and list refresh
                // go back through runOnUiThread. The dialog stays until the worker ends, so the
                // rows it changes can't be touched meanwhile.
                dialog.setCancelable(false);
                btnConfirm.setEnabled(false);
                btnCancel.setEnabled(false);
                Thread background = new Thread(new Runnable() {
                    public void run() {
                        // The switch leaves type at TYPE_GMAIL_SOUND_FOR_GROUP for the only event
                        // that reaches this dialog.
                        int type = DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP;
                        progBar.setMax(listGroup.size());
                        progBar.setProgress(0);
                        
                        switch (eventFinalId) {
                            case EVENT_SET_GMAILTONE:
                                type = DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP;
                                break;
                        }
                        // One DBOpener serves the whole batch and is closed before the UI is told
                        // to finish.
                        DBOpener db = new DBOpener(getApplicationContext());
                        setNotificationTone(title, path, type, db);
                        db.closeDB();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                String titleFormat = getResources().getString(R.string.msg_setted);
                                Toast.makeText(getApplicationContext(), String.format(titleFormat, title), Toast.LENGTH_SHORT).show();

                                dialog.dismiss();

                                // UIスレッドでないとできない処理
                                ((AlarmyAdapter) getListAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                });
                background.start();
            }
        });

        Log.i("MELLAVEL", "createDialog_END");
    }
    
    /**
     * Confirm dialog for clearing tones from the checked groups; the title field is hidden because
     * no title is involved. On confirm a worker either removes every group entry in one call or
     * deletes the checked ones one by one.
     */
    private void createDialog(int eventId) {
        Log.i("MELLAVEL", "createDialog");
        
        String dialogTitle = getResources().getString(R.string.menu_release_ringtone_for_gmail);
        final Context mContext =  getApplicationContext();
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialognormal, (ViewGroup) findViewById(R.id.layoutRootNormal));

        switch (eventId) {
            case EVENT_RELEASE_GMAILTONE:
                dialogTitle = getResources().getString(R.string.menu_release_ringtone_for_gmail);
                break;
        }
        
        AlertDialog dialog = new AlertDialog.Builder(this).setView(layout)
                                                          .setTitle(dialogTitle)
                                                          .create();                                                        

        dialog.show();

        progBar = (ProgressBar) dialog.findViewById(R.id.dialogNormalProgressBar);
        progBar.setVisibility(View.VISIBLE);
        
        TextView dialogLabel = (TextView) dialog.findViewById(R.id.dialogNormalLabel);
        dialogLabel.setVisibility(View.GONE);

        EditText ringtoneTitle = (EditText) dialog.findViewById(R.id.dialogNormalEditText);
        ringtoneTitle.setVisibility(View.GONE);
        
        Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(mContext, getResources().getString(R.string.msg_canceled), Toast.LENGTH_SHORT).show();

                dialog.dismiss();
            }
        });
        
        final int eventFinalId = eventId;
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog stays until the worker ends, so the rows it changes can't be touched
                // meanwhile.
                dialog.setCancelable(false);
                btnConfirm.setEnabled(false);
                btnCancel.setEnabled(false);
                Thread background = new Thread(new Runnable() {
                    public void run() {
                        int type = DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP;
                        switch (eventFinalId) {
                            case EVENT_RELEASE_GMAILTONE:
                                type = DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP;
                                break;
                        }

                        // If every row is checked, a single deleteAllAlarmyInfo call replaces
                        // the per-group deletes, so the bar gets max 1 and one tick.
                        int count = getSelectedItemCount();
                        if ((count > 0) && (count == listGroup.size())) {
                            progBar.setMax(1);
                            progBar.setProgress(0);

                            DBOpener db = new DBOpener(getApplicationContext());
                            db.deleteAllAlarmyInfo(DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP);
                            db.closeDB();

                            // The bulk delete leaves the models untouched, so they are cleared by
                            // hand here: checks reset and cached titles dropped so getView reloads
                            // them.
                            releaseAllListcontact();
        					handler.sendMessage(handler.obtainMessage());
                        } else {
                            progBar.setMax(listGroup.size());
                            progBar.setProgress(0);

                            DBOpener db = new DBOpener(getApplicationContext());
                            // Ticks once per row like the set path, matching
                            // setMax(listGroup.size()).
                            releaseNotificationTone(type, db);
                            db.closeDB();
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_released), Toast.LENGTH_SHORT).show();

                                dialog.dismiss();

                                // UIスレッドでないとできない処理
                                ((AlarmyAdapter) getListAdapter()).notifyDataSetChanged();
                            }
                        });
                    }
                });
                background.start();
            }
        });

        Log.i("MELLAVEL", "createDialog_END");
    }

    /**
     * Unchecks every model and drops its cached title. The title counter is refreshed through
     * runOnUiThread because this runs on the worker thread.
     */
    private void releaseAllListcontact() {
        for (int index = 0; index < listGroup.size(); index++) {
            listGroup.get(index).setChecked(false);
            listGroup.get(index).setGmail(null);
        }
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                resetTitle();
            }
        });
    }

    /**
     * Deletes the stored tone for each checked group, drops its cached title and unchecks it.
     * handler gets one message per row whether or not it was checked, so a list of 8 moves the bar
     * 8 steps.
     */
    private void releaseNotificationTone(int type, DBOpener db) {
        for (int index = 0; index < listGroup.size(); index++) {
            if (listGroup.get(index).isChecked()) {
                db.deleteAlarmyInfo(listGroup.get(index).getId(), type);
                if (type == DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP) listGroup.get(index).setGmail(null);
                listGroup.get(index).setChecked(false);
            }
			handler.sendMessage(handler.obtainMessage());
        }
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                resetTitle();
            }
        });
    }

	/**
	 * Stores id, path and title for each checked group and caches the title in the model so its
	 * row shows it without a database read, then unchecks the row. The checks are therefore gone
	 * once the batch ends, and a repeat action needs a new selection. For the silent choice the
	 * path is "" and the title is the silence label.
	 */
	private void setNotificationTone(final String title, final String path, int type, DBOpener db) {
        for (int index = 0; index < listGroup.size(); index++) {
            if (listGroup.get(index).isChecked()) {
                db.insertAlarmyInfo(listGroup.get(index).getId(), path, title, type);
                if (type == DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP) listGroup.get(index).setGmail(title);
                listGroup.get(index).setChecked(false);
            }
			handler.sendMessage(handler.obtainMessage());
        }
        
        activity.runOnUiThread(new Runnable() {
            public void run() {
                resetTitle();
            }
        });
	}

    /**
     * Fallback preview using the system default notification URI, only in normal ringer mode;
     * errors here are ignored, as the caller has already shown the failure toast.
     */
    private void playDefaultNotificationTone() {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				player.setDataSource(getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				player.prepare();
				player.start();
            } catch (Exception e){};
		}
    }
    
    /**
     * Picker results only: a cancelled picker opens no dialog. A picked URI is stored as its
     * string with the ringtone's title, or the unknown-title label when no Ringtone can be made
     * for it. A null URI, which the picker returns for its silent choice, is stored as an empty
     * path titled with the silence label.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
    	        case REQUEST_CODE_SET_GMAILTONE: {
            			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            			if (uri != null) {

            				String ringtonePath = uri.toString();
                            String ringtoneTitle = getResources().getString(R.string.label_unknown_title);
                            if (RingtoneManager.getRingtone(getApplicationContext(), uri) != null) {
                                ringtoneTitle = RingtoneManager.getRingtone(getApplicationContext(), uri).getTitle(getApplicationContext());
    
                			}
                            createDialog(EVENT_SET_GMAILTONE, ringtoneTitle, ringtonePath);
            			} else {
                            createDialog(EVENT_SET_GMAILTONE, getResources().getString(R.string.ringtone_silence), "");
            			}
    	            }
    		        break;
    	            
                default:
    		        break;
    		}
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }

    // UIのタイトルを直す
	private void resetTitle() {
		// Counts checked models and puts the count into the msg_selected format in the title; a
		// null list counts as 0.
		Log.i("MELLAVEL", "resetTitle");
		
		String message = getResources().getString(R.string.msg_selected);
		int selectedCount = 0;
		if (listGroup != null) {
    		for (int index = 0; index < listGroup.size(); index++) {
    			if (listGroup.get(index).isChecked()) {
    				selectedCount++;
    			}
    		}
		}
		setTitle(appTitle 
				+ "(" + String.format(message, selectedCount) + ")");

		Log.i("MELLAVEL", "resetTitle_END");
	}

	//	リストすべての checked状態を check にし、 display checked indicator
	private void setAllCheckedAndCheckedDisplay(boolean check) {
		// Changes only the models and the title; the caller must call notifyDataSetChanged for
		// visible checkboxes to change.
		Log.i("MELLAVEL", "setAllCheckedAndCheckedDisplay");
		
		//	content list をサーチ、 checked状態を check にする
		for (int index = 0; index < listGroup.size(); index++) {
			listGroup.get(index).setChecked(check);
		}
		
		// display checked indicator
		resetTitle();

		Log.i("MELLAVEL", "setAllCheckedAndCheckedDisplay_END");
	}
	
	/**
	 * Stops at the first checked model; an empty list gives false.
	 */
	private boolean hasSelectedItem() {
		for (int indexItem = 0; indexItem < listGroup.size(); indexItem++) {
			if (listGroup.get(indexItem).isChecked()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The release worker compares this to listGroup.size() to choose the bulk delete; an empty
	 * list gives 0, which keeps that path from being taken.
	 */
	private int getSelectedItemCount() {
		int returnValue = 0;
		for (int indexItem = 0; indexItem < listGroup.size(); indexItem++) {
			if (listGroup.get(indexItem).isChecked()) {
			    returnValue++;
			}
		}
		return returnValue;
	}
	
	
	/**
	 * Created with the activity on the UI thread, so the workers' sendMessage calls run
	 * incrementProgressBy on that thread, ticking whichever bar progBar points at.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progBar.incrementProgressBy(1);
		}
	};
	
	/**
	 * One player shared by every preview; reset before each setDataSource lets it be reloaded, and
	 * onDestroy releases it.
	 */
	private MediaPlayer player = new MediaPlayer();
    /**
     * Set in onCreate; previews check its ringer mode so nothing sounds in silent or vibrate mode.
     */
    private AudioManager audioManager = null;
	protected void onDestroy() {
        if (player != null) player.release();
        
		super.onDestroy();
	}

}
