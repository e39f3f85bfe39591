/*
 * Plain holder for one phone group's numeric id, name and description.
 */
package app.msgdb;

public class PhoneGroupEntry {
	public int groupId = 0;
	public String groupName = "";
	public String description = "";

	public PhoneGroupEntry() {
	}
}
