/*
 * Public mutable fields for one notification row, plus name, surname and email prefix constants.
 */
package com.dradaren.secretagent.adapter;

public class NotifInfo {
    public String name;
    public String publication;
    public static final String NAME_PREFIX = "Name_";
    public static final String SURNAME_PREFIX = "Surname_";
    public static final String EMAIL_PREFIX = "email_";

    public String email;
}
