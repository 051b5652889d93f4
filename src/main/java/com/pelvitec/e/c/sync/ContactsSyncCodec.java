/*
 * Reads and writes contact data in the tag-coded sync format. parseBatch turns a 22 element of
 * added, changed and deleted records into SyncContent items, parseRequest turns a 6 element of
 * per-item results into SyncResponses, and writeBatch emits local deletions, additions and updates
 * as a 22 element. Every reader loops over child tags until nextTag returns 3, dispatching on the
 * inherited tag field and skipping codes it does not handle. The inlineMode flag, fixed at
 * construction, decides whether a contact note travels as a plain 73 element or inside a 1098
 * element, and the reader and writer follow the same choice.
 */
package com.pelvitec.e.c.sync;

import com.pelvitec.eas.model.BasicResponse;
import com.pelvitec.eas.model.ClientIdResponse;
import com.pelvitec.eas.model.Contact;
import com.pelvitec.eas.model.ServerItem;
import com.pelvitec.eas.model.StatusResponse;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncResponses;
import com.pelvitec.wbxml.WbxmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsSyncCodec extends AbstractSyncParser {

	// Codes listed in the supported list of a long-poll request
	static private final int[] tagIds = new int[] {
     	                 69, 70, 71, 72, 76, 77, 83, 119, 78, 90, 91, 92, 93, 94, 95, 106, 97, 98, 102, 103,
     	                 96, 99, 100, 101, 107, 117, 89, 109, 110, 84, 111, 112, 81, 114, 118, 79, 105, 116, 80, 113, 104, 115, 87,
     	                 775, 776, 777, 778, 779, 781
	};

	/**
	 * Set once from the constructor; ContentSyncTarget passes its server flag, which comes from
	 * the settings' isLegacyProtocol(). True means the note is read from and written to 73 and any
	 * 1098 element is skipped; false reverses both.
	 */
	private boolean inlineMode;

	public ContactsSyncCodec(boolean serverFlag) {
		inlineMode = serverFlag;
	}

	@Override
	public int[] getSyncKeys() {
		// The static array itself is returned, so every codec hands out the same 49 codes and
		// anything written into it changes them for all; performSync writes them under 32 only
		// while the sync key is the initial one.
		return tagIds;
	}    

    @Override
    public void parseBatch(SyncContent content) throws IOException {
    	// Each child of the 22 element is dispatched: 7 becomes a new item, 9 records bare server
    	// ids as deletions, and 8 is parsed as a full record and stored with addUpdatedItem; any
    	// other child is skipped, so an unknown command does not stop the batch.
    	while (nextTag(22) != 3) {
    		if (tag == 7) {
    			readAddedRecord(content);
    		} else if (tag == 9) {
    			readTextValues(content);
    		} else if (tag == 8) {
    			readDeletedRecord(content);
			} else {
    	         skip();
    	    }
    	}	
    }
    
	/**
	 * Reads one 7 or 8 command, named by startTag. The server id is kept in a local and handed to
	 * readRecordBody when the 29 child is reached, so a 13 that comes after the 29 element is not
	 * attached to the contact. A command with no 29 child returns null; with several, the last one
	 * parsed is returned.
	 */
	private Contact readRecord(int startTag, SyncContent content) throws IOException {
		Contact contact = null;
		String serverId = null;
	    while (nextTag(startTag) != 3) {
	    	switch (tag) {
	    	case 29: 
				contact = readRecordBody(serverId);
	    		break;
	    	case 13: 
	    		serverId = readText();
	    		break;
    		default: 
	    		skip();
  	       }
	    }       
	    if (contact != null) {
	    	// Parent id is taken from the content's collection id, the same for every record in the
	    	// batch.
	    	contact.setParentId(content.getCollectionId());
	    }
	    return contact;
	}

   /**
    * A record with no 29 body comes back null and is dropped instead of added.
    */
   private void readAddedRecord(SyncContent content) throws IOException {
	    Contact contact = readRecord(7, content);
		if (contact != null) {
			content.addNewItem(contact);
		}
	}
	/**
	 * Reads a 9 delete command: every 13 child adds one server id to the deleted list, in document
	 * order, and no contact object is built; a 9 with no 13 child adds nothing.
	 */
	void readTextValues(SyncContent content) throws IOException {
	    while (nextTag(9) != 3) {
	    	switch (tag) {
	    	case 13:
	    		content.addDeletedServerId(readText());
	    		break;
	    	default: 
	    		skip();
	    	}
	    }       
    }

    /**
     * Maps each known child code of one 29 element to one contact setter, mostly through readText.
     * Codes with no case, and 123, are skipped, so fields this reader does not know are ignored
     * instead of failing the parse.
     */
    private Contact readRecordBody(String serverId) throws IOException {
        // The contact starts with whatever server id the caller has seen so far, possibly null.
        Contact contact = new Contact(serverId);
        while (nextTag(29) != 3) {
        	switch (tag) {
	    	case 69: 
	    		contact.setAnniversary(readText());
	    		break;
	    	case 70: 
	    		contact.setAssistantName(readText());
	    		break;
	    	case 71: 
	    		contact.setAssistantTelephoneNumber(readText());
	    		break;
	    	case 72: 
	    		contact.setBirthday(readText());
	    		break;
	    	// Only inline mode takes the note from 73; otherwise it is skipped and the note comes
	    	// from 1098 instead.
	    	case 73: 
	    		if (inlineMode) {
	    			contact.setNote(readText());
	    		} else {
	    			skip();
	    		}
	    		break;
            case 76: 
	    		contact.setBusiness2TelephoneNumber(readText());
	    		break;
	    	case 77: 
	    		contact.setBusinessAddressCity(readText());
	    		break;
	    	case 78: 
	    		contact.setBusinessAddressCountry(readText());
	    		break;
	    	case 79: 
	    		contact.setBusinessAddressPostalCode(readText());
	    		break;
	    	case 80: 
	    		contact.setBusinessAddressState(readText());
	    		break;
	    	case 81: 
	    		contact.setBusinessAddressStreet(readText());
	    		break;
	    	case 82: 
	    		contact.setBusinessFaxNumber(readText());
	    		break;
	    	case 83: 
	    		contact.setBusinessTelephoneNumber(readText());
	    		break;
	    	case 84: 
	    		contact.setCarTelephoneNumber(readText());
	    		break;
	    	case 85: 
	    		// Categories arrive as a 85 wrapper with one 86 element per value; a fresh list is
	    		// built for each 85 element, and an empty wrapper still yields an empty list
	    		// rather than null.
	    		ArrayList<String> categories = new ArrayList<String>();
	    		readListValues(categories);
	    		contact.setCategories(categories);
	    		break;
	    	case 87: 
	    		// Children use the 87 wrapper with 88 entries, read the same way.
	    		ArrayList<String> children = new ArrayList<String>();
	    		readStringList(children);
	    		contact.setChildren(children);
	    		break;
	    	case 89: 
	    		contact.setCompanyName(readText());
	    		break;
	    	case 90: 
	    		contact.setDepartment(readText());
	    		break;
	    	case 91: 
	    		contact.setEmail1Address(readText());
	    		break;
	    	case 92: 
	    		contact.setEmail2Address(readText());
	    		break;
	    	case 93: 
	    		contact.setEmail3Address(readText());
	    		break;
	    	case 94: 
	    		contact.setFileAs(readText());
	    		break;
	    	case 95: 
	    		contact.setFirstName(readText());
	    		break;
	    	case 96: 
	    		contact.setHome2TelephoneNumber(readText());
	    		break;
	    	case 97: 
	    		contact.setHomeAddressCity(readText());
	    		break;
	    	case 98: 
	    		contact.setHomeAddressCountry(readText());
	    		break;
	    	case 99: 
	    		contact.setHomeAddressPostalCode(readText());
	    		break;
	    	case 100: 
	    		contact.setHomeAddressState(readText());
	    		break;
	    	case 101: 
	    		contact.setHomeAddressStreet(readText());
	    		break;
	    	case 102: 
	    		contact.setHomeFaxNumber(readText());
	    		break;
	    	case 103: 
	    		contact.setHomeTelephoneNumber(readText());
	    		break;
	    	case 104: 
	    		contact.setJobTitle(readText());
	    		break;
	    	case 105: 
	    		contact.setLastName(readText());
	    		break;
	    	case 106: 
	    		contact.setMiddleName(readText());
	    		break;
	    	case 107: 
	    		contact.setMobileTelephoneNumber(readText());
	    		break;
	    	case 108: 
	    		contact.setOfficeLocation(readText());
	    		break;
	    	case 109: 
	    		contact.setOtherAddressCity(readText());
	    		break;
	    	case 110: 
	    		contact.setOtherAddressCountry(readText());
	    		break;
	    	case 111: 
	    		contact.setOtherAddressPostalCode(readText());
	    		break;
	    	case 112: 
	    		contact.setOtherAddressState(readText());
	    		break;
	    	case 113: 
	    		contact.setOtherAddressStreet(readText());
	    		break;
	    	case 114: 
	    		contact.setPagerNumber(readText());
	    		break;
	    	case 115: 
	    		contact.setRadioTelephoneNumber(readText());
	    		break;
	    	case 116: 
	    		contact.setSpouse(readText());
	    		break;
	    	case 117: 
	    		contact.setSuffix(readText());
	    		break;
	    	case 118: 
	    		contact.setTitle(readText());
	    		break;
	    	case 119: 
	    		contact.setWebpage(readText());
	    		break;
	    	case 120: 
	    		contact.setYomiCompanyName(readText());
	    		break;
	    	case 121: 
	    		contact.setYomiFirstName(readText());
	    		break;
	    	case 122: 
	    		contact.setYomiLastName(readText());
	    		break;
	    	case 123: 
	    		// 123 is consumed with skip, so its content never reaches the contact.
	    		skip();
	    		break;
	    	case 124: 
	    		contact.setPicture(readText());
	    		break;
	    	case 773: 
	    		contact.setCustomerId(readText());
	    		break;
	    	case 774: 
	    		contact.setGovernmentId(readText());
	    		break;
	    	case 775: 
	    		contact.setImAddress(readText());
	    		break;
	    	case 776: 
	    		contact.setImAddress2(readText());
	    		break;
	    	case 777: 
	    		contact.setImAddress3(readText());
	    		break;
	    	case 778: 
	    		contact.setManagerName(readText());
	    		break;
	    	case 779: 
	    		contact.setCompanyMainPhone(readText());
	    		break;
	    	case 780: 
	    		contact.setAccountName(readText());
	    		break;
	    	case 781: 
	    		contact.setNickname(readText());
	    		break;
	    	case 782: 
	    		contact.setMms(readText());
	    		break;
	    	case 1098: 
	    		// Outside inline mode the note is nested: readInlineText returns the 1099 text,
	    		// and a 1098 with no 1099 child gives null, which leaves any note already set
	    		// untouched.
	    		if (!inlineMode) {
		    		String note = readInlineText();
		    		if (note != null) {
		    			contact.setNote(note);
		    		}
	    		} else {
	    			skip();
	    		}
	    		break;
            default: 
	    		skip();
	    		break;
        	}
	    }
        return contact;
    }
	/**
	 * Appends the text of each 86 child to the list until the 85 element closes; readStringList
	 * below does the same for 88 inside 87.
	 */
	private void readListValues(ArrayList<String> list) throws IOException {
	    while (nextTag(85) != 3) {      
	    	switch (tag) {
	    	case 86: 
	    		list.add(readText());
	    		break;
	    	default: 
	    		skip();
	    	}
	    }
	}
	private void readStringList(ArrayList<String> list) throws IOException {
	    while (nextTag(87) != 3) {      
	    	switch (tag) {
	    	case 88: 
	    		list.add(readText());
	    		break;
	    	default: 
	    		skip();
	    	}
	    }
	}
    /**
     * Returns the text of the last 1099 child in a 1098 element, or null when there is none.
     */
    private String readInlineText() throws IOException {
    	String note = null;     
	    while (nextTag(1098) != 3) {
	    	switch (tag) {
	    	case 1099:  
	    		note = readText();
	    		break;
    		default: 
	    		skip();
  	       }
	    }       
	    return note;
	}

	@Override
    public void parseRequest(SyncResponse response) throws IOException {
		// Reads the server's per-item results under a 6 element: 7 results go to addAdd, 8 to
		// addChange and 9 to addDeletion, in the order received, all into the one holder fetched
		// here.
		SyncResponses responses = response.getChanges();
		while (nextTag(6) != 3) {
			if (tag == 7) {
				readAddEntry(responses);
			} else if (tag == 8) {
				readUpdateEntry(responses);
			} else if (tag == 9) {
				readDeleteEntry(responses);
			} else {
			     skip();
			}
		}
	}

	/**
	 * One result is added for every 7 element, even when a child is missing, in which case that
	 * setter is simply not called. It pairs the 12 client id, the same code writeBatch uses for
	 * getSyncClientId on additions, with the 13 server id and 14 status.
	 */
	public void readAddEntry(SyncResponses responses) throws IOException {
		ClientIdResponse response = new ClientIdResponse();
	    while (nextTag(7) != 3) {
	    	switch (tag) {
	    	case 12: 
	    		response.setClientId(readText());
	    		break;
	    	case 13: 
	    		response.setServerId(readText());
	    		break;
	    	case 14:
	    		response.setStatus(readInt());
	    		break;
            default: 
	    		skip();
	    		break;
        	}
	    }
	    responses.addAdd(response);
	}

   /**
    * Same shape as readDeleteEntry below: one response per command element, built from its 13
    * server id and 14 status, with absent fields left unset; here a BasicResponse goes to
    * addChange.
    */
   private void readUpdateEntry(SyncResponses responses) throws IOException {
	    BasicResponse status = new BasicResponse();     
	    while (nextTag(8) != 3) {
	    	switch (tag) {
	    	case 13: 
	    		status.setServerId(readText());
	    		break;
	    	case 14:
	    		status.setStatus(readInt());
	    		break;
    		default: 
	    		skip();
  	       }
	    }       
	    responses.addChange(status);
	}

   private void readDeleteEntry(SyncResponses responses) throws IOException {
	    StatusResponse status = new StatusResponse();     
	    while (nextTag(9) != 3) {
	    	switch (tag) {
	    	case 13: 
	    		status.setServerId(readText());
	    		break;
	    	case 14:
	    		status.setStatus(readInt());
	    		break;
    		default: 
	    		skip();
  	       }
	    }       
	    responses.addDeletion(status);
	}

    /**
     * Parses an 8 command as a full record; a contact with a 29 body is added through
     * addUpdatedItem, not to the deleted list.
     */
    private void readDeletedRecord(SyncContent content) throws IOException {
 	    Contact contact = readRecord(8, content);
 		if (contact != null) {
 			content.addUpdatedItem(contact);
 		}
 	}

    
	@Override
	public void writeBatch(WbxmlWriter s, SyncContent content) throws IOException {
        // Deletions, then additions, then updates are written inside one 22 element. Deletions are
        // closed here, but each addition or update opens its 7 or 8 command and leaves it open,
        // because writeRecord closes both its 29 element and that command; every opened command
        // must be followed by a writeRecord call or the tags nest wrongly.
        s.startTag(22);
		List<ServerItem> deletions = content.getDeletedItems();
		for (ServerItem deletion : deletions) {
			// A deletion without a server id is left out entirely, since its 9 command carries
			// nothing but that id.
			if (deletion.getServerId() != null) {
				s.
				startTag(9).
				tag(13, deletion.getServerId()).
				endTag();
			}				
		}
		List<Contact> additions = content.getNewItems();
		for (Contact option : additions) {
			// Additions carry the client sync id under 12, the code readAddEntry reads back from
			// the server's 7 results; updates carry the server id under 13.
			s.startTag(7).
			tag(12, option.getSyncClientId());
			writeRecord(s, option);
		}

		List<Contact> updates = content.getUpdatedItems();
		for (Contact option : updates) {
			s.startTag(8).
			tag(13, option.getServerId());
			writeRecord(s, option);
		}
        s.endTag();
	}

	/**
	 * One tag is emitted per non-null scalar field, so an empty string is still sent while null is
	 * omitted; the children and categories lists are written only when non-null and non-empty. The
	 * note is the exception and is written for every contact, in the form inlineMode selects.
	 */
	private void writeRecord(WbxmlWriter s, Contact contact) throws IOException {
        s.startTag(29);

		String value = contact.getLastName();
        if (value != null) {
    		s.tag(105, value);
        }
		value = contact.getFirstName();
        if (value != null) {
    		s.tag(95, value);
        }
		value = contact.getMiddleName();
        if (value != null) {
    		s.tag(106, value);
        }
		value = contact.getSuffix();
        if (value != null) {
    		s.tag(117, value);
        }
		value = contact.getYomiCompanyName();
        if (value != null) {
    		s.tag(120, value);
        }
		value = contact.getYomiFirstName();
        if (value != null) {
    		s.tag(121, value);
        }
		value = contact.getYomiLastName();
        if (value != null) {
    		s.tag(122, value);
        }
		value = contact.getTitle();
        if (value != null) {
    		s.tag(118, value);
        }
		value = contact.getFileAs();
        if (value != null) {
    		s.tag(94, value);
        }
		value = contact.getBusinessTelephoneNumber();
        if (value != null) {
    		s.tag(83, value);
        }
		value = contact.getBusiness2TelephoneNumber();
        if (value != null) {
    		s.tag(76, value);
        }
		value = contact.getMms();
        if (value != null) {
    		s.tag(782, value);
        }
		value = contact.getAssistantTelephoneNumber();
        if (value != null) {
    		s.tag(71, value);
        }
		value = contact.getBusinessFaxNumber();
        if (value != null) {
    		s.tag(82, value);
        }
		value = contact.getCompanyMainPhone();
        if (value != null) {
    		s.tag(779, value);
        }
		value = contact.getHomeTelephoneNumber();
        if (value != null) {
    		s.tag(103, value);
        }
		value = contact.getHome2TelephoneNumber();
        if (value != null) {
    		s.tag(96, value);
        }
		value = contact.getMobileTelephoneNumber();
        if (value != null) {
    		s.tag(107, value);
        }
		value = contact.getCarTelephoneNumber();
        if (value != null) {
    		s.tag(84, value);
        }
		value = contact.getPagerNumber();
        if (value != null) {
    		s.tag(114, value);
        }
		value = contact.getRadioTelephoneNumber();
        if (value != null) {
    		s.tag(115, value);
        }
		value = contact.getHomeFaxNumber();
        if (value != null) {
    		s.tag(102, value);
        }
		value = contact.getJobTitle();
        if (value != null) {
    		s.tag(104, value);
        }
		value = contact.getCompanyName();
        if (value != null) {
    		s.tag(89, value);
        }
		value = contact.getDepartment();
        if (value != null) {
    		s.tag(90, value);
        }
		value = contact.getOfficeLocation();
        if (value != null) {
    		s.tag(108, value);
        }
		value = contact.getEmail1Address();
        if (value != null) {
    		s.tag(91, value);
        }
		value = contact.getEmail2Address();
        if (value != null) {
    		s.tag(92, value);
        }
		value = contact.getEmail3Address();
        if (value != null) {
    		s.tag(93, value);
        }
		value = contact.getImAddress();
        if (value != null) {
    		s.tag(775, value);
        }
		value = contact.getImAddress2();
        if (value != null) {
    		s.tag(776, value);
        }
		value = contact.getImAddress3();
        if (value != null) {
    		s.tag(777, value);
        }
		value = contact.getBusinessAddressCity();
        if (value != null) {
    		s.tag(77, value);
        }
		value = contact.getBusinessAddressCountry();
        if (value != null) {
    		s.tag(78, value);
        }
		value = contact.getBusinessAddressPostalCode();
        if (value != null) {
    		s.tag(79, value);
        }
		value = contact.getBusinessAddressState();
        if (value != null) {
    		s.tag(80, value);
        }
		value = contact.getBusinessAddressStreet();
        if (value != null) {
    		s.tag(81, value);
        }
		value = contact.getHomeAddressCity();
        if (value != null) {
    		s.tag(97, value);
        }
		value = contact.getHomeAddressCountry();
        if (value != null) {
    		s.tag(98, value);
        }
		value = contact.getHomeAddressPostalCode();
        if (value != null) {
    		s.tag(99, value);
        }
		value = contact.getHomeAddressState();
        if (value != null) {
    		s.tag(100, value);
        }
		value = contact.getHomeAddressStreet();
        if (value != null) {
    		s.tag(101, value);
        }
		value = contact.getOtherAddressCity();
        if (value != null) {
    		s.tag(109, value);
        }
		value = contact.getOtherAddressCountry();
        if (value != null) {
    		s.tag(110, value);
        }
		value = contact.getOtherAddressPostalCode();
        if (value != null) {
    		s.tag(111, value);
        }
		value = contact.getOtherAddressState();
        if (value != null) {
    		s.tag(112, value);
        }
		value = contact.getOtherAddressStreet();
        if (value != null) {
    		s.tag(113, value);
        }
        List<String> listValue = contact.getChildren();
        // Children go out as a 87 wrapper with one 88 tag per entry, the shape readStringList
        // reads.
        if (listValue != null && listValue.size() > 0) {
    		s.startTag(87);
            for (String sval : listValue) {
        		s.tag(88, sval);
            }
    		s.endTag();
        }
		value = contact.getNickname();
        if (value != null) {
    		s.tag(781, value);
        }
		value = contact.getAssistantName();
        if (value != null) {
    		s.tag(70, value);
        }
		value = contact.getManagerName();
        if (value != null) {
    		s.tag(778, value);
        }
		value = contact.getSpouse();
        if (value != null) {
    		s.tag(116, value);
        }
		value = contact.getAccountName();
        if (value != null) {
    		s.tag(780, value);
        }
		value = contact.getCustomerId();
        if (value != null) {
    		s.tag(773, value);
        }
		value = contact.getGovernmentId();
        if (value != null) {
    		s.tag(774, value);
        }
		value = contact.getAnniversary();
        if (value != null) {
    		s.tag(69, value);
        }
		value = contact.getBirthday();
        if (value != null) {
    		s.tag(72, value);
        }
		value = contact.getWebpage();
        if (value != null) {
    		s.tag(119, value);
        }
		value = contact.getPicture();
        if (value != null) {
    		s.tag(124, value);
        }
		// A null note becomes an empty string here, which is why the note tag below is never left
		// out.
		value = normalizeNewlines(contact.getNote());
        if (inlineMode) {
    		s.tag(73, value);
        } else {
        	// Non-inline form: a 1098 element holding 1094 with the fixed value 1 and the note
        	// text under 1099; the reader looks only at 1099.
        	s.startTag(1098);
        	s.tag(1094, "1");
        	s.tag(1099, value);
    		s.endTag();
        }
        listValue = contact.getCategories();
        if (listValue != null && listValue.size() > 0) {
            s.startTag(85);
            for (String sval : listValue) {
        		s.tag(86, sval);
            }
    		s.endTag();
        }
	    // closes the data element and the enclosing command element
	    s.endTag().endTag();
	}
	
    /**
     * Converts LF to CRLF, so "a\nb" becomes "a\r\nb". Text already using CRLF is left as it is:
     * "\r\n" stays "\r\n".
     */
    private String normalizeNewlines(String body) {
    	if (body == null) {
    		return "";  // empty value means empty body
    	}
    	// The pattern matches an LF with an optional CR before it, so mixed text such as
    	// "a\r\nb\nc" becomes "a\r\nb\r\nc"; a lone CR, as in "a\rb", is not matched and stays as
    	// it is.
    	return body.replaceAll("\r?\n","\r\n");
	}
}
