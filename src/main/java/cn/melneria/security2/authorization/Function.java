package cn.melneria.security2.authorization;

/**
 * A function of an application, the unit that a right is checked on. Rows of sec_function.
 */
public class Function {

	private int id;

	private String name;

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
