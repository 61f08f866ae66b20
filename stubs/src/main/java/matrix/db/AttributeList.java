// Stand-in for the ENOVIA server API (matrix.db.AttributeList): in-memory, see README
package matrix.db;

public class AttributeList extends java.util.Vector<Attribute>
{
}
