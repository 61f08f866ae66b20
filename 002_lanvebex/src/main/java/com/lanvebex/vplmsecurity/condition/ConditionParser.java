package com.lanvebex.vplmsecurity.condition;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ConditionParser implements ConditionParserConstants
{

    static public ICondition parse(String condition) throws ParseException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(condition.getBytes());
        ConditionParser parser = new ConditionParser(bais);
        return parser.start();
    }
    final public ICondition start() throws ParseException
    {
        ICondition c = null;
        c = predicate();
        jj_consume_token(0);
        return c;
    }

    // token kinds used below are those of ConditionParserConstants
    final public ICondition predicate() throws ParseException
    {
        ICondition c = null;
        c = basicPredicate();
        this._condition = c;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 17:
            case 18:
                c = nextPredicate();
                break;
            default:
                    jj_la1[0] = jj_gen;
                break;
        }
        this._condition = null;
        return c;
    }

    final public ICondition basicPredicate() throws ParseException
    {
        ICondition c = null;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 12:
                c = notPredicate();
                break;
            case 6:
            case 21:
                c = simplePredicate();
                break;
            case 7:
                c = parenthesizedPredicate();
                break;
            default:
                jj_la1[1] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return c;
    }

    final public ICondition nextPredicate() throws ParseException
    {
        int type = -1;
        ICondition c2 = null;
        ICondition c1 = this._condition;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 17:
                  jj_consume_token(17);
                  type = 1;
                break;
            case 18:
                  jj_consume_token(18);
                  type = 0;
                break;
            default:
                    jj_la1[2] = jj_gen;
                  jj_consume_token(-1);
                  throw new ParseException();
        }
        c2 = predicate();
        return new ConditionBinary(c1, type, c2);
    }

    final public ICondition parenthesizedPredicate() throws ParseException
    {
        ICondition c = null;
        jj_consume_token(7);
        c = predicate();
        jj_consume_token(8);
        return c;
    }

    final public ICondition notPredicate() throws ParseException
    {
        ICondition c = null;
        jj_consume_token(12);
        jj_consume_token(7);
        c = predicate();
        jj_consume_token(8);
        c.setNot();
        return c;
    }

    final public ICondition simplePredicate() throws ParseException
    {
        ICondition c = null;
        Token tk = null;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 6:
                tk = jj_consume_token(6);
                break;
            case 21:
                tk = jj_consume_token(21);
                break;
            default:
                jj_la1[3] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        this._sCtxVar = tk.image;
        int i = 0;
        if ((i < this._sCtxVar.length()) && (this._sCtxVar.charAt(i) == '"'))
        {
            this._sCtxVar = this._sCtxVar.substring(1, this._sCtxVar.length() - 1);
        }
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 13:
            case 15:
                c = simpleEqPredicate();
                break;
            case 14:
            case 16:
                c = simpleInPredicate();
                break;
            default:
                jj_la1[4] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        return c;
    }

    final public ICondition simpleEqPredicate() throws ParseException
    {
        Token tk = null;
        boolean bNot = false;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 13:
                jj_consume_token(13);
                break;
            case 15:
                jj_consume_token(15);
                bNot = true;
                break;
            default:
                jj_la1[5] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        ConditionSimpleEQ ct = new ConditionSimpleEQ(this._sCtxVar);
        if (bNot)
        {
            ct.setNot();
        }

        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 21:
                tk = jj_consume_token(21);
                break;
            case 22:
                tk = jj_consume_token(22);
                break;
            default:
                jj_la1[6] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        String val = tk.image;
        int i = 0;
        if ((i < val.length()) && (val.charAt(i) == '"'))
        {
            val = val.substring(1, val.length() - 1);
        }

        ct.setValue(val);
        return ct;
    }

    final public ICondition simpleInPredicate() throws ParseException
    {
        String val;
        ICondition c;
        Token tk;
        boolean bNot = false;
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 14:
                jj_consume_token(14);
                break;
            case 16:
                jj_consume_token(16);
                bNot = true;
                break;
            default:
                jj_la1[7] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }
        c = new ConditionSimpleIN(this._sCtxVar);
        if (bNot == true)
        {
            c.setNot();
        }

        jj_consume_token(9);
        switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
        {
            case 21:
                tk = jj_consume_token(21);
                break;
            case 22:
                tk = jj_consume_token(22);
                break;
            default:
                jj_la1[8] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
        }

        val = tk.image;
        int i = 0;
        if ((i < val.length()) && (val.charAt(i) == '"'))
        {
            val = val.substring(1, val.length() - 1);
        }
        ((ConditionSimpleIN) c).addValue(val);
        while (true)
        {
            switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
            {
                case 11:
                    break;
                default:
                    jj_la1[9] = jj_gen;
                    jj_consume_token(10);
                    return c;
            }
            jj_consume_token(11);
            switch ((jj_ntk == -1) ? jj_ntk() : jj_ntk)
            {
                case 21:
                    tk = jj_consume_token(21);
                    break;
                case 22:
                    tk = jj_consume_token(22);
                    break;
                default:
                    jj_la1[10] = jj_gen;
                    jj_consume_token(-1);
                    throw new ParseException();
            }

            val = tk.image;
            if ((i < val.length()) && (val.charAt(i) == '"'))
            {
                val = val.substring(1, val.length() - 1);
            }
            ((ConditionSimpleIN) c).addValue(val);
        }
    }

    private String _sCtxVar;
    private ICondition _condition;

    public ConditionParserTokenManager token_source;
    SimpleCharStream jj_input_stream;
    public Token token;
    public Token jj_nt;
    private int jj_ntk;
    private int jj_gen;
    private final int[] jj_la1 = new int[11];
    static private int[] jj_la1_0;

    static
    {
        jj_la1_0();
    }

    private static void jj_la1_0()
    {
        jj_la1_0 = new int[]
                {
                    0x60000, 0x2010c0, 0x60000, 0x200040, 0x1e000, 0xa000, 0x600000, 0x14000, 0x600000, 0x800, 0x600000,
                };
    }

    public ConditionParser(InputStream stream)
    {
        this(stream, null);
    }

    public ConditionParser(InputStream stream, String encoding)
    {
        try
        {
            jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        token_source = new ConditionParserTokenManager(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 11; i++)
        {
            jj_la1[i] = -1;
        }
    }

    public void ReInit(InputStream stream)
    {
        ReInit(stream, null);
    }

    public void ReInit(InputStream stream, String encoding)
    {
        try
        {
            jj_input_stream.ReInit(stream, encoding, 1, 1);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        token_source.ReInit(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 11; i++)
        {
            jj_la1[i] = -1;
        }
    }

    public ConditionParser(java.io.Reader stream)
    {
        jj_input_stream = new SimpleCharStream(stream, 1, 1);
        token_source = new ConditionParserTokenManager(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 11; i++)
        {
            jj_la1[i] = -1;
        }
    }

    public void ReInit(java.io.Reader stream)
    {
        jj_input_stream.ReInit(stream, 1, 1);
        token_source.ReInit(jj_input_stream);
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 11; i++)
        {
            jj_la1[i] = -1;
        }
    }

    public ConditionParser(ConditionParserTokenManager tm)
    {
        token_source = tm;
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 11; i++)
        {
            jj_la1[i] = -1;
        }
    }

    public void ReInit(ConditionParserTokenManager tm)
    {
        token_source = tm;
        token = new Token();
        jj_ntk = -1;
        jj_gen = 0;
        for (int i = 0; i < 11; i++)
        {
            jj_la1[i] = -1;
        }
    }

    private Token jj_consume_token(int kind) throws ParseException
    {
        Token oldToken;
        if ((oldToken = token).next != null)
        {
            token = token.next;
        }
        else
        {
            token = token.next = token_source.getNextToken();
        }
        jj_ntk = -1;
        if (token.kind == kind)
        {
            jj_gen++;
            return token;
        }
        token = oldToken;
        jj_kind = kind;
        throw generateParseException();
    }

    public final Token getNextToken()
    {
        if (token.next != null)
        {
            token = token.next;
        }
        else
        {
            token = token.next = token_source.getNextToken();
        }
        jj_ntk = -1;
        jj_gen++;
        return token;
    }

    public final Token getToken(int index)
    {
        Token t = token;
        for (int i = 0; i < index; i++)
        {
            if (t.next != null)
            {
                t = t.next;
            }
            else
            {
                t = t.next = token_source.getNextToken();
            }
        }
        return t;
    }

    private int jj_ntk()
    {
        if ((jj_nt = token.next) == null)
        {
            return (jj_ntk = (token.next = token_source.getNextToken()).kind);
        }
        else
        {
            return (jj_ntk = jj_nt.kind);
        }
    }

    private java.util.Vector jj_expentries = new java.util.Vector();
    private int[] jj_expentry;
    private int jj_kind = -1;

    public ParseException generateParseException()
    {
        jj_expentries.removeAllElements();
        boolean[] la1tokens = new boolean[23];
        if (jj_kind >= 0)
        {
            la1tokens[jj_kind] = true;
            jj_kind = -1;
        }
        for (int i = 0; i < 11; i++)
        {
            if (jj_la1[i] == jj_gen)
            {
                for (int j = 0; j < 32; j++)
                {
                    if ((jj_la1_0[i] & (1 << j)) != 0)
                    {
                        la1tokens[j] = true;
                    }
                }
            }
        }
        for (int i = 0; i < 23; i++)
        {
            if (la1tokens[i])
            {
                jj_expentry = new int[1];
                jj_expentry[0] = i;
                jj_expentries.addElement(jj_expentry);
            }
        }
        int[][] exptokseq = new int[jj_expentries.size()][];
        for (int i = 0; i < jj_expentries.size(); i++)
        {
            exptokseq[i] = (int[]) jj_expentries.elementAt(i);
        }
        return new ParseException(token, exptokseq, tokenImage);
    }

    final public void enable_tracing()
    {
    }

    final public void disable_tracing()
    {
    }

}
