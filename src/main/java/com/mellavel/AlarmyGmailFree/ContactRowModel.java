/*
 * Data for one contact row: ids, display name, Gmail address, photo bitmap and a checked flag,
 * with ordering by name for sorting.
 */
package com.mellavel.AlarmyGmailFree;

import android.graphics.Bitmap;

public class ContactRowModel implements Comparable<Object> {
	private String id;
	private String name;
	private String photoId;
	private String gmail;
    private String groupId;
	private Bitmap bitmap;
	private boolean isChecked;
	
	ContactRowModel(){
	}
	
	/**
	 * Gmail starts null and the row unchecked; groupId stays null unless the four-argument form is
	 * used.
	 */
	ContactRowModel(String id, String name, String photoId){
		this.id = id;
		this.name = name;
		this.photoId = photoId;
		this.gmail = null;
		this.isChecked = false;
	}
	
	ContactRowModel(String id, String name, String photoId, String groupId){
		this.id = id;
		this.name = name;
		this.photoId = photoId;
		this.groupId = groupId;
		this.gmail = null;
		this.isChecked = false;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhotoId() {
		return photoId;
	}
    public String getGroupId() {
        return groupId;
    }
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}
	public String getGmail() {
		return gmail;
	}
	public void setGmail(String gmail) {
		this.gmail = gmail;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	/**
	 * Compares names ignoring case, with a null name counted as empty so it sorts before any named
	 * row; for example "alice" comes before "Bob". Any argument that is not a ContactRowModel
	 * throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		String strThis = "";
		String strAnother = "";

		if(name != null){
			strThis = name;
		}
		if(((ContactRowModel)another).name != null){
			strAnother = ((ContactRowModel)another).name;
		}
		
		return strThis.compareToIgnoreCase(strAnother);
	}
}
