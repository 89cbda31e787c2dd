package com.dravivo.queryparser.oql;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.DFA;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class OQLGrammarLexer extends Lexer {

    public static final int EOF = -1;

    public static final int ALL = 4;
    public static final int AND = 5;
    public static final int AS = 6;
    public static final int ASC = 7;
    public static final int ASTERISK = 8;
    public static final int AT_SIGN = 9;
    public static final int AVG = 10;
    public static final int BITAND = 11;
    public static final int BITOR = 12;
    public static final int BOOLEAN = 13;
    public static final int BY = 14;
    public static final int CASE = 15;
    public static final int CAST = 16;
    public static final int COALESCE = 17;
    public static final int COMMA = 18;
    public static final int COUNT = 19;
    public static final int DATEDIFF = 20;
    public static final int DATEPART = 21;
    public static final int DATETIME = 22;
    public static final int DAY = 23;
    public static final int DAYOFYEAR = 24;
    public static final int DECIMAL = 25;
    public static final int DESC = 26;
    public static final int DISTINCT = 27;
    public static final int DIV = 28;
    public static final int DOT = 29;
    public static final int ELSE = 30;
    public static final int END = 31;
    public static final int EQUAL = 32;
    public static final int EXISTS = 33;
    public static final int EXP = 34;
    public static final int FALSE = 35;
    public static final int FLOAT = 36;
    public static final int FROM = 37;
    public static final int FULL = 38;
    public static final int GREATER = 39;
    public static final int GREATER_OR_EQUAL = 40;
    public static final int GROUP = 41;
    public static final int HAVING = 42;
    public static final int HOUR = 43;
    public static final int IDENTIFIER = 44;
    public static final int IN = 45;
    public static final int INNER = 46;
    public static final int INTEGER = 47;
    public static final int IS = 48;
    public static final int JOIN = 49;
    public static final int LEFT = 50;
    public static final int LENGTH = 51;
    public static final int LESS = 52;
    public static final int LESS_OR_EQUAL = 53;
    public static final int LIKE = 54;
    public static final int LIMIT = 55;
    public static final int LONG = 56;
    public static final int LPAREN = 57;
    public static final int MAX = 58;
    public static final int MILLISECOND = 59;
    public static final int MIN = 60;
    public static final int MINUS = 61;
    public static final int MINUTE = 62;
    public static final int MOD = 63;
    public static final int MONTH = 64;
    public static final int NATURAL = 65;
    public static final int NEXTVALUE = 66;
    public static final int NOT = 67;
    public static final int NOT_EQUAL = 68;
    public static final int NULL = 69;
    public static final int OFFSET = 70;
    public static final int ON = 71;
    public static final int OR = 72;
    public static final int ORDER = 73;
    public static final int OUTER = 74;
    public static final int PLUS = 75;
    public static final int QUARTER = 76;
    public static final int QUOTE = 77;
    public static final int RANGEBEGIN = 78;
    public static final int RANGEEND = 79;
    public static final int REAL = 80;
    public static final int RIGHT = 81;
    public static final int ROUND = 82;
    public static final int RPAREN = 83;
    public static final int SECOND = 84;
    public static final int SELECT = 85;
    public static final int SEMICOLON = 86;
    public static final int SLASH = 87;
    public static final int STRING = 88;
    public static final int STRING_LITERAL = 89;
    public static final int SUM = 90;
    public static final int THEN = 91;
    public static final int TRUE = 92;
    public static final int UNION = 93;
    public static final int VARIABLE = 94;
    public static final int WEEK = 95;
    public static final int WEEKDAY = 96;
    public static final int WHEN = 97;
    public static final int WHERE = 98;
    public static final int WHITESPACE = 99;
    public static final int WILDCARD = 100;
    public static final int YEAR = 101;


    // Toggled by every '"'; keywords are not recognised while inside a quoted identifier.
    boolean quotedIdentifier = false;

    public Lexer[] getDelegates() {
        return new Lexer[] {};
    }

    public OQLGrammarLexer() {
    }
    public OQLGrammarLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }
    public OQLGrammarLexer(CharStream input, RecognizerSharedState state) {
        super(input,state);

    }
    public String getGrammarFileName() {
        return "/home/jenkins/agent/workspace/AppStudio4.0-Build/runtime/datastorage-connectionbus/src/com/dravivo/queryparser/oql/OQLGrammar.g";
    }

    // $ANTLR start "SELECT"
    public final void mSELECT() throws RecognitionException {
        int _type = SELECT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "SELECT", "!quotedIdentifier");

        {
        match("SELECT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "SELECT"

    // $ANTLR start "DISTINCT"
    public final void mDISTINCT() throws RecognitionException {
        int _type = DISTINCT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DISTINCT", "!quotedIdentifier");

        {
        match("DISTINCT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DISTINCT"

    // $ANTLR start "FROM"
    public final void mFROM() throws RecognitionException {
        int _type = FROM;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "FROM", "!quotedIdentifier");

        {
        match("FROM"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "FROM"

    // $ANTLR start "JOIN"
    public final void mJOIN() throws RecognitionException {
        int _type = JOIN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "JOIN", "!quotedIdentifier");

        {
        match("JOIN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "JOIN"

    // $ANTLR start "WHERE"
    public final void mWHERE() throws RecognitionException {
        int _type = WHERE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "WHERE", "!quotedIdentifier");

        {
        match("WHERE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "WHERE"

    // $ANTLR start "GROUP"
    public final void mGROUP() throws RecognitionException {
        int _type = GROUP;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "GROUP", "!quotedIdentifier");

        {
        match("GROUP"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "GROUP"

    // $ANTLR start "BY"
    public final void mBY() throws RecognitionException {
        int _type = BY;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "BY", "!quotedIdentifier");

        {
        match("BY"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "BY"

    // $ANTLR start "HAVING"
    public final void mHAVING() throws RecognitionException {
        int _type = HAVING;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "HAVING", "!quotedIdentifier");

        {
        match("HAVING"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "HAVING"

    // $ANTLR start "UNION"
    public final void mUNION() throws RecognitionException {
        int _type = UNION;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "UNION", "!quotedIdentifier");

        {
        match("UNION"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "UNION"

    // $ANTLR start "ALL"
    public final void mALL() throws RecognitionException {
        int _type = ALL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "ALL", "!quotedIdentifier");

        {
        match("ALL"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ALL"

    // $ANTLR start "AS"
    public final void mAS() throws RecognitionException {
        int _type = AS;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "AS", "!quotedIdentifier");

        {
        match("AS"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "AS"

    // $ANTLR start "ON"
    public final void mON() throws RecognitionException {
        int _type = ON;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "ON", "!quotedIdentifier");

        {
        match("ON"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ON"

    // $ANTLR start "NOT"
    public final void mNOT() throws RecognitionException {
        int _type = NOT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "NOT", "!quotedIdentifier");

        {
        match("NOT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "NOT"

    // $ANTLR start "INNER"
    public final void mINNER() throws RecognitionException {
        int _type = INNER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "INNER", "!quotedIdentifier");

        {
        match("INNER"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "INNER"

    // $ANTLR start "OUTER"
    public final void mOUTER() throws RecognitionException {
        int _type = OUTER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "OUTER", "!quotedIdentifier");

        {
        match("OUTER"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "OUTER"

    // $ANTLR start "LEFT"
    public final void mLEFT() throws RecognitionException {
        int _type = LEFT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "LEFT", "!quotedIdentifier");

        {
        match("LEFT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LEFT"

    // $ANTLR start "RIGHT"
    public final void mRIGHT() throws RecognitionException {
        int _type = RIGHT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "RIGHT", "!quotedIdentifier");

        {
        match("RIGHT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "RIGHT"

    // $ANTLR start "FULL"
    public final void mFULL() throws RecognitionException {
        int _type = FULL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "FULL", "!quotedIdentifier");

        {
        match("FULL"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "FULL"

    // $ANTLR start "ORDER"
    public final void mORDER() throws RecognitionException {
        int _type = ORDER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "ORDER", "!quotedIdentifier");

        {
        match("ORDER"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ORDER"

    // $ANTLR start "ASC"
    public final void mASC() throws RecognitionException {
        int _type = ASC;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "ASC", "!quotedIdentifier");

        {
        match("ASC"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ASC"

    // $ANTLR start "DESC"
    public final void mDESC() throws RecognitionException {
        int _type = DESC;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DESC", "!quotedIdentifier");

        {
        match("DESC"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DESC"

    // $ANTLR start "LIMIT"
    public final void mLIMIT() throws RecognitionException {
        int _type = LIMIT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "LIMIT", "!quotedIdentifier");

        {
        match("LIMIT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LIMIT"

    // $ANTLR start "OFFSET"
    public final void mOFFSET() throws RecognitionException {
        int _type = OFFSET;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "OFFSET", "!quotedIdentifier");

        {
        match("OFFSET"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "OFFSET"

    // $ANTLR start "EQUAL"
    public final void mEQUAL() throws RecognitionException {
        int _type = EQUAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('='); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "EQUAL"

    // $ANTLR start "NOT_EQUAL"
    public final void mNOT_EQUAL() throws RecognitionException {
        int _type = NOT_EQUAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match("!="); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "NOT_EQUAL"

    // $ANTLR start "LESS"
    public final void mLESS() throws RecognitionException {
        int _type = LESS;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('<'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LESS"

    // $ANTLR start "GREATER"
    public final void mGREATER() throws RecognitionException {
        int _type = GREATER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('>'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "GREATER"

    // $ANTLR start "LESS_OR_EQUAL"
    public final void mLESS_OR_EQUAL() throws RecognitionException {
        int _type = LESS_OR_EQUAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match("<="); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LESS_OR_EQUAL"

    // $ANTLR start "GREATER_OR_EQUAL"
    public final void mGREATER_OR_EQUAL() throws RecognitionException {
        int _type = GREATER_OR_EQUAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match(">="); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "GREATER_OR_EQUAL"

    // $ANTLR start "LIKE"
    public final void mLIKE() throws RecognitionException {
        int _type = LIKE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "LIKE", "!quotedIdentifier");

        {
        match("LIKE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LIKE"

    // $ANTLR start "IN"
    public final void mIN() throws RecognitionException {
        int _type = IN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "IN", "!quotedIdentifier");

        {
        match("IN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "IN"

    // $ANTLR start "IS"
    public final void mIS() throws RecognitionException {
        int _type = IS;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "IS", "!quotedIdentifier");

        {
        match("IS"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "IS"

    // $ANTLR start "EXISTS"
    public final void mEXISTS() throws RecognitionException {
        int _type = EXISTS;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "EXISTS", "!quotedIdentifier");

        {
        match("EXISTS"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "EXISTS"

    // $ANTLR start "CASE"
    public final void mCASE() throws RecognitionException {
        int _type = CASE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "CASE", "!quotedIdentifier");

        {
        match("CASE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "CASE"

    // $ANTLR start "WHEN"
    public final void mWHEN() throws RecognitionException {
        int _type = WHEN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "WHEN", "!quotedIdentifier");

        {
        match("WHEN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "WHEN"

    // $ANTLR start "THEN"
    public final void mTHEN() throws RecognitionException {
        int _type = THEN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "THEN", "!quotedIdentifier");

        {
        match("THEN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "THEN"

    // $ANTLR start "ELSE"
    public final void mELSE() throws RecognitionException {
        int _type = ELSE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "ELSE", "!quotedIdentifier");

        {
        match("ELSE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ELSE"

    // $ANTLR start "END"
    public final void mEND() throws RecognitionException {
        int _type = END;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "END", "!quotedIdentifier");

        {
        match("END"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "END"

    // $ANTLR start "ASTERISK"
    public final void mASTERISK() throws RecognitionException {
        int _type = ASTERISK;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('*'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ASTERISK"

    // $ANTLR start "LPAREN"
    public final void mLPAREN() throws RecognitionException {
        int _type = LPAREN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('('); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LPAREN"

    // $ANTLR start "RPAREN"
    public final void mRPAREN() throws RecognitionException {
        int _type = RPAREN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match(')'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "RPAREN"

    // $ANTLR start "PLUS"
    public final void mPLUS() throws RecognitionException {
        int _type = PLUS;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('+'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "PLUS"

    // $ANTLR start "MINUS"
    public final void mMINUS() throws RecognitionException {
        int _type = MINUS;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('-'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MINUS"

    // $ANTLR start "DIV"
    public final void mDIV() throws RecognitionException {
        int _type = DIV;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match(':'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DIV"

    // $ANTLR start "MOD"
    public final void mMOD() throws RecognitionException {
        int _type = MOD;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('%'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MOD"

    // $ANTLR start "EXP"
    public final void mEXP() throws RecognitionException {
        int _type = EXP;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('^'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "EXP"

    // $ANTLR start "BITAND"
    public final void mBITAND() throws RecognitionException {
        int _type = BITAND;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('&'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "BITAND"

    // $ANTLR start "BITOR"
    public final void mBITOR() throws RecognitionException {
        int _type = BITOR;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('|'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "BITOR"

    // $ANTLR start "AND"
    public final void mAND() throws RecognitionException {
        int _type = AND;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "AND", "!quotedIdentifier");

        {
        match("AND"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "AND"

    // $ANTLR start "OR"
    public final void mOR() throws RecognitionException {
        int _type = OR;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "OR", "!quotedIdentifier");

        {
        match("OR"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "OR"

    // $ANTLR start "NULL"
    public final void mNULL() throws RecognitionException {
        int _type = NULL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "NULL", "!quotedIdentifier");

        {
        match("NULL"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "NULL"

    // $ANTLR start "TRUE"
    public final void mTRUE() throws RecognitionException {
        int _type = TRUE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "TRUE", "!quotedIdentifier");

        {
        match("TRUE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "TRUE"

    // $ANTLR start "FALSE"
    public final void mFALSE() throws RecognitionException {
        int _type = FALSE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "FALSE", "!quotedIdentifier");

        {
        match("FALSE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "FALSE"

    // $ANTLR start "SUM"
    public final void mSUM() throws RecognitionException {
        int _type = SUM;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "SUM", "!quotedIdentifier");

        {
        match("SUM"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "SUM"

    // $ANTLR start "COUNT"
    public final void mCOUNT() throws RecognitionException {
        int _type = COUNT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "COUNT", "!quotedIdentifier");

        {
        match("COUNT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "COUNT"

    // $ANTLR start "AVG"
    public final void mAVG() throws RecognitionException {
        int _type = AVG;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "AVG", "!quotedIdentifier");

        {
        match("AVG"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "AVG"

    // $ANTLR start "MIN"
    public final void mMIN() throws RecognitionException {
        int _type = MIN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "MIN", "!quotedIdentifier");

        {
        match("MIN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MIN"

    // $ANTLR start "MAX"
    public final void mMAX() throws RecognitionException {
        int _type = MAX;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "MAX", "!quotedIdentifier");

        {
        match("MAX"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MAX"

    // $ANTLR start "CAST"
    public final void mCAST() throws RecognitionException {
        int _type = CAST;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "CAST", "!quotedIdentifier");

        {
        match("CAST"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "CAST"

    // $ANTLR start "COALESCE"
    public final void mCOALESCE() throws RecognitionException {
        int _type = COALESCE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "COALESCE", "!quotedIdentifier");

        {
        match("COALESCE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "COALESCE"

    // $ANTLR start "DATEPART"
    public final void mDATEPART() throws RecognitionException {
        int _type = DATEPART;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DATEPART", "!quotedIdentifier");

        {
        match("DATEPART"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DATEPART"

    // $ANTLR start "DATEDIFF"
    public final void mDATEDIFF() throws RecognitionException {
        int _type = DATEDIFF;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DATEDIFF", "!quotedIdentifier");

        {
        match("DATEDIFF"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DATEDIFF"

    // $ANTLR start "ROUND"
    public final void mROUND() throws RecognitionException {
        int _type = ROUND;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "ROUND", "!quotedIdentifier");

        {
        match("ROUND"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "ROUND"

    // $ANTLR start "RANGEBEGIN"
    public final void mRANGEBEGIN() throws RecognitionException {
        int _type = RANGEBEGIN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "RANGEBEGIN", "!quotedIdentifier");

        {
        match("RANGEBEGIN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "RANGEBEGIN"

    // $ANTLR start "RANGEEND"
    public final void mRANGEEND() throws RecognitionException {
        int _type = RANGEEND;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "RANGEEND", "!quotedIdentifier");

        {
        match("RANGEEND"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "RANGEEND"

    // $ANTLR start "LENGTH"
    public final void mLENGTH() throws RecognitionException {
        int _type = LENGTH;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "LENGTH", "!quotedIdentifier");

        {
        match("LENGTH"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LENGTH"

    // $ANTLR start "NEXTVALUE"
    public final void mNEXTVALUE() throws RecognitionException {
        int _type = NEXTVALUE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "NEXTVALUE", "!quotedIdentifier");

        {
        match("NEXTVALUE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "NEXTVALUE"

    // $ANTLR start "BOOLEAN"
    public final void mBOOLEAN() throws RecognitionException {
        int _type = BOOLEAN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "BOOLEAN", "!quotedIdentifier");

        {
        match("BOOLEAN"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "BOOLEAN"

    // $ANTLR start "DATETIME"
    public final void mDATETIME() throws RecognitionException {
        int _type = DATETIME;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DATETIME", "!quotedIdentifier");

        {
        match("DATETIME"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DATETIME"

    // $ANTLR start "DECIMAL"
    public final void mDECIMAL() throws RecognitionException {
        int _type = DECIMAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DECIMAL", "!quotedIdentifier");

        {
        match("DECIMAL"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DECIMAL"

    // $ANTLR start "FLOAT"
    public final void mFLOAT() throws RecognitionException {
        int _type = FLOAT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "FLOAT", "!quotedIdentifier");

        {
        match("FLOAT"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "FLOAT"

    // $ANTLR start "INTEGER"
    public final void mINTEGER() throws RecognitionException {
        int _type = INTEGER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "INTEGER", "!quotedIdentifier");

        {
        match("INTEGER"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "INTEGER"

    // $ANTLR start "LONG"
    public final void mLONG() throws RecognitionException {
        int _type = LONG;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "LONG", "!quotedIdentifier");

        {
        match("LONG"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "LONG"

    // $ANTLR start "STRING"
    public final void mSTRING() throws RecognitionException {
        int _type = STRING;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "STRING", "!quotedIdentifier");

        {
        match("STRING"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "STRING"

    // $ANTLR start "YEAR"
    public final void mYEAR() throws RecognitionException {
        int _type = YEAR;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "YEAR", "!quotedIdentifier");

        {
        match("YEAR"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "YEAR"

    // $ANTLR start "QUARTER"
    public final void mQUARTER() throws RecognitionException {
        int _type = QUARTER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "QUARTER", "!quotedIdentifier");

        {
        match("QUARTER"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "QUARTER"

    // $ANTLR start "MONTH"
    public final void mMONTH() throws RecognitionException {
        int _type = MONTH;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "MONTH", "!quotedIdentifier");

        {
        match("MONTH"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MONTH"

    // $ANTLR start "DAYOFYEAR"
    public final void mDAYOFYEAR() throws RecognitionException {
        int _type = DAYOFYEAR;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DAYOFYEAR", "!quotedIdentifier");

        {
        match("DAYOFYEAR"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DAYOFYEAR"

    // $ANTLR start "DAY"
    public final void mDAY() throws RecognitionException {
        int _type = DAY;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "DAY", "!quotedIdentifier");

        {
        match("DAY"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DAY"

    // $ANTLR start "WEEK"
    public final void mWEEK() throws RecognitionException {
        int _type = WEEK;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "WEEK", "!quotedIdentifier");

        {
        match("WEEK"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "WEEK"

    // $ANTLR start "WEEKDAY"
    public final void mWEEKDAY() throws RecognitionException {
        int _type = WEEKDAY;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "WEEKDAY", "!quotedIdentifier");

        {
        match("WEEKDAY"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "WEEKDAY"

    // $ANTLR start "HOUR"
    public final void mHOUR() throws RecognitionException {
        int _type = HOUR;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "HOUR", "!quotedIdentifier");

        {
        match("HOUR"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "HOUR"

    // $ANTLR start "MINUTE"
    public final void mMINUTE() throws RecognitionException {
        int _type = MINUTE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "MINUTE", "!quotedIdentifier");

        {
        match("MINUTE"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MINUTE"

    // $ANTLR start "SECOND"
    public final void mSECOND() throws RecognitionException {
        int _type = SECOND;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "SECOND", "!quotedIdentifier");

        {
        match("SECOND"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "SECOND"

    // $ANTLR start "MILLISECOND"
    public final void mMILLISECOND() throws RecognitionException {
        int _type = MILLISECOND;
        int _channel = DEFAULT_TOKEN_CHANNEL;

              if (quotedIdentifier) throw new FailedPredicateException(input, "MILLISECOND", "!quotedIdentifier");

        {
        match("MILLISECOND"); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "MILLISECOND"

    // $ANTLR start "NATURAL"
    public final void mNATURAL() throws RecognitionException {
        int _type = NATURAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        // one or more digits
        int cnt1=0;
        loop1:
        do {
            int alt1=2;
            int LA1_0 = input.LA(1);

            if ( ((LA1_0 >= '0' && LA1_0 <= '9')) ) {
                alt1=1;
            }


            switch (alt1) {
        	case 1 :
        	    {
        	    if ( (input.LA(1) >= '0' && input.LA(1) <= '9') ) {
        	        input.consume();
        	    }
        	    else {
        	        MismatchedSetException mse = new MismatchedSetException(null,input);
        	        recover(mse);
        	        throw mse;
        	    }


        	    }
        	    break;

        	default :
        	    if ( cnt1 >= 1 ) break loop1;
                    EarlyExitException eee =
                        new EarlyExitException(1, input);
                    throw eee;
            }
            cnt1++;
        } while (true);



        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "NATURAL"

    // $ANTLR start "REAL"
    public final void mREAL() throws RecognitionException {
        int _type = REAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        mNATURAL(); 

        match('.'); 

        mNATURAL(); 

        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "REAL"

    // $ANTLR start "DOT"
    public final void mDOT() throws RecognitionException {
        int _type = DOT;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('.'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "DOT"

    // $ANTLR start "COMMA"
    public final void mCOMMA() throws RecognitionException {
        int _type = COMMA;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match(','); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "COMMA"

    // $ANTLR start "SLASH"
    public final void mSLASH() throws RecognitionException {
        int _type = SLASH;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('/'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "SLASH"

    // $ANTLR start "SEMICOLON"
    public final void mSEMICOLON() throws RecognitionException {
        int _type = SEMICOLON;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match(';'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "SEMICOLON"

    // $ANTLR start "AT_SIGN"
    public final void mAT_SIGN() throws RecognitionException {
        int _type = AT_SIGN;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('@'); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "AT_SIGN"

    // $ANTLR start "QUOTE"
    public final void mQUOTE() throws RecognitionException {
        int _type = QUOTE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('\"'); 

               quotedIdentifier = !quotedIdentifier;

        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "QUOTE"

    // $ANTLR start "IDENTIFIER"
    public final void mIDENTIFIER() throws RecognitionException {
        int _type = IDENTIFIER;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        if ( (input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z') ) {
            input.consume();
        }
        else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            recover(mse);
            throw mse;
        }

        loop2:
        do {
            int alt2=2;
            int LA2_0 = input.LA(1);

            if ( ((LA2_0 >= '0' && LA2_0 <= '9')||(LA2_0 >= 'A' && LA2_0 <= 'Z')||LA2_0=='_'||(LA2_0 >= 'a' && LA2_0 <= 'z')) ) {
                alt2=1;
            }


            switch (alt2) {
        	case 1 :
        	    {
        	    if ( (input.LA(1) >= '0' && input.LA(1) <= '9')||(input.LA(1) >= 'A' && input.LA(1) <= 'Z')||input.LA(1)=='_'||(input.LA(1) >= 'a' && input.LA(1) <= 'z') ) {
        	        input.consume();
        	    }
        	    else {
        	        MismatchedSetException mse = new MismatchedSetException(null,input);
        	        recover(mse);
        	        throw mse;
        	    }


        	    }
        	    break;

        	default :
        	    break loop2;
            }
        } while (true);



        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "IDENTIFIER"

    // $ANTLR start "VARIABLE"
    public final void mVARIABLE() throws RecognitionException {
        int _type = VARIABLE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('$'); 

        mIDENTIFIER(); 

        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "VARIABLE"

    // $ANTLR start "WHITESPACE"
    public final void mWHITESPACE() throws RecognitionException {
        int _type = WHITESPACE;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        int cnt3=0;
        loop3:
        do {
            int alt3=2;
            int LA3_0 = input.LA(1);

            if ( ((LA3_0 >= '\t' && LA3_0 <= '\n')||(LA3_0 >= '\f' && LA3_0 <= '\r')||LA3_0==' ') ) {
                alt3=1;
            }


            switch (alt3) {
        	case 1 :
        	    {
        	    if ( (input.LA(1) >= '\t' && input.LA(1) <= '\n')||(input.LA(1) >= '\f' && input.LA(1) <= '\r')||input.LA(1)==' ' ) {
        	        input.consume();
        	    }
        	    else {
        	        MismatchedSetException mse = new MismatchedSetException(null,input);
        	        recover(mse);
        	        throw mse;
        	    }


        	    }
        	    break;

        	default :
        	    if ( cnt3 >= 1 ) break loop3;
                    EarlyExitException eee =
                        new EarlyExitException(3, input);
                    throw eee;
            }
            cnt3++;
        } while (true);


              _channel = HIDDEN;
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "WHITESPACE"

    // $ANTLR start "STRING_LITERAL"
    public final void mSTRING_LITERAL() throws RecognitionException {
        int _type = STRING_LITERAL;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        match('\''); 

        // any character except a quote, or a doubled quote as an escaped quote
        loop4:
        do {
            int alt4=3;
            int LA4_0 = input.LA(1);

            if ( (LA4_0=='\'') ) {
                int LA4_1 = input.LA(2);

                if ( (LA4_1=='\'') ) {
                    alt4=2;
                }


            }
            else if ( ((LA4_0 >= '\u0000' && LA4_0 <= '&')||(LA4_0 >= '(' && LA4_0 <= '\uFFFF')) ) {
                alt4=1;
            }


            switch (alt4) {
        	case 1 :
        	    {
        	    if ( (input.LA(1) >= '\u0000' && input.LA(1) <= '&')||(input.LA(1) >= '(' && input.LA(1) <= '\uFFFF') ) {
        	        input.consume();
        	    }
        	    else {
        	        MismatchedSetException mse = new MismatchedSetException(null,input);
        	        recover(mse);
        	        throw mse;
        	    }


        	    }
        	    break;
        	case 2 :
        	    {
        	    match("''"); 



        	    }
        	    break;

        	default :
        	    break loop4;
            }
        } while (true);


        match('\''); 

        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "STRING_LITERAL"

    // $ANTLR start "WILDCARD"
    public final void mWILDCARD() throws RecognitionException {
        int _type = WILDCARD;
        int _channel = DEFAULT_TOKEN_CHANNEL;

        {
        matchAny(); 
        }

        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "WILDCARD"

    public void mTokens() throws RecognitionException {
        int alt5=98;
        alt5 = dfa5.predict(input);
        switch (alt5) {
            case 1 :
                {
                mSELECT(); 
                }
                break;
            case 2 :
                {
                mDISTINCT(); 
                }
                break;
            case 3 :
                {
                mFROM(); 
                }
                break;
            case 4 :
                {
                mJOIN(); 
                }
                break;
            case 5 :
                {
                mWHERE(); 
                }
                break;
            case 6 :
                {
                mGROUP(); 
                }
                break;
            case 7 :
                {
                mBY(); 
                }
                break;
            case 8 :
                {
                mHAVING(); 
                }
                break;
            case 9 :
                {
                mUNION(); 
                }
                break;
            case 10 :
                {
                mALL(); 
                }
                break;
            case 11 :
                {
                mAS(); 
                }
                break;
            case 12 :
                {
                mON(); 
                }
                break;
            case 13 :
                {
                mNOT(); 
                }
                break;
            case 14 :
                {
                mINNER(); 
                }
                break;
            case 15 :
                {
                mOUTER(); 
                }
                break;
            case 16 :
                {
                mLEFT(); 
                }
                break;
            case 17 :
                {
                mRIGHT(); 
                }
                break;
            case 18 :
                {
                mFULL(); 
                }
                break;
            case 19 :
                {
                mORDER(); 
                }
                break;
            case 20 :
                {
                mASC(); 
                }
                break;
            case 21 :
                {
                mDESC(); 
                }
                break;
            case 22 :
                {
                mLIMIT(); 
                }
                break;
            case 23 :
                {
                mOFFSET(); 
                }
                break;
            case 24 :
                {
                mEQUAL(); 
                }
                break;
            case 25 :
                {
                mNOT_EQUAL(); 
                }
                break;
            case 26 :
                {
                mLESS(); 
                }
                break;
            case 27 :
                {
                mGREATER(); 
                }
                break;
            case 28 :
                {
                mLESS_OR_EQUAL(); 
                }
                break;
            case 29 :
                {
                mGREATER_OR_EQUAL(); 
                }
                break;
            case 30 :
                {
                mLIKE(); 
                }
                break;
            case 31 :
                {
                mIN(); 
                }
                break;
            case 32 :
                {
                mIS(); 
                }
                break;
            case 33 :
                {
                mEXISTS(); 
                }
                break;
            case 34 :
                {
                mCASE(); 
                }
                break;
            case 35 :
                {
                mWHEN(); 
                }
                break;
            case 36 :
                {
                mTHEN(); 
                }
                break;
            case 37 :
                {
                mELSE(); 
                }
                break;
            case 38 :
                {
                mEND(); 
                }
                break;
            case 39 :
                {
                mASTERISK(); 
                }
                break;
            case 40 :
                {
                mLPAREN(); 
                }
                break;
            case 41 :
                {
                mRPAREN(); 
                }
                break;
            case 42 :
                {
                mPLUS(); 
                }
                break;
            case 43 :
                {
                mMINUS(); 
                }
                break;
            case 44 :
                {
                mDIV(); 
                }
                break;
            case 45 :
                {
                mMOD(); 
                }
                break;
            case 46 :
                {
                mEXP(); 
                }
                break;
            case 47 :
                {
                mBITAND(); 
                }
                break;
            case 48 :
                {
                mBITOR(); 
                }
                break;
            case 49 :
                {
                mAND(); 
                }
                break;
            case 50 :
                {
                mOR(); 
                }
                break;
            case 51 :
                {
                mNULL(); 
                }
                break;
            case 52 :
                {
                mTRUE(); 
                }
                break;
            case 53 :
                {
                mFALSE(); 
                }
                break;
            case 54 :
                {
                mSUM(); 
                }
                break;
            case 55 :
                {
                mCOUNT(); 
                }
                break;
            case 56 :
                {
                mAVG(); 
                }
                break;
            case 57 :
                {
                mMIN(); 
                }
                break;
            case 58 :
                {
                mMAX(); 
                }
                break;
            case 59 :
                {
                mCAST(); 
                }
                break;
            case 60 :
                {
                mCOALESCE(); 
                }
                break;
            case 61 :
                {
                mDATEPART(); 
                }
                break;
            case 62 :
                {
                mDATEDIFF(); 
                }
                break;
            case 63 :
                {
                mROUND(); 
                }
                break;
            case 64 :
                {
                mRANGEBEGIN(); 
                }
                break;
            case 65 :
                {
                mRANGEEND(); 
                }
                break;
            case 66 :
                {
                mLENGTH(); 
                }
                break;
            case 67 :
                {
                mNEXTVALUE(); 
                }
                break;
            case 68 :
                {
                mBOOLEAN(); 
                }
                break;
            case 69 :
                {
                mDATETIME(); 
                }
                break;
            case 70 :
                {
                mDECIMAL(); 
                }
                break;
            case 71 :
                {
                mFLOAT(); 
                }
                break;
            case 72 :
                {
                mINTEGER(); 
                }
                break;
            case 73 :
                {
                mLONG(); 
                }
                break;
            case 74 :
                {
                mSTRING(); 
                }
                break;
            case 75 :
                {
                mYEAR(); 
                }
                break;
            case 76 :
                {
                mQUARTER(); 
                }
                break;
            case 77 :
                {
                mMONTH(); 
                }
                break;
            case 78 :
                {
                mDAYOFYEAR(); 
                }
                break;
            case 79 :
                {
                mDAY(); 
                }
                break;
            case 80 :
                {
                mWEEK(); 
                }
                break;
            case 81 :
                {
                mWEEKDAY(); 
                }
                break;
            case 82 :
                {
                mHOUR(); 
                }
                break;
            case 83 :
                {
                mMINUTE(); 
                }
                break;
            case 84 :
                {
                mSECOND(); 
                }
                break;
            case 85 :
                {
                mMILLISECOND(); 
                }
                break;
            case 86 :
                {
                mNATURAL(); 
                }
                break;
            case 87 :
                {
                mREAL(); 
                }
                break;
            case 88 :
                {
                mDOT(); 
                }
                break;
            case 89 :
                {
                mCOMMA(); 
                }
                break;
            case 90 :
                {
                mSLASH(); 
                }
                break;
            case 91 :
                {
                mSEMICOLON(); 
                }
                break;
            case 92 :
                {
                mAT_SIGN(); 
                }
                break;
            case 93 :
                {
                mQUOTE(); 
                }
                break;
            case 94 :
                {
                mIDENTIFIER(); 
                }
                break;
            case 95 :
                {
                mVARIABLE(); 
                }
                break;
            case 96 :
                {
                mWHITESPACE(); 
                }
                break;
            case 97 :
                {
                mSTRING_LITERAL(); 
                }
                break;
            case 98 :
                {
                mWILDCARD(); 
                }
                break;

        }

    }


    protected DFA5 dfa5 = new DFA5(this);
    static final String DFA5_eotS =
        "\u0001\uffff\u000f3\u0001\uffff\u0001/\u0001Z\u0001\\\u00033\n\uffff\u00033\u0001s\u0007\uffff\u0001/\u0001\uffff\u0001/\u0001\uffff\u00033\u0001\uffff\u000b3\u0001\u0090\u00053\u0001\u0097\u00023\u0001\u009a\u00013\u0001\u009d\u00043\u0001\u00a4\u0001\u00a5\u00063\u0006\uffff\u00073\n\uffff\u00053\u0001\uffff\u0001s\n\uffff\u00023\u0001\u00be\u00053\u0001\u00c5\b3\u0001\uffff\u00043\u0001\u00d4\u0001\u00d5\u0001\uffff\u0001\u00d7\u0001\u00d8\u0001\uffff\u00023\u0001\uffff\u00013\u0001\u00de\u00043\u0002\uffff\n3\u0001\u00ef\u00053\u0001\u00f7\u00013\u0001\u00f9\u00053\u0001\uffff\u00023\u0001\u0102\u00033\u0001\uffff\u0001\u0109\u0001\u010a\u00023\u0001\u010d\u00013\u0001\u010f\u0001\u0111\u00013\u0001\uffff\u00023\u0001\u0115\u00013\u0006\uffff\u00023\u0001\uffff\u00013\u0001\uffff\u0001\u011f\u00033\u0002\uffff\u0001\u0123\u00023\u0001\u0126\u0001\u0127\u00043\u0001\u012c\u0001\uffff\u0001\u012e\u0001\u012f\u00023\u0001\u0132\u0001\u0133\u00013\u0001\uffff\u00013\u0001\uffff\u00013\u0001\u0139\u00033\u0001\uffff\u00023\u0001\uffff\u00053\u0003\uffff\u0001\u0147\u0001\u0148\u0001\uffff\u0001\u014a\u0001\uffff\u00013\u0001\uffff\u0001\u014e\u00023\u0001\uffff\u0001\u0152\u0004\uffff\u0001\u0153\u0001\u0154\u00013\u0002\uffff\u00013\u0001\u0158\u00013\u0001\uffff\u00013\u0001\u015c\u0002\uffff\u0001\u015f\u0001\u0160\u00023\u0004\uffff\u0001\u0167\u00013\u0002\uffff\u00013\u0001\uffff\u00013\u0001\uffff\u0001\u016d\u0001\uffff\u00013\u0001\u0170\u0001\u0171\u0001\u0172\u00013\u0001\uffff\u00053\u0007\uffff\u00013\u0002\uffff\u00013\u0001\u017f\u0004\uffff\u0001\u0183\u0001\uffff\u00013\u0001\uffff\u00013\u0001\uffff\u0001\u0187\u0005\uffff\u00023\u0001\u018d\u0004\uffff\u00013\u0002\uffff\u0001\u0190\u00013\u0002\uffff\u00013\u0003\uffff\u00013\u0001\u0198\u00043\u0003\uffff\u0001\u019d\u0001\uffff\u0001\u019e\u0005\uffff\u00013\u0001\uffff\u0001\u01a2\u0004\uffff\u00023\u0002\uffff\u00013\u0001\uffff\u00013\u0001\uffff\u0001\u01aa\u0003\uffff\u0001\u01ab\u0001\uffff\u0001\u01ad\u0001\u01ae\u0001\u01af\u00013\u0004\uffff\u00013\u0002\uffff\u00013\u0001\u01b6\u0001\uffff\u0001\u01b7\u0001\uffff\u00013\u0006\uffff\u0001\u01be\u0002\uffff\u0001\u01bf\u0001\uffff\u00013\u0002\uffff\u00013\u0007\uffff\u0001\u01c6\u0002\uffff\u00013\u0003\uffff\u0001\u01c9\u0003\uffff";
    static final String DFA5_eofS =
        "\u01cb\uffff";
    static final String DFA5_minS =
        "\u0001\0\u0001E\u0002A\u0001O\u0001E\u0001R\u0001O\u0001A\u0001N\u0001L\u0001F\u0001E\u0001N\u0001E\u0001A\u0001\uffff\u0003=\u0001L\u0001A\u0001H\n\uffff\u0001A\u0001E\u0001U\u0001.\u0007\uffff\u0001A\u0001\uffff\u0001\0\u0001\uffff\u0001C\u0001M\u0001R\u0001\uffff\u0001S\u0001C\u0001T\u0001O\u0002L\u0001O\u0001I\u0002E\u0001O\u00010\u0001O\u0001V\u0001U\u0001I\u0001L\u00010\u0001D\u0001G\u00010\u0001T\u00010\u0001F\u0001T\u0001L\u0001X\u00020\u0001F\u0001K\u0001N\u0001G\u0001U\u0001N\u0006\uffff\u0001I\u0001S\u0001D\u0001S\u0001A\u0001E\u0001U\n\uffff\u0001L\u0001X\u0001N\u0002A\u0001\uffff\u0001.\n\uffff\u0001E\u0001O\u00010\u0001I\u0001T\u0001C\u0001I\u0001E\u00010\u0001M\u0001L\u0001S\u0001A\u0002N\u0001K\u0001U\u0001\0\u0001L\u0001I\u0001R\u0001O\u00020\u0001\0\u00020\u0001\0\u0002E\u0001\0\u0001S\u00010\u0001L\u0001T\u0002E\u0002\0\u0001T\u0001G\u0001I\u0001E\u0001G\u0001H\u0001N\u0001G\u0001S\u0001E\u00010\u0001E\u0001N\u0001L\u0001N\u0001E\u00010\u0001L\u00010\u0001T\u0002R\u0001C\u0001N\u0001\0\u0001N\u0001I\u00010\u0001M\u0001D\u0001F\u0001\0\u00020\u0001E\u0001T\u00010\u0001E\u00020\u0001P\u0001\uffff\u0001E\u0001N\u00010\u0001N\u0002\0\u0001\uffff\u0002\0\u0001\uffff\u0002R\u0001\uffff\u0001E\u0001\0\u00010\u0001V\u0001R\u0001G\u0002\uffff\u00010\u0002T\u00020\u0001T\u0001D\u0001E\u0001T\u00010\u0001\0\u00020\u0001T\u0001E\u00020\u0001T\u0001\0\u0001I\u0001\0\u0001H\u00010\u0002T\u0001D\u0001\uffff\u0001G\u0001N\u0001\0\u0002A\u0002I\u0001Y\u0001\uffff\u0002\0\u00020\u0001\0\u00010\u0001\0\u0001A\u0001\0\u00010\u0001A\u0001G\u0001\0\u00010\u0004\uffff\u00020\u0001T\u0001\uffff\u0001\0\u0001A\u00010\u0001E\u0001\0\u0001H\u00010\u0002\0\u00020\u0001B\u0001S\u0001\0\u0001\uffff\u0002\0\u00010\u0001S\u0002\0\u0001E\u0001\uffff\u0001S\u0001\uffff\u00010\u0001\0\u0001E\u00030\u0001C\u0001\uffff\u0001L\u0001R\u0001F\u0001M\u0001E\u0002\uffff\u0002\0\u0001\uffff\u0001\0\u0001\uffff\u0001Y\u0001\uffff\u0001\0\u0001N\u00010\u0001\uffff\u0003\0\u00010\u0001\uffff\u0001L\u0001\0\u0001R\u0001\uffff\u00010\u0001\0\u0002\uffff\u0002\0\u0001E\u0001N\u00010\u0003\uffff\u0001\0\u0001C\u0002\uffff\u00010\u0001E\u0001\0\u0001\uffff\u0001R\u0003\0\u0001T\u00010\u0001T\u0001F\u0001E\u0001A\u0003\uffff\u00010\u0001\uffff\u00010\u0001\0\u0003\uffff\u0001\0\u0001U\u0001\uffff\u00010\u0001\0\u0003\uffff\u0001G\u0001D\u0001\0\u0001\uffff\u0001E\u0001\0\u0001C\u0001\uffff\u00010\u0003\uffff\u00010\u0001\0\u00030\u0001R\u0002\0\u0002\uffff\u0001E\u0001\0\u0001\uffff\u0001I\u00010\u0001\uffff\u00010\u0001\uffff\u0001O\u0002\0\u0001\uffff\u0003\0\u00010\u0002\uffff\u00010\u0001\uffff\u0001N\u0002\0\u0001N\u0005\uffff\u0002\0\u00010\u0002\uffff\u0001D\u0002\uffff\u0001\0\u00010\u0001\uffff\u0001\0\u0001\uffff";
    static final String DFA5_maxS =
        "\u0001\uffff\u0001U\u0001I\u0001U\u0001O\u0001H\u0001R\u0001Y\u0001O\u0001N\u0001V\u0002U\u0001S\u0002O\u0001\uffff\u0003=\u0001X\u0001O\u0001R\n\uffff\u0001O\u0001E\u0001U\u00019\u0007\uffff\u0001z\u0001\uffff\u0001\uffff\u0001\uffff\u0001L\u0001M\u0001R\u0001\uffff\u0002S\u0001Y\u0001O\u0002L\u0001O\u0001I\u0002E\u0001O\u0001z\u0001O\u0001V\u0001U\u0001I\u0001L\u0001z\u0001D\u0001G\u0001z\u0001T\u0001z\u0001F\u0001T\u0001L\u0001X\u0002z\u0001N\u0001M\u0001N\u0001G\u0001U\u0001N\u0006\uffff\u0001I\u0001S\u0001D\u0001S\u0001U\u0001E\u0001U\n\uffff\u0001N\u0001X\u0001N\u0002A\u0001\uffff\u00019\n\uffff\u0001E\u0001O\u0001z\u0001I\u0001T\u0001C\u0001I\u0001E\u0001z\u0001M\u0001L\u0001S\u0001A\u0001N\u0001R\u0001K\u0001U\u0001\0\u0001L\u0001I\u0001R\u0001O\u0002z\u0001\0\u0002z\u0001\0\u0002E\u0001\0\u0001S\u0001z\u0001L\u0001T\u0002E\u0002\0\u0001T\u0001G\u0001I\u0001E\u0001G\u0001H\u0001N\u0001G\u0001S\u0001E\u0001z\u0001T\u0001N\u0001L\u0001N\u0001E\u0001z\u0001L\u0001z\u0001T\u0002R\u0001C\u0001N\u0001\0\u0001N\u0001I\u0001z\u0001M\u0001T\u0001F\u0001\0\u0002z\u0001E\u0001T\u0001z\u0001E\u0002z\u0001P\u0001\uffff\u0001E\u0001N\u0001z\u0001N\u0002\0\u0001\uffff\u0002\0\u0001\uffff\u0002R\u0001\uffff\u0001E\u0001\0\u0001z\u0001V\u0001R\u0001G\u0002\uffff\u0001z\u0002T\u0002z\u0001T\u0001D\u0001E\u0001T\u0001z\u0001\0\u0002z\u0001T\u0001E\u0002z\u0001T\u0001\0\u0001I\u0001\0\u0001H\u0001z\u0002T\u0001D\u0001\uffff\u0001G\u0001N\u0001\0\u0002A\u0002I\u0001Y\u0001\uffff\u0002\0\u0002z\u0001\0\u0001z\u0001\0\u0001A\u0001\0\u0001z\u0001A\u0001G\u0001\0\u0001z\u0004\uffff\u0002z\u0001T\u0001\uffff\u0001\0\u0001A\u0001z\u0001E\u0001\0\u0001H\u0001z\u0002\0\u0002z\u0001E\u0001S\u0001\0\u0001\uffff\u0002\0\u0001z\u0001S\u0002\0\u0001E\u0001\uffff\u0001S\u0001\uffff\u0001z\u0001\0\u0001E\u0003z\u0001C\u0001\uffff\u0001L\u0001R\u0001F\u0001M\u0001E\u0002\uffff\u0002\0\u0001\uffff\u0001\0\u0001\uffff\u0001Y\u0001\uffff\u0001\0\u0001N\u0001z\u0001\uffff\u0003\0\u0001z\u0001\uffff\u0001L\u0001\0\u0001R\u0001\uffff\u0001z\u0001\0\u0002\uffff\u0002\0\u0001E\u0001N\u0001z\u0003\uffff\u0001\0\u0001C\u0002\uffff\u0001z\u0001E\u0001\0\u0001\uffff\u0001R\u0003\0\u0001T\u0001z\u0001T\u0001F\u0001E\u0001A\u0003\uffff\u0001z\u0001\uffff\u0001z\u0001\0\u0003\uffff\u0001\0\u0001U\u0001\uffff\u0001z\u0001\0\u0003\uffff\u0001G\u0001D\u0001\0\u0001\uffff\u0001E\u0001\0\u0001C\u0001\uffff\u0001z\u0003\uffff\u0001z\u0001\0\u0003z\u0001R\u0002\0\u0002\uffff\u0001E\u0001\0\u0001\uffff\u0001I\u0001z\u0001\uffff\u0001z\u0001\uffff\u0001O\u0002\0\u0001\uffff\u0003\0\u0001z\u0002\uffff\u0001z\u0001\uffff\u0001N\u0002\0\u0001N\u0005\uffff\u0002\0\u0001z\u0002\uffff\u0001D\u0002\uffff\u0001\0\u0001z\u0001\uffff\u0001\0\u0001\uffff";
    static final String DFA5_acceptS =
        "\u0010\uffff\u0001\u0018\u0006\uffff\u0001'\u0001(\u0001)\u0001*\u0001+\u0001,\u0001-\u0001.\u0001/\u00010\u0004\uffff\u0001X\u0001Y\u0001Z\u0001[\u0001\\\u0001]\u0001^\u0001\uffff\u0001`\u0001\uffff\u0001b\u0003\uffff\u0001^#\uffff\u0001\u0018\u0001\u0019\u0001\u001c\u0001\u001a\u0001\u001d\u0001\u001b\u0007\uffff\u0001'\u0001(\u0001)\u0001*\u0001+\u0001,\u0001-\u0001.\u0001/\u00010\u0005\uffff\u0001V\u0001\uffff\u0001W\u0001X\u0001Y\u0001Z\u0001[\u0001\\\u0001]\u0001_\u0001`\u0001aP\uffff\u0001\u0007\u0006\uffff\u0001\u000b\u0002\uffff\u0001\f\u0002\uffff\u00012\u0006\uffff\u0001\u001f\u0001 \u001a\uffff\u00016\b\uffff\u0001O\u000e\uffff\u0001\n\u0001\u0014\u00011\u00018\u0003\uffff\u0001\r\u000e\uffff\u0001&\u0007\uffff\u00019\u0001\uffff\u0001:\u0007\uffff\u0001\u0015\u0005\uffff\u0001\u0003\u0001\u0012\u0002\uffff\u0001\u0004\u0001\uffff\u0001#\u0001\uffff\u0001P\u0003\uffff\u0001R\u0004\uffff\u00013\u0003\uffff\u0001\u0010\u0002\uffff\u0001\u001e\u0001I\u0005\uffff\u0001%\u0001\"\u0001;\u0002\uffff\u0001$\u00014\u0003\uffff\u0001K\n\uffff\u00015\u0001G\u0001\u0005\u0001\uffff\u0001\u0006\u0002\uffff\u0001\t\u0001\u000f\u0001\u0013\u0002\uffff\u0001\u000e\u0002\uffff\u0001\u0016\u0001\u0011\u0001?\u0003\uffff\u00017\u0003\uffff\u0001M\u0001\uffff\u0001\u0001\u0001T\u0001J\b\uffff\u0001\b\u0001\u0017\u0002\uffff\u0001B\u0002\uffff\u0001!\u0001\uffff\u0001S\u0003\uffff\u0001F\u0004\uffff\u0001Q\u0001D\u0001\uffff\u0001H\u0004\uffff\u0001L\u0001\u0002\u0001=\u0001>\u0001E\u0003\uffff\u0001A\u0001<\u0001\uffff\u0001N\u0001C\u0002\uffff\u0001@\u0001\uffff\u0001U";
    static final String DFA5_specialS =
        "\u0001\u0001-\uffff\u0001\0a\uffff\u0001\b\u0006\uffff\u0001\f\u0002\uffff\u0001\r\u0002\uffff\u0001#\u0006\uffff\u0001\u001a\u0001\u001b\u0018\uffff\u0001'\u0006\uffff\u0001@\u000e\uffff\u0001\u000b\u0001\u0015\u0001\uffff\u0001\"\u0001)\u0005\uffff\u0001\u000e\u0010\uffff\u0001!\u0007\uffff\u0001*\u0001\uffff\u0001+\b\uffff\u0001\u0016\u0006\uffff\u0001\u0004\u0001\u0013\u0002\uffff\u0001\u0005\u0001\uffff\u0001\u001e\u0001\uffff\u0001A\u0003\uffff\u0001C\t\uffff\u0001$\u0003\uffff\u0001\u0011\u0002\uffff\u0001\u0019\u0001:\u0004\uffff\u0001 \u0001\uffff\u0001\u001d\u0001,\u0002\uffff\u0001\u001f\u0001%\u0005\uffff\u0001<\r\uffff\u0001&\u00018\u0001\uffff\u0001\u0006\u0003\uffff\u0001\u0007\u0003\uffff\u0001\n\u0001\u0010\u0001\u0014\u0003\uffff\u0001\u000f\u0003\uffff\u0001\u0017\u0002\uffff\u0001\u0012\u00010\u0006\uffff\u0001(\u0005\uffff\u0001>\u0002\uffff\u0001\u0002\u0001E\u0001;\f\uffff\u0001\t\u0003\uffff\u0001\u0018\u0003\uffff\u00013\u0005\uffff\u0001\u001c\u0002\uffff\u0001D\u0007\uffff\u00017\u0004\uffff\u0001B\u00015\u0003\uffff\u00019\u0007\uffff\u0001=\u0001\u0003\u0001\uffff\u0001.\u0001/\u00016\u0006\uffff\u00012\u0001-\u0006\uffff\u0001?\u00014\u0006\uffff\u00011\u0002\uffff\u0001F\u0001\uffff}>";
    static final String[] DFA5_transitionS = {
            "\t/\u0002-\u0001/\u0002-\u0012/\u0001-\u0001\u0011\u0001*\u0001/\u0001,\u0001\u001d\u0001\u001f\u0001.\u0001\u0018\u0001\u0019\u0001\u0017\u0001\u001a\u0001&\u0001\u001b\u0001%\u0001'\n$\u0001\u001c\u0001(\u0001\u0012\u0001\u0010\u0001\u0013\u0001/\u0001)\u0001\n\u0001\u0007\u0001\u0015\u0001\u0002\u0001\u0014\u0001\u0003\u0001\u0006\u0001\b\u0001\r\u0001\u0004\u0001+\u0001\u000e\u0001!\u0001\f\u0001\u000b\u0001+\u0001#\u0001\u000f\u0001\u0001\u0001\u0016\u0001\t\u0001+\u0001\u0005\u0001+\u0001\"\u0001+\u0003/\u0001\u001e\u0001+\u0001/\u001a+\u0001/\u0001 \uff83/",
            "\u00010\u000e\uffff\u00012\u00011", "\u00016\u0003\uffff\u00015\u0003\uffff\u00014",
            "\u00019\n\uffff\u0001:\u0005\uffff\u00017\u0002\uffff\u00018", "\u0001;", "\u0001=\u0002\uffff\u0001<",
            "\u0001>", "\u0001@\t\uffff\u0001?", "\u0001A\r\uffff\u0001B", "\u0001C",
            "\u0001D\u0001\uffff\u0001F\u0004\uffff\u0001E\u0002\uffff\u0001G",
            "\u0001K\u0007\uffff\u0001H\u0003\uffff\u0001J\u0002\uffff\u0001I",
            "\u0001N\t\uffff\u0001L\u0005\uffff\u0001M", "\u0001O\u0004\uffff\u0001P",
            "\u0001Q\u0003\uffff\u0001R\u0005\uffff\u0001S", "\u0001V\u0007\uffff\u0001T\u0005\uffff\u0001U", "",
            "\u0001X", "\u0001Y", "\u0001[", "\u0001^\u0001\uffff\u0001_\t\uffff\u0001]", "\u0001`\r\uffff\u0001a",
            "\u0001b\t\uffff\u0001c", "", "", "", "", "", "", "", "", "", "",
            "\u0001o\u0007\uffff\u0001n\u0005\uffff\u0001p", "\u0001q", "\u0001r", "\u0001u\u0001\uffff\nt", "", "", "",
            "", "", "", "", "\u001a|\u0004\uffff\u0001|\u0001\uffff\u001a|", "", "\0~", "",
            "\u0001\u0080\b\uffff\u0001\u007f", "\u0001\u0081", "\u0001\u0082", "", "\u0001\u0083",
            "\u0001\u0085\u000f\uffff\u0001\u0084", "\u0001\u0086\u0004\uffff\u0001\u0087", "\u0001\u0088",
            "\u0001\u0089", "\u0001\u008a", "\u0001\u008b", "\u0001\u008c", "\u0001\u008d", "\u0001\u008e",
            "\u0001\u008f", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0091",
            "\u0001\u0092", "\u0001\u0093", "\u0001\u0094", "\u0001\u0095",
            "\n3\u0007\uffff\u00023\u0001\u0096\u00173\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0098",
            "\u0001\u0099", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u009b",
            "\n3\u0007\uffff\u00033\u0001\u009c\u00163\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u009e",
            "\u0001\u009f", "\u0001\u00a0", "\u0001\u00a1",
            "\n3\u0007\uffff\r3\u0001\u00a2\u00053\u0001\u00a3\u00063\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u00a6\u0007\uffff\u0001\u00a7",
            "\u0001\u00a9\u0001\uffff\u0001\u00a8", "\u0001\u00aa", "\u0001\u00ab", "\u0001\u00ac", "\u0001\u00ad", "",
            "", "", "", "", "", "\u0001\u00ae", "\u0001\u00af", "\u0001\u00b0", "\u0001\u00b1",
            "\u0001\u00b3\u0013\uffff\u0001\u00b2", "\u0001\u00b4", "\u0001\u00b5", "", "", "", "", "", "", "", "", "",
            "", "\u0001\u00b7\u0001\uffff\u0001\u00b6", "\u0001\u00b8", "\u0001\u00b9", "\u0001\u00ba", "\u0001\u00bb",
            "", "\u0001u\u0001\uffff\nt", "", "", "", "", "", "", "", "", "", "", "\u0001\u00bc", "\u0001\u00bd",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u00bf", "\u0001\u00c0",
            "\u0001\u00c1", "\u0001\u00c2", "\u0001\u00c3",
            "\n3\u0007\uffff\u000e3\u0001\u00c4\u000b3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u00c6",
            "\u0001\u00c7", "\u0001\u00c8", "\u0001\u00c9", "\u0001\u00ca", "\u0001\u00cc\u0003\uffff\u0001\u00cb",
            "\u0001\u00cd", "\u0001\u00ce", "\u0001\uffff", "\u0001\u00d0", "\u0001\u00d1", "\u0001\u00d2",
            "\u0001\u00d3", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff", "\u0001\u00da",
            "\u0001\u00db", "\u0001\uffff", "\u0001\u00dd",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u00df", "\u0001\u00e0",
            "\u0001\u00e1", "\u0001\u00e2", "\u0001\uffff", "\u0001\uffff", "\u0001\u00e5", "\u0001\u00e6",
            "\u0001\u00e7", "\u0001\u00e8", "\u0001\u00e9", "\u0001\u00ea", "\u0001\u00eb", "\u0001\u00ec",
            "\u0001\u00ed", "\u0001\u00ee", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\u0001\u00f0\u000e\uffff\u0001\u00f1", "\u0001\u00f2", "\u0001\u00f3", "\u0001\u00f4", "\u0001\u00f5",
            "\n3\u0007\uffff\u00143\u0001\u00f6\u00053\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u00f8",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u00fa", "\u0001\u00fb",
            "\u0001\u00fc", "\u0001\u00fd", "\u0001\u00fe", "\u0001\uffff", "\u0001\u0100", "\u0001\u0101",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0103",
            "\u0001\u0105\u000b\uffff\u0001\u0104\u0003\uffff\u0001\u0106", "\u0001\u0107", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u010b", "\u0001\u010c",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u010e",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u00033\u0001\u0110\u00163\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0112", "",
            "\u0001\u0113", "\u0001\u0114", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\u0001\u0116", "\u0001\uffff", "\u0001\uffff", "", "\u0001\uffff", "\u0001\uffff", "", "\u0001\u011b",
            "\u0001\u011c", "", "\u0001\u011d", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0120", "\u0001\u0121",
            "\u0001\u0122", "", "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0124",
            "\u0001\u0125", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0128", "\u0001\u0129",
            "\u0001\u012a", "\u0001\u012b", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\u0001\uffff", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0130", "\u0001\u0131",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0134", "\u0001\uffff",
            "\u0001\u0136", "\u0001\uffff", "\u0001\u0138",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u013a", "\u0001\u013b",
            "\u0001\u013c", "", "\u0001\u013d", "\u0001\u013e", "\u0001\uffff", "\u0001\u0140", "\u0001\u0141",
            "\u0001\u0142", "\u0001\u0143", "\u0001\u0144", "", "\u0001\uffff", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff", "\u0001\u014c",
            "\u0001\uffff", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u014f",
            "\u0001\u0150", "\u0001\uffff", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "", "",
            "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0155", "", "\u0001\uffff",
            "\u0001\u0157", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0159",
            "\u0001\uffff", "\u0001\u015b", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\u0001\uffff", "\u0001\uffff", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0161\u0002\uffff\u0001\u0162",
            "\u0001\u0163", "\u0001\uffff", "", "\u0001\uffff", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0168", "\u0001\uffff",
            "\u0001\uffff", "\u0001\u016b", "", "\u0001\u016c", "",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff", "\u0001\u016f",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0173", "", "\u0001\u0174",
            "\u0001\u0175", "\u0001\u0176", "\u0001\u0177", "\u0001\u0178", "", "", "\u0001\uffff", "\u0001\uffff", "",
            "\u0001\uffff", "", "\u0001\u017c", "", "\u0001\uffff", "\u0001\u017e",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "\u0001\uffff", "\u0001\uffff",
            "\u0001\uffff", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "\u0001\u0184",
            "\u0001\uffff", "\u0001\u0186", "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\u0001\uffff", "", "", "\u0001\uffff", "\u0001\uffff", "\u0001\u018b", "\u0001\u018c",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "", "", "\u0001\uffff", "\u0001\u018f",
            "", "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0191", "\u0001\uffff", "",
            "\u0001\u0193", "\u0001\uffff", "\u0001\uffff", "\u0001\uffff", "\u0001\u0197",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u0199", "\u0001\u019a",
            "\u0001\u019b", "\u0001\u019c", "", "", "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff", "", "", "",
            "\u0001\uffff", "\u0001\u01a1", "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\u0001\uffff", "", "", "", "\u0001\u01a4", "\u0001\u01a5", "\u0001\uffff", "", "\u0001\u01a7",
            "\u0001\uffff", "\u0001\u01a9", "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "",
            "", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "\u0001\u01b0", "\u0001\uffff",
            "\u0001\uffff", "", "", "\u0001\u01b3", "\u0001\uffff", "", "\u0001\u01b5",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "\u0001\u01b8", "\u0001\uffff",
            "\u0001\uffff", "", "\u0001\uffff", "\u0001\uffff", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "\u0001\u01c0", "\u0001\uffff",
            "\u0001\uffff", "\u0001\u01c3", "", "", "", "", "", "\u0001\uffff", "\u0001\uffff",
            "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "", "\u0001\u01c7", "", "",
            "\u0001\uffff", "\n3\u0007\uffff\u001a3\u0004\uffff\u00013\u0001\uffff\u001a3", "", "\u0001\uffff", ""
    };

    static final short[] DFA5_eot = DFA.unpackEncodedString(DFA5_eotS);
    static final short[] DFA5_eof = DFA.unpackEncodedString(DFA5_eofS);
    static final char[] DFA5_min = DFA.unpackEncodedStringToUnsignedChars(DFA5_minS);
    static final char[] DFA5_max = DFA.unpackEncodedStringToUnsignedChars(DFA5_maxS);
    static final short[] DFA5_accept = DFA.unpackEncodedString(DFA5_acceptS);
    static final short[] DFA5_special = DFA.unpackEncodedString(DFA5_specialS);
    static final short[][] DFA5_transition;

    static {
        int numStates = DFA5_transitionS.length;
        DFA5_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA5_transition[i] = DFA.unpackEncodedString(DFA5_transitionS[i]);
        }
    }

    protected class DFA5 extends DFA {

        public DFA5(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 5;
            this.eot = DFA5_eot;
            this.eof = DFA5_eof;
            this.min = DFA5_min;
            this.max = DFA5_max;
            this.accept = DFA5_accept;
            this.special = DFA5_special;
            this.transition = DFA5_transition;
        }
        public String getDescription() {
            return "1:1: Tokens : ( SELECT | DISTINCT | FROM | JOIN | WHERE | GROUP | BY | HAVING | UNION | ALL | AS | ON | NOT | INNER | OUTER | LEFT | RIGHT | FULL | ORDER | ASC | DESC | LIMIT | OFFSET | EQUAL | NOT_EQUAL | LESS | GREATER | LESS_OR_EQUAL | GREATER_OR_EQUAL | LIKE | IN | IS | EXISTS | CASE | WHEN | THEN | ELSE | END | ASTERISK | LPAREN | RPAREN | PLUS | MINUS | DIV | MOD | EXP | BITAND | BITOR | AND | OR | NULL | TRUE | FALSE | SUM | COUNT | AVG | MIN | MAX | CAST | COALESCE | DATEPART | DATEDIFF | ROUND | RANGEBEGIN | RANGEEND | LENGTH | NEXTVALUE | BOOLEAN | DATETIME | DECIMAL | FLOAT | INTEGER | LONG | STRING | YEAR | QUARTER | MONTH | DAYOFYEAR | DAY | WEEK | WEEKDAY | HOUR | MINUTE | SECOND | MILLISECOND | NATURAL | REAL | DOT | COMMA | SLASH | SEMICOLON | AT_SIGN | QUOTE | IDENTIFIER | VARIABLE | WHITESPACE | STRING_LITERAL | WILDCARD );";
        }
        public int specialStateTransition(int s, IntStream _input) throws NoViableAltException {
            IntStream input = _input;
        	int _s = s;
            switch ( s ) {
                    case 0 :
                        {
                        int nextChar = input.LA(1);

                        s = -1;
                        if ( ((nextChar>='\u0000' && nextChar<='\uFFFF')) ) {s = 126;}

                        else {s = 47;}

                        if ( s>=0 ) return s;
                        }
                        break;
                    case 1 :
                        {
                        int nextChar = input.LA(1);

                        s = -1;
                        if ( (nextChar=='S') ) {s = 1;}

                        else if ( (nextChar=='D') ) {s = 2;}

                        else if ( (nextChar=='F') ) {s = 3;}

                        else if ( (nextChar=='J') ) {s = 4;}

                        else if ( (nextChar=='W') ) {s = 5;}

                        else if ( (nextChar=='G') ) {s = 6;}

                        else if ( (nextChar=='B') ) {s = 7;}

                        else if ( (nextChar=='H') ) {s = 8;}

                        else if ( (nextChar=='U') ) {s = 9;}

                        else if ( (nextChar=='A') ) {s = 10;}

                        else if ( (nextChar=='O') ) {s = 11;}

                        else if ( (nextChar=='N') ) {s = 12;}

                        else if ( (nextChar=='I') ) {s = 13;}

                        else if ( (nextChar=='L') ) {s = 14;}

                        else if ( (nextChar=='R') ) {s = 15;}

                        else if ( (nextChar=='=') ) {s = 16;}

                        else if ( (nextChar=='!') ) {s = 17;}

                        else if ( (nextChar=='<') ) {s = 18;}

                        else if ( (nextChar=='>') ) {s = 19;}

                        else if ( (nextChar=='E') ) {s = 20;}

                        else if ( (nextChar=='C') ) {s = 21;}

                        else if ( (nextChar=='T') ) {s = 22;}

                        else if ( (nextChar=='*') ) {s = 23;}

                        else if ( (nextChar=='(') ) {s = 24;}

                        else if ( (nextChar==')') ) {s = 25;}

                        else if ( (nextChar=='+') ) {s = 26;}

                        else if ( (nextChar=='-') ) {s = 27;}

                        else if ( (nextChar==':') ) {s = 28;}

                        else if ( (nextChar=='%') ) {s = 29;}

                        else if ( (nextChar=='^') ) {s = 30;}

                        else if ( (nextChar=='&') ) {s = 31;}

                        else if ( (nextChar=='|') ) {s = 32;}

                        else if ( (nextChar=='M') ) {s = 33;}

                        else if ( (nextChar=='Y') ) {s = 34;}

                        else if ( (nextChar=='Q') ) {s = 35;}

                        else if ( ((nextChar>='0' && nextChar<='9')) ) {s = 36;}

                        else if ( (nextChar=='.') ) {s = 37;}

                        else if ( (nextChar==',') ) {s = 38;}

                        else if ( (nextChar=='/') ) {s = 39;}

                        else if ( (nextChar==';') ) {s = 40;}

                        else if ( (nextChar=='@') ) {s = 41;}

                        else if ( (nextChar=='\"') ) {s = 42;}

                        else if ( (nextChar=='K'||nextChar=='P'||nextChar=='V'||nextChar=='X'||nextChar=='Z'||nextChar=='_'||(nextChar>='a' && nextChar<='z')) ) {s = 43;}

                        else if ( (nextChar=='$') ) {s = 44;}

                        else if ( ((nextChar>='\t' && nextChar<='\n')||(nextChar>='\f' && nextChar<='\r')||nextChar==' ') ) {s = 45;}

                        else if ( (nextChar=='\'') ) {s = 46;}

                        else if ( ((nextChar>='\u0000' && nextChar<='\b')||nextChar=='\u000B'||(nextChar>='\u000E' && nextChar<='\u001F')||nextChar=='#'||nextChar=='?'||(nextChar>='[' && nextChar<=']')||nextChar=='`'||nextChar=='{'||(nextChar>='}' && nextChar<='\uFFFF')) ) {s = 47;}

                        if ( s>=0 ) return s;
                        }
                        break;
                    case 2 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 404;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 3 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 442;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 4 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 325;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 5 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 329;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 6 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 379;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 7 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 381;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 8 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 207;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 9 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 415;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 10 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 384;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 11 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 279;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 12 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 214;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 13 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 217;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 14 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 286;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 15 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 389;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 16 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 385;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 17 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 346;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 18 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 393;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 19 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 326;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 20 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 386;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 21 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 280;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 22 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 319;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 23 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 392;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 24 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 416;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 25 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 349;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 26 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 227;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 27 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 228;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 28 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 422;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 29 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 357;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 30 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 331;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 31 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 361;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 32 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 356;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 33 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 301;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 34 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 281;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 35 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 220;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 36 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 342;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 37 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 362;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 38 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 377;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 39 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 255;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 40 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 398;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 41 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 282;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 42 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 309;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 43 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 311;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 44 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 358;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 45 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 450;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 46 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 443;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 47 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 444;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 48 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 394;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 49 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 456;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 50 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 449;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 51 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 419;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 52 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 453;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 53 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 434;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 54 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 445;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 55 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 428;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 56 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 378;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 57 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 436;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 58 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 350;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 59 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 406;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 60 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 366;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 61 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 441;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 62 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 402;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 63 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 452;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 64 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 264;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 65 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 333;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 66 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 433;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 67 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 337;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 68 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 424;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 69 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 405;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
                    case 70 :
                        {
                        input.LA(1);
                        int index = input.index();
                        input.rewind();
                        s = -1;
                        if ( (!quotedIdentifier) ) {s = 458;}
                        else if ( (true) ) {s = 51;}
                        input.seek(index);
                        if ( s>=0 ) return s;
                        }
                        break;
            }
            NoViableAltException nvae =
                new NoViableAltException(getDescription(), 5, _s, input);
            error(nvae);
            throw nvae;
        }
    }
 

}
