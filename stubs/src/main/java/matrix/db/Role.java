// Stand-in for the ENOVIA server API (matrix.db.Role): in-memory, see README
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Role extends User
{
	public Role(String name) { super(name); }

	public StringList getParents() throws MatrixException
	{
		final StringList list = new StringList();
		final Server s = Server.get();
		synchronized (s)
		{
			list.addAll(s.need("role", _name).all("parent"));
		}
		return list;
	}

	public RoleList getChildren() throws MatrixException
	{
		final RoleList list = new RoleList();
		final Server s = Server.get();
		synchronized (s)
		{
			for (String c : s.need("role", _name).all("child"))
				list.addElement(new Role(c));
		}
		return list;
	}
}
