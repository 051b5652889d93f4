/*
 * Translates contacts between the Contact model and a keyed ContactRecord. toWire copies each
 * Contact field into a numeric slot of the record, and fromWire reads the same slots back out of
 * SyncItemData. Single values go straight into a slot, and assistant, manager and spouse go into
 * nested records. Multi-valued fields (phones, emails, addresses, web page, IM) go into flat entry
 * lists that alternate a tag condition and a value. Each private put helper builds one kind of
 * entry and fromWire decodes each kind by hand with the same slot numbers, so moving a slot on one
 * side needs the matching change on the other.
 */
package com.pelvitec.Z7.service.eas.sync;

import android.util.Log;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.contact.ContactRecord;
import com.pelvitec.contact.ParamField;
import com.pelvitec.contact.PairList;
import com.pelvitec.contact.ParameterSet;
import com.pelvitec.contacts.ContactSyncer;
import com.pelvitec.eas.model.Contact;
import com.pelvitec.sync2.SyncItemData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventConverter {

    /**
     * Every Contact field is written in a fixed order, so the record also carries empty strings or
     * null values for fields the contact lacks. A later write to a nested record, such as the
     * assistant name, relies on earlier steps having created it.
     */
    public static ContactRecord toWire(Contact user) {
        ContactRecord dest = new ContactRecord();

        String fileAs = user.getFileAs();
        // Slot 0 holds the FileAs text, null included; fromWire reads it back from the same slot.
        dest.addValue(0, (Object) fileAs);

        // Name parts share one map under slot 1: index 0 last, 1 first, 2 middle, 3 title, 4
        // suffix. fromWire reads these same indexes.
        IntArrayMap names = new IntArrayMap();
        String s = user.getTitle();
        names.put(3, s);
        s = user.getFirstName();
        names.put(1, s);
        s = user.getMiddleName();
        names.put(2, s);
        s = user.getLastName();
        names.put(0, s);
        s = user.getSuffix();
        names.put(4, s);
        dest.addValue(1, names);
        // The slot-10 assistant record is created on first use. putTextField later reuses it for
        // the assistant name, so the phone (inner slot 4) and the name (inner slot 0) share one
        // nested record.
        s = user.getAssistantTelephoneNumber();
        if (s != null) {
            ContactRecord assistant = (ContactRecord) dest.getValue(10);
            if (assistant == null) {
                assistant = new ContactRecord();
                dest.addValue(10, assistant);
            }
            assistant.addValue(4, (Object) s);
        }
        s = user.getCompanyMainPhone();
        // The company main phone gets its own slot 21 instead of joining the typed phone list.
        dest.addValue(21, (Object) s);

        // phone numbers, tagged by their phone type
        s = user.getBusinessTelephoneNumber();
        // Both business numbers use type 3 and both home numbers type 1. fromWire can therefore
        // tell the first from the second only by their order in the slot-4 list, so this call
        // order must stay.
        putTypedString(dest, 3, s);
        s = user.getBusiness2TelephoneNumber();
        putTypedString(dest, 3, s);
        s = user.getBusinessFaxNumber();
        putTypedString(dest, 4, s);
        s = user.getHomeFaxNumber();
        putTypedString(dest, 5, s);
        s = user.getHomeTelephoneNumber();
        putTypedString(dest, 1, s);
        s = user.getHome2TelephoneNumber();
        putTypedString(dest, 1, s);
        s = user.getMobileTelephoneNumber();
        putTypedString(dest, 2, s);
        s = user.getCarTelephoneNumber();
        putTypedString(dest, 9, s);
        s = user.getRadioTelephoneNumber();
        putTypedString(dest, 14, s);
        s = user.getPagerNumber();
        putTypedString(dest, 6, s);

        String s1;
        s = user.getEmail1Address();
        // Emails carry an empty tag list; fromWire assigns them to Email1, 2 and 3 purely by the
        // order of the non-null values.
        putCategory(dest, s);
        s = user.getEmail2Address();
        putCategory(dest, s);
        s = user.getEmail3Address();
        putCategory(dest, s);

        String s2;
        String s3;
        String s4;
        String s5;
        s = user.getBusinessAddressStreet();
        s1 = user.getBusinessAddressCity();
        s2 = user.getBusinessAddressState();
        s3 = user.getBusinessAddressCountry();
        s4 = user.getBusinessAddressPostalCode();
        // Address types are 2 for business, 1 for home and 3 for other, passed to
        // ContactSyncer.getAddressTags. fromWire sorts them back by a HOME or WORK tag, not by
        // this number.
        putAddress(dest, 2, s, s1, s2, s3, s4);

        s = user.getHomeAddressStreet();
        s1 = user.getHomeAddressCity();
        s2 = user.getHomeAddressState();
        s3 = user.getHomeAddressCountry();
        s4 = user.getHomeAddressPostalCode();
        putAddress(dest, 1, s, s1, s2, s3, s4);

        s = user.getOtherAddressStreet();
        s1 = user.getOtherAddressCity();
        s2 = user.getOtherAddressState();
        s3 = user.getOtherAddressCountry();
        s4 = user.getOtherAddressPostalCode();
        putAddress(dest, 3, s, s1, s2, s3, s4);

        s = user.getNickname();
        // A null nickname is stored as the empty string, so after a round trip it comes back empty
        // rather than null.
        dest.addValue(3, s != null ? (Object) s : "");

        // Slot 9 receives at most one web page pair, tagged with ContactSyncer.getUrlTags(5).
        PairList qp = dest.ensureEntries(9);
        s = user.getWebpage();
        if (s != null) {
            List<String> tags = ContactSyncer.getUrlTags(5);
            ParamField condition = new ParamField();
            ParameterSet dest1 = new ParameterSet(tags);
            condition.storeValues(0, dest1);
            qp.appendPair(condition, s);
        }

        s = user.getNote();
        if (s == null) {
            s = "";
        } else {
            // CRLF pairs become LF, then start scans past leading whitespace only to test for
            // emptiness. A note made only of spaces, tabs and line breaks becomes empty, while a
            // note starting with spaces before text keeps those spaces unchanged.
            int start = 0;
            s = s.replaceAll("\r\n", "\n");
            int end = s.length();
            while (start < end) {
                if (!Character.isWhitespace(s.charAt(start))) {
                    break;
                } else
                    start++;
            }
            if (start == end) {
                s = "";
            }
        }
        dest.addValue(13, (Object) s);

        s = user.getCompanyName();
        String s6 = user.getJobTitle();
        s1 = user.getDepartment();

        // Company name and department share the slot-7 map at indexes 0 and 1, while job title
        // sits alone in slot 6. All three are stored as empty strings when null.
        IntArrayMap workInfo = new IntArrayMap();
        if (s == null)
            s = "";
        if (s1 == null)
            s1 = "";
        workInfo.put(0, s);
        workInfo.put(1, s1);
        dest.addValue(7, workInfo);
        if (s6 == null)
            s6 = "";
        dest.addValue(6, (Object) s6);

        s = user.getImAddress();
        // IM addresses go untagged into the slot-22 list in this order; fromWire maps the first
        // three non-null ones back to ImAddress, ImAddress2 and ImAddress3.
        putLinks(dest, s);

        s = user.getImAddress2();
        putLinks(dest, s);

        s = user.getImAddress3();
        putLinks(dest, s);

        s = user.getAnniversary();
        putDate(dest, 1, s);

        s = user.getBirthday();
        putDate(dest, 3, s);

        s = user.getAssistantName();
        putTextField(dest, 1, s);

        s = user.getManagerName();
        putTextField(dest, 7, s);

        s = user.getSpouse();
        putTextField(dest, 14, s);

        List<String> children = user.getChildren();
        // The children list is handed over as given, null included; only putList's type 3 branch
        // stores it.
        putList(dest, 3, children);

        return dest;
    }

    /**
     * Builds a condition whose parameter index 0 holds the tag set for the phone type and appends
     * it with the number to the slot-4 list. The pair is appended even when the number is null,
     * and fromWire skips pairs whose value is null.
     */
    private static void putTypedString(ContactRecord dest, int type, String value) {
        List<String> list = ContactSyncer.getTags(type);
        ParamField condition = new ParamField();
        ParameterSet set = new ParameterSet(list);
        condition.storeValues(0, set);
        PairList aL = dest.ensureEntries(4);
        aL.appendPair(condition, value);
    }

    /**
     * Appends a non-null email with an empty tag set to the slot-5 list. ensureEntries runs before
     * the null check, so the slot's list is requested even when the address is null.
     */
    private static void putCategory(ContactRecord dest, String value) {
        PairList entries = dest.ensureEntries(5);
        if (value != null) {
            List<String> tags = new ArrayList<String>();
            ParamField condition = new ParamField();
            ParameterSet params = new ParameterSet(tags);
            condition.storeValues(0, params);
            entries.appendPair(condition, value);
        }
    }

    /**
     * An address is added only if street, city, state or zip is non-null, so a country on its own
     * is dropped. Inner map indexes are 2 street, 3 city, 4 state, 5 zip and 6 country, and
     * fromWire reads the same ones.
     */
    private static void putAddress(ContactRecord dest, int type, String street, String city, String state, String country, String zip) {
        PairList entries = dest.ensureEntries(8);
        if ((street != null) || (city != null) || (state != null) || (zip != null)) {
            List<String> tags = ContactSyncer.getAddressTags(type);
            IntArrayMap info = new IntArrayMap();
            info.put(3, city);
            info.put(2, street);
            info.put(6, country);
            info.put(5, zip);
            info.put(4, state);
            ParamField condition = new ParamField();
            ParameterSet set = new ParameterSet(tags);
            condition.storeValues(0, set);
            entries.appendPair(condition, info);
        }
    }

    /**
     * Same shape as putCategory, but for the slot-22 list: a non-null value is appended with an
     * empty tag set, and a null one adds nothing.
     */
    private static void putLinks(ContactRecord dest, String value) {
        PairList entries = dest.ensureEntries(22);
        if (value != null) {
            List<String> tags = new ArrayList<String>();
            ParamField condition = new ParamField();
            ParameterSet params = new ParameterSet(tags);
            condition.storeValues(0, params);
            entries.appendPair(condition, value);
        }
    }

    private static void putDate(ContactRecord dest, int type, String value) {
        Date date = null;
        if (value != null) {
            // A new formatter is made on every call, so no SimpleDateFormat instance is shared
            // between calls. The pattern needs milliseconds and a literal trailing Z, read in GMT;
            // a null or unparsable value leaves date null and only logs at info level.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = format.parse(value);
            } catch (ParseException e) {
                Log.i("EasContactConverter", "Failed to parse date for event field type " + type + ", field presumably not in yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format");
            }
        }
        // 1: anniversary, 3: birthday
        if (type == 1) {
            // The anniversary lands in slot 15 and the birthday in slot 14, matching the reads in
            // fromWire. A null Date is still stored, and any other type stores nothing.
            dest.addValue(15, date);
        } else if (type == 3) {
            dest.addValue(14, date);
        }
    }

    /**
     * Null names become empty strings. Spouse and manager each get a fresh nested record in slots
     * 11 and 20, with the name at inner slot 0. The assistant name instead joins the slot-10
     * record, creating it if the assistant phone step did not.
     */
    private static void putTextField(ContactRecord dest, int type, String value) {
        String v = value;
        if (v == null) {
            v = "";
        }
        // 14: spouse, 7: manager, 1: assistant
        if (type == 14) {
            ContactRecord rv = new ContactRecord();
            rv.addValue(0, (Object) v);
            dest.addValue(11, rv);
        } else if (type == 7) {
            ContactRecord rv = new ContactRecord();
            rv.addValue(0, (Object) v);
            dest.addValue(20, rv);
        } else if (type == 1) {
            ContactRecord assistant = (ContactRecord) dest.getValue(10);
            if (assistant == null) {
                assistant = new ContactRecord();
                dest.addValue(10, assistant);
            }
            assistant.addValue(0, (Object) v);
        }
    }

    /**
     * Only type 3 is handled, storing the list in slot 12; any other type leaves the record
     * untouched.
     */
    private static void putList(ContactRecord dest, int type, List<String> list) {
        // 3: children
        if (type == 3) {
            dest.addValue(12, list);
        }
    }

    /**
     * Wraps the data in a ContactRecord and copies each known slot into a new Contact. Setters run
     * only for non-null values, so absent fields keep the Contact's defaults. The casts assume the
     * slot shapes toWire writes, and a slot holding another type raises ClassCastException.
     */
    public static Contact fromWire(SyncItemData data) {
        ContactRecord source = new ContactRecord(data);
        Contact dest = new Contact();
        if (source != null) {
            Object obj = source.getValue(0);
            String name = "";
            String s = null;
            if (obj != null) {
                s = (String) obj;
                if (s != null) {
                    dest.setFileAs(s);
                }
            }
            if (source.hasEntries(1)) {
                List<?> list = source.getList(1);
                // The names map is read from index 1 of the slot-1 list, so that list must hold at
                // least two elements. Indexes inside the map mirror toWire: 0 last, 1 first, 2
                // middle, 3 title, 4 suffix.
                if ((list != null) && (list.size() > 1)) {
                    IntArrayMap names = (IntArrayMap) list.get(1);
                    if (names != null) {
                        s = names.getString(3);
                        if (s != null) {
                            dest.setTitle(s);
                        }
                        s = names.getString(1);
                        if (s != null) {
                            dest.setFirstName(s);
                        }
                        s = names.getString(2);
                        if (s != null) {
                            dest.setMiddleName(s);
                        }
                        s = names.getString(0);
                        if (s != null) {
                            dest.setLastName(s);
                        }
                        s = names.getString(4);
                        if (s != null) {
                            dest.setSuffix(s);
                        }
                    }
                }
            }
            if (source.hasValue(21)) {
                s = (String) source.getValue(21);
                if (s != null) {
                    dest.setCompanyMainPhone(s);
                }
            }
            // The slot-10 value is wrapped in a ContactRecord to read the assistant phone from
            // inner slot 4; the assistant name at inner slot 0 is read further down.
            if (source.hasValue(10)) {
                IntArrayMap obj1 = (IntArrayMap) source.getValue(10);
                if (obj1 != null) {
                    ContactRecord assistant = new ContactRecord(obj1);
                    if (assistant.hasValue(4)) {
                        s = (String) assistant.getValue(4);
                        if (s != null) {
                            dest.setAssistantTelephoneNumber(s);
                        }
                    }
                }
            }
            if (source.hasEntries(4)) {
                List<?> entries = source.getList(4);
                if (entries != null) {
                    // count0 and count1 order repeated home and business numbers. With three home
                    // pairs holding 111, 222 and 333, the first goes to Home, the second to Home2,
                    // and the third is counted but dropped.
                    int count0 = 0;
                    int count1 = 0;
                    // The list alternates condition and value, so i steps by 2 and reads the value
                    // at i + 1. ContactSyncer.getFieldType turns the condition's tag list at index
                    // 0 into a phone type.
                    for (int i = 0; i < entries.size(); i += 2) {
                        s = (String) entries.get(i + 1);
                        List<?> l = ((IntArrayMap) entries.get(i)).getList(0);
                        if (s != null) {
                            int t = ContactSyncer.getFieldType(l);
                            // For single-valued types such as mobile or pager, a later pair
                            // overwrites an earlier one; an unmatched type is skipped.
                            switch (t) {
                                case 1:
                                    if (count0 == 0) {
                                        dest.setHomeTelephoneNumber(s);
                                    } else if (count0 == 1) {
                                        dest.setHome2TelephoneNumber(s);
                                    }
                                    count0++;
                                    break;
                                case 5:
                                    dest.setHomeFaxNumber(s);
                                    break;
                                case 3:
                                    if (count1 == 0) {
                                        dest.setBusinessTelephoneNumber(s);
                                    } else if (count1 == 1) {
                                        dest.setBusiness2TelephoneNumber(s);
                                    }
                                    count1++;
                                    break;
                                case 4:
                                    dest.setBusinessFaxNumber(s);
                                    break;
                                case 2:
                                    dest.setMobileTelephoneNumber(s);
                                    break;
                                case 9:
                                    dest.setCarTelephoneNumber(s);
                                    break;
                                case 6:
                                    dest.setPagerNumber(s);
                                    break;
                                case 14:
                                    dest.setRadioTelephoneNumber(s);
                                    break;
                            }
                        }
                    }
                }
            }

            if (source.hasEntries(5)) {
                List<?> entries = source.getList(5);
                if (entries != null) {
                    int count = 0;
                    // count rises only for non-null addresses. The fourth non-null value sets i to
                    // the list size, which ends the loop, so at most three are kept.
                    for (int i = 0; i < entries.size(); i += 2) {
                        s = (String) entries.get(i + 1);
                        ((IntArrayMap) entries.get(i)).getList(0);
                        if (s != null) {
                            count++;
                            switch (count) {
                                case 1:
                                    dest.setEmail1Address(s);
                                    break;
                                case 2:
                                    dest.setEmail2Address(s);
                                    break;
                                case 3:
                                    dest.setEmail3Address(s);
                                    break;
                                default:
                                    i = entries.size();
                                    break;
                            }
                        }
                    }
                }
            }
            if (source.hasEntries(8)) {
                List<?> entries = source.getList(8);
                if (entries != null) {
                    // Each value is a map of address parts, and empty maps are skipped. Tags
                    // containing HOME fill the home address, otherwise tags containing WORK fill
                    // the business address, and anything else, including a missing tag list, fills
                    // the other address. A later entry of the same kind overwrites only the parts
                    // it holds non-null.
                    for (int i = 0; i < entries.size(); i += 2) {
                        List<?> l = ((IntArrayMap) entries.get(i)).getList(0);
                        IntArrayMap properties = (IntArrayMap) entries.get(i + 1);
                        if (properties.size() > 0) {
                            String city = (String) properties.get(3);
                            String country = (String) properties.get(6);
                            String zip = (String) properties.get(5);
                            String region = (String) properties.get(4);
                            String street = (String) properties.get(2);
                            if ((l != null) && (l.contains("HOME"))) {
                                if (city != null) {
                                    dest.setHomeAddressCity(city);
                                }
                                if (country != null) {
                                    dest.setHomeAddressCountry(country);
                                }
                                if (zip != null) {
                                    dest.setHomeAddressPostalCode(zip);
                                }
                                if (region != null) {
                                    dest.setHomeAddressState(region);
                                }
                                if (street != null) {
                                    dest.setHomeAddressStreet(street);
                                }
                            } else if ((l != null) && (l.contains("WORK"))) {
                                if (city != null) {
                                    dest.setBusinessAddressCity(city);
                                }
                                if (country != null) {
                                    dest.setBusinessAddressCountry(country);
                                }
                                if (zip != null) {
                                    dest.setBusinessAddressPostalCode(zip);
                                }
                                if (region != null) {
                                    dest.setBusinessAddressState(region);
                                }
                                if (street != null) {
                                    dest.setBusinessAddressStreet(street);
                                }
                            } else {
                                if (city != null) {
                                    dest.setOtherAddressCity(city);
                                }
                                if (country != null) {
                                    dest.setOtherAddressCountry(country);
                                }
                                if (zip != null) {
                                    dest.setOtherAddressPostalCode(zip);
                                }
                                if (region != null) {
                                    dest.setOtherAddressState(region);
                                }
                                if (street != null) {
                                    dest.setOtherAddressStreet(street);
                                }
                            }
                        }
                    }
                }
            }

            // toWire stores an absent nickname as an empty string, so a round-tripped contact gets
            // an empty nickname here rather than none.
            s = (String) source.getValue(3);
            if (s != null) {
                dest.setNickname(s);
            }

            if (source.hasEntries(9)) {
                List<?> entries = source.getList(9);
                if (entries != null) {
                    // Takes the first non-null page whose tags contain WORK and stops there.
                    for (int i = 0; i < entries.size(); i += 2) {
                        IntArrayMap l = (IntArrayMap) entries.get(i);
                        List<?> tags = l.getList(0);
                        s = (String) entries.get(i + 1);
                        if ((s != null) && (tags.contains("WORK"))) {
                            dest.setWebpage(s);
                            break;
                        }
                    }
                    // With no WORK-tagged page, falls back to the value of the first pair at index
                    // 1, which may itself be null.
                    if ((dest.getWebpage() == null) && (entries.size() >= 2)) {
                        Object value = entries.get(1);
                        dest.setWebpage((String) value);
                    }
                }
            }
            // The assignment inside the condition reuses s, so each setter runs only when the slot
            // exists and holds a non-null string.
            if (source.hasValue(13) && (s = (String) source.getValue(13)) != null) {
                dest.setNote(s);
            }
            if (source.hasValue(6) && (s = (String) source.getValue(6)) != null) {
                dest.setJobTitle(s);
            }
            if (source.hasValue(7)) {
                IntArrayMap workInfo = (IntArrayMap) source.getValue(7);
                if (workInfo != null) {
                    s = workInfo.getString(0);
                    if (s != null)
                        dest.setCompanyName(s);
                    // The department is read with getStringOrDefault, passing the empty string
                    // held in name as the fallback, while the company name uses plain getString.
                    s = workInfo.getStringOrDefault(1, name);
                    if (s != null)
                        dest.setDepartment(s);
                }
            }
            if (source.hasEntries(22) && (source.getList(22) != null)) {
                List<?> entries = source.getList(22);
                int count = 0;
                // IM addresses use the same counting as emails: the first three non-null values
                // map to ImAddress, ImAddress2 and ImAddress3, and the fourth ends the loop.
                for (int i = 0; i < entries.size(); i += 2) {
                    ((IntArrayMap) entries.get(i)).getList(0);
                    s = (String) entries.get(i + 1);
                    if (s != null) {
                        count++;
                        switch (count) {
                            case 1:
                                dest.setImAddress(s);
                                break;
                            case 2:
                                dest.setImAddress2(s);
                                break;
                            case 3:
                                dest.setImAddress3(s);
                                break;
                            default:
                                i = entries.size();
                                break;
                        }
                    }
                }
            }
            Date date;
            // Dates are formatted with the same pattern and GMT zone that putDate parses with;
            // slot 15 is the anniversary and slot 14 the birthday.
            if (source.hasValue(15)) {
                date = (Date) source.getValue(15);
                if (date != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String d = dateFormat.format(date);
                    dest.setAnniversary(d);
                }
            }
            if (source.hasValue(14)) {
                date = (Date) source.getValue(14);
                if (date != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String d = dateFormat.format(date);
                    dest.setBirthday(d);
                }
            }
            // Slots 10, 20 and 11 hold nested records for the assistant, manager and spouse. Each
            // is wrapped in a ContactRecord and its name read from inner slot 0.
            if (source.hasValue(10)) {
                obj = source.getValue(10);
                if (obj != null) {
                    ContactRecord assistant = new ContactRecord((IntArrayMap) obj);
                    s = (String) assistant.getValue(0);
                    if (s != null) {
                        dest.setAssistantName(s);
                    }
                }
            }
            if (source.hasValue(20)) {
                obj = source.getValue(20);
                if (obj != null) {
                    ContactRecord manager = new ContactRecord((IntArrayMap) obj);
                    s = (String) manager.getValue(0);
                    if (s != null) {
                        dest.setManagerName(s);
                    }
                }
            }
            if (source.hasValue(11)) {
                obj = source.getValue(11);
                if (obj != null) {
                    ContactRecord spouse = new ContactRecord((IntArrayMap) obj);
                    s = (String) spouse.getValue(0);
                    if (s != null) {
                        dest.setSpouse(s);
                    }
                }
            }
            // Children are set only from a non-empty list, so an empty list leaves the Contact's
            // children unset.
            if (source.hasValue(12)) {
                obj = source.getValue(12);
                if (obj != null) {
                    List<String> ll = (List<String>) obj;
                    if (ll != null && ll.size() > 0) {
                        dest.setChildren(ll);
                    }
                }
            }
        }
        return dest;
    }
}
