// Stand-in for the ENOVIA server API (matrix.db.AttributeType): in-memory, see README
package matrix.db;

public class AttributeType
{
	private final String name;

	public AttributeType(String name) { this.name = name; }

	public String getName() { return name; }
}
