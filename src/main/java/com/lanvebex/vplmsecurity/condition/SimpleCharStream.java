package com.lanvebex.vplmsecurity.condition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The characters of a condition, read at once, with the start of the
 * current token marked (line and column are not tracked).
 */
public class SimpleCharStream
{
    private final StringBuffer _chars = new StringBuffer();
    private int _pos;
    private int _begin;

    /**
     * startline and startcolumn are accepted but not used.
     */
    public SimpleCharStream(InputStream stream, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException
    {
        ReInit(stream, encoding, startline, startcolumn);
    }

    public SimpleCharStream(Reader stream, int startline, int startcolumn)
    {
        ReInit(stream, startline, startcolumn);
    }

    public void ReInit(InputStream stream, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException
    {
        // A null encoding uses the platform default charset.
        ReInit(encoding == null ? new InputStreamReader(stream) : new InputStreamReader(stream, encoding), startline, startcolumn);
    }

    public void ReInit(Reader stream, int startline, int startcolumn)
    {
        _chars.setLength(0);
        _pos = 0;
        _begin = 0;
        try
        {
            char[] buf = new char[1024];
            // The whole reader is read up front, so later reads never block.
            for (int n; (n = stream.read(buf)) > 0; )
                _chars.append(buf, 0, n);
        }
        catch (IOException e)
        {
            // Read failures are rethrown unchecked, so the Reader constructor declares no
            // IOException.
            throw new RuntimeException("Cannot read condition", e);
        }
    }

    /** Marks the start of a token and reads its first character. */
    public int BeginToken()
    {
        _begin = _pos;
        return readChar();
    }

    /** Next character, or -1 at the end (the position then stays at the end). */
    public int readChar()
    {
        return (_pos < _chars.length()) ? _chars.charAt(_pos++) : -1;
    }

    public void backup(int amount)
    {
        // There is no bounds check. amount must not exceed the characters actually consumed, and a
        // -1 read does not count.
        _pos -= amount;
    }

    /** Characters read since the start of the token. */
    public String GetImage()
    {
        // The image runs from the token start to the current position, so backup shortens it.
        return _chars.substring(_begin, _pos);
    }
}
