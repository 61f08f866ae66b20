// Stand-in for the ENOVIA server API (matrix.db.GroupList): in-memory, see README
package matrix.db;

public class GroupList extends java.util.Vector<Group>
{
}
