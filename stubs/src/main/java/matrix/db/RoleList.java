// Stand-in for the ENOVIA server API (matrix.db.RoleList): in-memory, see README
package matrix.db;

public class RoleList extends java.util.Vector<Role>
{
}
