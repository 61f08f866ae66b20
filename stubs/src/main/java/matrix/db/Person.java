// Stand-in for the ENOVIA server API (matrix.db.Person): in-memory, see README
package matrix.db;

import matrix.util.MatrixException;

public class Person extends User
{
	public Person(String name) { super(name); }

	/** the directly assigned roles and groups */
	public UserList getAssignments(Context ctx) throws MatrixException
	{
		final UserList list = new UserList();
		final Server s = Server.get();
		synchronized (s)
		{
			for (String a : s.person(_name).all("assignment"))
				list.addElement(s.find("role", a) != null ? new Role(a) : new Group(a));
		}
		return list;
	}

	/** the security contexts (ctx:: roles) coming from the person's groups */
	public RoleList getIndirectSecurityContexts(Context ctx) throws MatrixException
	{
		final RoleList list = new RoleList();
		final Server s = Server.get();
		synchronized (s)
		{
			final java.util.List<String> direct = s.person(_name).all("assignment");
			for (String r : s.closure(_name))
				if (r.startsWith("ctx::") && !direct.contains(r) && s.find("role", r) != null)
					list.addElement(new Role(r));
		}
		return list;
	}

	/** assigned to the role directly, through a group, or through a role's parents */
	public boolean isAssigned(Context ctx, String roleName) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			s.person(_name);
			return s.closure(_name).contains(roleName);
		}
	}

	public boolean isSystemAdmin()
	{
		final Server s = Server.get();
		synchronized (s)
		{
			return s.isAdmin(_name);
		}
	}
}
