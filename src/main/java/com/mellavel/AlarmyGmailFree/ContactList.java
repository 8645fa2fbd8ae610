/*
 * Lists the device's contacts with check boxes and lets the user assign or remove a Gmail
 * notification tone for every checked contact, storing each choice through DBOpener. Contacts can
 * be narrowed by a name keyword or by contact group. listContact always holds the full loaded set
 * and listContactSearchMode the filtered subset, and checks are mirrored between the two by
 * contact id. Setting a tone goes through the system ringtone picker, onActivityResult and a
 * progress dialog whose worker thread writes the rows. Tapping a contact plays the tone that mail
 * from one of its addresses would get.
 */
package com.mellavel.AlarmyGmailFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactList extends ListActivity {
	
	public static final int POS_CONTACT_ID = 0;
	private Activity activity;
	
	private String appTitle;
	
	/**
	 * Filled in parallel in onCreate, so index i of listGroupIds and index i of listGroupNames
	 * describe the same group; both are read again whenever listGroupInfo is rebuilt.
	 */
	private ArrayList<String> listGroupIds;		// ArrayList containing ids of groups.
	private ArrayList<String> listGroupNames;	// Name of groups.
	/**
	 * Each id here becomes a GROUP_ROW_ID exclusion in the query built by
	 * setListContactInfoByGroups; an empty list adds no exclusion.
	 */
	private ArrayList<String> listMyContactsIds; // My contacts ids
	/**
	 * Saved from the first visible row in onPause and handed to setSelectionFromTop at the end of
	 * onCreate.
	 */
	private int lastPosition=0;			

	/**
	 * These values serve both as menu group ids and as item ids; the menu handlers switch on the
	 * group id, and the check-all and check-none items share group EVENT_CHECK and are told apart
	 * by item id.
	 */
	private final int EVENT_CHECK 		= 10; 
	private final int EVENT_CHECK_ALL 	= 11; 
	private final int EVENT_CHECK_NO 	= 12; 

	private final int EVENT_SET_GMAILTONE = 21;
	
	private final int EVENT_RELEASE_GMAILTONE 	= 31;
	
	// Ringtone picker request
	private final int REQUEST_CODE_SET_GMAILTONE		= 21;

	/**
	 * Keys into mapTypeLabelsSearch, and also the mode argument of displayList. The option dialog
	 * turns an item index into a key with Integer.toString, so typesSearch must list "0", "1" in
	 * the same order as labelsSearch.
	 */
	private final String SEARCH_OPTION_NAME = "0";
	private final String SEARCH_OPTION_GROUP = "1";
	
	/**
	 * Recomputed from listContact at the start of every onOptionsItemSelected call.
	 */
	private int countCheckedContact = 0;	// Count of Contacts checked. 

	boolean isShowedSearchTextBar = false;
	private AudioManager audioManager = null;

	
	private Button selectOption;
	/**
	 * Set to the all-contacts sentinel in onCreate and used as the first group to load.
	 */
	private String iGroupId;			// The selected group id (the contacts to display in the contact list)
	/**
	 * Sorted group names with their numeric ids; rebuilt on each group-button click and each
	 * options-menu preparation.
	 */
	private ArrayList<GroupInfo> listGroupInfo;

	private Button selectGroup;
	private LinearLayout searchField;
	private EditText searchEditText;
	private String searchKeyword;
	
	/**
	 * In name search the filtered list holds the same row objects as listContact. After a group
	 * filter it holds new objects loaded for that group, which is why checks are copied across by
	 * id.
	 */
	private ArrayList<ContactRowModel> listContact;
	private ArrayList<ContactRowModel> listContactSearchMode;
	/**
	 * Maps a search-option key to its on-screen label; the selected option is later recognised by
	 * comparing the button text with these labels.
	 */
	private Map<String, String> mapTypeLabelsSearch;
	
	/**
	 * Points at the progress bar of the most recently opened dialog; worker threads post messages
	 * to handler, which advances this bar by one on the main thread for each message.
	 */
	private ProgressBar progBar;
	private Handler handler	= new Handler() {
		public void handleMessage(Message msg) {
			progBar.incrementProgressBy(1);
		}
	};
	
	/**
	 * Sentinel values passed where initContactList expects a numeric group id, to select the
	 * all-contacts and no-group loads.
	 */
	private String GROUP_NAME_ALL_ID = "All Contacts";
	private String GROUP_NAME_NO_ID = "Unspecified Contacts";
	
	public ContactList() {
	}
	
	/**
	 * Reads the groups, wires the search option button, group button and keyword field, then loads
	 * every contact in name-search mode with an empty keyword, so the whole list is shown.
	 */
	protected void onCreate( Bundle savedInstanceState ) {
		
		activity=this;
		
		super.onCreate(savedInstanceState);
	    listGroupInfo = new ArrayList<GroupInfo>();
	    
	    Log.i( "MELLAVEL",  "onCreate");
	    
	    Log.i( "MELLAVEL",  "iGroupId ---------------- : "+iGroupId);
	    
	    // The trailing space separates the title from the selection count that resetTitle appends.
	    appTitle = getTitle().toString()+" ";
	    setTitle( appTitle );
	    
	    mapTypeLabelsSearch = new HashMap<String, String>();
		String[] typesSearch = getResources().getStringArray(R.array.typesSearch);
		String[] labelsSearch = getResources().getStringArray(R.array.labelsSearch);
		// The loop runs over typesSearch, so labelsSearch needs at least as many entries.
		for( int i=0; i<typesSearch.length; i++ ) {
			mapTypeLabelsSearch.put( typesSearch[i], labelsSearch[i] );
		}
		
	    setContentView( R.layout.contactrowmain );
	    // Long-pressing a row opens the menu built in onCreateContextMenu.
	    registerForContextMenu(getListView());
	    
	    iGroupId = GROUP_NAME_ALL_ID; 
	    listGroupIds = new ArrayList<String>();
	    listGroupNames = new ArrayList<String>();
	    listMyContactsIds = new ArrayList<String>();
	    
	    
	    // Extract all the group ids and group names.
	    String where = ContactsContract.Groups.DELETED + "=0";
	    
	    Log.i( "MELLAVEL",  "getCountContactByGroup_end");
		// Only groups not marked deleted are read; the id and title of each row go into the two
		// parallel lists.
		Cursor cursorGroup = getContentResolver().query( ContactsContract.Groups.CONTENT_URI, 
				null, 
				where, 
				null, 
				null);
		if( cursorGroup != null ) {
			while(cursorGroup.moveToNext()) {
				listGroupIds.add( cursorGroup.getString(cursorGroup.getColumnIndex(ContactsContract.Groups._ID)) );
				listGroupNames.add( cursorGroup.getString(cursorGroup.getColumnIndex(ContactsContract.Groups.TITLE)) );
			}
			cursorGroup.close();
		}
		
	    selectOption = (Button)findViewById(R.id.searchButton);
	    // The screen starts in name-search mode.
	    selectOption.setText( mapTypeLabelsSearch.get(SEARCH_OPTION_NAME) );
	    selectOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] items = null;
				// With the all-contacts group every option is offered; otherwise the last label is
				// left out.
				if( iGroupId.equals(GROUP_NAME_ALL_ID)) {
					items = labelsSearch;
				} else {
					items = new String[labelsSearch.length-1];
					for( int i=0; i<items.length; i++ ) {
						items[i] = labelsSearch[i];	
					}
				}
				
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle( getResources().getString(R.string.menu_select) );
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	searchEditText.setText("");
						// The clicked index becomes the key, so item 1 shows the label stored
						// under SEARCH_OPTION_GROUP.
						selectOption.setText( mapTypeLabelsSearch.get(Integer.toString(item)) );
						// Switching to group mode hides the keyword field, shows the group button
						// reset to the all-groups label and lists every contact.
						if( mapTypeLabelsSearch.get( SEARCH_OPTION_GROUP ).equals(selectOption.getText().toString()) ) {
							searchEditText.setVisibility( View.GONE );
							selectGroup.setVisibility( View.VISIBLE );
							selectGroup.setText( getResources().getString(R.string.group_name_all) );
							// A non-blank keyword is needed to get past displayList's blank check;
							// the button text then matches group_name_all, so the whole list is
							// copied.
							searchKeyword = GROUP_NAME_ALL_ID; 
							displayList( SEARCH_OPTION_GROUP );
						} else {
							searchEditText.setVisibility( View.VISIBLE );
							selectGroup.setVisibility( View.GONE );
							// An empty keyword leaves the filtered list empty, and
							// selectListToDisplay then returns listContact because the text field
							// is empty.
							searchKeyword = "";
							displayList( SEARCH_OPTION_NAME );
						}
					}
				}).show();
			}
		});
	    
	    // About the search option : group
	    selectGroup = (Button)findViewById(R.id.selectGroup);

	    // About the search option : key word (EditText) 
	    searchField = (LinearLayout)findViewById(R.id.searchField);
	    searchEditText = (EditText)findViewById(R.id.searchEditText);
	    searchEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			// Each edit reruns the name filter; any exception it throws is dropped and the current
			// list stays on screen.
			public void afterTextChanged(Editable s) {
				try {
					searchKeyword = s.toString();
					displayList( SEARCH_OPTION_NAME );
				} catch( Exception e ) {}
			}
		});
	    selectGroup.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		ArrayList<String> items = new ArrayList<String>();
	    		
	    		// The names are sorted before "all" and "no group" are inserted at positions 0 and
	    		// 1, so those two stay on top whatever the group names are. Their ids are never
	    		// used as real group ids: displayList goes by the button text instead.
	    		listGroupInfo.clear();
	    		int i=0;	
	    		// Integer.parseInt throws if a stored group id is not numeric.
	    		for( i=0; i<listGroupIds.size(); i++ ) 
	    			listGroupInfo.add( new GroupInfo(listGroupNames.get(i), Integer.parseInt(listGroupIds.get(i)) ) );
	    		Collections.sort( listGroupInfo );
	    		listGroupInfo.add( 0, new GroupInfo(getResources().getString(R.string.group_name_all), Integer.MAX_VALUE ) );
	    		listGroupInfo.add( 1, new GroupInfo(getResources().getString(R.string.group_name_no), Integer.MIN_VALUE ) );
	    		
				for( i=0; i<listGroupInfo.size(); i++ )
					items.add( listGroupInfo.get(i).getName() );
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String> (activity, android.R.layout.simple_dropdown_item_1line, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle( getResources().getString(R.string.menu_select) );
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	Log.i( "MELLAVEL", "item : "+item );
						selectGroup.setText( listGroupInfo.get(item).getName() );
						// Picking a group with id 4 sets the keyword to "4"; displayList then
						// calls initContactList("4", true), which loads the members of that group.
						searchKeyword = Integer.toString( listGroupInfo.get(item).getId() );
						displayList( SEARCH_OPTION_GROUP );
					}
				}).show();
			}
		});

	    // Initial state: keyword field visible and group button hidden, with the button pre-set
	    // for a later switch to group mode.
	    searchEditText.setVisibility( View.VISIBLE );
	    selectGroup.setVisibility( View.GONE );
		selectGroup.setText( getResources().getString(R.string.group_name_all) );
		searchKeyword = GROUP_NAME_ALL_ID; 
		
		audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Loads all contacts. The name option is selected with an empty field, so the loader's
		// displayList call leaves the filtered list empty and listContact is shown.
		initContactList( iGroupId, false );
		resetTitle();
		
		// Restore the previous position.
		getListView().setSelectionFromTop( lastPosition, 0 );
		
	}
	
	/**
	 * Rebuilds listContactSearchMode for the given mode and then installs an adapter over
	 * whichever list selectListToDisplay picks. The group path reloads contacts through
	 * initContactList; the name path only filters what is already in listContact.
	 */
	private void displayList( String groupId ) {
		Log.i( "MELLAVEL",  "displayList");

		if( SEARCH_OPTION_GROUP.equals(groupId) ) {
			
			listContactSearchMode = new ArrayList<ContactRowModel>();
			
			Log.i( "MELLAVEL",  "searchKeyword : "+searchKeyword);
			// A blank keyword leaves the filtered list empty.
			if( searchKeyword == null || searchKeyword.trim().equals("") ) {
				// Nothing to do.
			} else if(getResources().getString(R.string.group_name_all).equals(selectGroup.getText().toString())) {
				// The all-groups choice copies every loaded row into the filtered list.
				for(int i=0;i<listContact.size();i++) {
					listContactSearchMode.add( listContact.get(i) );
				}
			} else {
				
				// initContactList replaces listContact with the group's members, so the full list
				// is saved here and put back after the load, leaving the members only in
				// listContactSearchMode.
				ArrayList<ContactRowModel> listContactTemp = new ArrayList<ContactRowModel>();
				listContactTemp.addAll( listContact );

				// The no-group label is detected by button text, and the keyword is swapped for
				// the sentinel that makes initContactList drop every contact belonging to any
				// group.
				if(getResources().getString(R.string.group_name_no).equals(selectGroup.getText().toString())) {
					searchKeyword = GROUP_NAME_NO_ID;
				}
				// Passing true stops initContactList from calling displayList again, which would
				// otherwise start this load over.
				initContactList( searchKeyword, true );
				
				listContact.clear();
				listContact.addAll( listContactTemp );
				
				// The group load builds fresh row objects, so each member takes the check state of
				// the row with the same id in the full list; a contact checked before filtering
				// stays checked in the group view.
				for(int i=0;i<listContactSearchMode.size();i++) {
					for(int j=0;j<listContact.size();j++) {
						if( listContactSearchMode.get(i).getId().equals(listContact.get(j).getId())) {
							listContactSearchMode.get(i).setChecked( listContact.get(j).isChecked() );
							break;
						}
					}
				}
				
			}
			
		} else {
			
			// Name filtering keeps each contact whose transformed name contains the keyword.
			listContactSearchMode = new ArrayList<ContactRowModel>();
			
			if( searchKeyword == null || searchKeyword.trim().equals("") ) {
				// nothing to do.
			} else {
				for(int i=0;i<listContact.size();i++) {
					if( searchKeyword == null || "".equals(searchKeyword.trim()) ) {
						continue;
					} else {
						String nameToSearch;
						if( listContact.get(i).getName() != null && searchKeyword != null ) {
							// Spaces and commas are removed from the name and apostrophes from the
							// keyword before both go to GroupyUtils.getHangulInitialSound; its
							// result is then searched for the keyword.
							nameToSearch = GroupyUtils.getHangulInitialSound( listContact.get(i).getName().replace(" ", "").replace(",", ""), searchKeyword.trim().replace("'", "") );
						} else {
							nameToSearch = GroupyUtils.getHangulInitialSound( listContact.get(i).getName(), searchKeyword );
						}
		                // The match ignores case, so the keyword "an" matches a returned string
		                // containing "An".
		                if(  nameToSearch.toLowerCase().indexOf(searchKeyword.toLowerCase()) >= 0 ) {
		                	listContactSearchMode.add( listContact.get(i) );
	    				}
		    	    }
				}
			}
		}
		// Always re-created, so the screen shows the list just built.
		setListAdapter(new AlarmyAdapter(this, selectListToDisplay()));

		Log.i( "MELLAVEL",  "displayList_END");
	}

	/**
	 * Remembers the scroll position that onCreate passes to setSelectionFromTop.
	 */
	protected void onPause() {
		Log.i( "MELLAVEL",  "onPause");
		// to save the list position.
		lastPosition=getListView().getFirstVisiblePosition();
		super.onPause();
	}

	protected void onResume() {
		Log.i( "MELLAVEL",  "onResume");
		super.onResume();
	}

	
	/**
	 * Loads contacts for a group id or a sentinel into fresh lists. It then refreshes the view
	 * through displayList, except when searchByGroup is true, because displayList itself is the
	 * caller in that case.
	 */
	private void initContactList( String selectedGroupId, boolean searchByGroup ) {
		Log.i( "MELLAVEL",  "initContactList");
		
	    listContact = new ArrayList<ContactRowModel>();
	    listContactSearchMode = new ArrayList<ContactRowModel>();
	    
	    setListAdapter(new AlarmyAdapter(this, selectListToDisplay()));

	    // to display all the contacts in the selected group.   
	    String[] projectionGroupMembership = new String[] {
	    	ContactsContract.Data.CONTACT_ID,
	    	ContactsContract.Data.DISPLAY_NAME,
	    	ContactsContract.Data.PHOTO_ID,
	    	ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
	    };
	    
	    // All rows of one contact share a display name, so sorting by name then contact id puts
	    // them next to each other; the loaders drop duplicates by comparing only with the last row
	    // added.
	    String sortOrder = ContactsContract.Data.DISPLAY_NAME +", "+ContactsContract.Data.CONTACT_ID + " ASC";

	    // A null id is treated as all contacts.
	    if( selectedGroupId == null ) selectedGroupId = GROUP_NAME_ALL_ID;
	    
	    if( selectedGroupId.equals(GROUP_NAME_ALL_ID) ) {
	    	// listContact was just replaced with an empty list, so this load runs.
	    	if( listContact == null || listContact.size() < 1 ) {
	    		// ALL Contacts
	    		setListAllContact(sortOrder, projectionGroupMembership);
	    	}
		} else if( selectedGroupId.equals(GROUP_NAME_NO_ID) ) {
			if( listContact == null || listContact.size() < 1 ) {
				// ALL Contacts
				setListAllContact(sortOrder, projectionGroupMembership);
				
				ArrayList<ContactRowModel> listContactTemp = new ArrayList<ContactRowModel>();
				// The contacts that belong to a group, removed below
		    	setListContactInfoByGroups(selectedGroupId, sortOrder, projectionGroupMembership, listContactTemp);
		    	// Removes index j from both lists, relying on setListAllContact having filled them
		    	// with the same rows in the same order; a contact at index 5 found in a group
		    	// leaves both lists at index 5.
		    	for(int i=0; i<listContactTemp.size(); i++ ) {
		    		for(int j=0; j<listContact.size(); j++ ) {
			    		if( listContactTemp.get(i).getId() != null && listContactTemp.get(i).getId().equals(listContact.get(j).getId()) ) {
			    			listContact.remove(j);
			    			listContactSearchMode.remove(j);
			    			break;
			    		}
			    	}
		    	}
			}
		} else {
	    	// ONLY the selected group ID. (string from view)
			if( listContact == null || listContact.size() < 1 ) {
				setListContactInfoByGroup(selectedGroupId, sortOrder, projectionGroupMembership);
			}
		}
	    // In group mode the refresh happens only for a direct load; in name mode the keyword
	    // filter is always reapplied to the new list.
	    if( mapTypeLabelsSearch.get(SEARCH_OPTION_GROUP).equals(selectOption.getText().toString()) ) {
	    	if( !searchByGroup ) {
	    		displayList( SEARCH_OPTION_GROUP );
	    	} 
	    } else {
	    	displayList( SEARCH_OPTION_NAME );
	    }
	    
	    
		Log.i( "MELLAVEL",  "initContactList_END");
	}
	
	/**
	 * Loads the members of one group into both lists. The id is concatenated into the selection,
	 * giving, for id 4, GROUP_ROW_ID=4 AND MIMETYPE equal to the group-membership item type.
	 */
	private void setListContactInfoByGroup(String selectedGroupId, String sortOrder, String[] projectionGroupMembership) {
		String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"="+selectedGroupId;
    	where += " AND "+ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE+"='"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"'";
    	// Run query
	    Uri uri = ContactsContract.Data.CONTENT_URI;
	    Cursor cursor = getContentResolver().query(uri, projectionGroupMembership, where, null, sortOrder);
	    // The lists are cleared only when the query returns a cursor; a null cursor leaves them as
	    // they were.
	    if( cursor != null ) {
	    	listContact.clear();
	    	listContactSearchMode.clear();
	    	while( cursor.moveToNext() ) {
	    		// Column 3 is GROUP_ROW_ID in the projection; rows without it are skipped. Columns
	    		// 0 to 2 are contact id, name and photo id.
	    		if( cursor.getString(3) != null ) {
		    		ContactRowModel contactRowModel = new ContactRowModel( cursor.getString(0), cursor.getString(1), cursor.getString(2) );
		    		if( listContact.size() < 1 ) {
		    			listContact.add( contactRowModel );
		    			listContactSearchMode.add( contactRowModel );
		    		} else {
		    			// Two adjacent rows for contact 12 add it once, since only the last added
		    			// row is compared.
		    			if( !listContact.get(listContact.size()-1).getId().equals(contactRowModel.getId()) ) {
		    				listContact.add( contactRowModel );
		    				listContactSearchMode.add( contactRowModel );
		    			}
		    		}
	    		}
	    	}
	    	// After loading, both lists are re-sorted by ContactRowModel's own ordering rather
	    	// than by the query order.
	    	if( listContact != null ) {
	    		Collections.sort(listContact);
	    	}
	    	if( listContactSearchMode != null ) {
	    		Collections.sort(listContactSearchMode);
	    	}
	    	cursor.close();
	    }
	}

	/**
	 * Collects into listContactTemp every contact with a membership in any known group.
	 * selectedGroupId is not read; with no groups at all the list stays empty, so no contact is
	 * removed.
	 */
	private void setListContactInfoByGroups(String selectedGroupId, String sortOrder, String[] projectionGroupMembership, ArrayList<ContactRowModel> listContactTemp) {

		Cursor curDataA;
	    if( listGroupIds.size() > 0 ) {
	    	String where = "";
	    	// With groups 3 and 5 and no excluded ids the selection becomes "(GROUP_ROW_ID=3 OR
	    	// GROUP_ROW_ID=5) AND MIMETYPE=…"; the substring call removes the trailing
	    	// four-character " OR ".
	    	for( int i=0; i<listMyContactsIds.size(); i++ ) {
	    		where += ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"!="+listMyContactsIds.get(i)+" AND ";
	    	}
	    	where += "(";
	    	for(int i=0; i<listGroupIds.size(); i++ ) {
	    		where += ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"="+listGroupIds.get(i)+" OR ";
	    	}
	    	where = where.substring( 0, where.length()-4 );
	    	where += ") AND ";
	    	where += ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE+"='"+ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE+"'";
	    	
		    // Run query
	    	curDataA = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionGroupMembership, where, null, sortOrder);
		    // Duplicate contact ids are collapsed against the last added row, as in the
		    // single-group loader.
		    if( curDataA != null ) {
		    	while( curDataA.moveToNext() ) {
		    		if( curDataA.getString(3) != null ) {
			    		ContactRowModel contactRowModel = new ContactRowModel(curDataA.getString(0), curDataA.getString(1), curDataA.getString(2));
			    		if( listContactTemp.size() < 1 ) {
			    			listContactTemp.add( contactRowModel );
			    		} else {
			    			if( !listContactTemp.get(listContactTemp.size()-1).getId().equals(contactRowModel.getId()) ) {
			    				listContactTemp.add( contactRowModel );
			    			}
			    		}
		    		}
		    	}
		    	curDataA.close();
		    }
	    }
	    
	    // Sorting puts the members in the same order as the full list before the caller matches
	    // them by id.
	    if( listContactTemp != null ) {
    		Collections.sort(listContactTemp);
    	}
	}

	
	/**
	 * Loads one entry per contact from its structured-name data rows into both lists, with the
	 * same object in each, so their order matches after sorting.
	 */
	private void setListAllContact(String sortOrder, String[] projectionGroupMembership) {
		Cursor curDataA;
		String where = ContactsContract.Data.MIMETYPE+"='"+ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+"'";
		// Run query
	    curDataA = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionGroupMembership, where, null, sortOrder);
	    
    	// Cleared before the null check, so a failed query leaves both lists empty.
    	listContact.clear();
    	listContactSearchMode.clear();
	    if( curDataA != null ) {
	    	while( curDataA.moveToNext()) {
	    		ContactRowModel contactRowModel = new ContactRowModel(curDataA.getString(0), curDataA.getString(1), curDataA.getString(2));
	    		if( listContact.size() < 1 ) {
	    			listContact.add( contactRowModel );
	    			listContactSearchMode.add( contactRowModel );
	    		} else {
	    			// Adjacent rows with the same contact id, such as two name rows of one
	    			// contact, produce one entry.
	    			if( !listContact.get(listContact.size()-1).getId().equals(contactRowModel.getId()) ) {
	    				listContact.add( contactRowModel );
	    				listContactSearchMode.add( contactRowModel );
	    			}
	    		}
	    	}
	    	if( listContact != null ) {
	    		Collections.sort(listContact);
	    	}
	    	if( listContactSearchMode != null ) {
	    		Collections.sort(listContactSearchMode);
	    	}
	    	curDataA.close();
	    }
	}
	
	/**
	 * Looks up the e-mail addresses of the tapped contact in the displayed list. With at least one
	 * address a chooser opens and the picked address goes to playRingtone; with none, or no
	 * cursor, the basic tone path is used.
	 */
	protected void onListItemClick( ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.i( "MELLAVEL",  "onListItemClick_END");
		String[] projection = { ContactsContract.CommonDataKinds.Email.DATA };
    	// The contact id is quoted into the selection rather than bound as an argument.
    	String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID+"='"+getModel(position).getId()+"'";
		Cursor cursor = getContentResolver().query( ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, where, null, null );
		
		if( cursor != null ) {
			final ArrayList<String> items = new ArrayList<String>();
			while( cursor.moveToNext() ) {
				items.add(cursor.getString(0));
			}
		    AlertDialog.Builder builder = new AlertDialog.Builder( this );
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
		    		activity, 
		    		android.R.layout.simple_dropdown_item_1line, 
		    		items);
		    builder.setTitle( getString(R.string.menu_select) );
		    builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            final String sender = items.get(item);
		            playRingtone( sender );
		        }
		    });
		    AlertDialog alert = builder.create();
		    // With no addresses playRingtone gets null and falls back to the basic tone.
		    if( items.size() >= 1 ) {
		    	alert.show();
		    } else {
		    	playRingtone( null );
		    }
		    cursor.close();
		} else {
			playRingtone( null );
		}
	}
	
	/**
	 * The long-press menu offers setting and removing the tone; both act on every checked contact,
	 * not on the pressed row.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		Log.i( "MELLAVEL",  "onCreateContextMenu");
		menu.setHeaderTitle(getResources().getString(R.string.menu_select));
		// Group id and item id are equal, so onContextItemSelected can switch on the group id.
		menu.add(EVENT_SET_GMAILTONE, EVENT_SET_GMAILTONE, 0, getResources().getString(R.string.menu_set_ringtone_for_gmail));
		menu.add(EVENT_RELEASE_GMAILTONE, EVENT_RELEASE_GMAILTONE, 0, getResources().getString(R.string.menu_release_ringtone_for_gmail));

		super.onCreateContextMenu(menu, v, menuInfo);
		Log.i( "MELLAVEL",  "onCreateContextMenu_END");
	}

	/**
	 * Setting a tone first opens the system picker for notification sounds; the choice comes back
	 * in onActivityResult under REQUEST_CODE_SET_GMAILTONE.
	 */
	public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getGroupId()) {
	    	case EVENT_SET_GMAILTONE:
	    		if(hasSelectedItem()) {
	    			Intent iGmail = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    			iGmail.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	    			startActivityForResult(iGmail, REQUEST_CODE_SET_GMAILTONE);
	    		} else {
	    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
	    		}
	    		break;
	    	case EVENT_RELEASE_GMAILTONE:
	    		if(hasSelectedItem()) {
	    			createDialog( EVENT_RELEASE_GMAILTONE );
	    		} else {
	    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
	    		}
	    		break;
    	}
    	return super.onContextItemSelected(item);
	}

	/**
	 * Called each time the menu is about to open. It hides the keyboard, rebuilds the items from
	 * scratch and refreshes listGroupInfo.
	 */
	public boolean onPrepareOptionsMenu( Menu menu ) {
		Log.i( "MELLAVEL",  "onPrepareOptionsMenu");

		hideKeyboard(searchEditText);
		
	    // Clearing first keeps items from piling up on repeated openings.
	    menu.clear();
	    SubMenu menuCheck = menu.addSubMenu(EVENT_CHECK, 0, 0, getResources().getString( R.string.menu_check) );
	    menuCheck.add(EVENT_CHECK, EVENT_CHECK_ALL, 0, getResources().getString( R.string.menu_check_all) );
	    menuCheck.add(EVENT_CHECK, EVENT_CHECK_NO, 0, getResources().getString( R.string.menu_check_no) );
	    menu.add(EVENT_SET_GMAILTONE, EVENT_SET_GMAILTONE, 0, getResources().getString(R.string.menu_set_ringtone_for_gmail));
	    menu.add(EVENT_RELEASE_GMAILTONE, EVENT_RELEASE_GMAILTONE, 0, getResources().getString(R.string.menu_release_ringtone_for_gmail));


	    // Refreshes the sorted group list, without the "all" and "no group" entries that the group
	    // button adds.
	    listGroupInfo.clear();
	    for( int i=0; i<listGroupIds.size(); i++ ) 
	    	listGroupInfo.add( new GroupInfo(listGroupNames.get(i), Integer.parseInt(listGroupIds.get(i)) ) );
	    Collections.sort( listGroupInfo );
	    
	    return true;
	}
	
	/**
	 * Counts checked contacts before dispatching. Set and release still check the selection
	 * themselves with hasSelectedItem before acting.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i( "MELLAVEL",  "onOptionsItemSelected");

		countCheckedContact=0;
		for( int k=0;k<listContact.size();k++ ) {
			if( listContact.get(k).isChecked() )
				countCheckedContact++;
		}
		// Only items whose group id is below EVENT_CHECK reach this warning path; a submenu on
		// such an item is emptied instead of offering its entries.
		if( countCheckedContact<=0 && item.getGroupId()<EVENT_CHECK ) {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
			if( item.hasSubMenu() ) 
				item.getSubMenu().clear();
		} else {
			switch (item.getGroupId()) {
				case EVENT_CHECK:
					switch (item.getItemId()) {
						// Check all or none applies to the displayed rows and their counterparts,
						// then the adapter redraws.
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
		    	case EVENT_SET_GMAILTONE:
		    		if(hasSelectedItem()) {
		    			Intent iGmail = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				    	iGmail.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				    	startActivityForResult(iGmail, REQUEST_CODE_SET_GMAILTONE);
		    		} else {
		    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
		    		}
		    		break;
		    	case EVENT_RELEASE_GMAILTONE:
		    		if(hasSelectedItem()) {
		    			createDialog( EVENT_RELEASE_GMAILTONE );
		    		} else {
		    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_check), Toast.LENGTH_SHORT).show();
		    		}
		    		break;
	    	}
		}
		Log.i( "MELLAVEL",  "onOptionsItemSelected_END");
		return super.onOptionsItemSelected(item);
	}


//	
//	----------------------------------------------------------------------------
//	Create an AlertDialog with a progressBar. 
//	This dialog displays the progression of the process (that runs in a Thread) 
//	and automatically dismiss itself as soon as the process completes.
//	Parameters
//		- eventId = integer that permit to know which of the menu item has been pressed
//	----------------------------------------------------------------------------
	private void createDialog( int eventId, String title, String path ) {
		// The dialog collects the confirmation for a picked tone; the work runs on a background
		// thread and the dialog closes itself on the main thread when it ends.
		Log.i( "MELLAVEL",  "createDialog");
        
		String dialogTitle = getResources().getString(R.string.menu_set_ringtone_for_gmail);
		
		final Context mContext = getApplicationContext();

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The dialog's content is inflated from the dialognormal layout.
		View layout = inflater.inflate(R.layout.dialognormal, (ViewGroup) findViewById(R.id.layoutRootNormal));
        
        switch (eventId) {
	    	case EVENT_SET_GMAILTONE:
	    		dialogTitle = getResources().getString(R.string.menu_set_ringtone_for_gmail);
	    		break;
        }
        
        AlertDialog dialog = new AlertDialog.Builder(this)
        	.setView(layout)
	  		.setTitle(dialogTitle)
	  		.create();

        dialog.show();
        
        // Reassigning the shared field makes handler messages advance this dialog's bar.
        progBar = (ProgressBar) dialog.findViewById(R.id.dialogNormalProgressBar);
        progBar.setVisibility( View.VISIBLE );
        TextView dialogLabel = (TextView) dialog.findViewById(R.id.dialogNormalLabel);
        dialogLabel.setVisibility( View.GONE );
        EditText ringtoneTitle = (EditText) dialog.findViewById(R.id.dialogNormalEditText);
        ringtoneTitle.setVisibility( View.VISIBLE );
        // The tone title is shown read-only.
        ringtoneTitle.setEnabled(false);
        ringtoneTitle.setText(title);
        
        final Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Toast.makeText(mContext, ContactList.this.getResources().getString(R.string.msg_canceled ), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog stays until the worker ends, so the rows it changes can't be touched meanwhile.
				dialog.setCancelable(false);
				btnConfirm.setEnabled(false);
				btnCancel.setEnabled(false);
			    Thread background = new Thread(new Runnable() {
					public void run() {
			        	// The maximum is the number of contacts, not checked contacts, because
			        	// setNotificationTone sends one message per row; with 250 contacts and 3
			        	// checked the bar fills after 250 steps.
			        	progBar.setMax( listContact.size() );
			        	progBar.setProgress(0);
						int type = DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT;
						
				    	switch (eventId) {
					    	case EVENT_SET_GMAILTONE:
					    		type = DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT;
					    		break;
				    	}
						
				    	// One database connection serves the whole run and is closed after the
				    	// listContact pass, before the UI update.
				    	DBOpener db = new DBOpener( getApplicationContext() );
						setNotificationTone( title, path, type, db );
						// Runs after the listContact pass to clear labels and checks in the
						// filtered list too.
						setNotificationToneSearchMode( type );
						db.closeDB();
						
						// Toast, dismissal and adapter refresh must run on the main thread, so
						// they are posted from the worker.
						activity.runOnUiThread(new Runnable() {
			                public void run() {
			                	String titleFormat = getResources().getString( R.string.msg_setted );
								Toast.makeText(getApplicationContext(), String.format(titleFormat, title), Toast.LENGTH_SHORT).show();
								dialog.dismiss();
			                	((AlarmyAdapter) getListAdapter()).notifyDataSetChanged();
			                }
			            });
				    }
				});
				background.start();
		    }
        });
        Log.i( "MELLAVEL", "createDialog_END");
    }	

	/**
	 * Same dialog flow as the set variant, but confirming removes the stored tone from every
	 * checked contact.
	 */
	private void createDialog( int eventId ) {
		Log.i( "MELLAVEL",  "createDialog");
        
		String dialogTitle = getResources().getString(R.string.menu_release_ringtone_for_gmail);
		
		final Context mContext = getApplicationContext();

		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialognormal, (ViewGroup) findViewById(R.id.layoutRootNormal));
        
        switch (eventId) {
	    	case EVENT_RELEASE_GMAILTONE:
	    		dialogTitle = getResources().getString(R.string.menu_release_ringtone_for_gmail);
	    		break;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setView(layout)
	  		.setTitle(dialogTitle);
        
        AlertDialog dialog = builder.create();
        dialog.show();
        
        progBar = (ProgressBar) dialog.findViewById(R.id.dialogNormalProgressBar);
        progBar.setVisibility( View.VISIBLE );
        TextView dialogLabel = (TextView) dialog.findViewById(R.id.dialogNormalLabel);
        dialogLabel.setVisibility( View.GONE );
        EditText ringtoneTitle = (EditText) dialog.findViewById(R.id.dialogNormalEditText);
        // No tone title applies when removing, so the field is hidden.
        ringtoneTitle.setVisibility( View.GONE );
        
        final Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Toast.makeText(mContext, ContactList.this.getResources().getString(R.string.msg_canceled ), Toast.LENGTH_SHORT).show();
				dialog.dismiss();
			}
		});
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog stays until the worker ends, so the rows it changes can't be touched meanwhile.
				dialog.setCancelable(false);
				btnConfirm.setEnabled(false);
				btnCancel.setEnabled(false);
			    Thread background = new Thread(new Runnable() {
					public void run() {
						// As first step we remove the link between contact and ringtone
						int type = DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT;
					    	switch (eventId) {
						    	case EVENT_RELEASE_GMAILTONE:
						    		type = DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT;
						    		break;
					    	}
					    	// Counted from listContact only, so checks shown only in the filtered
					    	// list are not included.
					    	int count = getSelectedItemCount();
					    	
					    	// Every contact is selected: remove all the entries at once
							if( count > 0 && count == listContact.size() ) {
								// The bulk delete is one step, so the bar gets a maximum of 1 and
								// one message. With 120 contacts all checked this path runs; with
								// 3 of 120 checked the loop below takes 120 steps.
								progBar.setMax( 1 );
					        	progBar.setProgress(0);
					        	DBOpener db = new DBOpener( getApplicationContext() );
					        	db.deleteAllAlarmyInfo( DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT );
					        	db.closeDB();
					        	// Bulk removal also clears every row's check and label, so getView
					        	// reads the label again from the database.
					        	releaseAllListcontact();
					        	setNotificationToneSearchMode( type );
					        	handler.sendMessage( handler.obtainMessage() );
							} else {
								// One progress step per contact, matching the message that
								// releaseNotificationTone sends for each row.
								progBar.setMax( listContact.size() );
					        	progBar.setProgress(0);
					        	DBOpener db = new DBOpener( getApplicationContext() );
					        	releaseNotificationTone( type, db );
					        	setNotificationToneSearchMode( type );
					        	db.closeDB();
							}
							activity.runOnUiThread(new Runnable() {
				                public void run() {
				                	Toast.makeText(getApplicationContext(), ContactList.this.getResources().getString(R.string.msg_released ), Toast.LENGTH_SHORT).show();
				                	dialog.dismiss();
				                	((AlarmyAdapter) getListAdapter()).notifyDataSetChanged();
				                }
				            });
				        }
				});
				background.start();
		    }
        });
        Log.i( "MELLAVEL", "createDialog_END");
    }	
	/**
	 * Unchecks every loaded contact and clears its label. It runs on the worker thread, so the
	 * title update is posted to the main thread.
	 */
	private void releaseAllListcontact() {
		for(int i=0;i<listContact.size();i++) {
			listContact.get(i).setChecked(false);
			listContact.get(i).setGmail(null);
		}
		activity.runOnUiThread(new Runnable() {
            public void run() {
                resetTitle();
            }
        });
	}

	/**
	 * Deletes the stored tone of each checked contact and unchecks it. A null label makes getView
	 * read the title from the database again the next time the row is drawn.
	 */
	private void releaseNotificationTone( int type, DBOpener db ) {
		for( int i=0; i<listContact.size(); i++ ) {
			if( listContact.get(i).isChecked() ) {
				db.deleteAlarmyInfo( listContact.get(i).getId(), type );
				if( type == DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT ) {
					listContact.get(i).setGmail(null);
					if( ! isSearchMode() ) {
						// Outside search mode the adapter shows listContact, so getModel(i) is the
						// same row; in search mode positions differ, hence the guard.
						getModel(i).setGmail(null);
					}
				} 
				listContact.get(i).setChecked(false);
			}
			// Sent for every row, checked or not, so the bar reaches the maximum set from
			// listContact.size().
			handler.sendMessage( handler.obtainMessage() );
		}
		activity.runOnUiThread(new Runnable() {
            public void run() {
                resetTitle();
            }
        });
	}

	/**
	 * Stores path and title for each checked contact and unchecks it. A label set to null is
	 * filled again from the database by getView.
	 */
	private void setNotificationTone( String title, String path, int type, DBOpener db ) {
		for( int i=0; i<listContact.size(); i++ ) {
			if( listContact.get(i).isChecked() ) {
				db.insertAlarmyInfo( listContact.get(i).getId(), path, title, type );
				if( type == DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT ) {
					// The row shows the new title at once; outside search mode the same row is
					// then reset to null, so the next draw reads the stored title.
					listContact.get(i).setGmail(title);
					if( ! isSearchMode() ) {
						getModel(i).setGmail(null);
					}
				}
				listContact.get(i).setChecked(false);
			}
			handler.sendMessage( handler.obtainMessage() );
		}
		activity.runOnUiThread(new Runnable() {
            public void run() {
                resetTitle();
            }
        });
	}

	/**
	 * Clears labels and checks in the filtered list. After a group filter its rows are separate
	 * objects that the listContact pass did not touch; in name search they are shared and were
	 * already unchecked.
	 */
	private void setNotificationToneSearchMode( int type ) {
		for( int i=0; i<listContactSearchMode.size(); i++ ) {
			if( listContactSearchMode.get(i).isChecked() ) {
				if( type == DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT ) {
					listContactSearchMode.get(i).setGmail(null);
					if( isSearchMode() ) {
						getModel(i).setGmail(null);
					}
				} 
				listContactSearchMode.get(i).setChecked(false);
			}
		}
	}

	/**
	 * Chooses the tone for mail from one address and plays it. The order is: the first matching
	 * contact, sorted by name, that has a stored tone; then the sender id's stored tone; then
	 * getPathAnother; then the basic tone from preferences. An empty path stays silent.
	 */
	private void playRingtone( String sender ) {
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		// null when the basic tone was never set.
		String basicRingtonePath = pref.getString( getResources().getString(R.string.config_gmail_set_basic_key), null );
		String ringtonePath = null;
		String displayFrom = null;
		String senderId = null;
		ArrayList<String> senders = new ArrayList<String>();
		if( sender != null && sender.length() > 0 ) {
			// we find the sender.
			String[] projection = { ContactsContract.CommonDataKinds.Email.CONTACT_ID };
	    	String where = ContactsContract.CommonDataKinds.Email.DATA+"=?";
			// The address is bound as an argument, and every contact holding it is collected.
			Cursor cursor = getContentResolver().query( ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, where, new String[] { sender }, null );
			if( cursor != null ) {
				while( cursor.moveToNext() ) {
					try {
						senders.add(cursor.getString(0));
					} catch (Exception e) {}
				}
				cursor.close();
			}
			
			if( senders != null && senders.size() > 0 ) {
				String[] projectionName = new String[] {
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts._ID
				};
				// With ids 3 and 8 the selection becomes _ID='3' OR _ID='8'.
				String whereName = ContactsContract.Contacts._ID+"='"+ senders.get(0) +"'";
				if( senders.size() > 1 ) {
					for( int i=1; i<senders.size(); i++ ) {
						whereName += " OR "+ContactsContract.Contacts._ID+"='"+ senders.get(i) +"'";
					}
				}
				String sort = ContactsContract.Contacts.DISPLAY_NAME+" ASC";
			    
			    Cursor cursorName = getContentResolver().query( ContactsContract.Contacts.CONTENT_URI, projectionName, whereName, null, sort );
			    if( cursorName != null ) {
			    	ArrayList<ContactRowModel> listContactForPlay = new ArrayList<ContactRowModel>();
			    	while( cursorName.moveToNext() ) {
			    		// The projection lists the name first, so column 1 is passed as the id and
			    		// column 0 as the name.
			    		listContactForPlay.add( new ContactRowModel( cursorName.getString(1), cursorName.getString(0), null ) );
			    	}
			    	Collections.sort(listContactForPlay);
			    	boolean isFirst = true;
			    	// The first contact is the default sender, and the first one with a stored
			    	// tone replaces it. If A has no tone and B has tone X, X plays and the toast
			    	// names B.
			    	for( ContactRowModel contact : listContactForPlay ) {
			    		if( isFirst ) {
			    			displayFrom = contact.getName();
				    		senderId = contact.getId();
				    		isFirst = false;
			    		}
			    		DBOpener db = new DBOpener( getApplicationContext() );
			    		ringtonePath = db.getPath( getApplicationContext(), contact.getId(), DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT );
			    		db.closeDB();
			    		if( ringtonePath != null ) {
			    			displayFrom = contact.getName();
				    		senderId = contact.getId();
			    			break;
			    		}
			    	}
			    	
			    	// The contact's name is shown with the address in parentheses; with no name
			    	// the bare address is shown.
			    	if( displayFrom != null && displayFrom.length() > 0 ) {
			    		displayFrom += " ("+ sender +")";
			    	} else {
			    		displayFrom = sender;
			    		if( listContactForPlay != null && listContactForPlay.size() > 0 ) {
			    			senderId = listContactForPlay.get(0).getId();
			    		} else {
			    			senderId = senders.get(0);
			    		}
			    	}
		    		cursorName.close();
		    	} else {
		    		displayFrom = sender;
		    		senderId = senders.get(0);
		    	}
				
				String format = getResources().getString(R.string.msg_you_have_got_a_msg_from);
				// When several contacts share the address an extra line is added to the message.
				if( senders.size() > 1 ) {
					String toastMsg = String.format(format, displayFrom)+"\n\n"+getString(R.string.msg_more_than_two);
					Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), String.format(format, displayFrom), Toast.LENGTH_LONG).show();
				}
				
				if( ringtonePath == null ) {
					DBOpener dbContact = new DBOpener( getApplicationContext() );
					ringtonePath = dbContact.getPath( getApplicationContext(), senderId, DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT );
					dbContact.closeDB();
				}
				
				// No stored tone for the sender leads to getPathAnother and then to the basic
				// tone.
				if( ringtonePath != null ) {
					// Nothing to do.
				} else {
					DBOpener dbGroup = new DBOpener( getApplicationContext() );
			        ringtonePath = dbGroup.getPathAnother( getApplicationContext(), senderId, DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT );
				    dbGroup.closeDB();
					if( ringtonePath != null ) {
						// Nothing to do.
					} else {
						ringtonePath = basicRingtonePath;
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), getString( R.string.msg_cant_find_sender ), Toast.LENGTH_LONG).show();
				ringtonePath = basicRingtonePath;
			}
		} else {
			Toast.makeText(getApplicationContext(), getString( R.string.msg_cant_find_sender ), Toast.LENGTH_LONG).show();
			ringtonePath = basicRingtonePath;
		}
		try {
			if( ringtonePath != null ) {
				// An empty path means the silent ringtone.
				if( ! "".equals(ringtonePath) && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
					// One shared player is reset before each use, which also stops a tone still
					// playing.
					player.reset(); 
					player.setAudioStreamType( AudioManager.STREAM_NOTIFICATION );
					player.setDataSource( getApplicationContext(), Uri.parse(ringtonePath) );
					player.prepare(); 
					player.start();
				}
			} else {
				// Only the basic tone is tried here; nothing plays unless the ringer is in normal
				// mode.
				if( basicRingtonePath != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
					player.reset(); 
					player.setAudioStreamType( AudioManager.STREAM_NOTIFICATION );
					player.setDataSource( getApplicationContext(), Uri.parse(basicRingtonePath) );
					player.prepare(); 
					player.start();
				}
			}
		} catch( Exception e ) {
			// Any failure to load or start the chosen tone falls back to the system default
			// notification sound.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_cant_find_ringtone), Toast.LENGTH_SHORT).show();
			playDefaultNotificationTone();
		}
	}
	
	/**
	 * Plays the system default notification tone in normal ringer mode; errors are ignored.
	 */
	private void playDefaultNotificationTone() {
		if( audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ) {
			try {
				player.reset(); 
				player.setAudioStreamType( AudioManager.STREAM_NOTIFICATION );
				player.setDataSource( getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) );
				player.prepare(); 
				player.start();
			} catch( Exception e ) {
			}
		}
	}
	
	/**
	 * Handles the picker result. A picked tone passes its title and URI string to the set dialog;
	 * a cancelled picker changes nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
	        switch (requestCode) {
	        	case REQUEST_CODE_SET_GMAILTONE:
	        		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        		if( uri != null ) {
		                String uriString = uri.toString();
		                // Used when RingtoneManager gives no Ringtone for the URI.
		                String uriTitle = getResources().getString(R.string.label_unknown_title);
		                if( RingtoneManager.getRingtone(getApplicationContext(), uri) != null ) {
		                	uriTitle = RingtoneManager.getRingtone(getApplicationContext(), uri).getTitle(getApplicationContext());	
		                }
		                createDialog( EVENT_SET_GMAILTONE, uriTitle, uriString );
	        		} else {
	        			// A null URI means silence was picked; the empty path stored for it makes
	        			// playRingtone play nothing.
	        			createDialog( EVENT_SET_GMAILTONE, getResources().getString(R.string.ringtone_silence), "" );
	        		}
	        		break;
	        }   
    	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Appends the checked count to the saved title; with 3 checked contacts the title becomes
	 * appTitle followed by "(" plus msg_selected formatted with 3, then ")".
	 */
	private void resetTitle() {
		Log.i( "MELLAVEL", "resetTitle");
		int selected = 0;
		// to show the number of selected buddies in the title
		String format = getResources().getString(R.string.msg_selected);
		if( listContact != null ) {
			for(int i=0;i<listContact.size();i++) {
				if( listContact.get(i).isChecked() ) {
					selected++;
				}
			}
		}
		setTitle( appTitle+"("+String.format( format, selected )+")" );
		Log.i( "MELLAVEL", "resetTitle_END");
	
	}
	
	/**
	 * HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly.
	 */
	private void hideKeyboard( EditText searchEditText ) {
		Log.i( "MELLAVEL", "hideKeyboard");
		InputMethodManager inputManager = (InputMethodManager)
	        getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow( searchEditText.getApplicationWindowToken(),
	          InputMethodManager.HIDE_NOT_ALWAYS );
		Log.i( "MELLAVEL", "hideKeyboard_END");
	}

	/**
	 * Positions refer to the list the current adapter shows, which is listContact or
	 * listContactSearchMode depending on isSearchMode.
	 */
	private ContactRowModel getModel( int position ) {
		Log.i( "MELLAVEL", "getModel____");
		return(((AlarmyAdapter) getListAdapter()).getItem(position));
	}

	/**
	 * In search mode only the displayed rows and their listContact counterparts change; otherwise
	 * every row in both lists does. The title is refreshed afterwards.
	 */
	private void setAllCheckedAndCheckedDisplay( boolean check ) {
		Log.i( "MELLAVEL", "setAllCheckedAndCheckedDisplay");
		int i=0;
		
		if( isSearchMode() ) {
			
			int indexInner = 0;
			for( i=0; i<listContactSearchMode.size(); i++ ) {
				listContactSearchMode.get(i).setChecked(check);
				// The inner scan resumes at the last match, which relies on both lists being in
				// the same sort order; a match at index 40 starts the next search at 40.
				for(int j=indexInner;j<listContact.size();j++) {
					if( listContact.get(j).getId().equals(listContactSearchMode.get(i).getId())) {
						listContact.get(j).setChecked(check);
						indexInner = j;
						break;
					}
				}
			}
		} else {
			// Outside search mode every contact in both lists is set.
			for( i=0; i<listContact.size(); i++ ) {
				listContact.get(i).setChecked(check);
			}
			for( i=0; i<listContactSearchMode.size(); i++ ) {
				listContactSearchMode.get(i).setChecked(check);
			}
		}
		resetTitle();
		Log.i( "MELLAVEL", "setAllCheckedAndCheckedDisplay_END");
	}
	
	
	/**
	 * Returns the filtered list only when the search field is visible and either a specific group
	 * is chosen or the keyword field is not empty; otherwise the full list.
	 */
	private ArrayList<ContactRowModel> selectListToDisplay() {
		Log.i( "MELLAVEL", "selectListToDisplay");
		if( searchField.getVisibility() == View.GONE ) {
			return listContact;
		} else {
			if( mapTypeLabelsSearch.get(SEARCH_OPTION_GROUP).equals(selectOption.getText().toString()) ) {
				if( getResources().getString(R.string.group_name_all).equals(selectGroup.getText().toString()) ) {
					return listContact;
				}
			} else {
				if( "".equals(searchEditText.getText().toString()) ) {
					return listContact;
				}
			}
			Log.i( "MELLAVEL", "selectListToDisplay_END");
			return listContactSearchMode;
		}
	}
	

	/**
	 * Must give the same answer as selectListToDisplay, because callers use it to tell which list
	 * adapter positions refer to.
	 */
	private boolean isSearchMode() {
		Log.i( "MELLAVEL", "usedListToDisplay");
		if( searchField.getVisibility() == View.GONE ) {
			Log.i( "MELLAVEL", "usedListToDisplay_END");
			return false;
		} else {
			if( mapTypeLabelsSearch.get(SEARCH_OPTION_GROUP).equals(selectOption.getText().toString()) ) {
				if( getResources().getString(R.string.group_name_all).equals(selectGroup.getText().toString()) ) {
					return false;
				}
			} else {
				if( "".equals(searchEditText.getText().toString()) ) {
					return false;
				}
			}
			Log.i( "MELLAVEL", "usedListToDisplay_END");
			return true;
		}
	}

	
	/**
	 * Looks only at listContact, so a check kept only in the filtered list does not count.
	 */
	private boolean hasSelectedItem() {
		for( int i=0; i<listContact.size(); i++ ) {
			if( listContact.get(i).isChecked() ) {
				return true; 
			}
		}
		return false;
	}
	
	private int getSelectedItemCount() {
		int returnValue = 0;
		for( int i=0; i<listContact.size(); i++ ) {
			if( listContact.get(i).isChecked() ) {
				returnValue++;
			}
		}
		return returnValue;
	}
	
	public class AlarmyAdapter extends ArrayAdapter<ContactRowModel> { 
		private Activity context;

		/**
		 * Rows are drawn from the contactrow layout.
		 */
		public AlarmyAdapter(Activity context, ArrayList<ContactRowModel> list) {
			super( context, R.layout.contactrow, list );
			this.context=context;
			Log.i( "MELLAVEL", "GroupyAdapter constructor___");
		}

		/**
		 * Fills a row from the model at this position, loading the photo and tone title lazily and
		 * caching both in the model.
		 */
		public View getView( final int position, View convertView, ViewGroup parent ) {

			Log.i( "MELLAVEL", "getView");
			
			View row=convertView;
			final ContactWrapper wrapper;
			final ContactRowModel elem= getModel(position);
			
			// New rows keep a ContactWrapper in their tag, so recycled rows skip the view lookups.
			if(row==null) {
				row=context.getLayoutInflater().inflate(R.layout.contactrow, null);
				wrapper=new ContactWrapper(row);
				row.setTag(wrapper);
			}
			else {
				wrapper=(ContactWrapper)row.getTag();
			}

			// The photo is read and decoded once and then cached in the model; running out of
			// memory shows the placeholder instead.
			if( elem.getPhotoId() != null ) {
				try {
					if( elem.getBitmap() == null ) {
						Uri uri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, Long.parseLong(elem.getId()) );
						InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
						Bitmap bmpPhoto = BitmapFactory.decodeStream(is);
						if( is != null ) {
							try { is.close(); } catch( IOException e ) {}
						}
						elem.setBitmap( bmpPhoto );
					}
					wrapper.getImg().setImageBitmap( elem.getBitmap() );
				} catch( OutOfMemoryError e ) {
					wrapper.getImg().setImageResource( R.drawable.ic_no_photo );
				}
			} else {
				wrapper.getImg().setImageResource( R.drawable.ic_no_photo );
			}
			wrapper.getName().setText( elem.getName() );
			
			// A null label is loaded from the database, so clearing it elsewhere forces a fresh
			// read.
			if( elem.getGmail() == null ) {
				DBOpener db = new DBOpener( getApplicationContext() );
				elem.setGmail( db.getTitle( getApplicationContext(), elem.getId(), DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT ) );
				db.closeDB();
			}

			wrapper.getGmail().setText( elem.getGmail() );

			// Toggles the tapped row's check and mirrors it into the other list by contact id,
			// then updates the title count.
			wrapper.getCheckBox().setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) {
					if( isSearchMode() ) {
						boolean check = listContactSearchMode.get(position).isChecked() ? false : true;
						listContactSearchMode.get(position).setChecked( check );
						for( int i=0; i<listContact.size(); i++ ) {
							if( listContact.get(i).getId().equals(listContactSearchMode.get(position).getId()) ) {
								listContact.get(i).setChecked( check );
							}
						}
						resetTitle();
					} else {
						boolean check = listContact.get(position).isChecked() ? false : true;
						listContact.get(position).setChecked( check );
						for( int i=0; i<listContactSearchMode.size(); i++ ) {
							if( listContact.get(position).getId().equals(listContactSearchMode.get(i).getId()) ) {
								listContact.get(i).setChecked( check );
							}
						}
						resetTitle();
					}
				}
			});

			// The check box follows the list being shown; a position missing from that list shows
			// unchecked.
			if( isSearchMode() ) {
				try {
					wrapper.getCheckBox().setChecked( listContactSearchMode.get(position).isChecked() );
				} catch (Exception e) {
					wrapper.getCheckBox().setChecked(false);
				}
			} else {
				try {
					wrapper.getCheckBox().setChecked( listContact.get(position).isChecked() );
				} catch (Exception e) {
					wrapper.getCheckBox().setChecked(false);
				}
			}
			// A focusable check box would take clicks from the row, so onListItemClick would not
			// be called.
			wrapper.getCheckBox().setFocusable( false );

			Log.i( "MELLAVEL", "getView_END");
			return (row);
		} 
	}
	
	/**
	 * Releases the shared player when the activity ends.
	 */
	@Override
	protected void onDestroy() {
		if( player != null ) {
			player.release();
		}
		super.onDestroy();
	}
	
	/**
	 * A group's name and numeric id; instances sort by name so the group chooser lists groups
	 * alphabetically.
	 */
	public class GroupInfo implements Comparable<Object> {
		private String name;
		private int id;
		public GroupInfo( String name, int id ) {
			this.name = name;
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		/**
		 * Compares names ignoring case, with null names treated as empty; a non-GroupInfo argument
		 * throws ClassCastException.
		 */
		public int compareTo(Object another) {
			String name1 = "";
			String name2 = "";
			if( name != null ) name1 = name;
			if( ((GroupInfo)another).name != null ) name2 = ((GroupInfo)another).name;
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	/**
	 * One player shared by all playback; each use resets it first.
	 */
	private MediaPlayer player = new MediaPlayer(); 
	
}
