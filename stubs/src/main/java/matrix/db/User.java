// Stand-in for the ENOVIA server API (matrix.db.User): in-memory, see README
package matrix.db;

import matrix.util.MatrixException;

/** A person, role or group of the in-memory server; toString() is the name */
public class User
{
	protected final String _name;

	public User(String name) { _name = name; }

	public String getName() { return _name; }

	public String toString() { return _name; }

	/** the server kind of this user: person, role or group */
	String kind() { return this instanceof Person ? "person" : this instanceof Role ? "role" : this instanceof Group ? "group" : null; }

	/** throws when the object does not exist on the server */
	public void open(Context ctx) throws MatrixException
	{
		final Server s = Server.get();
		synchronized (s)
		{
			if ((kind() == null ? s.user(_name) : s.find(kind(), _name)) == null)
				throw new MatrixException("'" + _name + "' does not exist");
		}
	}
}
