/*
 * Holds a role as Facade stores and returns it, with a rank and description that updateRole writes
 * back.
 */
package cn.melneria.security2.authorization;

/**
 * A named set of functions, granted to users through ACL entries. Rows of sec_role.
 */
public class Role {

	/**
	 * 0 until Facade.createRole assigns one; FacadeTest expects role ids to count on by one even
	 * when a function is created in between.
	 */
	private int id;

	private String name;

	private String description;

	/**
	 * Written by updateRole and read back by getRole, as FacadeTest checks with 3.
	 */
	private int rank;

	private String application;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
