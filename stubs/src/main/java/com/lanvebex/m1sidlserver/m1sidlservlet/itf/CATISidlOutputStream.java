// Stand-in for the SIDL server interfaces (com.lanvebex.m1sidlserver.m1sidlservlet.itf): interface only, see README
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.io.IOException;

/** Output stream of a SIDL reply, written by the login services. */
public interface CATISidlOutputStream
{
	void write(byte[] b) throws IOException;

	void write(byte[] b, int pos, int len) throws IOException;

	void writeInt(int value) throws IOException;

	void writeString(String value) throws IOException;
}
