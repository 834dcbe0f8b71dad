/*
 * Declares the resource contract for authorization checks, plus a shared root constant for the
 * whole system with id ROOT, no ancestors and an unchangeable id.
 */
package cn.melneria.security2.authorization;

import java.util.Collections;
import java.util.List;

public interface Resource {

	public static Resource RootResource = new Resource() {

		public void setId(String id) {
		}

		public String getId() {
			return "ROOT";
		}

		public String getName() {
			return "整个系统";
		}

		public List getAncestors() {
			return Collections.EMPTY_LIST;
		}
	};

	void setId(String id);

	String getId();

	String getName();

	List getAncestors();
}
