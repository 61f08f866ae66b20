/*
 * Parses a condition expression into a tree of ICondition objects by recursive descent, one method
 * per grammar rule, each choosing a branch by peeking at the next token kind. Comparisons become
 * ConditionSimpleEQ or ConditionSimpleIN nodes, connectors become right-nested ConditionBinary
 * nodes, and bracketed and NOT groups wrap sub-predicates. The fields token, jj_ntk, jj_gen and
 * jj_la1 form the shared cursor and the bookkeeping that lets a ParseException list the expected
 * token kinds.
 */
package com.lanvebex.vplmsecurity.condition;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class ConditionParser implements ConditionParserConstants
{

    /**
     * Turns the text into bytes with the platform default charset, wraps them in a new parser and
     * runs start; a null input throws NullPointerException.
     */
    public static ICondition parse(String input) throws ParseException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(input.getBytes());
        ConditionParser parser = new ConditionParser(bais);
        return parser.start();
    }

    private ICondition _condition;
    private String _sCtxVar;

    /**
     * Returns the predicate only if the next token is kind 0; otherwise jj_consume_token throws a
     * ParseException.
     */
    final public ICondition start() throws ParseException
  {
    ICondition c = null;
    c = predicate();
        jj_consume_token(0);
        return c;
  }

    final public ICondition predicate() throws ParseException
  {                 
    ICondition c1 = null;
    ICondition c2 = null;
    // _condition hands the left operand to nextPredicate, so it must be set before that call;
    // nextPredicate copies it to a local before recursing, because the nested predicate call
    // overwrites and then clears the field.
    c1 = basicPredicate();
     _condition = c1;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 17:
    case 18:
      // Connectors nest to the right with no precedence: a and b or c yields Binary(a, AND,
      // Binary(b, OR, c)), which evaluates as a and (b or c).
      c2 = nextPredicate();
      break;
    default:
      jj_la1[0] = jj_gen;
      ;
    }
   _condition = null;
    
    // When a connector followed, c2 is the binary node that already holds c1 as its left side, so
    // c2 replaces c1.
    if(c2!=null)
      return c2;
    else 
     return c1;
  }

    final public ICondition basicPredicate() throws ParseException
  {                       
    ICondition c1;
    // Kinds 6 or 21 start a comparison, kind 7 a bracketed group and kind 12 a NOT group; any
    // other kind marks choice point 1 in jj_la1 and fails.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 6:
    case 21:
      c1 = simplePredicate();
      break;
    case 7:
      c1 = parenthesizedPredicate();
      break;
    case 12:
      c1 = notPredicate();
      break;
    default:
      jj_la1[1] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    
          return c1;
  }

    final public ICondition nextPredicate() throws ParseException
  {                 
    int connector = -1; 
    ICondition c1 = _condition;
    ICondition c2 = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 17:
      jj_consume_token(17);
     connector = ConditionBinary.OP_AND;
      break;
    case 18:
      jj_consume_token(18);
     connector = ConditionBinary.OP_OR;
      break;
    default:
      jj_la1[2] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    c2 = predicate();
    return new ConditionBinary(c1, connector, c2);
  }

    final public ICondition parenthesizedPredicate() throws ParseException
  {                               
    ICondition c1 = null;
    // Kind 7 opens the group and kind 8 closes it; the inner predicate is returned as is, with no
    // extra node.
    jj_consume_token(7);
    c1 = predicate();
    jj_consume_token(8);
    return c1;
  }

    final public ICondition notPredicate() throws ParseException
  {                    
    ICondition c1 = null;
    jj_consume_token(12);
    jj_consume_token(7);
    c1 = predicate();
    jj_consume_token(8);
    // For a Condition, setNot toggles, so NOT around an already negated comparison cancels it; if
    // the group holds a connector, the flag lands on its ConditionBinary node and negates the
    // whole combination.
    c1.setNot();
    return c1;
  }

    final public ICondition simplePredicate() throws ParseException
  {                       
    Token t1 = null;
    ICondition c = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 6:
      t1 = jj_consume_token(6);
      break;
    case 21:
      t1 = jj_consume_token(21);
      break;
    default:
      jj_la1[3] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    // The name is kept in _sCtxVar for the comparison rule that follows; a leading double quote
    // drops the first and last characters, so a quoted abc yields abc.
    _sCtxVar = t1.image;
    // strip surrounding quotes
    if (_sCtxVar.length()>0 && _sCtxVar.charAt(0)=='"')
        _sCtxVar = _sCtxVar.substring(1,_sCtxVar.length()-1);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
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
    boolean neg = false;
    Token t2 = null;
    ConditionSimpleEQ c = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 13:
      jj_consume_token(13);
      break;
    case 15:
      jj_consume_token(15);
    // Kind 15 is the negated form of kind 13; the flag is set on the new node before its value is
    // read.
    neg = true;
      break;
    default:
      jj_la1[5] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    c = new ConditionSimpleEQ(_sCtxVar);
    if (neg)
        c.setNot();
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 21:
      t2 = jj_consume_token(21);
      break;
    case 22:
      t2 = jj_consume_token(22);
      break;
    default:
      jj_la1[6] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    String sValue = t2.image;
    if (sValue.length()>0 && sValue.charAt(0)=='"')
        sValue = sValue.substring(1,sValue.length()-1);
    c.setValue(sValue);
    return c;
  }

    final public ICondition simpleInPredicate() throws ParseException
  {                         
    boolean neg = false;
    Token t2 = null;
    ConditionSimpleIN c = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 14:
      jj_consume_token(14);
      break;
    case 16:
      jj_consume_token(16);
    neg = true;
      break;
    default:
      jj_la1[7] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    c = new ConditionSimpleIN(_sCtxVar);
    if (neg)
        c.setNot();
    // Kind 16 negates as 15 does above; the list opens with kind 9, takes at least one value,
    // separates values with kind 11 and closes with kind 10.
    jj_consume_token(9);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
    {
    case 21:
      t2 = jj_consume_token(21);
      break;
    case 22:
      t2 = jj_consume_token(22);
      break;
    default:
      jj_la1[8] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    String sValue = t2.image;
    if (sValue.length()>0 && sValue.charAt(0)=='"')
        sValue = sValue.substring(1,sValue.length()-1);
    c.addValue(sValue);
    // Loops while the next token is kind 11, adding one value per separator in order; any other
    // kind ends the loop, and only kind 10 is then accepted.
    label_1:
    while (true)
    {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
      {
      case 11:
        ;
        break;
      default:
        jj_la1[9] = jj_gen;
        break label_1;
      }
      jj_consume_token(11);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk)
      {
      case 21:
        t2 = jj_consume_token(21);
        break;
      case 22:
        t2 = jj_consume_token(22);
        break;
      default:
        jj_la1[10] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      sValue = t2.image;
      if (sValue.length()>0 && sValue.charAt(0)=='"')
         sValue = sValue.substring(1,sValue.length()-1);
      c.addValue(sValue);
    }
    jj_consume_token(10);
    return c;
  }

  public ConditionParserTokenManager token_source;
  SimpleCharStream jj_input_stream;
  public Token token;
  public Token jj_nt;
  /**
   * Kind of the next token, or -1 when it has not yet been looked at; each consume resets it so
   * the next peek reads afresh.
   */
  private int jj_ntk;
  /**
   * Counts consumed tokens; jj_la1 entries equal to it mark choice points that failed at the
   * current position.
   */
  private int jj_gen;
  private final int jj_la1[] = new int[11];
  static private int[] jj_la1_0;
  static {
      jj_la1_0();
   }
   /**
    * One bitmask per choice point, with bit j set when token kind j may come there;
    * generateParseException reads the masks of the marked choice points.
    */
   private static void jj_la1_0() {      jj_la1_0 = new int[] {0x60000,0x2010c0,0x60000,0x200040,0x1e000,0xa000,0x600000,0x14000,0x600000,0x800,0x600000,};
   }

  public ConditionParser(java.io.InputStream stream)
  {
    this(stream, null);
  }
  public ConditionParser(java.io.InputStream stream, String encoding)
  {
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new ConditionParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }

  public void ReInit(java.io.InputStream stream) {ReInit(stream, null);}
  /**
   * Resets the cursor, counters and failure marks so one parser instance can parse a new stream.
   */
  public void ReInit(java.io.InputStream stream, String encoding)
  {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }

  public ConditionParser(java.io.Reader stream)
  {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new ConditionParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }

  public void ReInit(java.io.Reader stream)
  {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }

  public ConditionParser(ConditionParserTokenManager tm)
  {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }

  public void ReInit(ConditionParserTokenManager tm)
  {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 11; i++) jj_la1[i] = -1;
  }

  /**
   * Moves token along the cached next link, fetching only when no lookahead was read; on a match
   * it bumps jj_gen, otherwise it restores the old token, stores the wanted kind in jj_kind and
   * throws.
   */
  final private Token jj_consume_token(int kind) throws ParseException
  {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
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

  final public Token getNextToken()
  {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Walks index tokens ahead without moving token, fetching and linking any not yet read; index 0
   * returns the current token.
   */
  final public Token getToken(int index)
  {
    Token t = token;
    for (int i = 0; i < index; i++)
    {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks one token ahead, fetching and linking it if needed, and caches its kind in jj_ntk so
   * later switches at the same position reuse it.
   */
  final private int jj_ntk()
  {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /**
   * Gathers the expected kinds from two sources: the kind of a failed consume, and every bit set
   * in the mask of each choice point whose jj_la1 mark equals jj_gen. Each kind becomes its own
   * one-element sequence in ascending order, passed with the current token.
   */
  public ParseException generateParseException()
  {
    jj_expentries.removeAllElements();
    boolean[] la1tokens = new boolean[23];
    for (int i = 0; i < 23; i++) {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 11; i++) {
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 23; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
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
