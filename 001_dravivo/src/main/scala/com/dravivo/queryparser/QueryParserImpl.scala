/*
 * Turns query text into a SelectQuery. OQL runs through the ANTLR lexer and parser: the lexer
 * reads through UpperCaseLookaheadStream, its errors are gathered by an overridden reportError,
 * and the parser's errors are read from its exception list afterwards. Both lists are joined into
 * one ConnectionBusRuntimeException. XPath is handed to XPathToOqlConverter together with the
 * model and the queries log node.
 */
package com.dravivo.queryparser

import com.dravivo.connectionbus.{ConnectionBusRuntimeException, LogCategory}
import com.dravivo.connectionbus.configuration.DataStorageConfiguration
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.model.Model
import com.dravivo.logging.ILogManager
import com.dravivo.queryparser.oql.{OQLGrammarLexer, OQLGrammarParser}
import com.dravivo.queryparser.xpath.XPathToOqlConverter
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap
import org.antlr.runtime.{ANTLRStringStream, BaseRecognizer, CharStream, CommonTokenStream, RecognitionException}

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

class QueryParserImpl(dataStorageConfiguration: DataStorageConfiguration, model: Model, logManager: ILogManager)
  extends QueryParser {

  private val logger = logManager.getLogNode(LogCategory.CONNECTIONBUS_QUERIES)

  override def parseOQLQuery(oql: String): SelectQuery = {
    val lexerErrors = ListBuffer[String]()
    // The lexer's own error reporting is replaced, so its errors are gathered here and thrown with
    // the parser's errors instead of only being reported.
    val lexer = new OQLGrammarLexer(new UpperCaseLookaheadStream(oql)) {
      override def reportError(e: RecognitionException): Unit = lexerErrors += message(this, e)
    }
    val parser = new OQLGrammarParser(new CommonTokenStream(lexer))
    val query = parser.oqlQuery()
    // The parser may hand back null for its exception list, which counts as no errors.
    val parserErrors = Option(parser.getParseExceptions).map(_.asScala.map(message(parser, _))).getOrElse(Nil)
    val errors = lexerErrors.toList ++ parserErrors
    // A parse can end with no errors yet no query, and that case fails as well, with an empty
    // error list after the colon.
    if (errors.nonEmpty || query == null) {
      throw new ConnectionBusRuntimeException(
        "Unable to parse OQL query '" + oql + "': " + errors.mkString("; "))
    }
    query
  }

  override def parseXPathQuery(xpath: String, parameters: IParameterMap, fromNames: Set[String],
                               constraintQuery: Boolean, limitedXPath: Boolean): SelectQuery =
    // The XPath limit applies only when the caller asks for limited XPath and the storage
    // configuration also enables it. The limitedXPath flag itself is passed on unchanged.
    new XPathToOqlConverter(model, logger, xpath, fromNames.asJava, parameters, constraintQuery,
      limitedXPath, limitedXPath && dataStorageConfiguration.limitXPath).convert()

  private def message(recognizer: BaseRecognizer, e: RecognitionException): String =
    recognizer.getErrorHeader(e) + " " + recognizer.getErrorMessage(e, recognizer.getTokenNames)
}

/**
 * The lexer matches keywords in upper case only: lookahead is upper-cased, while token text is
 * taken from the input as written.
 */
private class UpperCaseLookaheadStream(input: String) extends ANTLRStringStream(input) {
  override def LA(i: Int): Int = {
    val c = super.LA(i)
    // EOF and 0 pass through unchanged, so the lexer still sees the end of input. Every other code
    // point is upper-cased, so 'a' is looked at as 'A'.
    if (c == CharStream.EOF || c == 0) c else Character.toUpperCase(c)
  }
}
