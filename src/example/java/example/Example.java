/*
 * Builds a small rights scheme and prints what it yields: two functions, a reader role holding
 * read and an editor role holding read and write, a root grant to user 2 and a grant on "docs" to
 * user 3. Folder is the resource class given to Facade.init, so a grant on a folder reaches its
 * subfolders through getAncestors. Client.init runs before Facade.init, in the same order as
 * TestEnv.
 */
package example;

import cn.melneria.security2.authentication.Client;
import cn.melneria.security2.authorization.ACLItem;
import cn.melneria.security2.authorization.Facade;
import cn.melneria.security2.authorization.Function;
import cn.melneria.security2.authorization.Resource;
import cn.melneria.security2.authorization.Role;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * What a caller's web application does with Security: loads the Spring context, initialises Client
 * and Facade, creates functions and roles, grants a role and asks for rights. The authentication
 * server stand-in must be running.
 */
public class Example {

	/**
	 * The caller's own resources: paths such as "docs/2026", each under its parent folders.
	 */
	public static class Folder implements Resource {

		/**
		 * A slash-separated path; getName returns it unchanged.
		 */
		private String id;

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return id;
		}

		/**
		 * The folder itself and every folder above it.
		 */
		public List getAncestors() {
			List ancestors = new ArrayList();
			// For "docs/2026/q1" the slashes at 4 and 9 add "docs" and "docs/2026", then indexOf
			// gives -1 and the loop stops; an id with no slash adds nothing here.
			for (int i = id.indexOf('/'); i >= 0; i = id.indexOf('/', i + 1)) {
				ancestors.add(id.substring(0, i));
			}
			// The folder itself goes last, so the list runs from the top folder down to the folder
			// itself.
			ancestors.add(id);
			return ancestors;
		}
	}

	/**
	 * Returns the object Facade.createFunction gives back, whose id the grant calls below need.
	 */
	private static Function function(String name) {
		Function function = new Function();
		function.setName(name);
		return Facade.createFunction(function);
	}

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("security-context.xml");
		Client.init();
		Facade.init("security-demo", Folder.class, context.getBean(DataSource.class));

		Function read = function("read");
		Function write = function("write");
		Role reader = new Role();
		reader.setName("reader");
		reader.setDescription("reads every document");
		Facade.createRole(reader);
		Facade.addFunctionToRole(reader.getId(), read.getId());
		Role editor = new Role();
		editor.setName("editor");
		editor.setDescription("writes the documents of a folder");
		Facade.createRole(editor);
		Facade.addFunctionToRole(editor.getId(), read.getId());
		Facade.addFunctionToRole(editor.getId(), write.getId());

		// Without a resource the grant is on the root, which listACLOfRoot lists; the last
		// argument is the account id, 0 here.
		Facade.addACLItem(reader.getId(), 2, 0);
		Facade.addACLItem("docs", editor.getId(), 3, 0);
		// The first two arguments land in sec_log_detail as historyLogId and historyById, as
		// FacadeTest reads them.
		Facade.log(1, 1, new Date(), "granted reader to user 2 and editor of docs to user 3");

		for (ACLItem item : Facade.listACLOfRoot()) {
			System.out.println("ACL of root: user " + item.getUserId() + " is " + item.getRole().getName());
		}
		for (ACLItem item : Facade.listACLOfUser(3)) {
			System.out.println("ACL of user 3: " + item.getRole().getName() + " on " + item.getResource().getId());
		}
		System.out.println("user 2 may read: " + Facade.hasRight(read.getId(), 2));
		System.out.println("user 2 may write: " + Facade.hasRight(write.getId(), 2));
		// Reaches docs/2026 through its ancestor "docs", where user 3 holds editor; "news" has no
		// such ancestor.
		System.out.println("user 3 may write docs/2026: " + Facade.hasRight("docs/2026", write.getId(), 3));
		System.out.println("user 3 may write news: " + Facade.hasRight("news", write.getId(), 3));
		// In FacadeTest user 1 is reported as administrator of this application and passes right
		// checks without any grant.
		System.out.println("user 1 is administrator: " + Facade.isAdmin(1) + ", may write news: "
						+ Facade.hasRight("news", write.getId(), 1));
		System.out.println("users of the application: " + Facade.listUsersInApplication().size());
		context.close();
	}
}
