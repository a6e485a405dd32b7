package com.dalvato.contact;

/**
 * Holder of the contact field type for SDK levels below 5 (legacy Contacts API), which this
 * application does not run on: only the field type that ContactAccess.newField names.
 */
public class ContactAccess15 {

	/** Contact field for the legacy Contacts API */
	public static class ContactField15 extends ContactAccess.ContactField {
		public ContactField15() {
		}
	}
}
