package cn.melneria.security2.authentication;

/**
 * A user of the authentication server's directory.
 */
public class UserInfo {

	private long id;

	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
