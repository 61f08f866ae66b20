package com.lanvebex.vplmsecurity.condition;

/**
 * Token kinds of the condition grammar (the numbers ConditionParser expects)
 * and their images for the error messages.
 */
public interface ConditionParserConstants
{
    int EOF = 0;
    int QUOTED_VARIABLE = 6;   // "..." before an operator
    int LPAREN = 7;
    int RPAREN = 8;
    int LBRACKET = 9;
    int RBRACKET = 10;
    int COMMA = 11;
    int NOT = 12;
    int EQ = 13;
    int IN = 14;
    int NEQ = 15;
    int NOT_IN = 16;
    int AND = 17;
    int OR = 18;
    int INVALID = 19;          // no rule accepts it: the parser reports it
    int NAME = 21;
    int STRING = 22;           // "..." after an operator

    /**
     * Indexed by token kind, so order and length matter: 1 to 5 are white space, 20 is unused, 6
     * is QUOTED_VARIABLE and 22 is STRING.
     */
    String[] tokenImage = {
        "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"\\f\"", "<QUOTED_VARIABLE>",
        "\"(\"", "\")\"", "\"[\"", "\"]\"", "\",\"", "\"NOT\"", "\"==\"", "\"IN\"", "\"!=\"", "\"NOT IN\"",
        "\"AND\"", "\"OR\"", "<INVALID>", "<UNUSED>", "<NAME>", "<STRING>",
    };
}
