/*
 * Holds one contact record as named properties in the inherited PropertyItem store. Each setter
 * writes its value under a fixed string key, and the matching getter reads it back under the same
 * key. Nearly every field is a plain string, the date-like ones included, so nothing here parses,
 * trims or checks a format. The two list fields are stored untyped and cast back to List on read.
 * The key literal is the only link between a getter and its setter, so the two must always be
 * spelled the same.
 */
package com.pelvitec.eas.model;

import java.util.List;

/**
 * Declares no fields of its own: all state lives in the inherited store, so two setters given the
 * same key would overwrite each other's value.
 */
public class Contact extends PropertyItem {
	/**
	 * Starts with no properties; a value appears only once its setter is called.
	 */
	public Contact() { }
	/**
	 * Hands the tag straight to the PropertyItem constructor; nothing in this class reads it
	 * again.
	 */
	public Contact(String tag) { super(tag); }

	/**
	 * Name parts go under separate keys (FirstName, MiddleName, LastName, Suffix); nothing here
	 * joins them, and FileAs is not derived from them.
	 */
	public void setFirstName(String firstName) {
		setProperty("FirstName", firstName);
	}

	/**
	 * Reads the key setFirstName writes; renaming only one of the two literals would leave this
	 * getter blind to values set by the other.
	 */
	public String getFirstName() {
		return getStringProperty("FirstName");
	}

	public void setLastName(String lastName) {
		setProperty("LastName", lastName);
	}

	public String getLastName() {
		return getStringProperty("LastName");
	}

	public void setMiddleName(String middleName) {
		setProperty("MiddleName", middleName);
	}

	public String getMiddleName() {
		return getStringProperty("MiddleName");
	}

	/**
	 * FileAs is independent of the name parts and is stored only when this setter is called.
	 */
	public void setFileAs(String fileAs) {
		setProperty("FileAs", fileAs);
	}

	public String getFileAs() {
		return getStringProperty("FileAs");
	}

	public void setSuffix(String suffix) {
		setProperty("Suffix", suffix);
	}

	public String getSuffix() {
		return getStringProperty("Suffix");
	}

	/**
	 * Company and job details are kept as free text with no link to the business address keys
	 * below.
	 */
	public void setCompanyName(String companyName) {
		setProperty("CompanyName", companyName);
	}

	public String getCompanyName() {
		return getStringProperty("CompanyName");
	}

	public void setJobTitle(String jobTitle) {
		setProperty("JobTitle", jobTitle);
	}

	public String getJobTitle() {
		return getStringProperty("JobTitle");
	}

	/**
	 * The three email slots use separate keys numbered 1 to 3; setting slot 2 does not touch or
	 * shift slot 1.
	 */
	public void setEmail1Address(String email1Address) {
		setProperty("Email1Address", email1Address);
	}

	public String getEmail1Address() {
		return getStringProperty("Email1Address");
	}

	public void setEmail2Address(String email2Address) {
		setProperty("Email2Address", email2Address);
	}

	public String getEmail2Address() {
		return getStringProperty("Email2Address");
	}

	public void setEmail3Address(String email3Address) {
		setProperty("Email3Address", email3Address);
	}

	public String getEmail3Address() {
		return getStringProperty("Email3Address");
	}

	/**
	 * The first business number has no digit in its key, while the second puts the 2 after
	 * Business (Business2TelephoneNumber), not at the end.
	 */
	public void setBusinessTelephoneNumber(String businessTelephoneNumber) {
		setProperty("BusinessTelephoneNumber", businessTelephoneNumber);
	}

	public String getBusinessTelephoneNumber() {
		return getStringProperty("BusinessTelephoneNumber");
	}

	/**
	 * Getter and setter must both use Business2TelephoneNumber exactly, digit position included.
	 */
	public void setBusiness2TelephoneNumber(String business2TelephoneNumber) {
		setProperty("Business2TelephoneNumber", business2TelephoneNumber);
	}

	public String getBusiness2TelephoneNumber() {
		return getStringProperty("Business2TelephoneNumber");
	}

	/**
	 * Mms sits among the phone fields but is its own key; it is not copied to or from any
	 * telephone number.
	 */
	public void setMms(String mms) {
		setProperty("Mms", mms);
	}

	public String getMms() {
		return getStringProperty("Mms");
	}


	/**
	 * Fax numbers and the company main phone are stored as given, with no normalising of digits or
	 * separators.
	 */
	public void setBusinessFaxNumber(String businessFaxNumber) {
		setProperty("BusinessFaxNumber", businessFaxNumber);
	}

	public String getBusinessFaxNumber() {
		return getStringProperty("BusinessFaxNumber");
	}

	public void setCompanyMainPhone(String companyMainPhone) {
		setProperty("CompanyMainPhone", companyMainPhone);
	}

	public String getCompanyMainPhone() {
		return getStringProperty("CompanyMainPhone");
	}

	public void setHomeFaxNumber(String homeFaxNumber) {
		setProperty("HomeFaxNumber", homeFaxNumber);
	}

	public String getHomeFaxNumber() {
		return getStringProperty("HomeFaxNumber");
	}

	/**
	 * Home2TelephoneNumber follows the same digit-after-prefix spelling as
	 * Business2TelephoneNumber.
	 */
	public void setHome2TelephoneNumber(String home2TelephoneNumber) {
		setProperty("Home2TelephoneNumber", home2TelephoneNumber);
	}

	public String getHome2TelephoneNumber() {
		return getStringProperty("Home2TelephoneNumber");
	}

	/**
	 * The first home number, like the first business number, has no digit in its key.
	 */
	public void setHomeTelephoneNumber(String homeTelephoneNumber) {
		setProperty("HomeTelephoneNumber", homeTelephoneNumber);
	}

	public String getHomeTelephoneNumber() {
		return getStringProperty("HomeTelephoneNumber");
	}

	/**
	 * Mobile, car, radio, pager and assistant numbers each get their own key and are never merged
	 * with other numbers.
	 */
	public void setMobileTelephoneNumber(String mobileTelephoneNumber) {
		setProperty("MobileTelephoneNumber", mobileTelephoneNumber);
	}

	public String getMobileTelephoneNumber() {
		return getStringProperty("MobileTelephoneNumber");
	}

	public void setCarTelephoneNumber(String carTelephoneNumber) {
		setProperty("CarTelephoneNumber", carTelephoneNumber);
	}

	public String getCarTelephoneNumber() {
		return getStringProperty("CarTelephoneNumber");
	}

	public void setRadioTelephoneNumber(String radioTelephoneNumber) {
		setProperty("RadioTelephoneNumber", radioTelephoneNumber);
	}

	public String getRadioTelephoneNumber() {
		return getStringProperty("RadioTelephoneNumber");
	}

	public void setPagerNumber(String pagerNumber) {
		setProperty("PagerNumber", pagerNumber);
	}

	public String getPagerNumber() {
		return getStringProperty("PagerNumber");
	}

	public void setAssistantTelephoneNumber(String assistantTelephoneNumber) {
		setProperty("AssistantTelephoneNumber", assistantTelephoneNumber);
	}

	public String getAssistantTelephoneNumber() {
		return getStringProperty("AssistantTelephoneNumber");
	}

	/**
	 * The first IM slot has no digit (ImAddress), unlike Email1Address; the next two are
	 * ImAddress2 and ImAddress3.
	 */
	public void setImAddress(String imAddress) {
		setProperty("ImAddress", imAddress);
	}

	public String getImAddress() {
		return getStringProperty("ImAddress");
	}

	public void setImAddress2(String imAddress2) {
		setProperty("ImAddress2", imAddress2);
	}

	public String getImAddress2() {
		return getStringProperty("ImAddress2");
	}

	public void setImAddress3(String imAddress3) {
		setProperty("ImAddress3", imAddress3);
	}

	public String getImAddress3() {
		return getStringProperty("ImAddress3");
	}

	/**
	 * A business address is split into five keys (City, Country, PostalCode, State, Street), each
	 * set alone, so a partial address is kept as is.
	 */
	public void setBusinessAddressCity(String businessAddressCity) {
		setProperty("BusinessAddressCity", businessAddressCity);
	}

	public String getBusinessAddressCity() {
		return getStringProperty("BusinessAddressCity");
	}

	public void setBusinessAddressCountry(String businessAddressCountry) {
		setProperty("BusinessAddressCountry", businessAddressCountry);
	}

	public String getBusinessAddressCountry() {
		return getStringProperty("BusinessAddressCountry");
	}

	/**
	 * The parameter list wraps only for length; the key is BusinessAddressPostalCode, as in the
	 * getter.
	 */
	public void setBusinessAddressPostalCode(
			String businessAddressPostalCode) {
		setProperty("BusinessAddressPostalCode", businessAddressPostalCode);
	}

	public String getBusinessAddressPostalCode() {
		return getStringProperty("BusinessAddressPostalCode");
	}

	public void setBusinessAddressState(String businessAddressState) {
		setProperty("BusinessAddressState", businessAddressState);
	}

	public String getBusinessAddressState() {
		return getStringProperty("BusinessAddressState");
	}

	public void setBusinessAddressStreet(String businessAddressStreet) {
		setProperty("BusinessAddressStreet", businessAddressStreet);
	}

	public String getBusinessAddressStreet() {
		return getStringProperty("BusinessAddressStreet");
	}

	/**
	 * The home address repeats the five-part layout with a Home prefix; it is never filled from
	 * the business keys.
	 */
	public void setHomeAddressCity(String homeAddressCity) {
		setProperty("HomeAddressCity", homeAddressCity);
	}

	public String getHomeAddressCity() {
		return getStringProperty("HomeAddressCity");
	}

	public void setHomeAddressCountry(String homeAddressCountry) {
		setProperty("HomeAddressCountry", homeAddressCountry);
	}

	public String getHomeAddressCountry() {
		return getStringProperty("HomeAddressCountry");
	}

	public void setHomeAddressPostalCode(String homeAddressPostalCode) {
		setProperty("HomeAddressPostalCode", homeAddressPostalCode);
	}

	public String getHomeAddressPostalCode() {
		return getStringProperty("HomeAddressPostalCode");
	}

	public void setHomeAddressState(String homeAddressState) {
		setProperty("HomeAddressState", homeAddressState);
	}

	public String getHomeAddressState() {
		return getStringProperty("HomeAddressState");
	}

	public void setHomeAddressStreet(String homeAddressStreet) {
		setProperty("HomeAddressStreet", homeAddressStreet);
	}

	public String getHomeAddressStreet() {
		return getStringProperty("HomeAddressStreet");
	}

	/**
	 * The other address uses the same five parts under an Other prefix.
	 */
	public void setOtherAddressCity(String otherAddressCity) {
		setProperty("OtherAddressCity", otherAddressCity);
	}

	public String getOtherAddressCity() {
		return getStringProperty("OtherAddressCity");
	}

	public void setOtherAddressCountry(String otherAddressCountry) {
		setProperty("OtherAddressCountry", otherAddressCountry);
	}

	public String getOtherAddressCountry() {
		return getStringProperty("OtherAddressCountry");
	}

	public void setOtherAddressPostalCode(String otherAddressPostalCode) {
		setProperty("OtherAddressPostalCode", otherAddressPostalCode);
	}

	public String getOtherAddressPostalCode() {
		return getStringProperty("OtherAddressPostalCode");
	}

	public void setOtherAddressState(String otherAddressState) {
		setProperty("OtherAddressState", otherAddressState);
	}

	public String getOtherAddressState() {
		return getStringProperty("OtherAddressState");
	}

	public void setOtherAddressStreet(String otherAddressStreet) {
		setProperty("OtherAddressStreet", otherAddressStreet);
	}

	public String getOtherAddressStreet() {
		return getStringProperty("OtherAddressStreet");
	}

	/**
	 * Yomi values are stored as separate strings and never derived from CompanyName, FirstName or
	 * LastName.
	 */
	public void setYomiCompanyName(String yomiCompanyName) {
		setProperty("YomiCompanyName", yomiCompanyName);
	}

	public String getYomiCompanyName() {
		return getStringProperty("YomiCompanyName");
	}

	public void setYomiFirstName(String yomiFirstName) {
		setProperty("YomiFirstName", yomiFirstName);
	}

	public String getYomiFirstName() {
		return getStringProperty("YomiFirstName");
	}

	public void setYomiLastName(String yomiLastName) {
		setProperty("YomiLastName", yomiLastName);
	}

	public String getYomiLastName() {
		return getStringProperty("YomiLastName");
	}

	/**
	 * Nickname, AssistantName, ManagerName and Spouse are free-text strings, not references to
	 * other contacts.
	 */
	public void setNickname(String nickname) {
		setProperty("Nickname", nickname);
	}

	public String getNickname() {
		return getStringProperty("Nickname");
	}

	public void setAssistantName(String assistantName) {
		setProperty("AssistantName", assistantName);
	}

	public String getAssistantName() {
		return getStringProperty("AssistantName");
	}

	public void setManagerName(String managerName) {
		setProperty("ManagerName", managerName);
	}

	public String getManagerName() {
		return getStringProperty("ManagerName");
	}

	public void setSpouse(String spouse) {
		setProperty("Spouse", spouse);
	}

	public String getSpouse() {
		return getStringProperty("Spouse");
	}

	public void setDepartment(String department) {
		setProperty("Department", department);
	}

	public String getDepartment() {
		return getStringProperty("Department");
	}

	/**
	 * Title is its own key, separate from JobTitle, so setting one leaves the other unchanged.
	 */
	public void setTitle(String title) {
		setProperty("Title", title);
	}

	public String getTitle() {
		return getStringProperty("Title");
	}

	public void setOfficeLocation(String officeLocation) {
		setProperty("OfficeLocation", officeLocation);
	}

	public String getOfficeLocation() {
		return getStringProperty("OfficeLocation");
	}

	/**
	 * Identifier-like fields (CustomerId, GovernmentId, AccountName) are held as plain strings
	 * with no format check.
	 */
	public void setCustomerId(String customerId) {
		setProperty("CustomerId", customerId);
	}

	public String getCustomerId() {
		return getStringProperty("CustomerId");
	}

	public void setGovernmentId(String governmentId) {
		setProperty("GovernmentId", governmentId);
	}

	public String getGovernmentId() {
		return getStringProperty("GovernmentId");
	}

	public void setAccountName(String accountName) {
		setProperty("AccountName", accountName);
	}

	public String getAccountName() {
		return getStringProperty("AccountName");
	}

	/**
	 * The date is kept as a string, so whatever text the caller passes comes back unchanged from
	 * getAnniversary.
	 */
	public void setAnniversary(String anniversary) {
		setProperty("Anniversary", anniversary);
	}

	public String getAnniversary() {
		return getStringProperty("Anniversary");
	}

	/**
	 * Birthday follows the same rule: stored and returned as the caller's string, never parsed.
	 */
	public void setBirthday(String birthday) {
		setProperty("Birthday", birthday);
	}

	public String getBirthday() {
		return getStringProperty("Birthday");
	}

	public void setWebpage(String webpage) {
		setProperty("Webpage", webpage);
	}

	public String getWebpage() {
		return getStringProperty("Webpage");
	}

	/**
	 * The picture is held as a String property like every other scalar field here.
	 */
	public void setPicture(String picture) {
		setProperty("Picture", picture);
	}

	public String getPicture() {
		return getStringProperty("Picture");
	}

	/**
	 * The parameter is named body, but the value goes under the Note key, which is where getNote
	 * reads it.
	 */
	public void setNote(String body) {
		setProperty("Note", body);
	}

	public String getNote() {
		return getStringProperty("Note");
	}

	/**
	 * Stores the raw List under Children; its element type is not checked, so callers must agree
	 * on what the elements are.
	 */
	public void setChildren(List children) {
		setProperty("Children", children);
	}

	/**
	 * Casts whatever sits under Children; a non-List value stored there through the generic setter
	 * would throw ClassCastException here.
	 */
	public List getChildren() {
		return (List)getProperty("Children");
	}

	/**
	 * Categories works like Children: an untyped List with no element check.
	 */
	public void setCategories(List categories) {
		setProperty("Categories", categories);
	}

	/**
	 * Casts the value under Categories, so only a List may be stored there.
	 */
	public List getCategories() {
		return (List)getProperty("Categories");
	}

	/**
	 * SyncClientId is just one more string property; nothing here generates or checks it.
	 */
	public void setSyncClientId(String syncClientId) {
		setProperty("SyncClientId", syncClientId);
	}

	public String getSyncClientId() {
		return getStringProperty("SyncClientId");
	}
}
