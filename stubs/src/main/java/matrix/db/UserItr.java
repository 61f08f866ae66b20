// Stand-in for the ENOVIA server API (matrix.db.UserItr): in-memory, see README
package matrix.db;

public class UserItr
{
	private final UserList list;
	private int i = -1;

	public UserItr(UserList list) { this.list = list; }

	public boolean next() { return ++i < list.size(); }

	public User obj() { return list.get(i); }
}
