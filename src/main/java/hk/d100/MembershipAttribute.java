/*
 * A type and value pair; the adapter picks a row layout from the type.
 */
package hk.d100;

public class MembershipAttribute {
	String type;
	String value;
	public MembershipAttribute() {}

	public MembershipAttribute(String type, String value) {
		this.type = type;
		this.value = value;
	}
	
}
