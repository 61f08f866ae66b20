// Stand-in for the ENOVIA server API (matrix.db.Group): in-memory, see README
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Group extends User
{
	public Group(String name) { super(name); }

	public StringList getParents() throws MatrixException
	{
		final StringList list = new StringList();
		final Server s = Server.get();
		synchronized (s)
		{
			list.addAll(s.need("group", _name).all("parent"));
		}
		return list;
	}

	public GroupList getChildren() throws MatrixException
	{
		final GroupList list = new GroupList();
		final Server s = Server.get();
		synchronized (s)
		{
			for (String c : s.need("group", _name).all("child"))
				list.addElement(new Group(c));
		}
		return list;
	}
}
