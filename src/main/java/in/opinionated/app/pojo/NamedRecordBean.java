/*
 * Plain data holder for a record with id, name, type, description and url.
 */
package in.opinionated.app.pojo;

public final class NamedRecordBean {
	public String description;
	public String id;
	public String name;
	public String type;
	public String url;
}
