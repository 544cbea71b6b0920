package com.ralvidor.darkmatter;

/**
 * A dotted version string such as "1.0.1", compared by its numeric parts from left to right. A
 * missing part counts as 0, so "1.0" equals "1.0.0" and "1.10.0" is newer than "1.9.9".
 */
public class Version implements Comparable<Version>
{
	private final String[] _parts;

	public Version(String version)
	{
		_parts = version.split("\\.");
	}

	@Override
	public int compareTo(Version other)
	{
		int length = Math.max(_parts.length, other._parts.length);
		for (int i = 0; i < length; i++)
		{
			int thisPart = i < _parts.length ? Integer.parseInt(_parts[i]) : 0;
			int otherPart = i < other._parts.length ? Integer.parseInt(other._parts[i]) : 0;
			if (thisPart != otherPart)
			{
				return thisPart < otherPart ? -1 : 1;
			}
		}

		return 0;
	}
}
