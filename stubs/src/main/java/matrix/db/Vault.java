// Stand-in for the ENOVIA server API (matrix.db.Vault): in-memory, see README
package matrix.db;

public class Vault
{
	private final String name;

	public Vault(String name) { this.name = name; }

	public String getName() { return name; }
}
