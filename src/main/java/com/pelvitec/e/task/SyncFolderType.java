/*
 * Names four kinds of sync: folders, contacts, calendar and email.
 */
package com.pelvitec.e.task;

public enum SyncFolderType {
	Folders,
	Contacts, 
	Calendar, 
	Email
}
