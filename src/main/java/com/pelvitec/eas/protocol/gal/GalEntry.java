package com.pelvitec.eas.protocol.gal;

/**
 * One person found in the global address list.
 */
public class GalEntry {

    public String displayName;
    public String firstName;
    public String lastName;
    public String email;
    /** The company. */
    public String company;
    public String title;
    public String workPhone;
    public String homePhone;
    public String cellPhone;
    public String photo;
}
