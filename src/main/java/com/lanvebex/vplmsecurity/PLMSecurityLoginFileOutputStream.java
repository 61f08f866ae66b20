/*
 * Tees a byte stream: every array write goes to the required external output and, when the
 * SecurityLoginLogFile environment variable is set, also to a per-login log file. The file name is
 * built in the constructor from that variable, the user of the given Context and a timestamp; a
 * file that can't be created only prints a warning and leaves the stream writing to the external
 * output alone. comment() writes text to the file only, and close() closes the file only.
 */
package com.lanvebex.vplmsecurity;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.plmsecurity.util.Timer;
import com.matrixone.jsystem.util.Sys;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import matrix.db.Context;

public class PLMSecurityLoginFileOutputStream extends OutputStream implements	CATISidlOutputStream
{
	private	static final byte[]							_gByteENDL	= { '\n' };
	/**
	 * Shared by all instances; SimpleDateFormat is not thread-safe, hence the synchronized block
	 * around format.
	 */
	private	static final SimpleDateFormat		_tmFmt = new SimpleDateFormat ("yyyy-MM-dd_HH'h'mm'm'ss.SSS");
					private	OutputStream				_externalOutput = null;
					private	OutputStream				_fileOutput  		= null;
					private	Timer								_t							= null;
					private	HashMap<String, String>	_options				= new HashMap<String, String>();

	public PLMSecurityLoginFileOutputStream (OutputStream output, Context ctx)
	{
		if (null == output)		throw new IllegalArgumentException ("externalOutput argument is null");
		_externalOutput = output;

		String	sFile = null;

		// Example: variable /tmp/login with a Context user "u1" gives
		// /tmp/login.u1.<timestamp>.log; with a null Context it gives /tmp/login.log; an empty
		// user becomes "guest".
		String	sEnvEx = Sys.getEnvEx ("SecurityLoginLogFile");
		if ((sEnvEx != null) && (sEnvEx.length() > 0))
		{
			StringBuilder sb = new StringBuilder (sEnvEx);
			if (ctx != null)
			{
				String	user = ctx.getUser();
				if ((user == null) || (user.isEmpty()))
					user = "guest";
				sb.append (".").append (user);

				try
				{	synchronized (_tmFmt) { sb.append (".").append (_tmFmt.format (new Date())); }	}
				catch (Exception ex)
				{}
			}
			sb.append (".log");

			sFile = sb.toString();
		}

		if (null != sFile)
			try
			{	_fileOutput = new FileOutputStream (sFile);			}
			catch (FileNotFoundException ex)
			{
				System.out.println ("WARNING: Could not create login output file "+sFile+" - Reason: "+ex.getMessage());
			}
	}

	/**
	 * Single bytes reach the external output only; the log file does not get them.
	 */
	public void write (int value)
		throws IOException
	{	_externalOutput.write (value);	}

	public void write (byte[] b, int pos, int len)
		throws IOException
	{
		if (b == null)				throw new NullPointerException();
		// Standard OutputStream bounds checks; the (pos + len) < 0 case catches int overflow.
		if ((pos < 0)||(pos > b.length)||(len < 0)||((pos + len) > b.length)||((pos + len) < 0))
														throw new IndexOutOfBoundsException();

		if (len == 0)
			return; // do nothing

		_externalOutput.write (b, pos, len);
		if (null == _fileOutput)
			return;

		_fileOutput.write (b, pos, len);
		// A newline is added to the file only when the chunk reaches the array's end. Example: an
		// array of 10 bytes written as (0,4) then (4,6) gets one newline after the second call.
		if ((pos+len) >= b.length)
			_fileOutput.write (_gByteENDL, 0, 1);
	}

	public void comment (String comment)
	{
		if (null == _fileOutput)
			return;
		try
		{
			// Uses the platform default charset, unlike writeString, which uses UTF-8.
			_fileOutput.write (comment.getBytes());
			_fileOutput.write (_gByteENDL, 0, 1);
		}
		catch (IOException ie)
		{	}
	}

	public void open()
		throws IOException
	{	}

	public void writeDouble (double value)
		throws IOException
	{	throw new java.lang.UnsupportedOperationException();	}
	public void writeInt (int value)
		throws IOException
	{	write (value);	}
	public void writeString (String value)
		throws IOException
	{
		// The length goes through write(int), so it reaches only the external output, while the
		// string bytes go to both outputs.
		byte[]	b = value.getBytes ("UTF-8");
		write (b.length);
		write (b, 0, b.length);
	}

	/**
	 * Leaves the external output open; the file is closed once, and later calls return early
	 * because the field is nulled.
	 */
	public void close()
	{
		if (null == _fileOutput)
			return;

		try
		{	_fileOutput.close();	}
		catch (IOException ie)
		{	}
		_fileOutput = null;
	}

// not from interface
	public void setTimer (Timer t)
	{	_t = t;	}
	public Timer getTimer()
	{	return _t;	}
	public void setProperties (HashMap options)
	{	_options.putAll (options);	}
	public String getProperty (String property)
	{	return _options.get (property);	}
}
