/*
 * Parses a token stream of an SQL-like query language by recursive descent on the ANTLR 3 runtime
 * and builds a SelectQuery object tree from it. oqlQuery is the entry point and descends through
 * unionQuery, selectQuery and the clause rules. Every condition or value goes down the fixed chain
 * expr, andOrExpr, notExpr, predicateExpr, comparisonExpr, arithmeticExpr, unaryExpr and
 * primaryExpr, and primaryExpr re-enters expr or unionQuery for parentheses and subqueries. The
 * query object is created first and passed down, so the FROM, JOIN, WHERE, GROUP BY, HAVING and
 * DISTINCT rules write into it in place, while the other rules return new parts to their caller.
 * Alternatives are chosen by comparing lookahead token types with the int constants below. Syntax
 * errors are collected in a list rather than thrown to the caller, so getParseExceptions must be
 * checked after oqlQuery returns.
 */
package com.dravivo.queryparser.oql;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DataType;
import com.dravivo.connectionbus.retrieve.query.oql.DatePartType;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;
import com.dravivo.connectionbus.retrieve.query.oql.ValueBoolean;
import com.dravivo.connectionbus.retrieve.query.oql.ValueDecimal;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueSequence;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * One instance parses one token stream. The input position, the follow stack in state and the
 * error list all belong to the instance. The error list is never cleared, so a second oqlQuery
 * call on the same instance reports the errors of both runs together.
 */
public class OQLGrammarParser extends Parser {
   /**
    * Display names indexed by token type, filled in the static block. Entry 4 is "ALL" for ALL =
    * 4, and the first four entries are the runtime's reserved names, so this array and the
    * constants must always change together.
    */
   public static final String[] tokenNames;
   /**
    * The runtime's end-of-input type. oqlQuery matches it last, so that tokens left over after a
    * complete query are reported instead of silently ignored.
    */
   public static final int EOF = -1;
   /**
    * Token types as they must arrive from the token stream. Many lookahead tests use ranges
    * instead of single values: LA >= AT_SIGN && LA <= AVG accepts exactly 9 and 10, and LA >=
    * QUOTE && LA <= REAL accepts QUOTE, RANGEBEGIN, RANGEEND and REAL (77 to 80). Renumbering a
    * constant or inserting a new one silently changes what those ranges accept.
    */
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
   /**
    * Follow sets, one for each element of each rule, each holding the token types that may come
    * after that element. pushFollow(set) before a sub-rule call and state._fsp-- after it keep
    * them on a stack that recover() reads to decide how far to skip after an error. match(input,
    * type, set) receives the set that belongs to the token it matches. Each field name joins the
    * element, the rule it sits in and a position number.
    */
   public static final BitSet FOLLOW_unionQuery_in_oqlQuery54;
   public static final BitSet FOLLOW_SEMICOLON_in_oqlQuery56;
   public static final BitSet FOLLOW_EOF_in_oqlQuery59;
   public static final BitSet FOLLOW_selectQuery_in_unionQuery87;
   public static final BitSet FOLLOW_UNION_in_unionQuery103;
   public static final BitSet FOLLOW_ALL_in_unionQuery127;
   public static final BitSet FOLLOW_selectQuery_in_unionQuery142;
   public static final BitSet FOLLOW_orderByClause_in_unionQuery165;
   public static final BitSet FOLLOW_limitClause_in_unionQuery178;
   public static final BitSet FOLLOW_offsetClause_in_unionQuery191;
   public static final BitSet FOLLOW_selectClause_in_selectQuery213;
   public static final BitSet FOLLOW_tableExpression_in_selectQuery222;
   public static final BitSet FOLLOW_tableExpression_in_selectQuery229;
   public static final BitSet FOLLOW_selectClause_in_selectQuery236;
   public static final BitSet FOLLOW_fromClause_in_tableExpression254;
   public static final BitSet FOLLOW_whereClause_in_tableExpression265;
   public static final BitSet FOLLOW_groupByClause_in_tableExpression278;
   public static final BitSet FOLLOW_SELECT_in_selectClause305;
   public static final BitSet FOLLOW_DISTINCT_in_selectClause309;
   public static final BitSet FOLLOW_ASTERISK_in_selectClause328;
   public static final BitSet FOLLOW_selectColumn_in_selectClause342;
   public static final BitSet FOLLOW_COMMA_in_selectClause354;
   public static final BitSet FOLLOW_selectColumn_in_selectClause360;
   public static final BitSet FOLLOW_arithmeticExpr_in_selectColumn388;
   public static final BitSet FOLLOW_AS_in_selectColumn398;
   public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn405;
   public static final BitSet FOLLOW_DOT_in_selectColumn411;
   public static final BitSet FOLLOW_IDENTIFIER_in_selectColumn417;
   public static final BitSet FOLLOW_FROM_in_fromClause446;
   public static final BitSet FOLLOW_fromElement_in_fromClause448;
   public static final BitSet FOLLOW_join_in_fromClause458;
   public static final BitSet FOLLOW_table_in_fromElement487;
   public static final BitSet FOLLOW_AS_in_fromElement499;
   public static final BitSet FOLLOW_IDENTIFIER_in_fromElement506;
   public static final BitSet FOLLOW_DOT_in_fromElement512;
   public static final BitSet FOLLOW_IDENTIFIER_in_fromElement518;
   public static final BitSet FOLLOW_subQuery_in_fromElement534;
   public static final BitSet FOLLOW_AS_in_fromElement546;
   public static final BitSet FOLLOW_IDENTIFIER_in_fromElement553;
   public static final BitSet FOLLOW_DOT_in_fromElement559;
   public static final BitSet FOLLOW_IDENTIFIER_in_fromElement565;
   public static final BitSet FOLLOW_pathIdentifier_in_table596;
   public static final BitSet FOLLOW_LPAREN_in_subQuery615;
   public static final BitSet FOLLOW_unionQuery_in_subQuery617;
   public static final BitSet FOLLOW_RPAREN_in_subQuery619;
   public static final BitSet FOLLOW_COMMA_in_join635;
   public static final BitSet FOLLOW_fromElement_in_join641;
   public static final BitSet FOLLOW_joinType_in_join649;
   public static final BitSet FOLLOW_fromElement_in_join655;
   public static final BitSet FOLLOW_ON_in_join671;
   public static final BitSet FOLLOW_expr_in_join673;
   public static final BitSet FOLLOW_INNER_in_joinType705;
   public static final BitSet FOLLOW_JOIN_in_joinType708;
   public static final BitSet FOLLOW_LEFT_in_joinType722;
   public static final BitSet FOLLOW_OUTER_in_joinType724;
   public static final BitSet FOLLOW_JOIN_in_joinType727;
   public static final BitSet FOLLOW_RIGHT_in_joinType736;
   public static final BitSet FOLLOW_OUTER_in_joinType738;
   public static final BitSet FOLLOW_JOIN_in_joinType741;
   public static final BitSet FOLLOW_FULL_in_joinType749;
   public static final BitSet FOLLOW_OUTER_in_joinType751;
   public static final BitSet FOLLOW_JOIN_in_joinType754;
   public static final BitSet FOLLOW_WHERE_in_whereClause778;
   public static final BitSet FOLLOW_expr_in_whereClause780;
   public static final BitSet FOLLOW_GROUP_in_groupByClause805;
   public static final BitSet FOLLOW_BY_in_groupByClause807;
   public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause813;
   public static final BitSet FOLLOW_COMMA_in_groupByClause823;
   public static final BitSet FOLLOW_arithmeticExpr_in_groupByClause829;
   public static final BitSet FOLLOW_havingClause_in_groupByClause842;
   public static final BitSet FOLLOW_HAVING_in_havingClause864;
   public static final BitSet FOLLOW_expr_in_havingClause866;
   public static final BitSet FOLLOW_ORDER_in_orderByClause889;
   public static final BitSet FOLLOW_BY_in_orderByClause891;
   public static final BitSet FOLLOW_orderByElement_in_orderByClause897;
   public static final BitSet FOLLOW_COMMA_in_orderByClause907;
   public static final BitSet FOLLOW_orderByElement_in_orderByClause913;
   public static final BitSet FOLLOW_columnExpr_in_orderByElement935;
   public static final BitSet FOLLOW_orderByType_in_orderByElement945;
   public static final BitSet FOLLOW_ASC_in_orderByType967;
   public static final BitSet FOLLOW_DESC_in_orderByType977;
   public static final BitSet FOLLOW_LIMIT_in_limitClause1000;
   public static final BitSet FOLLOW_NATURAL_in_limitClause1002;
   public static final BitSet FOLLOW_OFFSET_in_offsetClause1021;
   public static final BitSet FOLLOW_NATURAL_in_offsetClause1023;
   public static final BitSet FOLLOW_andOrExpr_in_expr1051;
   public static final BitSet FOLLOW_notExpr_in_andOrExpr1079;
   public static final BitSet FOLLOW_andOrOperator_in_andOrExpr1099;
   public static final BitSet FOLLOW_notExpr_in_andOrExpr1111;
   public static final BitSet FOLLOW_NOT_in_notExpr1149;
   public static final BitSet FOLLOW_predicateExpr_in_notExpr1164;
   public static final BitSet FOLLOW_comparisonExpr_in_predicateExpr1191;
   public static final BitSet FOLLOW_likeClause_in_predicateExpr1211;
   public static final BitSet FOLLOW_inClause_in_predicateExpr1227;
   public static final BitSet FOLLOW_isNullClause_in_predicateExpr1243;
   public static final BitSet FOLLOW_existsExpr_in_predicateExpr1264;
   public static final BitSet FOLLOW_NOT_in_likeClause1292;
   public static final BitSet FOLLOW_LIKE_in_likeClause1303;
   public static final BitSet FOLLOW_likePattern_in_likeClause1305;
   public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1328;
   public static final BitSet FOLLOW_PLUS_in_likePattern1338;
   public static final BitSet FOLLOW_literalOrVariableExpr_in_likePattern1344;
   public static final BitSet FOLLOW_NOT_in_inClause1385;
   public static final BitSet FOLLOW_IN_in_inClause1396;
   public static final BitSet FOLLOW_subQuery_in_inClause1410;
   public static final BitSet FOLLOW_LPAREN_in_inClause1420;
   public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1426;
   public static final BitSet FOLLOW_COMMA_in_inClause1446;
   public static final BitSet FOLLOW_literalOrVariableExpr_in_inClause1452;
   public static final BitSet FOLLOW_RPAREN_in_inClause1465;
   public static final BitSet FOLLOW_variableExpr_in_inClause1473;
   public static final BitSet FOLLOW_IS_in_isNullClause1505;
   public static final BitSet FOLLOW_NOT_in_isNullClause1513;
   public static final BitSet FOLLOW_NULL_in_isNullClause1524;
   public static final BitSet FOLLOW_EXISTS_in_existsExpr1541;
   public static final BitSet FOLLOW_subQuery_in_existsExpr1543;
   public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1574;
   public static final BitSet FOLLOW_comparisonOperator_in_comparisonExpr1594;
   public static final BitSet FOLLOW_arithmeticExpr_in_comparisonExpr1606;
   public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1652;
   public static final BitSet FOLLOW_arithmeticOperator_in_arithmeticExpr1664;
   public static final BitSet FOLLOW_unaryExpr_in_arithmeticExpr1670;
   public static final BitSet FOLLOW_unaryOperator_in_unaryExpr1713;
   public static final BitSet FOLLOW_primaryExpr_in_unaryExpr1728;
   public static final BitSet FOLLOW_literalOrVariableExpr_in_primaryExpr1751;
   public static final BitSet FOLLOW_columnExpr_in_primaryExpr1759;
   public static final BitSet FOLLOW_aggregateColumn_in_primaryExpr1778;
   public static final BitSet FOLLOW_functionCall_in_primaryExpr1792;
   public static final BitSet FOLLOW_subQuery_in_primaryExpr1809;
   public static final BitSet FOLLOW_caseExpr_in_primaryExpr1830;
   public static final BitSet FOLLOW_LPAREN_in_primaryExpr1851;
   public static final BitSet FOLLOW_expr_in_primaryExpr1853;
   public static final BitSet FOLLOW_RPAREN_in_primaryExpr1855;
   public static final BitSet FOLLOW_literalExpr_in_literalOrVariableExpr1878;
   public static final BitSet FOLLOW_booleanExpr_in_literalOrVariableExpr1888;
   public static final BitSet FOLLOW_variableExpr_in_literalOrVariableExpr1901;
   public static final BitSet FOLLOW_NATURAL_in_literalExpr1921;
   public static final BitSet FOLLOW_REAL_in_literalExpr1937;
   public static final BitSet FOLLOW_NULL_in_literalExpr1956;
   public static final BitSet FOLLOW_STRING_LITERAL_in_literalExpr1975;
   public static final BitSet FOLLOW_VARIABLE_in_variableExpr1995;
   public static final BitSet FOLLOW_TRUE_in_booleanExpr2016;
   public static final BitSet FOLLOW_FALSE_in_booleanExpr2024;
   public static final BitSet FOLLOW_pathIdentifier_in_columnExpr2043;
   public static final BitSet FOLLOW_COUNT_in_aggregateColumn2062;
   public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2064;
   public static final BitSet FOLLOW_ASTERISK_in_aggregateColumn2066;
   public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2068;
   public static final BitSet FOLLOW_aggregateFunction_in_aggregateColumn2080;
   public static final BitSet FOLLOW_LPAREN_in_aggregateColumn2082;
   public static final BitSet FOLLOW_DISTINCT_in_aggregateColumn2089;
   public static final BitSet FOLLOW_arithmeticExpr_in_aggregateColumn2093;
   public static final BitSet FOLLOW_RPAREN_in_aggregateColumn2095;
   public static final BitSet FOLLOW_SUM_in_aggregateFunction2118;
   public static final BitSet FOLLOW_COUNT_in_aggregateFunction2129;
   public static final BitSet FOLLOW_AVG_in_aggregateFunction2138;
   public static final BitSet FOLLOW_MIN_in_aggregateFunction2149;
   public static final BitSet FOLLOW_MAX_in_aggregateFunction2160;
   public static final BitSet FOLLOW_castExpr_in_functionCall2184;
   public static final BitSet FOLLOW_coalesceExpr_in_functionCall2197;
   public static final BitSet FOLLOW_datePartExpr_in_functionCall2206;
   public static final BitSet FOLLOW_dateDiffExpr_in_functionCall2215;
   public static final BitSet FOLLOW_roundExpr_in_functionCall2224;
   public static final BitSet FOLLOW_rangeExpr_in_functionCall2236;
   public static final BitSet FOLLOW_lengthExpr_in_functionCall2248;
   public static final BitSet FOLLOW_nextvalueExpr_in_functionCall2259;
   public static final BitSet FOLLOW_IDENTIFIER_in_functionCall2271;
   public static final BitSet FOLLOW_LPAREN_in_functionCall2273;
   public static final BitSet FOLLOW_expr_in_functionCall2293;
   public static final BitSet FOLLOW_COMMA_in_functionCall2321;
   public static final BitSet FOLLOW_expr_in_functionCall2337;
   public static final BitSet FOLLOW_RPAREN_in_functionCall2371;
   public static final BitSet FOLLOW_CAST_in_castExpr2388;
   public static final BitSet FOLLOW_LPAREN_in_castExpr2390;
   public static final BitSet FOLLOW_expr_in_castExpr2392;
   public static final BitSet FOLLOW_AS_in_castExpr2394;
   public static final BitSet FOLLOW_dataType_in_castExpr2396;
   public static final BitSet FOLLOW_LPAREN_in_castExpr2399;
   public static final BitSet FOLLOW_NATURAL_in_castExpr2405;
   public static final BitSet FOLLOW_COMMA_in_castExpr2408;
   public static final BitSet FOLLOW_NATURAL_in_castExpr2414;
   public static final BitSet FOLLOW_RPAREN_in_castExpr2418;
   public static final BitSet FOLLOW_RPAREN_in_castExpr2422;
   public static final BitSet FOLLOW_BOOLEAN_in_dataType2445;
   public static final BitSet FOLLOW_DATETIME_in_dataType2455;
   public static final BitSet FOLLOW_DECIMAL_in_dataType2464;
   public static final BitSet FOLLOW_FLOAT_in_dataType2474;
   public static final BitSet FOLLOW_INTEGER_in_dataType2486;
   public static final BitSet FOLLOW_LONG_in_dataType2496;
   public static final BitSet FOLLOW_STRING_in_dataType2509;
   public static final BitSet FOLLOW_COALESCE_in_coalesceExpr2531;
   public static final BitSet FOLLOW_LPAREN_in_coalesceExpr2539;
   public static final BitSet FOLLOW_expr_in_coalesceExpr2549;
   public static final BitSet FOLLOW_COMMA_in_coalesceExpr2565;
   public static final BitSet FOLLOW_expr_in_coalesceExpr2577;
   public static final BitSet FOLLOW_RPAREN_in_coalesceExpr2592;
   public static final BitSet FOLLOW_DATEPART_in_datePartExpr2609;
   public static final BitSet FOLLOW_LPAREN_in_datePartExpr2611;
   public static final BitSet FOLLOW_datePartType_in_datePartExpr2613;
   public static final BitSet FOLLOW_COMMA_in_datePartExpr2615;
   public static final BitSet FOLLOW_expr_in_datePartExpr2617;
   public static final BitSet FOLLOW_RPAREN_in_datePartExpr2619;
   public static final BitSet FOLLOW_DATEDIFF_in_dateDiffExpr2642;
   public static final BitSet FOLLOW_LPAREN_in_dateDiffExpr2644;
   public static final BitSet FOLLOW_datePartType_in_dateDiffExpr2646;
   public static final BitSet FOLLOW_COMMA_in_dateDiffExpr2648;
   public static final BitSet FOLLOW_expr_in_dateDiffExpr2654;
   public static final BitSet FOLLOW_COMMA_in_dateDiffExpr2656;
   public static final BitSet FOLLOW_expr_in_dateDiffExpr2662;
   public static final BitSet FOLLOW_RPAREN_in_dateDiffExpr2664;
   public static final BitSet FOLLOW_YEAR_in_datePartType2687;
   public static final BitSet FOLLOW_QUARTER_in_datePartType2702;
   public static final BitSet FOLLOW_MONTH_in_datePartType2714;
   public static final BitSet FOLLOW_DAYOFYEAR_in_datePartType2728;
   public static final BitSet FOLLOW_DAY_in_datePartType2738;
   public static final BitSet FOLLOW_WEEK_in_datePartType2754;
   public static final BitSet FOLLOW_WEEKDAY_in_datePartType2769;
   public static final BitSet FOLLOW_HOUR_in_datePartType2781;
   public static final BitSet FOLLOW_MINUTE_in_datePartType2796;
   public static final BitSet FOLLOW_SECOND_in_datePartType2809;
   public static final BitSet FOLLOW_MILLISECOND_in_datePartType2822;
   public static final BitSet FOLLOW_ROUND_in_roundExpr2841;
   public static final BitSet FOLLOW_LPAREN_in_roundExpr2843;
   public static final BitSet FOLLOW_expr_in_roundExpr2845;
   public static final BitSet FOLLOW_COMMA_in_roundExpr2847;
   public static final BitSet FOLLOW_NATURAL_in_roundExpr2849;
   public static final BitSet FOLLOW_RPAREN_in_roundExpr2851;
   public static final BitSet FOLLOW_rangeExprType_in_rangeExpr2874;
   public static final BitSet FOLLOW_LPAREN_in_rangeExpr2876;
   public static final BitSet FOLLOW_variableExpr_in_rangeExpr2878;
   public static final BitSet FOLLOW_RPAREN_in_rangeExpr2880;
   public static final BitSet FOLLOW_RANGEBEGIN_in_rangeExprType2903;
   public static final BitSet FOLLOW_RANGEEND_in_rangeExprType2912;
   public static final BitSet FOLLOW_LENGTH_in_lengthExpr2934;
   public static final BitSet FOLLOW_LPAREN_in_lengthExpr2936;
   public static final BitSet FOLLOW_expr_in_lengthExpr2938;
   public static final BitSet FOLLOW_RPAREN_in_lengthExpr2940;
   public static final BitSet FOLLOW_NEXTVALUE_in_nextvalueExpr2963;
   public static final BitSet FOLLOW_LPAREN_in_nextvalueExpr2965;
   public static final BitSet FOLLOW_expr_in_nextvalueExpr2967;
   public static final BitSet FOLLOW_RPAREN_in_nextvalueExpr2969;
   public static final BitSet FOLLOW_CASE_in_caseExpr2992;
   public static final BitSet FOLLOW_expr_in_caseExpr3000;
   public static final BitSet FOLLOW_WHEN_in_caseExpr3013;
   public static final BitSet FOLLOW_expr_in_caseExpr3019;
   public static final BitSet FOLLOW_THEN_in_caseExpr3021;
   public static final BitSet FOLLOW_expr_in_caseExpr3027;
   public static final BitSet FOLLOW_ELSE_in_caseExpr3040;
   public static final BitSet FOLLOW_expr_in_caseExpr3046;
   public static final BitSet FOLLOW_END_in_caseExpr3057;
   public static final BitSet FOLLOW_pathIdentifierPart_in_pathIdentifier3087;
   public static final BitSet FOLLOW_pathIdentifierContinuation_in_pathIdentifier3090;
   public static final BitSet FOLLOW_pathSeparator_in_pathIdentifierContinuation3107;
   public static final BitSet FOLLOW_pathIdentifierPart_in_pathIdentifierContinuation3122;
   public static final BitSet FOLLOW_pathIdentifierContinuation_in_pathIdentifierContinuation3125;
   public static final BitSet FOLLOW_ASTERISK_in_pathIdentifierContinuation3135;
   public static final BitSet FOLLOW_QUOTE_in_pathIdentifierPart3160;
   public static final BitSet FOLLOW_atSign_in_pathIdentifierPart3162;
   public static final BitSet FOLLOW_identifier_in_pathIdentifierPart3166;
   public static final BitSet FOLLOW_quotedPathContinuation_in_pathIdentifierPart3169;
   public static final BitSet FOLLOW_QUOTE_in_pathIdentifierPart3173;
   public static final BitSet FOLLOW_atSign_in_pathIdentifierPart3183;
   public static final BitSet FOLLOW_QUOTE_in_pathIdentifierPart3186;
   public static final BitSet FOLLOW_identifier_in_pathIdentifierPart3188;
   public static final BitSet FOLLOW_QUOTE_in_pathIdentifierPart3191;
   public static final BitSet FOLLOW_atSign_in_pathIdentifierPart3201;
   public static final BitSet FOLLOW_identifier_in_pathIdentifierPart3205;
   public static final BitSet FOLLOW_pathSeparator_in_quotedPathContinuation3223;
   public static final BitSet FOLLOW_atSign_in_quotedPathContinuation3230;
   public static final BitSet FOLLOW_identifier_in_quotedPathContinuation3234;
   public static final BitSet FOLLOW_quotedPathContinuation_in_quotedPathContinuation3241;
   public static final BitSet FOLLOW_set_in_pathSeparator3262;
   public static final BitSet FOLLOW_AT_SIGN_in_atSign3287;
   public static final BitSet FOLLOW_IDENTIFIER_in_identifier3304;
   public static final BitSet FOLLOW_AND_in_andOrOperator3326;
   public static final BitSet FOLLOW_OR_in_andOrOperator3334;
   public static final BitSet FOLLOW_EQUAL_in_comparisonOperator3354;
   public static final BitSet FOLLOW_NOT_EQUAL_in_comparisonOperator3374;
   public static final BitSet FOLLOW_LESS_in_comparisonOperator3390;
   public static final BitSet FOLLOW_GREATER_in_comparisonOperator3411;
   public static final BitSet FOLLOW_LESS_OR_EQUAL_in_comparisonOperator3429;
   public static final BitSet FOLLOW_GREATER_OR_EQUAL_in_comparisonOperator3441;
   public static final BitSet FOLLOW_PLUS_in_arithmeticOperator3461;
   public static final BitSet FOLLOW_MINUS_in_arithmeticOperator3474;
   public static final BitSet FOLLOW_ASTERISK_in_arithmeticOperator3486;
   public static final BitSet FOLLOW_DIV_in_arithmeticOperator3495;
   public static final BitSet FOLLOW_MOD_in_arithmeticOperator3509;
   public static final BitSet FOLLOW_EXP_in_arithmeticOperator3523;
   public static final BitSet FOLLOW_BITAND_in_arithmeticOperator3537;
   public static final BitSet FOLLOW_BITOR_in_arithmeticOperator3548;

   /**
    * Starts with fresh recognizer state, which means an empty follow stack and cleared recovery
    * flags.
    */
   public OQLGrammarParser(TokenStream input) {
      this(input, new RecognizerSharedState());
   }

   /**
    * Passes the given state through to the base Parser. The base Parser keeps the follow stack,
    * the recovery flags and the backtracking data in that state.
    */
   public OQLGrammarParser(TokenStream input, RecognizerSharedState state) {
      super(input, state);
   }

   /**
    * The runtime's message building uses this to turn a token type into a readable name. The
    * indexes line up with the constants above.
    */
   public String[] getTokenNames() {
      return tokenNames;
   }

   /**
    * Returns a constant string. None of the parsing rules in this class depend on it.
    */
   public String getGrammarFileName() {
      return "/home/jenkins/agent/workspace/AppStudio4.0-Build/runtime/datastorage-connectionbus/src/com/dravivo/queryparser/oql/OQLGrammar.g";
   }

   /**
    * Returns an empty array, which tells the runtime that no imported parsers take part in this
    * one.
    */
   public Parser[] getDelegates() {
      return new Parser[0];
   }

   /**
    * Created only when the first error is reported, so it stays null after a clean parse.
    */
   private List<RecognitionException> parseExceptions;

   /**
    * Replaces the runtime's default reporting, which would print the error, with collection in
    * order of occurrence. Unlike the base reportError, this version does not test or set the
    * error-recovery flag and does not update the syntax error count. Every exception therefore
    * reaches the list, including follow-on errors caused by the same mistake, and the list, not
    * the runtime's error counter, is the place to look.
    */
   public void reportError(RecognitionException e) {
      if (this.parseExceptions == null) {
         this.parseExceptions = new ArrayList<>();
      }
      this.parseExceptions.add(e);
   }

   /**
    * Returns the live list, not a copy. It returns null, not an empty list, when no error was
    * reported, so callers must test for null before iterating.
    */
   public List<RecognitionException> getParseExceptions() {
      return this.parseExceptions;
   }

   /**
    * Turns a parsed condition into a WhereClause for WHERE, HAVING and ON. A WhereTerm such as a =
    * 1 becomes a one-item clause. A WhereClause, such as the AND/OR clause from andOrExpr, is
    * returned as it is. Any other value, such as a column or a function call, becomes the single
    * term value = TRUE.
    */
   private WhereClause getWhereClause(SelectColumn expr) {
      WhereClause result;
      if(expr instanceof WhereTerm){
        result=new WhereClause();
        result.addItem((WhereTerm)expr);
      }
      else if(expr instanceof WhereClause) {
        result=(WhereClause)expr;
      }else{
        // A null expr, left behind by a failed sub-rule, also lands here because instanceof is
        // false for null. The result is the term null = TRUE rather than a null clause, so callers
        // never receive null from this method.
        WhereTerm term=new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,expr,ValueBoolean.getInstanceTrue());
        result=new WhereClause();
        result.addItem(term);
      }
      return result;
   }

   /**
    * Parses one complete query, then an optional semicolon and the end of input, and returns the
    * tree built by unionQuery.
    */
   public final SelectQuery oqlQuery() throws RecognitionException {
      SelectQuery result = null;

      SelectQuery unionQuery1 = null;

      try {
         // pushFollow and state._fsp-- bracket every sub-rule call in this class. If a change
         // drops one half of a pair, the follow stack that recover() relies on stays unbalanced
         // for every later error.
         pushFollow(FOLLOW_unionQuery_in_oqlQuery54);
         unionQuery1=this.unionQuery();
         state._fsp--;

         // optional trailing semicolon
         int alt1=2;
         // Only one semicolon is optional. With two semicolons, the second one is left in the
         // stream and the EOF match below reports it.
         int LA1_0 = input.LA(1);
         if ( (LA1_0==SEMICOLON) ) {
            alt1=1;
         }
         switch (alt1) {
            case 1 :
               match(input,SEMICOLON,FOLLOW_SEMICOLON_in_oqlQuery56);
               break;
         }

         // Requiring EOF turns leftover tokens into an error. In SELECT a FROM t ) the stray
         // parenthesis is not consumed by any rule, and this match reports it.
         match(input,EOF,FOLLOW_EOF_in_oqlQuery59);
         // This line runs only when EOF was matched or recovered inline. If the match throws, the
         // tree that unionQuery built is dropped and null is returned.
         result=unionQuery1;
      }
      catch (RecognitionException e) {
         // Every rule follows this pattern: the error is recorded, tokens are skipped by recover,
         // and whatever was built so far is returned, often null. That is why callers test results
         // such as expr30 for null before using them. Exceptions other than RecognitionException,
         // such as NumberFormatException or DravivoRuntimeException, are not caught here.
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses one SELECT, then any number of UNION [ALL] parts, then optional ORDER BY, LIMIT and
    * OFFSET in that order. With no UNION, the first SelectQuery itself is returned. With one or
    * more, a new SelectQuery that holds all parts in source order is returned instead.
    */
   public final SelectQuery unionQuery() throws RecognitionException {
      SelectQuery result = null;

      Token ALL3 = null;
      SelectQuery selectQuery5 = null;

      SelectQuery unionResult = null;

      OrderByTerms orderByClause6 = null;

      // These stay 0 unless the clause is present. Their setters are only called when the clause
      // is actually parsed, so an absent LIMIT or OFFSET leaves the query's own default untouched.
      int limitClause7 = 0;

      int offsetClause8 = 0;

      try {
         pushFollow(FOLLOW_selectQuery_in_unionQuery87);
         selectQuery5=this.selectQuery();
         state._fsp--;

         result=selectQuery5;
         // Runs once for each UNION keyword. Any other token ends the union list and falls through
         // to the trailing clauses.
         loop3:
         do {
            int alt3=2;
            int LA3_0 = input.LA(1);
            if ( (LA3_0==UNION) ) {
               alt3=1;
            }
            switch (alt3) {
               case 1 :
                  {
                  match(input,UNION,FOLLOW_UNION_in_unionQuery103);

                  // the first UNION wraps the first query in a query that collects all union parts
                  if(unionResult==null){
                    unionResult=new SelectQuery();
                    unionResult.addSelectQuery(result);
                    result=unionResult;
                  }
                  int alt2=2;
                  int LA2_0 = input.LA(1);
                  if ( (LA2_0==ALL) ) {
                     alt2=1;
                  }
                  switch (alt2) {
                     case 1 :
                        ALL3=(Token)match(input,ALL,FOLLOW_ALL_in_unionQuery127);
                        break;
                  }

                  pushFollow(FOLLOW_selectQuery_in_unionQuery142);
                  SelectQuery unionPart=this.selectQuery();
                  state._fsp--;

                  // Parts are appended to the wrapper in source order. The first part, added when
                  // the wrapper was created, never carries a union-all flag.
                  result.addSelectQuery(unionPart);
                  // ALL3 is reset after use, so in A UNION ALL B UNION C only B is flagged, not C.
                  // selectQuery never returns null, so unionPart can be flagged even after an
                  // error inside that part.
                  if(ALL3!=null){
                    unionPart.setUnionAll(true);
                    ALL3=null;
                  }
                  }
                  break;

               default :
                  break loop3;
            }
         } while (true);

         // ORDER BY, LIMIT and OFFSET are stored on selectQuery5, the first SELECT, and never on
         // the union wrapper held in result. For A UNION B ORDER BY x LIMIT 5, the order terms and
         // the limit end up on A, which sits inside the returned wrapper.
         int alt4=2;
         int LA4_0 = input.LA(1);
         if ( (LA4_0==ORDER) ) {
            alt4=1;
         }
         switch (alt4) {
            case 1 :
               {
               pushFollow(FOLLOW_orderByClause_in_unionQuery165);
               orderByClause6=this.orderByClause();
               state._fsp--;

               selectQuery5.setOrderByTerms(orderByClause6);
               }
               break;
         }

         int alt5=2;
         int LA5_0 = input.LA(1);
         if ( (LA5_0==LIMIT) ) {
            alt5=1;
         }
         switch (alt5) {
            case 1 :
               {
               pushFollow(FOLLOW_limitClause_in_unionQuery178);
               limitClause7=this.limitClause();
               state._fsp--;

               selectQuery5.setLimit(limitClause7);
               }
               break;
         }

         // The three decisions run in fixed order. OFFSET 5 LIMIT 10 therefore parses the offset
         // and then leaves LIMIT in the stream, where an enclosing rule reports it (oqlQuery does
         // so at its EOF match).
         int alt6=2;
         int LA6_0 = input.LA(1);
         if ( (LA6_0==OFFSET) ) {
            alt6=1;
         }
         switch (alt6) {
            case 1 :
               {
               pushFollow(FOLLOW_offsetClause_in_unionQuery191);
               offsetClause8=this.offsetClause();
               state._fsp--;

               selectQuery5.setOffset(offsetClause8);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Accepts two orders, SELECT … FROM … and FROM … SELECT …, and the FROM part is required in
    * both. The query object is created before anything is parsed and handed to selectClause and
    * tableExpression, which write into it directly. As a result, it is returned non-null even
    * after an error.
    */
   public final SelectQuery selectQuery() throws RecognitionException {
      SelectQuery result = new SelectQuery();

      SelectColumns selectClause9 = null;

      SelectColumns selectClause10 = null;

      try {
         // One token decides the form: SELECT starts the first and FROM starts the second.
         // Anything else is reported as no viable alternative, and the still empty query is
         // returned.
         int alt7=2;
         int LA7_0 = input.LA(1);
         if ( (LA7_0==SELECT) ) {
            alt7=1;
         }
         else if ( (LA7_0==FROM) ) {
            alt7=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 7, 0, input);
            throw nvae;
         }

         switch (alt7) {
            case 1 :
               {
               pushFollow(FOLLOW_selectClause_in_selectQuery213);
               selectClause9=this.selectClause(result);
               state._fsp--;

               result.setSelectColumns(selectClause9);
               pushFollow(FOLLOW_tableExpression_in_selectQuery222);
               this.tableExpression(result);
               state._fsp--;
               }
               break;
            case 2 :
               {
               // In the FROM-first form, the table expression, including WHERE and GROUP BY, is
               // read before the select list, for example FROM t WHERE x > 1 SELECT a. DISTINCT is
               // then set on the query only after the joins and conditions are already in place.
               pushFollow(FOLLOW_tableExpression_in_selectQuery229);
               this.tableExpression(result);
               state._fsp--;

               pushFollow(FOLLOW_selectClause_in_selectQuery236);
               selectClause10=this.selectClause(result);
               state._fsp--;

               result.setSelectColumns(selectClause10);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses FROM with its joins, then an optional WHERE, then an optional GROUP BY, and accepts
    * them only in that order. Each part is stored on s as soon as it is parsed.
    */
   public final void tableExpression(SelectQuery s) throws RecognitionException {
      FromClause fromClause11 = null;

      WhereClause whereClause12 = null;

      SelectColumns groupByClause13 = null;

      try {
         pushFollow(FOLLOW_fromClause_in_tableExpression254);
         fromClause11=this.fromClause(s);
         state._fsp--;

         // FROM is stored before WHERE is examined, so a later error still leaves the FROM clause
         // on the query. fromClause returns null only if it failed before its FromClause was
         // created.
         s.setFrom(fromClause11);
         // Each optional part is chosen by a single token: WHERE starts the condition and GROUP
         // starts the grouping.
         int alt8=2;
         int LA8_0 = input.LA(1);
         if ( (LA8_0==WHERE) ) {
            alt8=1;
         }
         switch (alt8) {
            case 1 :
               {
               pushFollow(FOLLOW_whereClause_in_tableExpression265);
               whereClause12=this.whereClause();
               state._fsp--;

               s.setWhere(whereClause12);
               }
               break;
         }

         // HAVING is not tested here because it can only be reached through groupByClause. A
         // HAVING without GROUP BY is therefore left in the stream and reported by an enclosing
         // rule.
         int alt9=2;
         int LA9_0 = input.LA(1);
         if ( (LA9_0==GROUP) ) {
            alt9=1;
         }
         switch (alt9) {
            case 1 :
               {
               pushFollow(FOLLOW_groupByClause_in_tableExpression278);
               groupByClause13=this.groupByClause(s);
               state._fsp--;

               s.setGroupColumns(groupByClause13);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Parses SELECT [DISTINCT] followed by either a lone * or a comma-separated list of columns,
    * and returns them as SelectColumns. DISTINCT is written onto the query s, not into the
    * returned columns.
    */
   public final SelectColumns selectClause(SelectQuery s) throws RecognitionException {
      SelectColumns result = new SelectColumns();

      Token ASTERISK14 = null;
      SelectColumn selectColumn16 = null;

      SelectColumn selectColumn17 = null;

      try {
         match(input,SELECT,FOLLOW_SELECT_in_selectClause305);
         int alt10=2;
         int LA10_0 = input.LA(1);
         // DISTINCT only counts directly after SELECT. It is written to s at once, before any
         // column is read.
         if ( (LA10_0==DISTINCT) ) {
            alt10=1;
         }
         switch (alt10) {
            case 1 :
               {
               match(input,DISTINCT,FOLLOW_DISTINCT_in_selectClause309);
               s.setDistinct(true);
               }
               break;
         }

         // The second alternative's token set is exactly the set of tokens that can start an
         // arithmeticExpr. It covers column paths (AT_SIGN, QUOTE, IDENTIFIER), literals,
         // variables, aggregate and built-in function keywords, CASE, an opening parenthesis and a
         // leading sign. NOT and EXISTS are absent, so a bare condition cannot be a column.
         int alt12=2;
         int LA12_0 = input.LA(1);
         if ( (LA12_0==ASTERISK) ) {
            alt12=1;
         }
         else if ( ((LA12_0>=AT_SIGN && LA12_0<=AVG)||(LA12_0>=CASE && LA12_0<=COALESCE)||(LA12_0>=COUNT && LA12_0<=DATEPART)||LA12_0==FALSE||LA12_0==IDENTIFIER||LA12_0==LENGTH||(LA12_0>=LPAREN && LA12_0<=MAX)||(LA12_0>=MIN && LA12_0<=MINUS)||(LA12_0>=NATURAL && LA12_0<=NEXTVALUE)||LA12_0==NULL||LA12_0==PLUS||(LA12_0>=QUOTE && LA12_0<=REAL)||LA12_0==ROUND||(LA12_0>=STRING_LITERAL && LA12_0<=SUM)||LA12_0==TRUE||LA12_0==VARIABLE) ) {
            alt12=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 12, 0, input);
            throw nvae;
         }

         switch (alt12) {
            case 1 :
               {
               // The * becomes one SelectorLocation whose path is the asterisk's text. No comma
               // loop follows on this branch, so SELECT *, a fails at the comma. A qualified t.*
               // goes through the column branch instead, as a path that ends in an asterisk.
               ASTERISK14=(Token)match(input,ASTERISK,FOLLOW_ASTERISK_in_selectClause328);
               result.addColumns(new SelectorLocation(ASTERISK14!=null?ASTERISK14.getText():null));
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_selectColumn_in_selectClause342);
               selectColumn16=this.selectColumn();
               state._fsp--;

               // Columns are added in source order. After an error inside a column, whatever
               // selectColumn returned is still added.
               result.addColumns(selectColumn16);
               loop11:
               do {
                  int alt11=2;
                  int LA11_0 = input.LA(1);
                  if ( (LA11_0==COMMA) ) {
                     alt11=1;
                  }
                  switch (alt11) {
                     case 1 :
                        {
                        match(input,COMMA,FOLLOW_COMMA_in_selectClause354);
                        pushFollow(FOLLOW_selectColumn_in_selectClause360);
                        selectColumn17=this.selectColumn();
                        state._fsp--;

                        result.addColumns(selectColumn17);
                        }
                        break;

                     default :
                        break loop11;
                  }
               } while (true);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses one output column as an arithmetic expression with an optional alias. Because it uses
    * arithmeticExpr and not expr, a comparison must be parenthesized to be a column. SELECT (a =
    * 1) reaches expr through primaryExpr, while SELECT a = 1 stops before the = sign.
    */
   public final SelectColumn selectColumn() throws RecognitionException {
      SelectColumn result = null;

      Token alias1 = null;
      Token alias2 = null;
      SelectColumn arithmeticExpr19 = null;

      try {
         pushFollow(FOLLOW_arithmeticExpr_in_selectColumn388);
         arithmeticExpr19=this.arithmeticExpr();
         state._fsp--;

         result=arithmeticExpr19;
         int alt15=2;
         int LA15_0 = input.LA(1);
         // A bare IDENTIFIER after the expression is taken as an alias even without AS, so SELECT
         // price p names the column p.
         if ( (LA15_0==AS||LA15_0==IDENTIFIER) ) {
            alt15=1;
         }
         switch (alt15) {
            case 1 :
               {
               int alt13=2;
               int LA13_0 = input.LA(1);
               if ( (LA13_0==AS) ) {
                  alt13=1;
               }
               switch (alt13) {
                  case 1 :
                     match(input,AS,FOLLOW_AS_in_selectColumn398);
                     break;
               }

               alias1=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_selectColumn405);
               result.setAlias(alias1!=null?alias1.getText():null);
               int alt14=2;
               int LA14_0 = input.LA(1);
               if ( (LA14_0==DOT) ) {
                  alt14=1;
               }
               switch (alt14) {
                  case 1 :
                     {
                     match(input,DOT,FOLLOW_DOT_in_selectColumn411);
                     alias2=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_selectColumn417);
                     // The dotted form overwrites the alias set just above: x AS a.b ends with the
                     // alias "a.b".
                     result.setAlias((alias1!=null?alias1.getText():null)+"."+(alias2!=null?alias2.getText():null));
                     }
                     break;
               }
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses FROM, its first element and then any number of joins. The first element goes into a
    * new FromClause. join() adds comma-separated elements to the same FromClause, but keyword
    * joins go to the query's JoinClause. FROM a, b JOIN c ON … therefore splits into FromClause
    * [a, b] and JoinClause [c].
    */
   public final FromClause fromClause(SelectQuery s) throws RecognitionException {
      FromClause result = null;

      FromClauseElement fromElement20 = null;

      try {
         match(input,FROM,FOLLOW_FROM_in_fromClause446);
         pushFollow(FOLLOW_fromElement_in_fromClause448);
         fromElement20=this.fromElement();
         state._fsp--;

         // The FromClause is only created after the first element is parsed. If the FROM keyword
         // itself fails to match, null is returned.
         result=new FromClause(fromElement20);
         loop16:
         do {
            int alt16=2;
            int LA16_0 = input.LA(1);
            // The range JOIN..LEFT covers exactly JOIN (49) and LEFT (50). Together with COMMA,
            // FULL, INNER and RIGHT, these are all the tokens that can start join(). Any other
            // token ends the FROM clause.
            if ( (LA16_0==COMMA||LA16_0==FULL||LA16_0==INNER||(LA16_0>=JOIN && LA16_0<=LEFT)||LA16_0==RIGHT) ) {
               alt16=1;
            }
            switch (alt16) {
               case 1 :
                  {
                  pushFollow(FOLLOW_join_in_fromClause458);
                  this.join(result, s);
                  state._fsp--;
                  }
                  break;

               default :
                  break loop16;
            }
         } while (true);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses one FROM element: either a table path or a parenthesized subquery, each with an
    * optional alias in the same forms as a select column alias. Returns the FromLocation or
    * SubQuery itself, with the alias set on it.
    */
   public final FromClauseElement fromElement() throws RecognitionException {
      FromClauseElement result = null;

      Token alias1 = null;
      Token alias2 = null;
      FromLocation table22 = null;

      SubQuery subQuery23 = null;

      try {
         int alt23=2;
         int LA23_0 = input.LA(1);
         // AT_SIGN, IDENTIFIER or QUOTE can only begin a path, so they select a table. An opening
         // parenthesis selects a subquery. Any other token, for example a keyword right after
         // FROM, is reported.
         if ( (LA23_0==AT_SIGN||LA23_0==IDENTIFIER||LA23_0==QUOTE) ) {
            alt23=1;
         }
         else if ( (LA23_0==LPAREN) ) {
            alt23=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 23, 0, input);
            throw nvae;
         }

         switch (alt23) {
            case 1 :
               {
               pushFollow(FOLLOW_table_in_fromElement487);
               table22=this.table();
               state._fsp--;

               result=table22;
               int alt19=2;
               int LA19_0 = input.LA(1);
               // As in selectColumn, a bare identifier after the table is an alias, so FROM orders
               // o aliases orders as o. An identifier can therefore never follow a table with any
               // other meaning.
               if ( (LA19_0==AS||LA19_0==IDENTIFIER) ) {
                  alt19=1;
               }
               switch (alt19) {
                  case 1 :
                     {
                     int alt17=2;
                     int LA17_0 = input.LA(1);
                     if ( (LA17_0==AS) ) {
                        alt17=1;
                     }
                     switch (alt17) {
                        case 1 :
                           match(input,AS,FOLLOW_AS_in_fromElement499);
                           break;
                     }

                     alias1=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_fromElement506);
                     result.setAlias(alias1!=null?alias1.getText():null);
                     int alt18=2;
                     int LA18_0 = input.LA(1);
                     if ( (LA18_0==DOT) ) {
                        alt18=1;
                     }
                     switch (alt18) {
                        case 1 :
                           {
                           match(input,DOT,FOLLOW_DOT_in_fromElement512);
                           alias2=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_fromElement518);
                           result.setAlias((alias1!=null?alias1.getText():null)+"."+(alias2!=null?alias2.getText():null));
                           }
                           break;
                     }
                     }
                     break;
               }
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_subQuery_in_fromElement534);
               subQuery23=this.subQuery();
               state._fsp--;

               // A subquery element keeps its alias on the SubQuery object, as in FROM (SELECT a
               // FROM t) s.
               result=subQuery23;
               int alt21=2;
               int LA21_0 = input.LA(1);
               if ( (LA21_0==AS||LA21_0==IDENTIFIER) ) {
                  alt21=1;
               }
               switch (alt21) {
                  case 1 :
                     {
                     int alt20=2;
                     int LA20_0 = input.LA(1);
                     if ( (LA20_0==AS) ) {
                        alt20=1;
                     }
                     switch (alt20) {
                        case 1 :
                           match(input,AS,FOLLOW_AS_in_fromElement546);
                           break;
                     }

                     alias1=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_fromElement553);
                     result.setAlias(alias1!=null?alias1.getText():null);
                     int alt22=2;
                     int LA22_0 = input.LA(1);
                     if ( (LA22_0==DOT) ) {
                        alt22=1;
                     }
                     switch (alt22) {
                        case 1 :
                           {
                           match(input,DOT,FOLLOW_DOT_in_fromElement559);
                           alias2=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_fromElement565);
                           result.setAlias((alias1!=null?alias1.getText():null)+"."+(alias2!=null?alias2.getText():null));
                           }
                           break;
                     }
                     }
                     break;
               }
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Wraps the path text assembled by pathIdentifier, for example a.b, in a FromLocation. After an
    * error inside a path segment, that text is missing the failed segment.
    */
   public final FromLocation table() throws RecognitionException {
      FromLocation result = null;

      String pathIdentifier24 = null;

      try {
         pushFollow(FOLLOW_pathIdentifier_in_table596);
         pathIdentifier24=this.pathIdentifier();
         state._fsp--;

         result=new FromLocation(pathIdentifier24);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * A subquery is a full unionQuery in parentheses, so UNION, ORDER BY, LIMIT and OFFSET are all
    * allowed inside it. The SubQuery object is only created after the closing parenthesis is
    * handled. If that match throws, null is returned even though the inner query was parsed.
    */
   public final SubQuery subQuery() throws RecognitionException {
      SubQuery result = null;

      SelectQuery unionQuery25 = null;

      try {
         match(input,LPAREN,FOLLOW_LPAREN_in_subQuery615);
         pushFollow(FOLLOW_unionQuery_in_subQuery617);
         unionQuery25=this.unionQuery();
         state._fsp--;

         match(input,RPAREN,FOLLOW_RPAREN_in_subQuery619);
         result=new SubQuery(unionQuery25);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses one item after the first FROM element, in one of two forms: ", element", or "joinType
    * element [ON condition]". Comma items are added to f. Keyword joins build a JoinClauseElement
    * that is added to the query's JoinClause.
    */
   public final void join(FromClause f, SelectQuery s) throws RecognitionException {
      FromClauseElement fromElement27 = null;

      JoinOperator.JoinOperatorType joinType28 = null;

      FromClauseElement fromElement29 = null;

      OQLGrammarParser.expr_return expr30 = null;

      try {
         int alt26=2;
         int LA26_0 = input.LA(1);
         if ( (LA26_0==COMMA) ) {
            alt26=1;
         }
         else if ( (LA26_0==FULL||LA26_0==INNER||(LA26_0>=JOIN && LA26_0<=LEFT)||LA26_0==RIGHT) ) {
            alt26=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 25, 0, input);
            throw nvae;
         }

         switch (alt26) {
            case 1 :
               {
               // A comma item may be a table or a subquery, because the location check below
               // applies only to keyword joins.
               match(input,COMMA,FOLLOW_COMMA_in_join635);
               pushFollow(FOLLOW_fromElement_in_join641);
               fromElement27=this.fromElement();
               state._fsp--;

               f.addElements(fromElement27);
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_joinType_in_join649);
               joinType28=this.joinType();
               state._fsp--;

               pushFollow(FOLLOW_fromElement_in_join655);
               fromElement29=this.fromElement();
               state._fsp--;

               // DravivoRuntimeException is not a RecognitionException, so the catch below does not
               // stop it. A subquery after a JOIN keyword aborts the whole parse instead of being
               // reported and recovered.
               if(!(fromElement29 instanceof FromLocation)){
                 throw new DravivoRuntimeException("Join element contains invalid location: "+fromElement29.toString());
               }
               JoinClauseElement jce=new JoinClauseElement(joinType28);
               jce.setFromLocation((FromLocation)fromElement29);

               // The JoinClause is created on s when the first keyword join appears, so a query
               // with only comma items has none. Each later join is appended in source order.
               JoinClause jc=s.getJoin();
               if(jc==null){
                 jc=new JoinClause(jce);
                 s.setJoin(jc);
               }
               else {
                 jc.addElements(jce);
               }

               // ON is optional: JOIN b without ON leaves the element without a where clause. The
               // element is already attached to s before ON is parsed, so an error inside the
               // condition still leaves the joined element on the query.
               int alt25=2;
               int LA25_0 = input.LA(1);
               if ( (LA25_0==ON) ) {
                  alt25=1;
               }
               switch (alt25) {
                  case 1 :
                     {
                     match(input,ON,FOLLOW_ON_in_join671);
                     pushFollow(FOLLOW_expr_in_join673);
                     expr30=this.expr();
                     state._fsp--;

                     // expr() always returns a non-null scope, so a condition that failed to parse
                     // arrives here as a null result. getWhereClause turns that null into a null =
                     // TRUE term.
                     jce.setWhereClause(getWhereClause(expr30!=null?expr30.result:null));
                     }
                     break;
               }
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Maps the join keywords to an operator type. [INNER] JOIN gives INNER, LEFT [OUTER] JOIN gives
    * LEFT_OUTER, RIGHT [OUTER] JOIN gives RIGHT_OUTER and FULL [OUTER] JOIN gives FULL_OUTER. The
    * first token alone picks the branch, and every branch then requires the JOIN keyword, so a
    * bare LEFT b is reported.
    */
   public final JoinOperator.JoinOperatorType joinType() throws RecognitionException {
      JoinOperator.JoinOperatorType result = null;

      try {
         int alt31=4;
         switch ( input.LA(1) ) {
         case INNER:
         case JOIN:
            alt31=1;
            break;
         case LEFT:
            alt31=2;
            break;
         case RIGHT:
            alt31=3;
            break;
         case FULL:
            alt31=4;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 30, 0, input);
            throw nvae;
         }

         switch (alt31) {
            case 1 :
               {
               // INNER is optional, so a bare JOIN counts as an inner join.
               int alt27=2;
               int LA27_0 = input.LA(1);
               if ( (LA27_0==INNER) ) {
                  alt27=1;
               }
               switch (alt27) {
                  case 1 :
                     match(input,INNER,FOLLOW_INNER_in_joinType705);
                     break;
               }

               match(input,JOIN,FOLLOW_JOIN_in_joinType708);
               result=JoinOperator.JoinOperatorType.INNER;
               }
               break;
            case 2 :
               {
               match(input,LEFT,FOLLOW_LEFT_in_joinType722);
               int alt28=2;
               int LA28_0 = input.LA(1);
               if ( (LA28_0==OUTER) ) {
                  alt28=1;
               }
               switch (alt28) {
                  case 1 :
                     match(input,OUTER,FOLLOW_OUTER_in_joinType724);
                     break;
               }

               match(input,JOIN,FOLLOW_JOIN_in_joinType727);
               result=JoinOperator.JoinOperatorType.LEFT_OUTER;
               }
               break;
            case 3 :
               {
               match(input,RIGHT,FOLLOW_RIGHT_in_joinType736);
               int alt29=2;
               int LA29_0 = input.LA(1);
               if ( (LA29_0==OUTER) ) {
                  alt29=1;
               }
               switch (alt29) {
                  case 1 :
                     match(input,OUTER,FOLLOW_OUTER_in_joinType738);
                     break;
               }

               match(input,JOIN,FOLLOW_JOIN_in_joinType741);
               result=JoinOperator.JoinOperatorType.RIGHT_OUTER;
               }
               break;
            case 4 :
               {
               match(input,FULL,FOLLOW_FULL_in_joinType749);
               int alt30=2;
               int LA30_0 = input.LA(1);
               if ( (LA30_0==OUTER) ) {
                  alt30=1;
               }
               switch (alt30) {
                  case 1 :
                     match(input,OUTER,FOLLOW_OUTER_in_joinType751);
                     break;
               }

               match(input,JOIN,FOLLOW_JOIN_in_joinType754);
               result=JoinOperator.JoinOperatorType.FULL_OUTER;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses WHERE and its condition. For WHERE a = 1 the condition is a single WhereTerm, which is
    * wrapped into a one-item clause. For WHERE a = 1 AND b = 2, andOrExpr already returns a
    * WhereClause, and that clause is used directly.
    */
   public final WhereClause whereClause() throws RecognitionException {
      WhereClause result = null;

      OQLGrammarParser.expr_return expr41 = null;

      try {
         match(input,WHERE,FOLLOW_WHERE_in_whereClause778);
         pushFollow(FOLLOW_expr_in_whereClause780);
         expr41=this.expr();
         state._fsp--;

         result=getWhereClause((expr41!=null?((SelectColumn)expr41.result):null));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses GROUP BY with one or more arithmetic expressions and an optional HAVING. The group
    * columns are returned, but HAVING is stored straight on s. This nesting is why HAVING is only
    * accepted after GROUP BY. The result exists from the start, so after an error the columns read
    * so far are still returned.
    */
   public final SelectColumns groupByClause(SelectQuery s) throws RecognitionException {
      SelectColumns result = new SelectColumns();

      SelectColumn arithmeticExpr43 = null;

      SelectColumn arithmeticExpr44 = null;

      WhereClause havingClause45 = null;

      try {
         match(input,GROUP,FOLLOW_GROUP_in_groupByClause805);
         match(input,BY,FOLLOW_BY_in_groupByClause807);
         pushFollow(FOLLOW_arithmeticExpr_in_groupByClause813);
         arithmeticExpr43=this.arithmeticExpr();
         state._fsp--;

         // Group expressions use arithmeticExpr like select columns, so GROUP BY a + b is allowed,
         // but GROUP BY a = b stops at the = sign unless it is parenthesized.
         result.addColumns(arithmeticExpr43);
         loop32:
         do {
            int alt32=2;
            int LA32_0 = input.LA(1);
            if ( (LA32_0==COMMA) ) {
               alt32=1;
            }
            switch (alt32) {
               case 1 :
                  {
                  match(input,COMMA,FOLLOW_COMMA_in_groupByClause823);
                  pushFollow(FOLLOW_arithmeticExpr_in_groupByClause829);
                  arithmeticExpr44=this.arithmeticExpr();
                  state._fsp--;

                  result.addColumns(arithmeticExpr44);
                  }
                  break;

               default :
                  break loop32;
            }
         } while (true);

         int alt33=2;
         int LA33_0 = input.LA(1);
         if ( (LA33_0==HAVING) ) {
            alt33=1;
         }
         switch (alt33) {
            case 1 :
               {
               pushFollow(FOLLOW_havingClause_in_groupByClause842);
               havingClause45=this.havingClause();
               state._fsp--;

               s.setHaving(havingClause45);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses HAVING and turns its condition into a clause the same way whereClause does, so HAVING
    * COUNT(*) > 1 yields a one-item clause.
    */
   public final WhereClause havingClause() throws RecognitionException {
      WhereClause result = null;

      OQLGrammarParser.expr_return expr47 = null;

      try {
         match(input,HAVING,FOLLOW_HAVING_in_havingClause864);
         pushFollow(FOLLOW_expr_in_havingClause866);
         expr47=this.expr();
         state._fsp--;

         result=getWhereClause((expr47!=null?((SelectColumn)expr47.result):null));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses ORDER BY and one or more comma-separated terms, kept in source order. The term list
    * exists from the start, so an error leaves the terms read so far.
    */
   public final OrderByTerms orderByClause() throws RecognitionException {
      OrderByTerms result = new OrderByTerms();

      OrderByTerm orderByElement49 = null;

      OrderByTerm orderByElement50 = null;

      try {
         match(input,ORDER,FOLLOW_ORDER_in_orderByClause889);
         match(input,BY,FOLLOW_BY_in_orderByClause891);
         pushFollow(FOLLOW_orderByElement_in_orderByClause897);
         orderByElement49=this.orderByElement();
         state._fsp--;

         result.addTerm(orderByElement49);
         loop34:
         do {
            int alt34=2;
            int LA34_0 = input.LA(1);
            if ( (LA34_0==COMMA) ) {
               alt34=1;
            }
            switch (alt34) {
               case 1 :
                  {
                  match(input,COMMA,FOLLOW_COMMA_in_orderByClause907);
                  pushFollow(FOLLOW_orderByElement_in_orderByClause913);
                  orderByElement50=this.orderByElement();
                  state._fsp--;

                  result.addTerm(orderByElement50);
                  }
                  break;

               default :
                  break loop34;
            }
         } while (true);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Each term is a column path only, not an expression. ORDER BY a.b DESC works, but ORDER BY
    * COUNT(*) is reported at COUNT because COUNT cannot start a path. Without ASC or DESC,
    * setDirection is never called, and the term keeps whatever direction OrderByTerm starts with.
    */
   public final OrderByTerm orderByElement() throws RecognitionException {
      OrderByTerm result = null;

      SelectorLocation columnExpr51 = null;

      OrderByTerm.OrderByType orderByType52 = null;

      try {
         pushFollow(FOLLOW_columnExpr_in_orderByElement935);
         columnExpr51=this.columnExpr();
         state._fsp--;

         result=new OrderByTerm(columnExpr51);
         int alt35=2;
         int LA35_0 = input.LA(1);
         if ( (LA35_0==ASC||LA35_0==DESC) ) {
            alt35=1;
         }
         switch (alt35) {
            case 1 :
               {
               pushFollow(FOLLOW_orderByType_in_orderByElement945);
               orderByType52=this.orderByType();
               state._fsp--;

               result.setDirection(orderByType52);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * ASC gives ASCENDING and DESC gives DESCENDING. orderByElement only calls this rule when one
    * of the two is the next token.
    */
   public final OrderByTerm.OrderByType orderByType() throws RecognitionException {
      OrderByTerm.OrderByType result = null;

      try {
         int alt36=2;
         int LA36_0 = input.LA(1);
         if ( (LA36_0==ASC) ) {
            alt36=1;
         }
         else if ( (LA36_0==DESC) ) {
            alt36=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 35, 0, input);
            throw nvae;
         }

         switch (alt36) {
            case 1 :
               {
               match(input,ASC,FOLLOW_ASC_in_orderByType967);
               result=OrderByTerm.OrderByType.ASCENDING;
               }
               break;
            case 2 :
               {
               match(input,DESC,FOLLOW_DESC_in_orderByType977);
               result=OrderByTerm.OrderByType.DESCENDING;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Reads LIMIT and a NATURAL token as an int. Integer.parseInt accepts at most 2147483647, so
    * LIMIT 3000000000 throws NumberFormatException. The same digits written as a literal inside an
    * expression parse fine, because literalExpr reads them as a long.
    */
   public final int limitClause() throws RecognitionException {
      int result = 0;

      Token NATURAL54 = null;

      try {
         match(input,LIMIT,FOLLOW_LIMIT_in_limitClause1000);
         NATURAL54=(Token)match(input,NATURAL,FOLLOW_NATURAL_in_limitClause1002);
         result=Integer.parseInt(NATURAL54!=null?NATURAL54.getText():null);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Works like limitClause but for OFFSET, with the same int range.
    */
   public final int offsetClause() throws RecognitionException {
      int result = 0;

      Token NATURAL56 = null;

      try {
         match(input,OFFSET,FOLLOW_OFFSET_in_offsetClause1021);
         NATURAL56=(Token)match(input,NATURAL,FOLLOW_NATURAL_in_offsetClause1023);
         result=Integer.parseInt(NATURAL56!=null?NATURAL56.getText():null);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Return scope for expr. Besides the built object, it carries the first and last tokens of the
    * expression (start, stop). functionCall uses them to read the argument's source text back
    * through input.toString(start, stop).
    */
   public static class expr_return extends ParserRuleReturnScope {
      public SelectColumn result;
   }

   /**
    * Entry to the expression chain, used wherever a full condition is allowed: WHERE, HAVING, ON,
    * parentheses, CASE and function arguments. It records the first token before parsing and the
    * last consumed token (LT(-1)) after parsing.
    */
   public final OQLGrammarParser.expr_return expr() throws RecognitionException {
      OQLGrammarParser.expr_return retval = new OQLGrammarParser.expr_return();
      retval.start = input.LT(1);

      SelectColumn andOrExpr57 = null;

      try {
         pushFollow(FOLLOW_andOrExpr_in_expr1051);
         andOrExpr57=this.andOrExpr();
         state._fsp--;

         retval.result = andOrExpr57;

         retval.stop = input.LT(-1);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return retval;
   }

   /**
    * Parses a flat list of notExpr operands joined by AND or OR, with no precedence between the
    * two and no nesting. A single operand is returned unchanged. With two or more operands, one
    * WhereClause holds them all. Operators after the first are consumed but not stored: a = 1 AND
    * b = 2 OR c = 3 yields one AND clause with three items. Different grouping needs parentheses,
    * as in a = 1 AND (b = 2 OR c = 3).
    */
   public final SelectColumn andOrExpr() throws RecognitionException {
      SelectColumn result = null;

      SelectColumn notExpr58 = null;

      WhereClause.WhereClauseOperatorType andOrOperator59 = null;

      SelectColumn notExpr60 = null;

      try {
         pushFollow(FOLLOW_notExpr_in_andOrExpr1079);
         notExpr58=this.notExpr();
         state._fsp--;

         result=notExpr58;
         loop38:
         do {
            int alt38=2;
            int LA38_0 = input.LA(1);
            if ( (LA38_0==AND||LA38_0==OR) ) {
               alt38=1;
            }
            switch (alt38) {
               case 1 :
                  {
                  pushFollow(FOLLOW_andOrOperator_in_andOrExpr1099);
                  andOrOperator59=this.andOrOperator();
                  state._fsp--;

                  pushFollow(FOLLOW_notExpr_in_andOrExpr1111);
                  notExpr60=this.notExpr();
                  state._fsp--;

                  // the first operator found determines the operator of the whole clause
                  WhereClause wc;
                  // result still equals the first operand only until the first operator is seen.
                  // This identity test therefore detects the first iteration and makes sure the
                  // clause is built exactly once.
                  if(result==notExpr58){
                    wc=new WhereClause(andOrOperator59);
                    if(notExpr58 instanceof WhereClauseItem)
                      wc.addItem((WhereClauseItem)notExpr58);
                    else
                      wc.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,notExpr58,ValueBoolean.getInstanceTrue()));
                    result=wc;
                  }
                  else {
                    wc=(WhereClause)result;
                  }
                  // Operands that are not WhereClauseItem are wrapped as value = TRUE terms, the
                  // same rule getWhereClause applies, so every item in the clause is a condition.
                  if(notExpr60 instanceof WhereClauseItem)
                    wc.addItem((WhereClauseItem)notExpr60);
                  else
                    wc.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,notExpr60,ValueBoolean.getInstanceTrue()));
                  }
                  break;

               default :
                  break loop38;
            }
         } while (true);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses an optional NOT and one predicate. When the result is a WhereClauseItem, NOT flips its
    * deny flag instead of wrapping it, so an item that already carries deny ends up with deny
    * false. A value that is not an item is first wrapped as value = TRUE, and the new term is then
    * denied.
    */
   public final SelectColumn notExpr() throws RecognitionException {
      SelectColumn result = null;

      // notUsed records a single NOT. NOT NOT x is reported, because predicateExpr cannot start
      // with NOT.
      boolean notUsed=false;
      SelectColumn predicateExpr62 = null;

      try {
         int alt39=2;
         int LA39_0 = input.LA(1);
         if ( (LA39_0==NOT) ) {
            alt39=1;
         }
         switch (alt39) {
            case 1 :
               {
               match(input,NOT,FOLLOW_NOT_in_notExpr1149);
               notUsed=true;
               }
               break;
         }

         pushFollow(FOLLOW_predicateExpr_in_notExpr1164);
         predicateExpr62=this.predicateExpr();
         state._fsp--;

         result=predicateExpr62;
         // Boolean literals are wrapped even without NOT. WHERE TRUE yields the term TRUE = TRUE,
         // and SELECT (TRUE) ends up as a one-item clause after primaryExpr wraps the term.
         if(result instanceof ValueBoolean || (notUsed && !(result instanceof WhereClauseItem)))
           result=new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL,result,ValueBoolean.getInstanceTrue());
         if(notUsed && result instanceof WhereClauseItem){
           WhereClauseItem wti=(WhereClauseItem)result;
           wti.setDeny(!wti.mustDeny());
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses either EXISTS subquery or a comparison followed by an optional LIKE, IN or IS NULL
    * suffix. The comparison's result becomes the left operand of the suffix, so a + 1 IN (1, 2)
    * tests the arithmetic group a + 1, not a alone.
    */
   public final SelectColumn predicateExpr() throws RecognitionException {
      SelectColumn result = null;

      WhereTerm existsExpr66 = null;

      try {
         int alt41=2;
         int LA41_0 = input.LA(1);
         // Uses the same start set as arithmeticExpr. EXISTS is the only predicate that does not
         // begin with a value.
         if ( ((LA41_0>=AT_SIGN && LA41_0<=AVG)||(LA41_0>=CASE && LA41_0<=COALESCE)||(LA41_0>=COUNT && LA41_0<=DATEPART)||LA41_0==FALSE||LA41_0==IDENTIFIER||LA41_0==LENGTH||(LA41_0>=LPAREN && LA41_0<=MAX)||(LA41_0>=MIN && LA41_0<=MINUS)||(LA41_0>=NATURAL && LA41_0<=NEXTVALUE)||LA41_0==NULL||LA41_0==PLUS||(LA41_0>=QUOTE && LA41_0<=REAL)||LA41_0==ROUND||(LA41_0>=STRING_LITERAL && LA41_0<=SUM)||LA41_0==TRUE||LA41_0==VARIABLE) ) {
            alt41=1;
         }
         else if ( (LA41_0==EXISTS) ) {
            alt41=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 39, 0, input);
            throw nvae;
         }

         switch (alt41) {
            case 1 :
               {
               pushFollow(FOLLOW_comparisonExpr_in_predicateExpr1191);
               result=this.comparisonExpr();
               state._fsp--;

               WhereTerm whereTerm=null;
               // 4 is the "no suffix" choice. The switch below has no case for it, so a plain
               // comparison or value is returned unchanged.
               int alt40=4;
               switch ( input.LA(1) ) {
                  case LIKE:
                     alt40=1;
                     break;
                  // NOT needs a second token. NOT LIKE and NOT IN are suffixes here. Any other
                  // token after NOT leaves alt40 at 4, and NOT stays unconsumed for the caller.
                  case NOT:
                     {
                     int LA40_2 = input.LA(2);
                     if ( (LA40_2==LIKE) ) {
                        alt40=1;
                     }
                     else if ( (LA40_2==IN) ) {
                        alt40=2;
                     }
                     }
                     break;
                  case IN:
                     alt40=2;
                     break;
                  case IS:
                     alt40=3;
                     break;
               }

               switch (alt40) {
                  case 1 :
                     {
                     pushFollow(FOLLOW_likeClause_in_predicateExpr1211);
                     whereTerm=this.likeClause(result);
                     state._fsp--;

                     result=whereTerm;
                     }
                     break;
                  case 2 :
                     {
                     pushFollow(FOLLOW_inClause_in_predicateExpr1227);
                     whereTerm=this.inClause(result);
                     state._fsp--;

                     result=whereTerm;
                     }
                     break;
                  case 3 :
                     {
                     pushFollow(FOLLOW_isNullClause_in_predicateExpr1243);
                     whereTerm=this.isNullClause(result);
                     state._fsp--;

                     result=whereTerm;
                     }
                     break;
               }
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_existsExpr_in_predicateExpr1264);
               existsExpr66=this.existsExpr();
               state._fsp--;

               result=existsExpr66;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Builds a LIKE term whose left side is the operand already parsed, and NOT LIKE sets deny on
    * the term. The term exists before any token is matched, so after an error a LIKE term without
    * a right side is returned.
    */
   public final WhereTerm likeClause(SelectColumn left) throws RecognitionException {
      WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.LIKE);

      SelectColumn likePattern68 = null;

      result.setLeftElementField(left);

      try {
         int alt42=2;
         int LA42_0 = input.LA(1);
         if ( (LA42_0==NOT) ) {
            alt42=1;
         }
         switch (alt42) {
            case 1 :
               {
               match(input,NOT,FOLLOW_NOT_in_likeClause1292);
               result.setDeny(true);
               }
               break;
         }

         match(input,LIKE,FOLLOW_LIKE_in_likeClause1303);
         pushFollow(FOLLOW_likePattern_in_likeClause1305);
         likePattern68=this.likePattern();
         state._fsp--;

         result.setRightElementField(likePattern68);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses a LIKE pattern made only of literals and variables joined by +; columns and functions
    * are not accepted. A single operand is returned as it is. With +, the operands are collected
    * in a SelectColumnGroup where each added operand is marked ADDITION. For example, '%' + v +
    * '%' with v a variable gives three members, and only the last two are marked.
    */
   public final SelectColumn likePattern() throws RecognitionException {
      SelectColumn result = null;

      Value literalOrVariableExpr71 = null;

      try {
         pushFollow(FOLLOW_literalOrVariableExpr_in_likePattern1328);
         result=this.literalOrVariableExpr();
         state._fsp--;

         loop43:
         do {
            int alt43=2;
            int LA43_0 = input.LA(1);
            if ( (LA43_0==PLUS) ) {
               alt43=1;
            }
            switch (alt43) {
               case 1 :
                  {
                  match(input,PLUS,FOLLOW_PLUS_in_likePattern1338);

                  SelectColumnGroup scg;
                  // On the first +, the single operand is moved into a new group. Later iterations
                  // find result already a group and simply append to it.
                  if(result instanceof SelectColumnGroup)
                    scg=(SelectColumnGroup)result;
                  else {
                    scg=new SelectColumnGroup();
                    scg.add(result);
                    result=scg;
                  }
                  pushFollow(FOLLOW_literalOrVariableExpr_in_likePattern1344);
                  literalOrVariableExpr71=this.literalOrVariableExpr();
                  state._fsp--;

                  literalOrVariableExpr71.setOperatorType(SelectColumn.OperatorType.ADDITION);
                  scg.add(literalOrVariableExpr71);
                  }
                  break;

               default :
                  break loop43;
            }
         } while (true);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Builds an IN term on the given left operand, and NOT IN sets deny. The right side is one of
    * three things: a subquery, a parenthesized list of literals or variables stored as a
    * ValueSequence, or a single variable without parentheses that is itself the right operand.
    */
   public final WhereTerm inClause(SelectColumn left) throws RecognitionException {
      WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);

      SubQuery subQuery74 = null;

      Value literalOrVariableExpr77 = null;

      ValueUnknown variableExpr80 = null;

      result.setLeftElementField(left);

      try {
         int alt44=2;
         int LA44_0 = input.LA(1);
         if ( (LA44_0==NOT) ) {
            alt44=1;
         }
         switch (alt44) {
            case 1 :
               {
               match(input,NOT,FOLLOW_NOT_in_inClause1385);
               result.setDeny(true);
               }
               break;
         }

         match(input,IN,FOLLOW_IN_in_inClause1396);
         int alt46=3;
         switch ( input.LA(1) ) {
         case LPAREN:
            {
            // After the opening parenthesis, FROM or SELECT means a subquery, and a literal,
            // boolean or variable token means a value list. Anything else is reported, including a
            // column path or a signed number as in IN (-1), because the list accepts only
            // literalOrVariableExpr.
            switch ( input.LA(2) ) {
            case FROM:
            case SELECT:
               alt46=1;
               break;
            case FALSE:
            case NATURAL:
            case NULL:
            case REAL:
            case STRING_LITERAL:
            case TRUE:
            case VARIABLE:
               alt46=2;
               break;
            default:
               // Consuming one token before building the exception makes it point at the token
               // after the parenthesis. Rewinding to the mark then restores the stream, so
               // recover() starts from the original position. The same mark, consume, rewind
               // pattern appears in the other two-token lookahead failures below.
               int nvaeMark = input.mark();
               try {
                  input.consume();
                  NoViableAltException nvae =
                     new NoViableAltException("", 44, 1, input);
                  throw nvae;
               } finally {
                  input.rewind(nvaeMark);
               }
            }
            }
            break;
         case VARIABLE:
            alt46=3;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 44, 0, input);
            throw nvae;
         }

         switch (alt46) {
            case 1 :
               {
               pushFollow(FOLLOW_subQuery_in_inClause1410);
               subQuery74=this.subQuery();
               state._fsp--;

               result.setRightElementField(subQuery74);
               }
               break;
            case 2 :
               {
               // Here the parenthesis is matched by this rule. In the subquery branch, subQuery
               // matches it itself.
               match(input,LPAREN,FOLLOW_LPAREN_in_inClause1420);

               ValueSequence vs;
               Value v;

               pushFollow(FOLLOW_literalOrVariableExpr_in_inClause1426);
               v=this.literalOrVariableExpr();
               state._fsp--;

               vs=new ValueSequence();
               // The sequence is attached to the term before its values are read, so after an
               // error in the list the term keeps the values parsed so far.
               result.setRightElementField(vs);
               vs.addValue(v);

               loop45:
               do {
                  int alt45=2;
                  int LA45_0 = input.LA(1);
                  if ( (LA45_0==COMMA) ) {
                     alt45=1;
                  }
                  switch (alt45) {
                     case 1 :
                        {
                        match(input,COMMA,FOLLOW_COMMA_in_inClause1446);
                        pushFollow(FOLLOW_literalOrVariableExpr_in_inClause1452);
                        literalOrVariableExpr77=this.literalOrVariableExpr();
                        state._fsp--;

                        vs.addValue(literalOrVariableExpr77);
                        }
                        break;

                     default :
                        break loop45;
                  }
               } while (true);

               match(input,RPAREN,FOLLOW_RPAREN_in_inClause1465);
               }
               break;
            case 3 :
               {
               pushFollow(FOLLOW_variableExpr_in_inClause1473);
               variableExpr80=this.variableExpr();
               state._fsp--;

               result.setRightElementField(variableExpr80);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Builds the IS term with NULL as the right operand before anything is matched. IS NOT NULL
    * only flips deny on that same term: a IS NOT NULL gives IS(a, NULL) with deny true.
    */
   public final WhereTerm isNullClause(SelectColumn left) throws RecognitionException {
      WhereTerm result = new WhereTerm(WhereTerm.WhereTermOperatorType.IS,left,ValueNull.getInstance());

      try {
         match(input,IS,FOLLOW_IS_in_isNullClause1505);
         int alt47=2;
         int LA47_0 = input.LA(1);
         if ( (LA47_0==NOT) ) {
            alt47=1;
         }
         switch (alt47) {
            case 1 :
               {
               match(input,NOT,FOLLOW_NOT_in_isNullClause1513);
               result.setDeny(true);
               }
               break;
         }

         match(input,NULL,FOLLOW_NULL_in_isNullClause1524);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Builds an EXIST term with a subquery as its only operand, on the right side. NOT EXISTS comes
    * from notExpr flipping deny. The term is created only after the subquery is parsed, so a
    * failed EXISTS match returns null.
    */
   public final WhereTerm existsExpr() throws RecognitionException {
      WhereTerm result = null;

      SubQuery subQuery85 = null;

      try {
         match(input,EXISTS,FOLLOW_EXISTS_in_existsExpr1541);
         pushFollow(FOLLOW_subQuery_in_existsExpr1543);
         subQuery85=this.subQuery();
         state._fsp--;

         result=new WhereTerm(WhereTerm.WhereTermOperatorType.EXIST);
         result.setRightElementField(subQuery85);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses an arithmetic operand, optionally followed by one comparison operator and a second
    * operand. Without an operator, the operand is returned unchanged. With one, a WhereTerm(op,
    * left, right) is built. Only one comparison is taken, so in a < b < c the second < is left for
    * the caller.
    */
   public final SelectColumn comparisonExpr() throws RecognitionException {
      SelectColumn result = null;

      WhereTerm.WhereTermOperatorType comparisonOperator86 = null;

      SelectColumn arithmeticExpr87 = null;

      SelectColumn arithmeticExpr88 = null;

      try {
         pushFollow(FOLLOW_arithmeticExpr_in_comparisonExpr1574);
         arithmeticExpr87=this.arithmeticExpr();
         state._fsp--;

         result=arithmeticExpr87;
         int alt48=2;
         int LA48_0 = input.LA(1);
         // The ranges here are GREATER..GREATER_OR_EQUAL (39, 40) and LESS..LESS_OR_EQUAL (52,
         // 53). Together with EQUAL and NOT_EQUAL they are exactly the six tokens
         // comparisonOperator accepts.
         if ( (LA48_0==EQUAL||(LA48_0>=GREATER && LA48_0<=GREATER_OR_EQUAL)||(LA48_0>=LESS && LA48_0<=LESS_OR_EQUAL)||LA48_0==NOT_EQUAL) ) {
            alt48=1;
         }
         switch (alt48) {
            case 1 :
               {
               pushFollow(FOLLOW_comparisonOperator_in_comparisonExpr1594);
               comparisonOperator86=this.comparisonOperator();
               state._fsp--;

               pushFollow(FOLLOW_arithmeticExpr_in_comparisonExpr1606);
               arithmeticExpr88=this.arithmeticExpr();
               state._fsp--;

               result=new WhereTerm(comparisonOperator86,result,arithmeticExpr88);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses unaryExpr operands separated by binary operators into a flat SelectColumnGroup, with
    * no precedence and no nesting. Each operand after the first carries the operator that came
    * before it. 1 + 2 * 3 gives [1, 2 as ADDITION, 3 as MULTIPLICATION]. A single operand is
    * returned without any group.
    */
   public final SelectColumn arithmeticExpr() throws RecognitionException {
      SelectColumn result = null;

      SelectColumn.OperatorType arithmeticOperator90 = null;

      SelectColumn unaryExpr91 = null;

      SelectColumnGroup scg = null;
      try {
         pushFollow(FOLLOW_unaryExpr_in_arithmeticExpr1652);
         result=this.unaryExpr();
         state._fsp--;

         loop49:
         do {
            int alt49=2;
            int LA49_0 = input.LA(1);
            // ASTERISK counts as multiplication only here, after an operand. A leading * is
            // consumed by selectClause, and t.* by the path rules. MINUS after an operand is
            // always the binary operator: a -1 is a SUBTRACTION of 1, while a - -1 subtracts the
            // literal -1.
            if ( (LA49_0==ASTERISK||(LA49_0>=BITAND && LA49_0<=BITOR)||LA49_0==DIV||LA49_0==EXP||LA49_0==MINUS||LA49_0==MOD||LA49_0==PLUS) ) {
               alt49=1;
            }
            switch (alt49) {
               case 1 :
                  {
                  pushFollow(FOLLOW_arithmeticOperator_in_arithmeticExpr1664);
                  arithmeticOperator90=this.arithmeticOperator();
                  state._fsp--;

                  pushFollow(FOLLOW_unaryExpr_in_arithmeticExpr1670);
                  unaryExpr91=this.unaryExpr();
                  state._fsp--;

                  // The group is created at the first operator and receives the first operand at
                  // that point. This code sets no operator type on the first operand.
                  if(scg==null){
                    scg=new SelectColumnGroup();
                    scg.add(result);
                  }
                  unaryExpr91.setOperatorType(arithmeticOperator90);
                  scg.add(unaryExpr91);
                  }
                  break;

               default :
                  break loop49;
            }
         } while (true);

         // result is replaced only after the loop, so a single operand comes back as itself rather
         // than as a one-member group.
         if(scg!=null)
           result=scg;
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses an optional + or - and then one primary expression. A minus is applied at parse time
    * only to numeric and boolean literals. -5 becomes ValueInt -5 (5 * -1L), and -1.5 negates the
    * BigDecimal. -price or -f(x), however, return the column or function with the sign dropped.
    */
   public final SelectColumn unaryExpr() throws RecognitionException {
      SelectColumn result = null;

      OQLGrammarParser.unaryOperator_return unaryOperator92 = null;

      SelectColumn primaryExpr93 = null;

      boolean isNegative=false;
      try {
         int alt50=2;
         int LA50_0 = input.LA(1);
         // Only one sign is read. --5 is reported, because primaryExpr cannot start with a sign.
         if ( (LA50_0==MINUS||LA50_0==PLUS) ) {
            alt50=1;
         }
         switch (alt50) {
            case 1 :
               {
               pushFollow(FOLLOW_unaryOperator_in_unaryExpr1713);
               unaryOperator92=this.unaryOperator();
               state._fsp--;

               // The sign is read back as source text from the operator's start and stop tokens
               // and compared with "-". A plus sign, or a failed operator that leaves a null
               // scope, keeps isNegative false.
               isNegative="-".equals(unaryOperator92!=null?input.toString(unaryOperator92.start,unaryOperator92.stop):null);
               }
               break;
         }

         pushFollow(FOLLOW_primaryExpr_in_unaryExpr1728);
         primaryExpr93=this.primaryExpr();
         state._fsp--;

         result=primaryExpr93;
         if(isNegative){
           // The literal is parsed before it is negated, so the smallest long cannot be written at
           // all. 9223372036854775808 overflows Long.parseLong in literalExpr before the minus is
           // applied.
           if(result instanceof ValueInt)
             ((ValueInt)result).setValue(((ValueInt)result).getValue()*-1L);
           else if(result instanceof ValueDecimal)
             ((ValueDecimal)result).value_$eq(((ValueDecimal)result).value().negate());
           else if(result instanceof ValueBoolean){
             // a negated boolean literal yields the opposite value
             result=ValueBoolean.getInstance(!((ValueBoolean)result).getValue());
           }
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses the smallest expression unit and picks its kind from one or two tokens of lookahead.
    * The kinds are: literals and variables, column paths, aggregates, built-in or named function
    * calls, a parenthesized subquery, CASE, or a parenthesized expression.
    */
   public final SelectColumn primaryExpr() throws RecognitionException {
      SelectColumn result = null;

      Value literalOrVariableExpr94 = null;

      SelectorLocation columnExpr95 = null;

      AggregateExpr aggregateColumn96 = null;

      ExtendedFunction functionCall97 = null;

      SubQuery subQuery98 = null;

      CaseExpr caseExpr99 = null;

      OQLGrammarParser.expr_return expr100 = null;

      try {
         int alt51=7;
         switch ( input.LA(1) ) {
         case FALSE:
         case NATURAL:
         case NULL:
         case REAL:
         case STRING_LITERAL:
         case TRUE:
         case VARIABLE:
            alt51=1;
            break;
         // AT_SIGN and QUOTE can only begin a path, so they mean a column without any further
         // lookahead.
         case AT_SIGN:
         case QUOTE:
            alt51=2;
            break;
         case AVG:
         case COUNT:
         case MAX:
         case MIN:
         case SUM:
            alt51=3;
            break;
         case CAST:
         case COALESCE:
         case DATEPART:
         case DATEDIFF:
         case LENGTH:
         case NEXTVALUE:
         case RANGEBEGIN:
         case RANGEEND:
         case ROUND:
            alt51=4;
            break;
         case IDENTIFIER:
            {
            // an identifier followed by a parenthesis is a function call, otherwise a column
            int LA51_4 = input.LA(2);
            if ( (LA51_4==LPAREN) ) {
               alt51=4;
            }
            else if ( (LA51_4==EOF||(LA51_4>=AND && LA51_4<=AS)||LA51_4==ASTERISK||(LA51_4>=BITAND && LA51_4<=BITOR)||LA51_4==COMMA||(LA51_4>=DIV && LA51_4<=EQUAL)||LA51_4==EXP||(LA51_4>=FROM && LA51_4<=HAVING)||(LA51_4>=IDENTIFIER && LA51_4<=INNER)||(LA51_4>=IS && LA51_4<=LEFT)||(LA51_4>=LESS && LA51_4<=LIMIT)||LA51_4==MINUS||LA51_4==MOD||(LA51_4>=NOT && LA51_4<=NOT_EQUAL)||LA51_4==OFFSET||(LA51_4>=OR && LA51_4<=ORDER)||LA51_4==PLUS||LA51_4==RIGHT||LA51_4==RPAREN||(LA51_4>=SELECT && LA51_4<=SLASH)||LA51_4==THEN||LA51_4==UNION||(LA51_4>=WHEN && LA51_4<=WHERE)) ) {
               // This set lists the tokens that may legally follow a column. An identifier
               // followed by anything else, such as a STRING_LITERAL, is reported right here
               // instead of further down.
               alt51=2;
            }
            else {
               int nvaeMark = input.mark();
               try {
                  input.consume();
                  NoViableAltException nvae =
                     new NoViableAltException("", 49, 3, input);
                  throw nvae;
               } finally {
                  input.rewind(nvaeMark);
               }
            }
            }
            break;
         // An opening parenthesis needs the next token to decide. FROM or SELECT starts a
         // subquery. Any token that can start expr, including NOT and EXISTS, starts a
         // parenthesized expression.
         case LPAREN:
            {
            switch ( input.LA(2) ) {
            case FROM:
            case SELECT:
               alt51=5;
               break;
            case AT_SIGN:
            case AVG:
            case CAST:
            case CASE:
            case COALESCE:
            case COUNT:
            case DATEPART:
            case DATEDIFF:
            case EXISTS:
            case FALSE:
            case IDENTIFIER:
            case LENGTH:
            case LPAREN:
            case MAX:
            case MIN:
            case MINUS:
            case NATURAL:
            case NEXTVALUE:
            case NOT:
            case NULL:
            case PLUS:
            case QUOTE:
            case RANGEBEGIN:
            case RANGEEND:
            case REAL:
            case ROUND:
            case STRING_LITERAL:
            case SUM:
            case TRUE:
            case VARIABLE:
               alt51=7;
               break;
            default:
               int nvaeMark = input.mark();
               try {
                  input.consume();
                  NoViableAltException nvae =
                     new NoViableAltException("", 49, 6, input);
                  throw nvae;
               } finally {
                  input.rewind(nvaeMark);
               }
            }
            }
            break;
         case CASE:
            alt51=6;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 49, 0, input);
            throw nvae;
         }
         switch (alt51) {
            case 1 :
               {
               pushFollow(FOLLOW_literalOrVariableExpr_in_primaryExpr1751);
               literalOrVariableExpr94=this.literalOrVariableExpr();
               state._fsp--;

               result=literalOrVariableExpr94;
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_columnExpr_in_primaryExpr1759);
               columnExpr95=this.columnExpr();
               state._fsp--;

               result=columnExpr95;
               }
               break;
            case 3 :
               {
               pushFollow(FOLLOW_aggregateColumn_in_primaryExpr1778);
               aggregateColumn96=this.aggregateColumn();
               state._fsp--;

               result=aggregateColumn96;
               }
               break;
            case 4 :
               {
               pushFollow(FOLLOW_functionCall_in_primaryExpr1792);
               functionCall97=this.functionCall();
               state._fsp--;

               result=functionCall97;
               }
               break;
            case 5 :
               {
               pushFollow(FOLLOW_subQuery_in_primaryExpr1809);
               subQuery98=this.subQuery();
               state._fsp--;

               result=subQuery98;
               }
               break;
            case 6 :
               {
               pushFollow(FOLLOW_caseExpr_in_primaryExpr1830);
               caseExpr99=this.caseExpr();
               state._fsp--;

               result=caseExpr99;
               }
               break;
            // A parenthesized expression re-enters expr. This is what gives AND and OR their
            // grouping, as in a = 1 AND (b = 2 OR c = 3), where the inner OR clause becomes one
            // operand of the outer AND clause.
            case 7 :
               {
               match(input,LPAREN,FOLLOW_LPAREN_in_primaryExpr1851);
               pushFollow(FOLLOW_expr_in_primaryExpr1853);
               expr100=this.expr();
               state._fsp--;

               match(input,RPAREN,FOLLOW_RPAREN_in_primaryExpr1855);
               result=(expr100!=null?((SelectColumn)expr100.result):null);
               // A single comparison in parentheses is wrapped in a one-item WhereClause. A
               // parenthesized AND/OR clause is already a WhereClause, and other values such as (1
               // + 2) pass through unchanged.
               if(result instanceof WhereTerm){
                  WhereClause wc=new WhereClause();
                  wc.addItem((WhereTerm)result);
                  result=wc;
               }
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Chooses a literal, a boolean or a variable from one token. It is used wherever only
    * constant-like values are allowed, such as LIKE patterns, IN lists and the first operand of
    * primaryExpr.
    */
   public final Value literalOrVariableExpr() throws RecognitionException {
      Value result = null;

      Value literalExpr101 = null;

      ValueBoolean booleanExpr102 = null;

      ValueUnknown variableExpr103 = null;

      try {
         int alt52=3;
         switch ( input.LA(1) ) {
         case NATURAL:
         case NULL:
         case REAL:
         case STRING_LITERAL:
            alt52=1;
            break;
         case FALSE:
         case TRUE:
            alt52=2;
            break;
         case VARIABLE:
            alt52=3;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 50, 0, input);
            throw nvae;
         }
         switch (alt52) {
            case 1 :
               {
               pushFollow(FOLLOW_literalExpr_in_literalOrVariableExpr1878);
               literalExpr101=this.literalExpr();
               state._fsp--;

               result=literalExpr101;
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_booleanExpr_in_literalOrVariableExpr1888);
               booleanExpr102=this.booleanExpr();
               state._fsp--;

               result=booleanExpr102;
               }
               break;
            case 3 :
               {
               pushFollow(FOLLOW_variableExpr_in_literalOrVariableExpr1901);
               variableExpr103=this.variableExpr();
               state._fsp--;

               result=variableExpr103;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Turns a literal token into a value object. NATURAL is read with Long.parseLong, so values up
    * to 9223372036854775807 fit. REAL goes through BigDecimal built from the token text, which
    * keeps its scale. NULL maps to the shared ValueNull instance.
    */
   public final Value literalExpr() throws RecognitionException {
      Value result = null;

      Token NATURAL104 = null;
      Token REAL105 = null;
      Token STRING_LITERAL107 = null;

      try {
         int alt53=4;
         switch ( input.LA(1) ) {
         case NATURAL:
            alt53=1;
            break;
         case REAL:
            alt53=2;
            break;
         case NULL:
            alt53=3;
            break;
         case STRING_LITERAL:
            alt53=4;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 51, 0, input);
            throw nvae;
         }
         switch (alt53) {
            case 1 :
               {
               NATURAL104=(Token)match(input,NATURAL,FOLLOW_NATURAL_in_literalExpr1921);
               result=new ValueInt(Long.parseLong(NATURAL104!=null?NATURAL104.getText():null));
               }
               break;
            case 2 :
               {
               REAL105=(Token)match(input,REAL,FOLLOW_REAL_in_literalExpr1937);
               result=new ValueDecimal(new BigDecimal(REAL105!=null?REAL105.getText():null));
               }
               break;
            case 3 :
               {
               match(input,NULL,FOLLOW_NULL_in_literalExpr1956);
               result=ValueNull.getInstance();
               }
               break;
            case 4 :
               {
               // strip the surrounding quotes and unescape doubled quotes
               STRING_LITERAL107=(Token)match(input,STRING_LITERAL,FOLLOW_STRING_LITERAL_in_literalExpr1975);
               // Worked example: the token text 'it''s' first loses its first and last characters,
               // giving it''s, and the doubled quote then becomes a single one, giving it's.
               result=new ValueString((STRING_LITERAL107!=null?STRING_LITERAL107.getText():null).substring(1, (STRING_LITERAL107!=null?STRING_LITERAL107.getText():null).length()-1).replace("''", "'"));
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Builds a ValueUnknown whose name is the token text without its first character. A variable
    * token of length n yields a name of n - 1 characters.
    */
   public final ValueUnknown variableExpr() throws RecognitionException {
      ValueUnknown result = null;

      Token VARIABLE108 = null;

      try {
         VARIABLE108=(Token)match(input,VARIABLE,FOLLOW_VARIABLE_in_variableExpr1995);
         result=new ValueUnknown((VARIABLE108!=null?VARIABLE108.getText():null).substring(1));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Returns the shared true and false instances rather than new objects. Code that compares
    * against them, like the unaryExpr negation, relies on that.
    */
   public final ValueBoolean booleanExpr() throws RecognitionException {
      ValueBoolean result = null;

      try {
         int alt54=2;
         int LA54_0 = input.LA(1);
         if ( (LA54_0==TRUE) ) {
            alt54=1;
         }
         else if ( (LA54_0==FALSE) ) {
            alt54=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 52, 0, input);
            throw nvae;
         }

         switch (alt54) {
            case 1 :
               {
               match(input,TRUE,FOLLOW_TRUE_in_booleanExpr2016);
               result=ValueBoolean.getInstanceTrue();
               }
               break;
            case 2 :
               {
               match(input,FALSE,FOLLOW_FALSE_in_booleanExpr2024);
               result=ValueBoolean.getInstanceFalse();
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Wraps a path such as a.b or t.* into a SelectorLocation. It is used for column operands and
    * for ORDER BY terms.
    */
   public final SelectorLocation columnExpr() throws RecognitionException {
      SelectorLocation result = null;

      String pathIdentifier111 = null;

      try {
         pushFollow(FOLLOW_pathIdentifier_in_columnExpr2043);
         pathIdentifier111=this.pathIdentifier();
         state._fsp--;

         result=new SelectorLocation(pathIdentifier111);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses an aggregate call. COUNT(*) is a separate form that stores a SelectorLocation for the
    * asterisk. Every other form is FUNCTION([DISTINCT] arithmetic expression), with DISTINCT
    * recorded on the AggregateExpr. Only COUNT can take *, so AVG(*) is reported.
    */
   public final AggregateExpr aggregateColumn() throws RecognitionException {
      AggregateExpr result = null;

      Token distinctToken = null;
      Token ASTERISK114 = null;
      AggregateFunction aggregateFunction116 = null;

      SelectColumn arithmeticExpr118 = null;

      try {
         int alt56=2;
         int LA56_0 = input.LA(1);
         // COUNT alone cannot decide, because COUNT ( * ) and COUNT ( expr ) share their first two
         // tokens, so the third token chooses. A token other than a parenthesis after COUNT is
         // reported at the second token.
         if ( (LA56_0==COUNT) ) {
            int LA56_1 = input.LA(2);
            if ( (LA56_1==LPAREN) ) {
               // COUNT(*) needs a third token of lookahead
               int LA56_3 = input.LA(3);
               if ( (LA56_3==ASTERISK) ) {
                  alt56=1;
               }
               else if ( ((LA56_3>=AT_SIGN && LA56_3<=AVG)||(LA56_3>=CASE && LA56_3<=COALESCE)||(LA56_3>=COUNT && LA56_3<=DATEPART)||LA56_3==DISTINCT||LA56_3==FALSE||LA56_3==IDENTIFIER||LA56_3==LENGTH||(LA56_3>=LPAREN && LA56_3<=MAX)||(LA56_3>=MIN && LA56_3<=MINUS)||(LA56_3>=NATURAL && LA56_3<=NEXTVALUE)||LA56_3==NULL||LA56_3==PLUS||(LA56_3>=QUOTE && LA56_3<=REAL)||LA56_3==ROUND||(LA56_3>=STRING_LITERAL && LA56_3<=SUM)||LA56_3==TRUE||LA56_3==VARIABLE) ) {
                  alt56=2;
               }
               else {
                  int nvaeMark = input.mark();
                  try {
                     // Consumes the two shared tokens so that the exception points at the third
                     // one. The finally block then rewinds them, leaving the stream where it was.
                     for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                        input.consume();
                     }
                     NoViableAltException nvae =
                        new NoViableAltException("", 54, 3, input);
                     throw nvae;
                  } finally {
                     input.rewind(nvaeMark);
                  }
               }
            }
            else {
               int nvaeMark = input.mark();
               try {
                  input.consume();
                  NoViableAltException nvae =
                     new NoViableAltException("", 54, 1, input);
                  throw nvae;
               } finally {
                  input.rewind(nvaeMark);
               }
            }
         }
         else if ( (LA56_0==AVG||LA56_0==MAX||LA56_0==MIN||LA56_0==SUM) ) {
            alt56=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 54, 0, input);
            throw nvae;
         }

         switch (alt56) {
            case 1 :
               {
               match(input,COUNT,FOLLOW_COUNT_in_aggregateColumn2062);
               match(input,LPAREN,FOLLOW_LPAREN_in_aggregateColumn2064);
               ASTERISK114=(Token)match(input,ASTERISK,FOLLOW_ASTERISK_in_aggregateColumn2066);
               match(input,RPAREN,FOLLOW_RPAREN_in_aggregateColumn2068);
               // The star form has no DISTINCT. COUNT(DISTINCT *) takes the second form, where *
               // cannot start an expression, and is reported there.
               result=new AggregateExpr(AggregateFunction.COUNT,new SelectorLocation(ASTERISK114!=null?ASTERISK114.getText():null));
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_aggregateFunction_in_aggregateColumn2080);
               aggregateFunction116=this.aggregateFunction();
               state._fsp--;

               match(input,LPAREN,FOLLOW_LPAREN_in_aggregateColumn2082);
               int alt55=2;
               int LA55_0 = input.LA(1);
               if ( (LA55_0==DISTINCT) ) {
                  alt55=1;
               }
               switch (alt55) {
                  case 1 :
                     // Only the presence of distinctToken is tested; its text is never used.
                     distinctToken=(Token)match(input,DISTINCT,FOLLOW_DISTINCT_in_aggregateColumn2089);
                     break;
               }

               pushFollow(FOLLOW_arithmeticExpr_in_aggregateColumn2093);
               arithmeticExpr118=this.arithmeticExpr();
               state._fsp--;

               match(input,RPAREN,FOLLOW_RPAREN_in_aggregateColumn2095);
               // The argument is an arithmeticExpr, so SUM(a + b) is allowed, but a comparison
               // inside the call needs parentheses.
               result=new AggregateExpr(aggregateFunction116,arithmeticExpr118);
               if(distinctToken!=null)
                 result.setDistinctAggregate(true);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Maps the five aggregate keywords to AggregateFunction. COUNT reaches this rule only in its
    * non-star form.
    */
   public final AggregateFunction aggregateFunction() throws RecognitionException {
      AggregateFunction result = null;

      try {
         int alt57=5;
         switch ( input.LA(1) ) {
         case SUM:
            alt57=1;
            break;
         case COUNT:
            alt57=2;
            break;
         case AVG:
            alt57=3;
            break;
         case MIN:
            alt57=4;
            break;
         case MAX:
            alt57=5;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 55, 0, input);
            throw nvae;
         }
         switch (alt57) {
            case 1 :
               {
               match(input,SUM,FOLLOW_SUM_in_aggregateFunction2118);
               result=AggregateFunction.SUM;
               }
               break;
            case 2 :
               {
               match(input,COUNT,FOLLOW_COUNT_in_aggregateFunction2129);
               result=AggregateFunction.COUNT;
               }
               break;
            case 3 :
               {
               match(input,AVG,FOLLOW_AVG_in_aggregateFunction2138);
               result=AggregateFunction.AVG;
               }
               break;
            case 4 :
               {
               match(input,MIN,FOLLOW_MIN_in_aggregateFunction2149);
               result=AggregateFunction.MIN;
               }
               break;
            case 5 :
               {
               match(input,MAX,FOLLOW_MAX_in_aggregateFunction2160);
               result=AggregateFunction.MAX;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Sends built-in function keywords to their own rules and treats an IDENTIFIER followed by ( as
    * a named function. Built-ins return typed ExtendedFunction objects with parsed arguments. A
    * named function keeps its name and a list of argument items, most of them text.
    */
   public final ExtendedFunction functionCall() throws RecognitionException {
      ExtendedFunction result = null;

      Token IDENTIFIER134 = null;
      Token COMMA136 = null;
      ExtendedFunction castExpr125 = null;

      ExtendedFunction coalesceExpr126 = null;

      ExtendedFunction datePartExpr127 = null;

      ExtendedFunction dateDiffExpr128 = null;

      ExtendedFunction roundExpr129 = null;

      ExtendedFunction rangeExpr130 = null;

      ExtendedFunction lengthExpr131 = null;

      ExtendedFunction nextvalueExpr132 = null;

      OQLGrammarParser.expr_return expr133 = null;

      OQLGrammarParser.expr_return expr137 = null;

      try {
         int alt59=9;
         switch ( input.LA(1) ) {
         case CAST:
            alt59=1;
            break;
         case COALESCE:
            alt59=2;
            break;
         case DATEPART:
            alt59=3;
            break;
         case DATEDIFF:
            alt59=4;
            break;
         case ROUND:
            alt59=5;
            break;
         case RANGEBEGIN:
         case RANGEEND:
            alt59=6;
            break;
         case LENGTH:
            alt59=7;
            break;
         case NEXTVALUE:
            alt59=8;
            break;
         case IDENTIFIER:
            alt59=9;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 58, 0, input);
            throw nvae;
         }
         switch (alt59) {
            case 1 :
               {
               pushFollow(FOLLOW_castExpr_in_functionCall2184);
               castExpr125=this.castExpr();
               state._fsp--;

               result=castExpr125;
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_coalesceExpr_in_functionCall2197);
               coalesceExpr126=this.coalesceExpr();
               state._fsp--;

               result=coalesceExpr126;
               }
               break;
            case 3 :
               {
               pushFollow(FOLLOW_datePartExpr_in_functionCall2206);
               datePartExpr127=this.datePartExpr();
               state._fsp--;

               result=datePartExpr127;
               }
               break;
            case 4 :
               {
               pushFollow(FOLLOW_dateDiffExpr_in_functionCall2215);
               dateDiffExpr128=this.dateDiffExpr();
               state._fsp--;

               result=dateDiffExpr128;
               }
               break;
            case 5 :
               {
               pushFollow(FOLLOW_roundExpr_in_functionCall2224);
               roundExpr129=this.roundExpr();
               state._fsp--;

               result=roundExpr129;
               }
               break;
            case 6 :
               {
               pushFollow(FOLLOW_rangeExpr_in_functionCall2236);
               rangeExpr130=this.rangeExpr();
               state._fsp--;

               result=rangeExpr130;
               }
               break;
            case 7 :
               {
               pushFollow(FOLLOW_lengthExpr_in_functionCall2248);
               lengthExpr131=this.lengthExpr();
               state._fsp--;

               result=lengthExpr131;
               }
               break;
            case 8 :
               {
               pushFollow(FOLLOW_nextvalueExpr_in_functionCall2259);
               nextvalueExpr132=this.nextvalueExpr();
               state._fsp--;

               result=nextvalueExpr132;
               }
               break;
            case 9 :
               {
               IDENTIFIER134=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_functionCall2271);
               match(input,LPAREN,FOLLOW_LPAREN_in_functionCall2273);

               // The name is the identifier text as written. It is not checked against any list of
               // known functions here.
               String name=(IDENTIFIER134!=null?IDENTIFIER134.getText():null);
               result=new ExtendedFunction(name);

               int alt58=2;
               int LA58_0 = input.LA(1);
               // The argument start set is the one for expr: the arithmetic start tokens plus
               // EXISTS and NOT, so boolean arguments are accepted. A closing parenthesis right
               // away, as in f(), gives a function with no items.
               if ( ((LA58_0>=AT_SIGN && LA58_0<=AVG)||(LA58_0>=CASE && LA58_0<=COALESCE)||(LA58_0>=COUNT && LA58_0<=DATEPART)||LA58_0==EXISTS||LA58_0==FALSE||LA58_0==IDENTIFIER||LA58_0==LENGTH||(LA58_0>=LPAREN && LA58_0<=MAX)||(LA58_0>=MIN && LA58_0<=MINUS)||(LA58_0>=NATURAL && LA58_0<=NOT)||LA58_0==NULL||LA58_0==PLUS||(LA58_0>=QUOTE && LA58_0<=REAL)||LA58_0==ROUND||(LA58_0>=STRING_LITERAL && LA58_0<=SUM)||LA58_0==TRUE||LA58_0==VARIABLE) ) {
                  alt58=1;
               }
               switch (alt58) {
                  case 1 :
                     {
                     pushFollow(FOLLOW_expr_in_functionCall2293);
                     expr133=this.expr();
                     state._fsp--;

                     // arguments are kept as their source text, except for parameters referring to a column
                     String str=(expr133!=null?input.toString(expr133.start,expr133.stop):null);
                     // For f(a, @x) the items are the text " a" with a leading space, then ",",
                     // then the SelectorLocation for @x. A leading @ on anything that is not a
                     // plain path, such as @x + 1, still yields text, because its result is a
                     // group and not a SelectorLocation.
                     if(str!=null && str.startsWith("@") && (expr133!=null?((SelectColumn)expr133.result):null) instanceof SelectorLocation)
                       result.addItem((expr133!=null?((SelectColumn)expr133.result):null));
                     else
                       result.addItem(' '+str);

                     loop60:
                     do {
                        int alt60=2;
                        int LA60_0 = input.LA(1);
                        if ( (LA60_0==COMMA) ) {
                           alt60=1;
                        }
                        switch (alt60) {
                           case 1 :
                              {
                              COMMA136=(Token)match(input,COMMA,FOLLOW_COMMA_in_functionCall2321);

                              // The comma is stored as an item of its own, so arguments and
                              // separators alternate in the item list.
                              result.addItem((COMMA136!=null?COMMA136.getText():null));

                              pushFollow(FOLLOW_expr_in_functionCall2337);
                              expr137=this.expr();
                              state._fsp--;

                              String nextStr=(expr137!=null?input.toString(expr137.start,expr137.stop):null);
                              if(nextStr!=null && nextStr.startsWith("@") && (expr137!=null?((SelectColumn)expr137.result):null) instanceof SelectorLocation)
                                result.addItem((expr137!=null?((SelectColumn)expr137.result):null));
                              else
                                result.addItem(' '+nextStr);
                              }
                              break;

                           default :
                              break loop60;
                        }
                     } while (true);
                     }
                     break;
               }

               // The closing parenthesis is required after the last argument. If it is missing,
               // the function is returned with the items read so far.
               match(input,RPAREN,FOLLOW_RPAREN_in_functionCall2371);
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses CAST(expr AS type [(length [, precision])]) into a CAST function. Its items are, in
    * order, the expression, the DataType and up to two Integers. CAST(x AS DECIMAL(10, 2)) gives
    * [x, DECIMAL, 10, 2], and CAST(x AS STRING) gives [x, STRING].
    */
   public final ExtendedFunction castExpr() throws RecognitionException {
      ExtendedFunction result = null;

      Token len = null;
      Token prec = null;
      OQLGrammarParser.expr_return expr141 = null;

      DataType dataType147 = null;

      try {
         match(input,CAST,FOLLOW_CAST_in_castExpr2388);
         match(input,LPAREN,FOLLOW_LPAREN_in_castExpr2390);
         pushFollow(FOLLOW_expr_in_castExpr2392);
         expr141=this.expr();
         state._fsp--;

         match(input,AS,FOLLOW_AS_in_castExpr2394);
         pushFollow(FOLLOW_dataType_in_castExpr2396);
         dataType147=this.dataType();
         state._fsp--;

         // optional length and precision
         int alt62=2;
         int LA62_0 = input.LA(1);
         if ( (LA62_0==LPAREN) ) {
            alt62=1;
         }
         switch (alt62) {
            case 1 :
               {
               match(input,LPAREN,FOLLOW_LPAREN_in_castExpr2399);
               // len and prec stay null when absent, which is how the item list below knows what
               // to add.
               len=(Token)match(input,NATURAL,FOLLOW_NATURAL_in_castExpr2405);
               int alt61=2;
               int LA61_0 = input.LA(1);
               if ( (LA61_0==COMMA) ) {
                  alt61=1;
               }
               switch (alt61) {
                  case 1 :
                     {
                     match(input,COMMA,FOLLOW_COMMA_in_castExpr2408);
                     prec=(Token)match(input,NATURAL,FOLLOW_NATURAL_in_castExpr2414);
                     }
                     break;
               }

               match(input,RPAREN,FOLLOW_RPAREN_in_castExpr2418);
               }
               break;
         }

         match(input,RPAREN,FOLLOW_RPAREN_in_castExpr2422);
         // The function is only built after the final parenthesis matches. If an earlier match
         // throws, null is returned and the parsed expression is dropped.
         result=new ExtendedFunction(ExtendedFunction.FunctionType.CAST);
         result.addItem((expr141!=null?((SelectColumn)expr141.result):null));
         result.addItem(dataType147);
         // A precision is only added after a length, just as the grammar can never produce a
         // precision without one. Both values go through Integer.parseInt, so the same int range
         // as LIMIT applies.
         if(len!=null){
           result.addItem(Integer.valueOf(Integer.parseInt(len!=null?len.getText():null)));
           if(prec!=null)
             result.addItem(Integer.valueOf(Integer.parseInt(prec!=null?prec.getText():null)));
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Maps the seven type keywords to DataType. Any other token after AS is reported.
    */
   public final DataType dataType() throws RecognitionException {
      DataType result = null;

      try {
         int alt63=7;
         switch ( input.LA(1) ) {
         case DECIMAL:
            alt63=1;
            break;
         case INTEGER:
            alt63=2;
            break;
         case LONG:
            alt63=3;
            break;
         case FLOAT:
            alt63=4;
            break;
         case BOOLEAN:
            alt63=5;
            break;
         case DATETIME:
            alt63=6;
            break;
         case STRING:
            alt63=7;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 61, 0, input);
            throw nvae;
         }
         switch (alt63) {
            case 1 :
               {
               match(input,DECIMAL,FOLLOW_DECIMAL_in_dataType2464);
               result=DataType.DECIMAL;
               }
               break;
            case 2 :
               {
               match(input,INTEGER,FOLLOW_INTEGER_in_dataType2486);
               result=DataType.INTEGER;
               }
               break;
            case 3 :
               {
               match(input,LONG,FOLLOW_LONG_in_dataType2496);
               result=DataType.LONG;
               }
               break;
            case 4 :
               {
               match(input,FLOAT,FOLLOW_FLOAT_in_dataType2474);
               result=DataType.FLOAT;
               }
               break;
            case 5 :
               {
               match(input,BOOLEAN,FOLLOW_BOOLEAN_in_dataType2445);
               result=DataType.BOOLEAN;
               }
               break;
            case 6 :
               {
               match(input,DATETIME,FOLLOW_DATETIME_in_dataType2455);
               result=DataType.DATETIME;
               }
               break;
            case 7 :
               {
               match(input,STRING,FOLLOW_STRING_in_dataType2509);
               result=DataType.STRING;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses COALESCE with one or more expressions, so a single argument is accepted. The function
    * object is created right after the keyword, so a failed call still returns a COALESCE with the
    * arguments read so far.
    */
   public final ExtendedFunction coalesceExpr() throws RecognitionException {
      ExtendedFunction result = null;

      OQLGrammarParser.expr_return firstExpr = null;

      OQLGrammarParser.expr_return nextExpr = null;

      try {
         match(input,COALESCE,FOLLOW_COALESCE_in_coalesceExpr2531);
         result=new ExtendedFunction(ExtendedFunction.FunctionType.COALESCE);
         match(input,LPAREN,FOLLOW_LPAREN_in_coalesceExpr2539);
         pushFollow(FOLLOW_expr_in_coalesceExpr2549);
         firstExpr=this.expr();
         state._fsp--;

         SelectColumn sc=(firstExpr!=null?((SelectColumn)firstExpr.result):null);

         result.addItem(sc);

         loop64:
         do {
            int alt64=2;
            int LA64_0 = input.LA(1);
            if ( (LA64_0==COMMA) ) {
               alt64=1;
            }
            switch (alt64) {
               case 1 :
                  {
                  match(input,COMMA,FOLLOW_COMMA_in_coalesceExpr2565);
                  pushFollow(FOLLOW_expr_in_coalesceExpr2577);
                  nextExpr=this.expr();
                  state._fsp--;

                  sc=(nextExpr!=null?((SelectColumn)nextExpr.result):null);

                  result.addItem(sc);
                  }
                  break;

               default :
                  break loop64;
            }
         } while (true);

         match(input,RPAREN,FOLLOW_RPAREN_in_coalesceExpr2592);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses DATEPART(part, expr). The items are the DatePartType followed by the expression, so
    * DATEPART(MONTH, d) gives [MONTH, d].
    */
   public final ExtendedFunction datePartExpr() throws RecognitionException {
      ExtendedFunction result = null;

      DatePartType datePartType153 = null;

      OQLGrammarParser.expr_return expr155 = null;

      try {
         match(input,DATEPART,FOLLOW_DATEPART_in_datePartExpr2609);
         match(input,LPAREN,FOLLOW_LPAREN_in_datePartExpr2611);
         pushFollow(FOLLOW_datePartType_in_datePartExpr2613);
         datePartType153=this.datePartType();
         state._fsp--;

         match(input,COMMA,FOLLOW_COMMA_in_datePartExpr2615);
         pushFollow(FOLLOW_expr_in_datePartExpr2617);
         expr155=this.expr();
         state._fsp--;

         match(input,RPAREN,FOLLOW_RPAREN_in_datePartExpr2619);

         result=new ExtendedFunction(ExtendedFunction.FunctionType.DATEPART);
         result.addItem(datePartType153);
         result.addItem((expr155!=null?((SelectColumn)expr155.result):null));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses DATEDIFF(part, first, second), and the items keep source order: part, first
    * expression, second expression. Nothing is created until the closing parenthesis matches, so a
    * failed match here returns null.
    */
   public final ExtendedFunction dateDiffExpr() throws RecognitionException {
      ExtendedFunction result = null;

      DatePartType datePartType159 = null;

      OQLGrammarParser.expr_return expr161 = null;

      OQLGrammarParser.expr_return expr163 = null;

      try {
         match(input,DATEDIFF,FOLLOW_DATEDIFF_in_dateDiffExpr2642);
         match(input,LPAREN,FOLLOW_LPAREN_in_dateDiffExpr2644);
         pushFollow(FOLLOW_datePartType_in_dateDiffExpr2646);
         datePartType159=this.datePartType();
         state._fsp--;

         match(input,COMMA,FOLLOW_COMMA_in_dateDiffExpr2648);
         pushFollow(FOLLOW_expr_in_dateDiffExpr2654);
         expr161=this.expr();
         state._fsp--;

         match(input,COMMA,FOLLOW_COMMA_in_dateDiffExpr2656);
         pushFollow(FOLLOW_expr_in_dateDiffExpr2662);
         expr163=this.expr();
         state._fsp--;

         match(input,RPAREN,FOLLOW_RPAREN_in_dateDiffExpr2664);

         result=new ExtendedFunction(ExtendedFunction.FunctionType.DATEDIFF);
         result.addItem(datePartType159);
         result.addItem((expr161!=null?((SelectColumn)expr161.result):null));
         result.addItem((expr163!=null?((SelectColumn)expr163.result):null));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Maps the eleven date part keywords to DatePartType. Each keyword is its own token type, so
    * DAY and DAYOFYEAR never compete here.
    */
   public final DatePartType datePartType() throws RecognitionException {
      DatePartType result = null;

      try {
         int alt65=11;
         switch ( input.LA(1) ) {
         case YEAR:
            alt65=1;
            break;
         case QUARTER:
            alt65=2;
            break;
         case MONTH:
            alt65=3;
            break;
         case DAYOFYEAR:
            alt65=4;
            break;
         case DAY:
            alt65=5;
            break;
         case WEEK:
            alt65=6;
            break;
         case WEEKDAY:
            alt65=7;
            break;
         case HOUR:
            alt65=8;
            break;
         case MINUTE:
            alt65=9;
            break;
         case SECOND:
            alt65=10;
            break;
         case MILLISECOND:
            alt65=11;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 63, 0, input);
            throw nvae;
         }
         switch (alt65) {
            case 1 :
               {
               match(input,YEAR,FOLLOW_YEAR_in_datePartType2687);
               result=DatePartType.YEAR;
               }
               break;
            case 2 :
               {
               match(input,QUARTER,FOLLOW_QUARTER_in_datePartType2702);
               result=DatePartType.QUARTER;
               }
               break;
            case 3 :
               {
               match(input,MONTH,FOLLOW_MONTH_in_datePartType2714);
               result=DatePartType.MONTH;
               }
               break;
            case 4 :
               {
               match(input,DAYOFYEAR,FOLLOW_DAYOFYEAR_in_datePartType2728);
               result=DatePartType.DAYOFYEAR;
               }
               break;
            case 5 :
               {
               match(input,DAY,FOLLOW_DAY_in_datePartType2738);
               result=DatePartType.DAY;
               }
               break;
            case 6 :
               {
               match(input,WEEK,FOLLOW_WEEK_in_datePartType2754);
               result=DatePartType.WEEK;
               }
               break;
            case 7 :
               {
               match(input,WEEKDAY,FOLLOW_WEEKDAY_in_datePartType2769);
               result=DatePartType.WEEKDAY;
               }
               break;
            case 8 :
               {
               match(input,HOUR,FOLLOW_HOUR_in_datePartType2781);
               result=DatePartType.HOUR;
               }
               break;
            case 9 :
               {
               match(input,MINUTE,FOLLOW_MINUTE_in_datePartType2796);
               result=DatePartType.MINUTE;
               }
               break;
            case 10 :
               {
               match(input,SECOND,FOLLOW_SECOND_in_datePartType2809);
               result=DatePartType.SECOND;
               }
               break;
            case 11 :
               {
               match(input,MILLISECOND,FOLLOW_MILLISECOND_in_datePartType2822);
               result=DatePartType.MILLISECOND;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses ROUND(expr, n), where n must be an unsigned NATURAL literal; a variable or a negative
    * count is reported. The items are the expression and n as a ValueInt, so ROUND(p, 2) gives [p,
    * 2]. n is read with Long.parseLong, unlike the Integer.parseInt in castExpr.
    */
   public final ExtendedFunction roundExpr() throws RecognitionException {
      ExtendedFunction result = null;

      Token NATURAL180 = null;
      OQLGrammarParser.expr_return expr178 = null;

      try {
         match(input,ROUND,FOLLOW_ROUND_in_roundExpr2841);
         match(input,LPAREN,FOLLOW_LPAREN_in_roundExpr2843);
         pushFollow(FOLLOW_expr_in_roundExpr2845);
         expr178=this.expr();
         state._fsp--;

         match(input,COMMA,FOLLOW_COMMA_in_roundExpr2847);
         NATURAL180=(Token)match(input,NATURAL,FOLLOW_NATURAL_in_roundExpr2849);
         match(input,RPAREN,FOLLOW_RPAREN_in_roundExpr2851);

         result=new ExtendedFunction(ExtendedFunction.FunctionType.ROUND);
         result.addItem((expr178!=null?((SelectColumn)expr178.result):null));
         result.addItem(new ValueInt(Long.parseLong((NATURAL180!=null?NATURAL180.getText():null))));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses RANGEBEGIN(variable) or RANGEEND(variable). The keyword chooses the function type, and
    * the single item is the variable, so a column or literal argument is reported.
    */
   public final ExtendedFunction rangeExpr() throws RecognitionException {
      ExtendedFunction result = null;

      ExtendedFunction.FunctionType rangeExprType182 = null;

      ValueUnknown variableExpr184 = null;

      try {
         pushFollow(FOLLOW_rangeExprType_in_rangeExpr2874);
         rangeExprType182=this.rangeExprType();
         state._fsp--;

         match(input,LPAREN,FOLLOW_LPAREN_in_rangeExpr2876);
         pushFollow(FOLLOW_variableExpr_in_rangeExpr2878);
         variableExpr184=this.variableExpr();
         state._fsp--;

         match(input,RPAREN,FOLLOW_RPAREN_in_rangeExpr2880);

         result=new ExtendedFunction(rangeExprType182);
         result.addItem(variableExpr184);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Maps the two range keywords to their FunctionType values.
    */
   public final ExtendedFunction.FunctionType rangeExprType() throws RecognitionException {
      ExtendedFunction.FunctionType result = null;

      try {
         int alt66=2;
         int LA66_0 = input.LA(1);
         if ( (LA66_0==RANGEBEGIN) ) {
            alt66=1;
         }
         else if ( (LA66_0==RANGEEND) ) {
            alt66=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 64, 0, input);
            throw nvae;
         }

         switch (alt66) {
            case 1 :
               {
               match(input,RANGEBEGIN,FOLLOW_RANGEBEGIN_in_rangeExprType2903);
               result=ExtendedFunction.FunctionType.RANGEBEGIN;
               }
               break;
            case 2 :
               {
               match(input,RANGEEND,FOLLOW_RANGEEND_in_rangeExprType2912);
               result=ExtendedFunction.FunctionType.RANGEEND;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses LENGTH(expr) into a LENGTH function with exactly one item.
    */
   public final ExtendedFunction lengthExpr() throws RecognitionException {
      ExtendedFunction result = null;

      OQLGrammarParser.expr_return expr190 = null;

      try {
         match(input,LENGTH,FOLLOW_LENGTH_in_lengthExpr2934);
         match(input,LPAREN,FOLLOW_LPAREN_in_lengthExpr2936);
         pushFollow(FOLLOW_expr_in_lengthExpr2938);
         expr190=this.expr();
         state._fsp--;

         match(input,RPAREN,FOLLOW_RPAREN_in_lengthExpr2940);

         result=new ExtendedFunction(ExtendedFunction.FunctionType.LENGTH);
         result.addItem((expr190!=null?((SelectColumn)expr190.result):null));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses NEXTVALUE(expr) into a function named by the string "nextvalue", not by a
    * FunctionType. The argument is kept only when it is a plain path. NEXTVALUE(1) or NEXTVALUE(a
    * + 1) parse without error but yield a function with no items.
    */
   public final ExtendedFunction nextvalueExpr() throws RecognitionException {
      ExtendedFunction result = null;

      OQLGrammarParser.expr_return expr194 = null;

      try {
         match(input,NEXTVALUE,FOLLOW_NEXTVALUE_in_nextvalueExpr2963);
         match(input,LPAREN,FOLLOW_LPAREN_in_nextvalueExpr2965);
         pushFollow(FOLLOW_expr_in_nextvalueExpr2967);
         expr194=this.expr();
         state._fsp--;

         match(input,RPAREN,FOLLOW_RPAREN_in_nextvalueExpr2969);
         result=new ExtendedFunction("nextvalue");
         if((expr194!=null?((SelectColumn)expr194.result):null) instanceof SelectorLocation){
           result.addItem((expr194!=null?((SelectColumn)expr194.result):null));
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Parses CASE [switch] WHEN cond THEN value … [ELSE value] END. If the token after CASE can
    * start an expression, it is read as the switch operand. WHEN cannot start one, so CASE WHEN …
    * has no switch operand. Pairs are added in source order, and the CaseExpr exists from the
    * start, so it is returned partly filled after an error.
    */
   public final CaseExpr caseExpr() throws RecognitionException {
      CaseExpr result = new CaseExpr();

      OQLGrammarParser.expr_return expr197 = null;

      OQLGrammarParser.expr_return expr200 = null;

      try {
         match(input,CASE,FOLLOW_CASE_in_caseExpr2992);
         int alt67=2;
         int LA67_0 = input.LA(1);
         if ( ((LA67_0>=AT_SIGN && LA67_0<=AVG)||(LA67_0>=CASE && LA67_0<=COALESCE)||(LA67_0>=COUNT && LA67_0<=DATEPART)||LA67_0==EXISTS||LA67_0==FALSE||LA67_0==IDENTIFIER||LA67_0==LENGTH||(LA67_0>=LPAREN && LA67_0<=MAX)||(LA67_0>=MIN && LA67_0<=MINUS)||(LA67_0>=NATURAL && LA67_0<=NOT)||LA67_0==NULL||LA67_0==PLUS||(LA67_0>=QUOTE && LA67_0<=REAL)||LA67_0==ROUND||(LA67_0>=STRING_LITERAL && LA67_0<=SUM)||LA67_0==TRUE||LA67_0==VARIABLE) ) {
            alt67=1;
         }
         switch (alt67) {
            case 1 :
               {
               pushFollow(FOLLOW_expr_in_caseExpr3000);
               expr197=this.expr();
               state._fsp--;

               // The switch operand is parsed with the full expr rule, so it may itself be a
               // condition.
               result.setSwitchExpr((expr197!=null?((SelectColumn)expr197.result):null));
               }
               break;
         }

         // Pairs are counted so that the one-WHEN minimum can be enforced after the loop. CASE x
         // END and CASE ELSE y END are therefore reported.
         int countWhen = 0;
         loop68:
         do {
            int alt68=2;
            int LA68_0 = input.LA(1);
            if ( (LA68_0==WHEN) ) {
               alt68=1;
            }
            switch (alt68) {
               case 1 :
                  {
                  match(input,WHEN,FOLLOW_WHEN_in_caseExpr3013);
                  pushFollow(FOLLOW_expr_in_caseExpr3019);
                  OQLGrammarParser.expr_return caseWhen=expr();
                  state._fsp--;

                  match(input,THEN,FOLLOW_THEN_in_caseExpr3021);
                  pushFollow(FOLLOW_expr_in_caseExpr3027);
                  OQLGrammarParser.expr_return caseThen=expr();
                  state._fsp--;

                  countWhen++;
                  result.addWhen((caseWhen!=null?((SelectColumn)caseWhen.result):null), (caseThen!=null?((SelectColumn)caseThen.result):null));
                  }
                  break;

               default :
                  break loop68;
            }
         } while (true);

         // at least one WHEN branch is required
         if(countWhen<1)  throw new EarlyExitException(66, input);
         // ELSE is optional; without it, no else expression is set on the CaseExpr.
         int alt69=2;
         int LA69_0 = input.LA(1);
         if ( (LA69_0==ELSE) ) {
            alt69=1;
         }
         switch (alt69) {
            case 1 :
               {
               match(input,ELSE,FOLLOW_ELSE_in_caseExpr3040);
               pushFollow(FOLLOW_expr_in_caseExpr3046);
               expr200=this.expr();
               state._fsp--;

               result.setElseExpr((expr200!=null?((SelectColumn)expr200.result):null));
               }
               break;
         }

         match(input,END,FOLLOW_END_in_caseExpr3057);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Assembles a path from parts joined by DOT or SLASH into one string, with every sub-rule
    * appending its token text to a shared StringBuilder. QUOTE tokens delimit parts but are not
    * appended, so a quoted a.b and an unquoted a.b produce the same text. Separators and at-sign
    * tokens are kept.
    */
   public final String pathIdentifier() throws RecognitionException {
      String result = null;

      StringBuilder sb = new StringBuilder();
      try {
         pushFollow(FOLLOW_pathIdentifierPart_in_pathIdentifier3087);
         pathIdentifierPart(sb);
         state._fsp--;

         int alt70=2;
         int LA70_0 = input.LA(1);
         // SLASH is a path separator, not division, which uses the DIV token. a/b therefore reads
         // as one path, and is never a quotient.
         if ( (LA70_0==DOT||LA70_0==SLASH) ) {
            alt70=1;
         }
         switch (alt70) {
            case 1 :
               {
               pushFollow(FOLLOW_pathIdentifierContinuation_in_pathIdentifier3090);
               pathIdentifierContinuation(sb);
               state._fsp--;
               }
               break;
         }

         // The string is built from the StringBuilder even when a sub-rule failed, because each
         // sub-rule catches its own errors. The text then lacks the failed segment.
         result=sb.toString();
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Appends a separator and then either another part, recursing while separators follow, or a
    * final asterisk. The asterisk ends the path, so t.* is accepted, but in t.*.x the rest is left
    * for the caller.
    */
   public final void pathIdentifierContinuation(StringBuilder sb) throws RecognitionException {
      Token ASTERISK204 = null;
      try {
         pushFollow(FOLLOW_pathSeparator_in_pathIdentifierContinuation3107);
         pathSeparator(sb);
         state._fsp--;

         int alt72=2;
         int LA72_0 = input.LA(1);
         // A segment after a separator may be quoted, start with an at sign, or be a plain
         // identifier, the same three forms as the first segment.
         if ( (LA72_0==AT_SIGN||LA72_0==IDENTIFIER||LA72_0==QUOTE) ) {
            alt72=1;
         }
         else if ( (LA72_0==ASTERISK) ) {
            alt72=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 70, 0, input);
            throw nvae;
         }

         switch (alt72) {
            case 1 :
               {
               pushFollow(FOLLOW_pathIdentifierPart_in_pathIdentifierContinuation3122);
               pathIdentifierPart(sb);
               state._fsp--;

               int alt71=2;
               int LA71_0 = input.LA(1);
               if ( (LA71_0==DOT||LA71_0==SLASH) ) {
                  alt71=1;
               }
               switch (alt71) {
                  case 1 :
                     {
                     pushFollow(FOLLOW_pathIdentifierContinuation_in_pathIdentifierContinuation3125);
                     pathIdentifierContinuation(sb);
                     state._fsp--;
                     }
                     break;
               }
               }
               break;
            case 2 :
               {
               ASTERISK204=(Token)match(input,ASTERISK,FOLLOW_ASTERISK_in_pathIdentifierContinuation3135);
               sb.append((ASTERISK204!=null?ASTERISK204.getText():null));
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Parses one path segment in one of three forms: QUOTE [@]id {separator [@]id} QUOTE, @ QUOTE
    * id QUOTE, or [@]id. Only AT_SIGN needs a second token, to tell an at sign followed by a
    * quoted identifier from one followed by a plain identifier.
    */
   public final void pathIdentifierPart(StringBuilder sb) throws RecognitionException {
      try {
         int alt75=3;
         switch ( input.LA(1) ) {
         case QUOTE:
            alt75=1;
            break;
         case AT_SIGN:
            {
            switch ( input.LA(2) ) {
            case IDENTIFIER:
               alt75=3;
               break;
            case QUOTE:
               alt75=2;
               break;
            default:
               int nvaeMark = input.mark();
               try {
                  input.consume();
                  NoViableAltException nvae =
                     new NoViableAltException("", 74, 2, input);
                  throw nvae;
               } finally {
                  input.rewind(nvaeMark);
               }
            }
            }
            break;
         case IDENTIFIER:
            alt75=3;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 74, 0, input);
            throw nvae;
         }
         switch (alt75) {
            case 1 :
               {
               // Inside quotes, an optional at sign may precede the first identifier as well, and
               // it is appended in front of that identifier.
               match(input,QUOTE,FOLLOW_QUOTE_in_pathIdentifierPart3160);
               int alt73=2;
               int LA73_0 = input.LA(1);
               if ( (LA73_0==AT_SIGN) ) {
                  alt73=1;
               }
               switch (alt73) {
                  case 1 :
                     {
                     pushFollow(FOLLOW_atSign_in_pathIdentifierPart3162);
                     atSign(sb);
                     state._fsp--;
                     }
                     break;
               }

               pushFollow(FOLLOW_identifier_in_pathIdentifierPart3166);
               identifier(sb);
               state._fsp--;

               int alt74=2;
               int LA74_0 = input.LA(1);
               if ( (LA74_0==DOT||LA74_0==SLASH) ) {
                  alt74=1;
               }
               switch (alt74) {
                  case 1 :
                     {
                     pushFollow(FOLLOW_quotedPathContinuation_in_pathIdentifierPart3169);
                     quotedPathContinuation(sb);
                     state._fsp--;
                     }
                     break;
               }

               // The closing QUOTE must match here. An asterisk inside quotes is not accepted,
               // because quotedPathContinuation has no asterisk branch.
               match(input,QUOTE,FOLLOW_QUOTE_in_pathIdentifierPart3173);
               }
               break;
            case 2 :
               {
               pushFollow(FOLLOW_atSign_in_pathIdentifierPart3183);
               atSign(sb);
               state._fsp--;

               match(input,QUOTE,FOLLOW_QUOTE_in_pathIdentifierPart3186);
               pushFollow(FOLLOW_identifier_in_pathIdentifierPart3188);
               identifier(sb);
               state._fsp--;

               match(input,QUOTE,FOLLOW_QUOTE_in_pathIdentifierPart3191);
               }
               break;
            case 3 :
               {
               int alt76=2;
               int LA76_0 = input.LA(1);
               if ( (LA76_0==AT_SIGN) ) {
                  alt76=1;
               }
               switch (alt76) {
                  case 1 :
                     {
                     pushFollow(FOLLOW_atSign_in_pathIdentifierPart3201);
                     atSign(sb);
                     state._fsp--;
                     }
                     break;
               }

               pushFollow(FOLLOW_identifier_in_pathIdentifierPart3205);
               identifier(sb);
               state._fsp--;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Works like pathIdentifierContinuation but inside quotes: each segment may start with an at
    * sign, and neither a nested quote nor an asterisk is allowed.
    */
   public final void quotedPathContinuation(StringBuilder sb) throws RecognitionException {
      try {
         pushFollow(FOLLOW_pathSeparator_in_quotedPathContinuation3223);
         pathSeparator(sb);
         state._fsp--;

         int alt77=2;
         int LA77_0 = input.LA(1);
         if ( (LA77_0==AT_SIGN) ) {
            alt77=1;
         }
         switch (alt77) {
            case 1 :
               {
               pushFollow(FOLLOW_atSign_in_quotedPathContinuation3230);
               atSign(sb);
               state._fsp--;
               }
               break;
         }

         pushFollow(FOLLOW_identifier_in_quotedPathContinuation3234);
         identifier(sb);
         state._fsp--;

         int alt78=2;
         int LA78_0 = input.LA(1);
         if ( (LA78_0==DOT||LA78_0==SLASH) ) {
            alt78=1;
         }
         switch (alt78) {
            case 1 :
               {
               pushFollow(FOLLOW_quotedPathContinuation_in_quotedPathContinuation3241);
               quotedPathContinuation(sb);
               state._fsp--;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Matches DOT or SLASH as a set. The token is captured before it is consumed so that its text
    * can be appended afterwards. Clearing errorRecovery does what match() does after a successful
    * token.
    */
   public final void pathSeparator(StringBuilder sb) throws RecognitionException {
      Token separator = null;

      try {
         separator=(Token)input.LT(1);
         if ( input.LA(1)==DOT||input.LA(1)==SLASH ) {
            input.consume();
            state.errorRecovery=false;
         }
         else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
         }

         sb.append((separator!=null?separator.getText():null));
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Appends the at-sign token's text. The calling rules decide where an at sign may appear.
    */
   public final void atSign(StringBuilder sb) throws RecognitionException {
      Token AT_SIGN205 = null;

      try {
         AT_SIGN205=(Token)match(input,AT_SIGN,FOLLOW_AT_SIGN_in_atSign3287);

         String atSign = AT_SIGN205!=null?AT_SIGN205.getText():null;
         sb.append(atSign);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Appends the identifier text unchanged, so spelling and case are kept in the path.
    */
   public final void identifier(StringBuilder sb) throws RecognitionException {
      Token ID206 = null;

      try {
         ID206=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_identifier3304);

         String idv = ID206!=null?ID206.getText():null;
         sb.append(idv);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return ;
   }

   /**
    * Maps AND and OR to the clause operator type. andOrExpr keeps only the first one it sees in a
    * list.
    */
   public final WhereClause.WhereClauseOperatorType andOrOperator() throws RecognitionException {
      WhereClause.WhereClauseOperatorType result = null;

      try {
         int alt79=2;
         int LA79_0 = input.LA(1);
         if ( (LA79_0==AND) ) {
            alt79=1;
         }
         else if ( (LA79_0==OR) ) {
            alt79=2;
         }
         else {
            NoViableAltException nvae =
               new NoViableAltException("", 77, 0, input);
            throw nvae;
         }

         switch (alt79) {
            case 1 :
               {
               match(input,AND,FOLLOW_AND_in_andOrOperator3326);
               result=WhereClause.WhereClauseOperatorType.AND;
               }
               break;
            case 2 :
               {
               match(input,OR,FOLLOW_OR_in_andOrOperator3334);
               result=WhereClause.WhereClauseOperatorType.OR;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Maps the six comparison tokens to WhereTerm operator types. LIKE, IN and IS are handled as
    * predicate suffixes, not here.
    */
   public final WhereTerm.WhereTermOperatorType comparisonOperator() throws RecognitionException {
      WhereTerm.WhereTermOperatorType result = null;

      try {
         int alt80=6;
         switch ( input.LA(1) ) {
         case EQUAL:
            alt80=1;
            break;
         case NOT_EQUAL:
            alt80=2;
            break;
         case LESS:
            alt80=3;
            break;
         case GREATER:
            alt80=4;
            break;
         case LESS_OR_EQUAL:
            alt80=5;
            break;
         case GREATER_OR_EQUAL:
            alt80=6;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 78, 0, input);
            throw nvae;
         }
         switch (alt80) {
            case 1 :
               {
               match(input,EQUAL,FOLLOW_EQUAL_in_comparisonOperator3354);
               result=WhereTerm.WhereTermOperatorType.EQUAL;
               }
               break;
            case 2 :
               {
               match(input,NOT_EQUAL,FOLLOW_NOT_EQUAL_in_comparisonOperator3374);
               result=WhereTerm.WhereTermOperatorType.NOT_EQUAL;
               }
               break;
            case 3 :
               {
               match(input,LESS,FOLLOW_LESS_in_comparisonOperator3390);
               result=WhereTerm.WhereTermOperatorType.LESS;
               }
               break;
            case 4 :
               {
               match(input,GREATER,FOLLOW_GREATER_in_comparisonOperator3411);
               result=WhereTerm.WhereTermOperatorType.GREATER;
               }
               break;
            case 5 :
               {
               match(input,LESS_OR_EQUAL,FOLLOW_LESS_OR_EQUAL_in_comparisonOperator3429);
               result=WhereTerm.WhereTermOperatorType.LESS_OR_EQUAL;
               }
               break;
            case 6 :
               {
               match(input,GREATER_OR_EQUAL,FOLLOW_GREATER_OR_EQUAL_in_comparisonOperator3441);
               result=WhereTerm.WhereTermOperatorType.GREATER_OR_EQUAL;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * Maps the eight binary operator tokens to SelectColumn operator types. ASTERISK also serves as
    * the select-all and path-wildcard token elsewhere, but here it always means multiplication.
    */
   public final SelectColumn.OperatorType arithmeticOperator() throws RecognitionException {
      SelectColumn.OperatorType result = null;

      try {
         int alt81=8;
         switch ( input.LA(1) ) {
         case PLUS:
            alt81=1;
            break;
         case MINUS:
            alt81=2;
            break;
         case ASTERISK:
            alt81=3;
            break;
         case DIV:
            alt81=4;
            break;
         case MOD:
            alt81=5;
            break;
         case EXP:
            alt81=6;
            break;
         case BITAND:
            alt81=7;
            break;
         case BITOR:
            alt81=8;
            break;
         default:
            NoViableAltException nvae =
               new NoViableAltException("", 79, 0, input);
            throw nvae;
         }
         switch (alt81) {
            case 1 :
               {
               match(input,PLUS,FOLLOW_PLUS_in_arithmeticOperator3461);
               result=SelectColumn.OperatorType.ADDITION;
               }
               break;
            case 2 :
               {
               match(input,MINUS,FOLLOW_MINUS_in_arithmeticOperator3474);
               result=SelectColumn.OperatorType.SUBTRACTION;
               }
               break;
            case 3 :
               {
               match(input,ASTERISK,FOLLOW_ASTERISK_in_arithmeticOperator3486);
               result=SelectColumn.OperatorType.MULTIPLICATION;
               }
               break;
            case 4 :
               {
               match(input,DIV,FOLLOW_DIV_in_arithmeticOperator3495);
               result=SelectColumn.OperatorType.DIVISION;
               }
               break;
            case 5 :
               {
               match(input,MOD,FOLLOW_MOD_in_arithmeticOperator3509);
               result=SelectColumn.OperatorType.MODULO;
               }
               break;
            case 6 :
               {
               match(input,EXP,FOLLOW_EXP_in_arithmeticOperator3523);
               result=SelectColumn.OperatorType.EXPONENTIATION;
               }
               break;
            case 7 :
               {
               match(input,BITAND,FOLLOW_BITAND_in_arithmeticOperator3537);
               result=SelectColumn.OperatorType.BITAND;
               }
               break;
            case 8 :
               {
               match(input,BITOR,FOLLOW_BITOR_in_arithmeticOperator3548);
               result=SelectColumn.OperatorType.BITOR;
               }
               break;
         }
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return result;
   }

   /**
    * A return scope that carries only the start and stop tokens, so that unaryExpr can read the
    * sign's text.
    */
   public static class unaryOperator_return extends ParserRuleReturnScope {
   }

   /**
    * Matches + or - as a set. The consumed token becomes both start and stop, because LT(-1) after
    * the consume is the sign itself.
    */
   public final OQLGrammarParser.unaryOperator_return unaryOperator() throws RecognitionException {
      OQLGrammarParser.unaryOperator_return retval = new OQLGrammarParser.unaryOperator_return();
      retval.start = input.LT(1);

      try {
         if ( input.LA(1)==MINUS||input.LA(1)==PLUS ) {
            input.consume();
            state.errorRecovery=false;
         }
         else {
            MismatchedSetException mse = new MismatchedSetException(null,input);
            throw mse;
         }

         retval.stop = input.LT(-1);
      }
      catch (RecognitionException e) {
         reportError(e);
         recover(input, e);
      }
      return retval;
   }

   static {
      // Names follow token type order starting at 0, and the strings must stay aligned with the
      // constants above.
      tokenNames = new String[]{"<invalid>", "<EOR>", "<DOWN>", "<UP>", "ALL", "AND", "AS", "ASC", "ASTERISK", "AT_SIGN", "AVG", "BITAND", "BITOR", "BOOLEAN", "BY", "CASE", "CAST", "COALESCE", "COMMA", "COUNT", "DATEDIFF", "DATEPART", "DATETIME", "DAY", "DAYOFYEAR", "DECIMAL", "DESC", "DISTINCT", "DIV", "DOT", "ELSE", "END", "EQUAL", "EXISTS", "EXP", "FALSE", "FLOAT", "FROM", "FULL", "GREATER", "GREATER_OR_EQUAL", "GROUP", "HAVING", "HOUR", "IDENTIFIER", "IN", "INNER", "INTEGER", "IS", "JOIN", "LEFT", "LENGTH", "LESS", "LESS_OR_EQUAL", "LIKE", "LIMIT", "LONG", "LPAREN", "MAX", "MILLISECOND", "MIN", "MINUS", "MINUTE", "MOD", "MONTH", "NATURAL", "NEXTVALUE", "NOT", "NOT_EQUAL", "NULL", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PLUS", "QUARTER", "QUOTE", "RANGEBEGIN", "RANGEEND", "REAL", "RIGHT", "ROUND", "RPAREN", "SECOND", "SELECT", "SEMICOLON", "SLASH", "STRING", "STRING_LITERAL", "SUM", "THEN", "TRUE", "UNION", "VARIABLE", "WEEK", "WEEKDAY", "WHEN", "WHERE", "WHITESPACE", "WILDCARD", "YEAR"};
      // Each BitSet is built from 64-bit words in which bit n marks token type n as a valid
      // follower. The values depend on the token numbering, so renumbering any token makes them
      // wrong.
      FOLLOW_unionQuery_in_oqlQuery54 = new BitSet(new long[]{0L,4194304L});
      FOLLOW_SEMICOLON_in_oqlQuery56 = new BitSet(new long[]{0L});
      FOLLOW_EOF_in_oqlQuery59 = new BitSet(new long[]{2L});
      FOLLOW_selectQuery_in_unionQuery87 = new BitSet(new long[]{36028797018963970L,536871488L});
      FOLLOW_UNION_in_unionQuery103 = new BitSet(new long[]{137438953488L,2097152L});
      FOLLOW_ALL_in_unionQuery127 = new BitSet(new long[]{137438953472L,2097152L});
      FOLLOW_selectQuery_in_unionQuery142 = new BitSet(new long[]{36028797018963970L,536871488L});
      FOLLOW_orderByClause_in_unionQuery165 = new BitSet(new long[]{36028797018963970L,64L});
      FOLLOW_limitClause_in_unionQuery178 = new BitSet(new long[]{2L,64L});
      FOLLOW_offsetClause_in_unionQuery191 = new BitSet(new long[]{2L});
      FOLLOW_selectClause_in_selectQuery213 = new BitSet(new long[]{137438953472L});
      FOLLOW_tableExpression_in_selectQuery222 = new BitSet(new long[]{2L});
      FOLLOW_tableExpression_in_selectQuery229 = new BitSet(new long[]{0L,2097152L});
      FOLLOW_selectClause_in_selectQuery236 = new BitSet(new long[]{2L});
      FOLLOW_fromClause_in_tableExpression254 = new BitSet(new long[]{2199023255554L,17179869184L});
      FOLLOW_whereClause_in_tableExpression265 = new BitSet(new long[]{2199023255554L});
      FOLLOW_groupByClause_in_tableExpression278 = new BitSet(new long[]{2L});
      FOLLOW_SELECT_in_selectClause305 = new BitSet(new long[]{3893379504545695488L,1443227686L});
      FOLLOW_DISTINCT_in_selectClause309 = new BitSet(new long[]{3893379504411477760L,1443227686L});
      FOLLOW_ASTERISK_in_selectClause328 = new BitSet(new long[]{2L});
      FOLLOW_selectColumn_in_selectClause342 = new BitSet(new long[]{262146L});
      FOLLOW_COMMA_in_selectClause354 = new BitSet(new long[]{3893379504411477504L,1443227686L});
      FOLLOW_selectColumn_in_selectClause360 = new BitSet(new long[]{262146L});
      FOLLOW_arithmeticExpr_in_selectColumn388 = new BitSet(new long[]{17592186044482L});
      FOLLOW_AS_in_selectColumn398 = new BitSet(new long[]{17592186044416L});
      FOLLOW_IDENTIFIER_in_selectColumn405 = new BitSet(new long[]{536870914L});
      FOLLOW_DOT_in_selectColumn411 = new BitSet(new long[]{17592186044416L});
      FOLLOW_IDENTIFIER_in_selectColumn417 = new BitSet(new long[]{2L});
      FOLLOW_FROM_in_fromClause446 = new BitSet(new long[]{144132780261900800L,8192L});
      FOLLOW_fromElement_in_fromClause448 = new BitSet(new long[]{1759493482610690L,131072L});
      FOLLOW_join_in_fromClause458 = new BitSet(new long[]{1759493482610690L,131072L});
      FOLLOW_table_in_fromElement487 = new BitSet(new long[]{17592186044482L});
      FOLLOW_AS_in_fromElement499 = new BitSet(new long[]{17592186044416L});
      FOLLOW_IDENTIFIER_in_fromElement506 = new BitSet(new long[]{536870914L});
      FOLLOW_DOT_in_fromElement512 = new BitSet(new long[]{17592186044416L});
      FOLLOW_IDENTIFIER_in_fromElement518 = new BitSet(new long[]{2L});
      FOLLOW_subQuery_in_fromElement534 = new BitSet(new long[]{17592186044482L});
      FOLLOW_AS_in_fromElement546 = new BitSet(new long[]{17592186044416L});
      FOLLOW_IDENTIFIER_in_fromElement553 = new BitSet(new long[]{536870914L});
      FOLLOW_DOT_in_fromElement559 = new BitSet(new long[]{17592186044416L});
      FOLLOW_IDENTIFIER_in_fromElement565 = new BitSet(new long[]{2L});
      FOLLOW_pathIdentifier_in_table596 = new BitSet(new long[]{2L});
      FOLLOW_LPAREN_in_subQuery615 = new BitSet(new long[]{137438953472L,2097152L});
      FOLLOW_unionQuery_in_subQuery617 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_subQuery619 = new BitSet(new long[]{2L});
      FOLLOW_COMMA_in_join635 = new BitSet(new long[]{144132780261900800L,8192L});
      FOLLOW_fromElement_in_join641 = new BitSet(new long[]{2L});
      FOLLOW_joinType_in_join649 = new BitSet(new long[]{144132780261900800L,8192L});
      FOLLOW_fromElement_in_join655 = new BitSet(new long[]{2L,128L});
      FOLLOW_ON_in_join671 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_join673 = new BitSet(new long[]{2L});
      FOLLOW_INNER_in_joinType705 = new BitSet(new long[]{562949953421312L});
      FOLLOW_JOIN_in_joinType708 = new BitSet(new long[]{2L});
      FOLLOW_LEFT_in_joinType722 = new BitSet(new long[]{562949953421312L,1024L});
      FOLLOW_OUTER_in_joinType724 = new BitSet(new long[]{562949953421312L});
      FOLLOW_JOIN_in_joinType727 = new BitSet(new long[]{2L});
      FOLLOW_RIGHT_in_joinType736 = new BitSet(new long[]{562949953421312L,1024L});
      FOLLOW_OUTER_in_joinType738 = new BitSet(new long[]{562949953421312L});
      FOLLOW_JOIN_in_joinType741 = new BitSet(new long[]{2L});
      FOLLOW_FULL_in_joinType749 = new BitSet(new long[]{562949953421312L,1024L});
      FOLLOW_OUTER_in_joinType751 = new BitSet(new long[]{562949953421312L});
      FOLLOW_JOIN_in_joinType754 = new BitSet(new long[]{2L});
      FOLLOW_WHERE_in_whereClause778 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_whereClause780 = new BitSet(new long[]{2L});
      FOLLOW_GROUP_in_groupByClause805 = new BitSet(new long[]{16384L});
      FOLLOW_BY_in_groupByClause807 = new BitSet(new long[]{3893379504411477504L,1443227686L});
      FOLLOW_arithmeticExpr_in_groupByClause813 = new BitSet(new long[]{4398046773250L});
      FOLLOW_COMMA_in_groupByClause823 = new BitSet(new long[]{3893379504411477504L,1443227686L});
      FOLLOW_arithmeticExpr_in_groupByClause829 = new BitSet(new long[]{4398046773250L});
      FOLLOW_havingClause_in_groupByClause842 = new BitSet(new long[]{2L});
      FOLLOW_HAVING_in_havingClause864 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_havingClause866 = new BitSet(new long[]{2L});
      FOLLOW_ORDER_in_orderByClause889 = new BitSet(new long[]{16384L});
      FOLLOW_BY_in_orderByClause891 = new BitSet(new long[]{17592186044928L,8192L});
      FOLLOW_orderByElement_in_orderByClause897 = new BitSet(new long[]{262146L});
      FOLLOW_COMMA_in_orderByClause907 = new BitSet(new long[]{17592186044928L,8192L});
      FOLLOW_orderByElement_in_orderByClause913 = new BitSet(new long[]{262146L});
      FOLLOW_columnExpr_in_orderByElement935 = new BitSet(new long[]{67108994L});
      FOLLOW_orderByType_in_orderByElement945 = new BitSet(new long[]{2L});
      FOLLOW_ASC_in_orderByType967 = new BitSet(new long[]{2L});
      FOLLOW_DESC_in_orderByType977 = new BitSet(new long[]{2L});
      FOLLOW_LIMIT_in_limitClause1000 = new BitSet(new long[]{0L,2L});
      FOLLOW_NATURAL_in_limitClause1002 = new BitSet(new long[]{2L});
      FOLLOW_OFFSET_in_offsetClause1021 = new BitSet(new long[]{0L,2L});
      FOLLOW_NATURAL_in_offsetClause1023 = new BitSet(new long[]{2L});
      FOLLOW_andOrExpr_in_expr1051 = new BitSet(new long[]{2L});
      FOLLOW_notExpr_in_andOrExpr1079 = new BitSet(new long[]{34L,256L});
      FOLLOW_andOrOperator_in_andOrExpr1099 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_notExpr_in_andOrExpr1111 = new BitSet(new long[]{34L,256L});
      FOLLOW_NOT_in_notExpr1149 = new BitSet(new long[]{3893379513001412096L,1443227686L});
      FOLLOW_predicateExpr_in_notExpr1164 = new BitSet(new long[]{2L});
      FOLLOW_comparisonExpr_in_predicateExpr1191 = new BitSet(new long[]{18331057858281474L,8L});
      FOLLOW_likeClause_in_predicateExpr1211 = new BitSet(new long[]{2L});
      FOLLOW_inClause_in_predicateExpr1227 = new BitSet(new long[]{2L});
      FOLLOW_isNullClause_in_predicateExpr1243 = new BitSet(new long[]{2L});
      FOLLOW_existsExpr_in_predicateExpr1264 = new BitSet(new long[]{2L});
      FOLLOW_NOT_in_likeClause1292 = new BitSet(new long[]{18014398509481984L});
      FOLLOW_LIKE_in_likeClause1303 = new BitSet(new long[]{34359738368L,1375797282L});
      FOLLOW_likePattern_in_likeClause1305 = new BitSet(new long[]{2L});
      FOLLOW_literalOrVariableExpr_in_likePattern1328 = new BitSet(new long[]{2L,2048L});
      FOLLOW_PLUS_in_likePattern1338 = new BitSet(new long[]{34359738368L,1375797282L});
      FOLLOW_literalOrVariableExpr_in_likePattern1344 = new BitSet(new long[]{2L,2048L});
      FOLLOW_NOT_in_inClause1385 = new BitSet(new long[]{35184372088832L});
      FOLLOW_IN_in_inClause1396 = new BitSet(new long[]{144115188075855872L,1073741824L});
      FOLLOW_subQuery_in_inClause1410 = new BitSet(new long[]{2L});
      FOLLOW_LPAREN_in_inClause1420 = new BitSet(new long[]{34359738368L,1375797282L});
      FOLLOW_literalOrVariableExpr_in_inClause1426 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_COMMA_in_inClause1446 = new BitSet(new long[]{34359738368L,1375797282L});
      FOLLOW_literalOrVariableExpr_in_inClause1452 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_RPAREN_in_inClause1465 = new BitSet(new long[]{2L});
      FOLLOW_variableExpr_in_inClause1473 = new BitSet(new long[]{2L});
      FOLLOW_IS_in_isNullClause1505 = new BitSet(new long[]{0L,40L});
      FOLLOW_NOT_in_isNullClause1513 = new BitSet(new long[]{0L,32L});
      FOLLOW_NULL_in_isNullClause1524 = new BitSet(new long[]{2L});
      FOLLOW_EXISTS_in_existsExpr1541 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_subQuery_in_existsExpr1543 = new BitSet(new long[]{2L});
      FOLLOW_arithmeticExpr_in_comparisonExpr1574 = new BitSet(new long[]{13512452444520450L,16L});
      FOLLOW_comparisonOperator_in_comparisonExpr1594 = new BitSet(new long[]{3893379504411477504L,1443227686L});
      FOLLOW_arithmeticExpr_in_comparisonExpr1606 = new BitSet(new long[]{2L});
      FOLLOW_unaryExpr_in_arithmeticExpr1652 = new BitSet(new long[]{-6917529010192770814L,2048L});
      FOLLOW_arithmeticOperator_in_arithmeticExpr1664 = new BitSet(new long[]{3893379504411477504L,1443227686L});
      FOLLOW_unaryExpr_in_arithmeticExpr1670 = new BitSet(new long[]{-6917529010192770814L,2048L});
      FOLLOW_unaryOperator_in_unaryExpr1713 = new BitSet(new long[]{1587536495197783552L,1443225638L});
      FOLLOW_primaryExpr_in_unaryExpr1728 = new BitSet(new long[]{2L});
      FOLLOW_literalOrVariableExpr_in_primaryExpr1751 = new BitSet(new long[]{2L});
      FOLLOW_columnExpr_in_primaryExpr1759 = new BitSet(new long[]{2L});
      FOLLOW_aggregateColumn_in_primaryExpr1778 = new BitSet(new long[]{2L});
      FOLLOW_functionCall_in_primaryExpr1792 = new BitSet(new long[]{2L});
      FOLLOW_subQuery_in_primaryExpr1809 = new BitSet(new long[]{2L});
      FOLLOW_caseExpr_in_primaryExpr1830 = new BitSet(new long[]{2L});
      FOLLOW_LPAREN_in_primaryExpr1851 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_primaryExpr1853 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_primaryExpr1855 = new BitSet(new long[]{2L});
      FOLLOW_literalExpr_in_literalOrVariableExpr1878 = new BitSet(new long[]{2L});
      FOLLOW_booleanExpr_in_literalOrVariableExpr1888 = new BitSet(new long[]{2L});
      FOLLOW_variableExpr_in_literalOrVariableExpr1901 = new BitSet(new long[]{2L});
      FOLLOW_NATURAL_in_literalExpr1921 = new BitSet(new long[]{2L});
      FOLLOW_REAL_in_literalExpr1937 = new BitSet(new long[]{2L});
      FOLLOW_NULL_in_literalExpr1956 = new BitSet(new long[]{2L});
      FOLLOW_STRING_LITERAL_in_literalExpr1975 = new BitSet(new long[]{2L});
      FOLLOW_VARIABLE_in_variableExpr1995 = new BitSet(new long[]{2L});
      FOLLOW_TRUE_in_booleanExpr2016 = new BitSet(new long[]{2L});
      FOLLOW_FALSE_in_booleanExpr2024 = new BitSet(new long[]{2L});
      FOLLOW_pathIdentifier_in_columnExpr2043 = new BitSet(new long[]{2L});
      FOLLOW_COUNT_in_aggregateColumn2062 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_aggregateColumn2064 = new BitSet(new long[]{256L});
      FOLLOW_ASTERISK_in_aggregateColumn2066 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_aggregateColumn2068 = new BitSet(new long[]{2L});
      FOLLOW_aggregateFunction_in_aggregateColumn2080 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_aggregateColumn2082 = new BitSet(new long[]{3893379504545695232L,1443227686L});
      FOLLOW_DISTINCT_in_aggregateColumn2089 = new BitSet(new long[]{3893379504411477504L,1443227686L});
      FOLLOW_arithmeticExpr_in_aggregateColumn2093 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_aggregateColumn2095 = new BitSet(new long[]{2L});
      FOLLOW_SUM_in_aggregateFunction2118 = new BitSet(new long[]{2L});
      FOLLOW_COUNT_in_aggregateFunction2129 = new BitSet(new long[]{2L});
      FOLLOW_AVG_in_aggregateFunction2138 = new BitSet(new long[]{2L});
      FOLLOW_MIN_in_aggregateFunction2149 = new BitSet(new long[]{2L});
      FOLLOW_MAX_in_aggregateFunction2160 = new BitSet(new long[]{2L});
      FOLLOW_castExpr_in_functionCall2184 = new BitSet(new long[]{2L});
      FOLLOW_coalesceExpr_in_functionCall2197 = new BitSet(new long[]{2L});
      FOLLOW_datePartExpr_in_functionCall2206 = new BitSet(new long[]{2L});
      FOLLOW_dateDiffExpr_in_functionCall2215 = new BitSet(new long[]{2L});
      FOLLOW_roundExpr_in_functionCall2224 = new BitSet(new long[]{2L});
      FOLLOW_rangeExpr_in_functionCall2236 = new BitSet(new long[]{2L});
      FOLLOW_lengthExpr_in_functionCall2248 = new BitSet(new long[]{2L});
      FOLLOW_nextvalueExpr_in_functionCall2259 = new BitSet(new long[]{2L});
      FOLLOW_IDENTIFIER_in_functionCall2271 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_functionCall2273 = new BitSet(new long[]{3893379513001412096L,1443751982L});
      FOLLOW_expr_in_functionCall2293 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_COMMA_in_functionCall2321 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_functionCall2337 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_RPAREN_in_functionCall2371 = new BitSet(new long[]{2L});
      FOLLOW_CAST_in_castExpr2388 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_castExpr2390 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_castExpr2392 = new BitSet(new long[]{64L});
      FOLLOW_AS_in_castExpr2394 = new BitSet(new long[]{72198400283516928L,16777216L});
      FOLLOW_dataType_in_castExpr2396 = new BitSet(new long[]{144115188075855872L,524288L});
      FOLLOW_LPAREN_in_castExpr2399 = new BitSet(new long[]{0L,2L});
      FOLLOW_NATURAL_in_castExpr2405 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_COMMA_in_castExpr2408 = new BitSet(new long[]{0L,2L});
      FOLLOW_NATURAL_in_castExpr2414 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_castExpr2418 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_castExpr2422 = new BitSet(new long[]{2L});
      FOLLOW_BOOLEAN_in_dataType2445 = new BitSet(new long[]{2L});
      FOLLOW_DATETIME_in_dataType2455 = new BitSet(new long[]{2L});
      FOLLOW_DECIMAL_in_dataType2464 = new BitSet(new long[]{2L});
      FOLLOW_FLOAT_in_dataType2474 = new BitSet(new long[]{2L});
      FOLLOW_INTEGER_in_dataType2486 = new BitSet(new long[]{2L});
      FOLLOW_LONG_in_dataType2496 = new BitSet(new long[]{2L});
      FOLLOW_STRING_in_dataType2509 = new BitSet(new long[]{2L});
      FOLLOW_COALESCE_in_coalesceExpr2531 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_coalesceExpr2539 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_coalesceExpr2549 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_COMMA_in_coalesceExpr2565 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_coalesceExpr2577 = new BitSet(new long[]{262144L,524288L});
      FOLLOW_RPAREN_in_coalesceExpr2592 = new BitSet(new long[]{2L});
      FOLLOW_DATEPART_in_datePartExpr2609 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_datePartExpr2611 = new BitSet(new long[]{5188155566848999424L,143882457089L});
      FOLLOW_datePartType_in_datePartExpr2613 = new BitSet(new long[]{262144L});
      FOLLOW_COMMA_in_datePartExpr2615 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_datePartExpr2617 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_datePartExpr2619 = new BitSet(new long[]{2L});
      FOLLOW_DATEDIFF_in_dateDiffExpr2642 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_dateDiffExpr2644 = new BitSet(new long[]{5188155566848999424L,143882457089L});
      FOLLOW_datePartType_in_dateDiffExpr2646 = new BitSet(new long[]{262144L});
      FOLLOW_COMMA_in_dateDiffExpr2648 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_dateDiffExpr2654 = new BitSet(new long[]{262144L});
      FOLLOW_COMMA_in_dateDiffExpr2656 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_dateDiffExpr2662 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_dateDiffExpr2664 = new BitSet(new long[]{2L});
      FOLLOW_YEAR_in_datePartType2687 = new BitSet(new long[]{2L});
      FOLLOW_QUARTER_in_datePartType2702 = new BitSet(new long[]{2L});
      FOLLOW_MONTH_in_datePartType2714 = new BitSet(new long[]{2L});
      FOLLOW_DAYOFYEAR_in_datePartType2728 = new BitSet(new long[]{2L});
      FOLLOW_DAY_in_datePartType2738 = new BitSet(new long[]{2L});
      FOLLOW_WEEK_in_datePartType2754 = new BitSet(new long[]{2L});
      FOLLOW_WEEKDAY_in_datePartType2769 = new BitSet(new long[]{2L});
      FOLLOW_HOUR_in_datePartType2781 = new BitSet(new long[]{2L});
      FOLLOW_MINUTE_in_datePartType2796 = new BitSet(new long[]{2L});
      FOLLOW_SECOND_in_datePartType2809 = new BitSet(new long[]{2L});
      FOLLOW_MILLISECOND_in_datePartType2822 = new BitSet(new long[]{2L});
      FOLLOW_ROUND_in_roundExpr2841 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_roundExpr2843 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_roundExpr2845 = new BitSet(new long[]{262144L});
      FOLLOW_COMMA_in_roundExpr2847 = new BitSet(new long[]{0L,2L});
      FOLLOW_NATURAL_in_roundExpr2849 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_roundExpr2851 = new BitSet(new long[]{2L});
      FOLLOW_rangeExprType_in_rangeExpr2874 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_rangeExpr2876 = new BitSet(new long[]{0L,1073741824L});
      FOLLOW_variableExpr_in_rangeExpr2878 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_rangeExpr2880 = new BitSet(new long[]{2L});
      FOLLOW_RANGEBEGIN_in_rangeExprType2903 = new BitSet(new long[]{2L});
      FOLLOW_RANGEEND_in_rangeExprType2912 = new BitSet(new long[]{2L});
      FOLLOW_LENGTH_in_lengthExpr2934 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_lengthExpr2936 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_lengthExpr2938 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_lengthExpr2940 = new BitSet(new long[]{2L});
      FOLLOW_NEXTVALUE_in_nextvalueExpr2963 = new BitSet(new long[]{144115188075855872L});
      FOLLOW_LPAREN_in_nextvalueExpr2965 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_nextvalueExpr2967 = new BitSet(new long[]{0L,524288L});
      FOLLOW_RPAREN_in_nextvalueExpr2969 = new BitSet(new long[]{2L});
      FOLLOW_CASE_in_caseExpr2992 = new BitSet(new long[]{3893379513001412096L,10033162286L});
      FOLLOW_expr_in_caseExpr3000 = new BitSet(new long[]{0L,8589934592L});
      FOLLOW_WHEN_in_caseExpr3013 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_caseExpr3019 = new BitSet(new long[]{0L,134217728L});
      FOLLOW_THEN_in_caseExpr3021 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_caseExpr3027 = new BitSet(new long[]{3221225472L,8589934592L});
      FOLLOW_ELSE_in_caseExpr3040 = new BitSet(new long[]{3893379513001412096L,1443227694L});
      FOLLOW_expr_in_caseExpr3046 = new BitSet(new long[]{2147483648L});
      FOLLOW_END_in_caseExpr3057 = new BitSet(new long[]{2L});
      FOLLOW_pathIdentifierPart_in_pathIdentifier3087 = new BitSet(new long[]{536870914L,8388608L});
      FOLLOW_pathIdentifierContinuation_in_pathIdentifier3090 = new BitSet(new long[]{2L});
      FOLLOW_pathSeparator_in_pathIdentifierContinuation3107 = new BitSet(new long[]{17592186045184L,8192L});
      FOLLOW_pathIdentifierPart_in_pathIdentifierContinuation3122 = new BitSet(new long[]{536870914L,8388608L});
      FOLLOW_pathIdentifierContinuation_in_pathIdentifierContinuation3125 = new BitSet(new long[]{2L});
      FOLLOW_ASTERISK_in_pathIdentifierContinuation3135 = new BitSet(new long[]{2L});
      FOLLOW_QUOTE_in_pathIdentifierPart3160 = new BitSet(new long[]{17592186044928L});
      FOLLOW_atSign_in_pathIdentifierPart3162 = new BitSet(new long[]{17592186044416L});
      FOLLOW_identifier_in_pathIdentifierPart3166 = new BitSet(new long[]{536870912L,8396800L});
      FOLLOW_quotedPathContinuation_in_pathIdentifierPart3169 = new BitSet(new long[]{0L,8192L});
      FOLLOW_QUOTE_in_pathIdentifierPart3173 = new BitSet(new long[]{2L});
      FOLLOW_atSign_in_pathIdentifierPart3183 = new BitSet(new long[]{0L,8192L});
      FOLLOW_QUOTE_in_pathIdentifierPart3186 = new BitSet(new long[]{17592186044416L});
      FOLLOW_identifier_in_pathIdentifierPart3188 = new BitSet(new long[]{0L,8192L});
      FOLLOW_QUOTE_in_pathIdentifierPart3191 = new BitSet(new long[]{2L});
      FOLLOW_atSign_in_pathIdentifierPart3201 = new BitSet(new long[]{17592186044416L});
      FOLLOW_identifier_in_pathIdentifierPart3205 = new BitSet(new long[]{2L});
      FOLLOW_pathSeparator_in_quotedPathContinuation3223 = new BitSet(new long[]{17592186044928L});
      FOLLOW_atSign_in_quotedPathContinuation3230 = new BitSet(new long[]{17592186044416L});
      FOLLOW_identifier_in_quotedPathContinuation3234 = new BitSet(new long[]{536870914L,8388608L});
      FOLLOW_quotedPathContinuation_in_quotedPathContinuation3241 = new BitSet(new long[]{2L});
      FOLLOW_set_in_pathSeparator3262 = new BitSet(new long[]{2L});
      FOLLOW_AT_SIGN_in_atSign3287 = new BitSet(new long[]{2L});
      FOLLOW_IDENTIFIER_in_identifier3304 = new BitSet(new long[]{2L});
      FOLLOW_AND_in_andOrOperator3326 = new BitSet(new long[]{2L});
      FOLLOW_OR_in_andOrOperator3334 = new BitSet(new long[]{2L});
      FOLLOW_EQUAL_in_comparisonOperator3354 = new BitSet(new long[]{2L});
      FOLLOW_NOT_EQUAL_in_comparisonOperator3374 = new BitSet(new long[]{2L});
      FOLLOW_LESS_in_comparisonOperator3390 = new BitSet(new long[]{2L});
      FOLLOW_GREATER_in_comparisonOperator3411 = new BitSet(new long[]{2L});
      FOLLOW_LESS_OR_EQUAL_in_comparisonOperator3429 = new BitSet(new long[]{2L});
      FOLLOW_GREATER_OR_EQUAL_in_comparisonOperator3441 = new BitSet(new long[]{2L});
      FOLLOW_PLUS_in_arithmeticOperator3461 = new BitSet(new long[]{2L});
      FOLLOW_MINUS_in_arithmeticOperator3474 = new BitSet(new long[]{2L});
      FOLLOW_ASTERISK_in_arithmeticOperator3486 = new BitSet(new long[]{2L});
      FOLLOW_DIV_in_arithmeticOperator3495 = new BitSet(new long[]{2L});
      FOLLOW_MOD_in_arithmeticOperator3509 = new BitSet(new long[]{2L});
      FOLLOW_EXP_in_arithmeticOperator3523 = new BitSet(new long[]{2L});
      FOLLOW_BITAND_in_arithmeticOperator3537 = new BitSet(new long[]{2L});
      FOLLOW_BITOR_in_arithmeticOperator3548 = new BitSet(new long[]{2L});
   }
}
