package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.contact.ParamField;
import com.pelvitec.contact.ParameterSet;
import com.pelvitec.contacts.ContactSyncer;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.gal.GalEntry;
import com.pelvitec.sync.SyncResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Search the contacts from GAL of current account
 * 
 * 
 */
public class GalSearchTask extends EasTask {

	private ContactSyncer resultCallback;
	private String query;

	public GalSearchTask(EasEventHandler account, String query,
			ContactSyncer resultCallback) {
		super(TaskType.EAS_GAL_TASK, account);
		this.query = query;
		this.resultCallback = resultCallback;
	}

	@Override
	public void execute() {
		com.pelvitec.e.task.GalSearchTask searchTask = new com.pelvitec.e.task.GalSearchTask(query);
		dispatch(searchTask);
	}

	@Override
	protected void handleResult() {
		SyncResults response = (SyncResults) getProperty(10009);
		if (response != null && response.items != null) {
			List<ContactRecord> output = new ArrayList<ContactRecord>();

			// make conversion
			for (GalEntry entry : response.items) {
				ContactRecord fields = new ContactRecord();

				// convert basic data
				List<Object> options = new ArrayList<Object>();
				List<Object> values = new ArrayList<Object>();

				ParamField field = new ParamField();
				field.storeValues(0, new ParameterSet(values));
				options.add(field);
				options.add(entry.displayName);
				fields.put(0, options);

				// create names
				options = new ArrayList<Object>();
				// The first entry is an empty placeholder, and the names go in the second map at 1
				// for first and 0 for last. The names field is set only when at least one name is
				// present.
				options.add(new IntArrayMap());//make empty field
				IntArrayMap values1 = new IntArrayMap();
				options.add(values1);

				if (entry.firstName != null && entry.firstName.length() > 0) {
					values1.put(1, entry.firstName);
				}

				if (entry.lastName != null && entry.lastName.length() > 0) {
					values1.put(0, entry.lastName);
				}
				if (values1.size() > 0) {
					fields.put(1, options);
				}

				// add email field
				options = new ArrayList<Object>();
				// The email field is registered before it is filled. Its first entry is an empty
				// parameter and the second is the address, which may be null.
				fields.put(5, options);

				// add first one
				options.add("");
				options.add(entry.email);

				// other params like title and company
				String company = entry.company;
				String title = entry.title;

				// populate organizations
				IntArrayMap values2 = new IntArrayMap();

				options = new ArrayList<Object>();
				options.add(values2);
				fields.put(7, options);

				// set company
				if (company == null)
					company = "";
				// Organization keys are 0 for company, 1 for an always empty value, and 6 for a
				// list holding the title. Nulls become empty strings.
				values2.put(0, company);

				values2.put(1, "");

				// set title
				if (title == null)
					title = "";
				options = new ArrayList<Object>();
				options.add(title);
				values2.put(6, options);

				// populate phones
				options = new ArrayList<Object>();
				// The phones field is always set, even when empty. Each present phone adds a pair:
				// a map with the type list at 0, then the number.
				fields.put(4, options);

				if (entry.workPhone != null && entry.workPhone.length() > 0) {
					// add work phone
					List<String> types = new ArrayList<String>();
					types.add("WORK");
					IntArrayMap phones = new IntArrayMap();
					phones.put(0, types);
					options.add(phones);
					options.add(entry.workPhone);
				}

				if (entry.homePhone != null && entry.homePhone.length() > 0) {
					// add home phone
					List<String> types = new ArrayList<String>();
					types.add("HOME");
					IntArrayMap phones = new IntArrayMap();
					phones.put(0, types);
					options.add(phones);
					options.add(entry.homePhone);
				}

				if (entry.cellPhone != null && entry.cellPhone.length() > 0) {
					// add cell phone
					List<String> types = new ArrayList<String>();
					types.add("CELL");
					IntArrayMap phones = new IntArrayMap();
					phones.put(0, types);
					options.add(phones);
					options.add(entry.cellPhone);
				}

				// store the phones again if any
				if (!options.isEmpty()) {
					fields.put(4, options);
				}

				// add photo
				if (entry.photo != null && entry.photo.length() > 0) {
					List<String> flags = ContactSyncer
							.createValues(5);
					ParamField pfield = new ParamField();
					pfield.storeValues(0, new ParameterSet(flags));
					// add data
					options = new ArrayList<Object>();
					options.add(pfield);
					options.add(entry.photo);
					fields.put(9, options);
				}

				output.add(fields);
			}

			// No callback is made when the response or its entries are null.
			resultCallback.deliverResults(output, getContext());
			resultCallback.onTaskComplete(this);
		}
	}

	@Override
	protected boolean handleKnownError(EasException exception) {
		return false;
	}
}
