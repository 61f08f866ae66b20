package com.lanvebex.vplmsecurity.condition;

/**
 * A token of a condition (see ConditionParserConstants for the kinds).
 */
public class Token
{
    public int kind;
    public String image;
    /**
     * ParseException reads currentToken.next to name the token that failed.
     */
    public Token next;

    public String toString()
    {
        return image;
    }
}
