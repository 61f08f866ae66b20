/*
 * Reads a condition from a SimpleCharStream one token at a time. Each token's kind comes from
 * readToken, and its image is the text between the stream's marked start and its current position.
 * The kind of the previous token decides whether a quoted string is a value or a variable. "NOT
 * IN" is read ahead as one token, and any extra characters read for it, like one-character
 * lookaheads, are pushed back with backup.
 */
package com.lanvebex.vplmsecurity.condition;

/**
 * Splits a condition into tokens:
 *   ( ) [ ] ,   NOT or !   ==   !=   IN   NOT IN   AND or &&   OR or ||
 *   names (letters, digits, _ . -) and "quoted strings".
 * Keywords are case-insensitive; white space is skipped. A quoted string
 * is a value after an operator, a '[' or a ',', a variable elsewhere.
 */
public class ConditionParserTokenManager implements ConditionParserConstants
{
    private SimpleCharStream input_stream;
    /**
     * Kind of the last token returned; ReInit sets it to EOF, so a quoted string at the very start
     * is a variable.
     */
    private int _lastKind;

    public ConditionParserTokenManager(SimpleCharStream stream)
    {
        ReInit(stream);
    }

    public void ReInit(SimpleCharStream stream)
    {
        input_stream = stream;
        _lastKind = EOF;
    }

    /**
     * The image must be taken right after readToken, before the next BeginToken moves the start
     * mark.
     */
    public Token getNextToken()
    {
        Token t = new Token();
        t.kind = readToken();
        t.image = input_stream.GetImage();
        _lastKind = t.kind;
        return t;
    }

    private int readToken()
    {
        int c = input_stream.BeginToken();
        // BeginToken moves the start mark past each white-space character, so the image never
        // holds leading blanks.
        while (Character.isWhitespace(c))
            c = input_stream.BeginToken();

        switch (c)
        {
        case -1:  return EOF;
        case '(': return LPAREN;
        case ')': return RPAREN;
        case '[': return LBRACKET;
        case ']': return RBRACKET;
        case ',': return COMMA;
        case '=': return follows('=') ? EQ : INVALID;
        // A lone '!' is NOT, and the character after it is pushed back.
        case '!': return follows('=') ? NEQ : NOT;
        case '&': return follows('&') ? AND : INVALID;
        case '|': return follows('|') ? OR : INVALID;
        case '"':
            // Reads through the closing quote, so the image keeps both quotes; a string with no
            // closing quote gives INVALID.
            do
                c = input_stream.readChar();
            while (c != '"' && c != -1);
            if (c == -1)
                return INVALID;
            // For example, in x == "a" the string follows EQ and is a STRING, while "x" at the
            // start follows EOF and is a QUOTED_VARIABLE.
            switch (_lastKind)
            {
            case EQ: case NEQ: case IN: case NOT_IN: case LBRACKET: case COMMA:
                return STRING;
            default:
                return QUOTED_VARIABLE;
            }
        }
        if (!isNameChar(c))
            return INVALID;

        skipName();
        String word = input_stream.GetImage();
        if (word.equalsIgnoreCase("AND"))
            return AND;
        if (word.equalsIgnoreCase("OR"))
            return OR;
        if (word.equalsIgnoreCase("IN"))
            return IN;
        if (!word.equalsIgnoreCase("NOT"))
            return NAME;

        // NOT IN is one token: look at the next word
        while (Character.isWhitespace(c = input_stream.readChar()))
            ;
        if (isNameChar(c))
            skipName();
        String image = input_stream.GetImage();
        // The image runs from the start of NOT, so "NOT  in" gives "NOT  in": position 3 is a
        // blank and the rest trims to "in", which makes one NOT_IN token.
        if (image.length() > 3 && Character.isWhitespace(image.charAt(3))
            && image.substring(3).trim().equalsIgnoreCase("IN"))
            return NOT_IN;
        // Otherwise the stream rewinds to just after NOT, so the next word is read again; "NOT x"
        // has image "NOT x" and backs up 2.
        input_stream.backup(image.length() - 3);
        return NOT;
    }

    /**
     * Consumes the next character only when it is the expected one.
     */
    private boolean follows(char expected)
    {
        int c = input_stream.readChar();
        if (c == expected)
            return true;
        // At the end, readChar does not advance, so backing up there would step back into the
        // token.
        if (c != -1)
            input_stream.backup(1);
        return false;
    }

    private void skipName()
    {
        int c;
        while (isNameChar(c = input_stream.readChar()))
            ;
        if (c != -1)
            input_stream.backup(1);
    }

    private static boolean isNameChar(int c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
    }
}
