/*
 * Holds one grant as Facade's listings return it: the role, the user, the resource it covers and
 * an account id.
 */
package cn.melneria.security2.authorization;

/**
 * A grant of a role to a user on a resource, as listed by Facade.
 */
public class ACLItem {

	private String application;

	/**
	 * Grants made without a resource hold Resource.RootResource here, compared by identity in
	 * FacadeTest.
	 */
	private Resource resource;

	private Role role;

	private long userId;

	/**
	 * Set from the last argument of Facade.addACLItem.
	 */
	private long accountId;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
}
