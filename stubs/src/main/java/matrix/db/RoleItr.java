// Stand-in for the ENOVIA server API (matrix.db.RoleItr): in-memory, see README
package matrix.db;

public class RoleItr
{
	private final RoleList list;
	private int i = -1;

	public RoleItr(RoleList list) { this.list = list; }

	public boolean next() { return ++i < list.size(); }

	public Role obj() { return list.get(i); }
}
