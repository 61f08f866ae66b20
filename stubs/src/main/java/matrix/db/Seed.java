// Stand-in for the ENOVIA server API (the server's database content): reads the seed file of the in-memory server, see README
package matrix.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Seed file of the in-memory ENOVIA stand-in: one record per line, kind|field1|field2|...,
 * '#' comments and blank lines ignored. The path is the system property enovia.seed
 * (default stubs/enovia-seed.txt). The record kinds are described at the top of the seed file.
 */
public class Seed
{
	private static List<String[]> _lines;

	private static synchronized List<String[]> lines()
	{
		if (_lines == null)
		{
			final String path = System.getProperty("enovia.seed", "stubs/enovia-seed.txt");
			final List<String[]> lines = new ArrayList<String[]>();
			try
			{
				for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8))
				{
					if (line.trim().isEmpty() || line.trim().startsWith("#"))
						continue;
					lines.add(line.split("\\|", -1));
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Cannot read the ENOVIA seed file " + Paths.get(path).toAbsolutePath(), e);
			}
			_lines = lines;
		}
		return _lines;
	}

	/** The records of one kind: the fields after the kind, in file order */
	public static List<String[]> records(String kind)
	{
		final List<String[]> result = new ArrayList<String[]>();
		for (String[] line : lines())
		{
			if (line[0].equals(kind))
				result.add(Arrays.copyOfRange(line, 1, line.length));
		}
		return result;
	}
}
