/*
 * Carries the token where parsing stopped and the token kinds that were expected, and builds its
 * message from them.
 */
package com.lanvebex.vplmsecurity.condition;

/**
 * Thrown by ConditionParser when a condition is not well formed.
 */
public class ParseException extends Exception
{
    public Token currentToken;
    public int[][] expectedTokenSequences;
    public String[] tokenImage;

    public ParseException()
    {
        super();
    }

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage)
    {
        super(message(currentToken, expectedTokenSequences, tokenImage));
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    private static String message(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage)
    {
        // currentToken is the last token consumed; its next field, the token that failed, must be
        // set.
        Token t = currentToken.next;
        StringBuffer sb = new StringBuffer("Encountered ");
        // Kind 0 (EOF) is shown as <EOF> rather than as its empty image.
        sb.append(t.kind == 0 ? tokenImage[0] : "\"" + t.image + "\"");
        sb.append(", was expecting ");
        for (int i = 0; i < expectedTokenSequences.length; i++)
        {
            if (i > 0)
                sb.append(" or ");
            // Only the first kind of each expected sequence is named; {{RPAREN},{COMMA}} gives ...
            // was expecting ")" or ",".
            sb.append(tokenImage[expectedTokenSequences[i][0]]);
        }
        return sb.toString();
    }
}
