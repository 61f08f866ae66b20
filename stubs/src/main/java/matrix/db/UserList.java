// Stand-in for the ENOVIA server API (matrix.db.UserList): in-memory, see README
package matrix.db;

public class UserList extends java.util.Vector<User>
{
}
