// Stand-in for the maker's data-store library com.esri.arcgis.bds.sql.elastic: translates a SQL-92 where
// clause into an Elasticsearch 2.x query.
package com.esri.arcgis.bds.sql.elastic

import org.elasticsearch.index.query.{QueryBuilder, QueryBuilders}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * Supported: comparisons (= <> != < <= > >=) between a field and a value (either side), AND, OR, NOT,
 * parentheses, [NOT] IN (...), [NOT] LIKE with % and _, IS [NOT] NULL, [NOT] BETWEEN a AND b, quoted strings
 * ('it''s'), numbers, field names plain or in double quotes. Keywords ignore case. A comparison of two
 * constants is evaluated (true matches everything, false nothing). Anything else throws an
 * IllegalArgumentException. Null or blank input gives null (no condition).
 *
 * @param context unused (callers pass null)
 */
class ElasticsearchExpressionParser(context: AnyRef) {

  import ElasticsearchExpressionParser._

  def parse(where: String): QueryBuilder = {
    if (where == null || where.trim.isEmpty) {
      null
    } else {
      new Parser(where, tokenize(where)).parseAll()
    }
  }
}

object ElasticsearchExpressionParser {

  private sealed trait Token {
    def pos: Int
  }

  private case class Ident(name: String, pos: Int) extends Token
  private case class Keyword(word: String, pos: Int) extends Token
  private case class Str(value: String, pos: Int) extends Token
  private case class Num(value: AnyRef, pos: Int) extends Token
  private case class Sym(symbol: String, pos: Int) extends Token
  private case class End(pos: Int) extends Token

  private val KEYWORDS = Set("AND", "OR", "NOT", "IN", "LIKE", "IS", "NULL", "BETWEEN")
  private val COMPARISONS = Set("=", "<>", "!=", "<", "<=", ">", ">=")

  private def fail(where: String, pos: Int, message: String): Nothing =
    throw new IllegalArgumentException(s"Invalid where clause '$where': $message at position ${pos + 1}")

  private def isIdentStart(c: Char) = c.isLetter || c == '_'

  private def isIdentPart(c: Char) = c.isLetterOrDigit || c == '_' || c == '.'

  private def tokenize(where: String): Vector[Token] = {
    val tokens = ArrayBuffer.empty[Token]
    var i = 0
    val n = where.length
    def at(k: Int): Char = if (k < n) where.charAt(k) else '\u0000'
    while (i < n) {
      val c = where.charAt(i)
      val start = i
      if (c.isWhitespace) {
        i += 1
      } else if (c == '\'' || c == '"') {
        // quoted string, or quoted field name; a doubled quote stands for itself
        val text = new StringBuilder
        i += 1
        var closed = false
        while (!closed) {
          if (i >= n) fail(where, start, "unterminated quote")
          if (where.charAt(i) == c && at(i + 1) == c) {
            text.append(c)
            i += 2
          } else if (where.charAt(i) == c) {
            closed = true
            i += 1
          } else {
            text.append(where.charAt(i))
            i += 1
          }
        }
        tokens += (if (c == '\'') Str(text.toString, start) else Ident(text.toString, start))
      } else if (c.isDigit || ((c == '-' || c == '+' || c == '.') && (at(i + 1).isDigit || (at(i + 1) == '.' && at(i + 2).isDigit)))) {
        i += 1
        while (at(i).isDigit || at(i) == '.') i += 1
        if ((at(i) == 'e' || at(i) == 'E') && (at(i + 1).isDigit || ((at(i + 1) == '-' || at(i + 1) == '+') && at(i + 2).isDigit))) {
          i += 2
          while (at(i).isDigit) i += 1
        }
        if (isIdentPart(at(i))) fail(where, start, "invalid number")
        val text = where.substring(start, i).stripPrefix("+")
        val value: AnyRef =
          if (text.exists(ch => ch == '.' || ch == 'e' || ch == 'E')) {
            scala.util.Try(java.lang.Double.valueOf(text)).getOrElse(fail(where, start, s"invalid number '$text'"))
          } else {
            scala.util.Try(java.lang.Long.valueOf(text)).getOrElse(fail(where, start, s"invalid number '$text'"))
          }
        tokens += Num(value, start)
      } else if (isIdentStart(c)) {
        while (isIdentPart(at(i))) i += 1
        val word = where.substring(start, i)
        tokens += (if (KEYWORDS.contains(word.toUpperCase)) Keyword(word.toUpperCase, start) else Ident(word, start))
      } else {
        val two = where.substring(i, math.min(i + 2, n))
        if (two == "<>" || two == "!=" || two == "<=" || two == ">=") {
          tokens += Sym(two, start)
          i += 2
        } else if ("=<>(),".indexOf(c) >= 0) {
          tokens += Sym(c.toString, start)
          i += 1
        } else {
          fail(where, start, s"unexpected character '$c'")
        }
      }
    }
    tokens += End(n)
    tokens.toVector
  }

  /** Recursive descent: or := and (OR and)*; and := not (AND not)*; not := NOT not | ( or ) | predicate. */
  private class Parser(where: String, tokens: Vector[Token]) {
    private var index = 0

    private def peek: Token = tokens(index)

    private def next(): Token = {
      val token = tokens(index)
      if (index < tokens.length - 1) index += 1
      token
    }

    private def isKeyword(word: String) = peek match {
      case Keyword(w, _) => w == word
      case _ => false
    }

    private def isSym(symbol: String) = peek match {
      case Sym(s, _) => s == symbol
      case _ => false
    }

    private def describe(token: Token): String = token match {
      case Ident(name, _) => s"'$name'"
      case Keyword(word, _) => word
      case Str(value, _) => s"'$value'"
      case Num(value, _) => value.toString
      case Sym(symbol, _) => s"'$symbol'"
      case End(_) => "end of input"
    }

    private def unexpected(expected: String): Nothing =
      fail(where, peek.pos, s"expected $expected but found ${describe(peek)}")

    private def expectKeyword(word: String): Unit = if (isKeyword(word)) next() else unexpected(word)

    private def expectSym(symbol: String): Unit = if (isSym(symbol)) next() else unexpected(s"'$symbol'")

    def parseAll(): QueryBuilder = {
      val query = parseOr()
      if (!peek.isInstanceOf[End]) unexpected("AND, OR or end of input")
      query
    }

    private def parseOr(): QueryBuilder = {
      val operands = ArrayBuffer(parseAnd())
      while (isKeyword("OR")) {
        next()
        operands += parseAnd()
      }
      if (operands.length == 1) operands.head
      else {
        val bool = QueryBuilders.boolQuery().minimumNumberShouldMatch(1)
        operands.foreach(bool.should)
        bool
      }
    }

    private def parseAnd(): QueryBuilder = {
      val operands = ArrayBuffer(parseNot())
      while (isKeyword("AND")) {
        next()
        operands += parseNot()
      }
      if (operands.length == 1) operands.head
      else {
        val bool = QueryBuilders.boolQuery()
        operands.foreach(bool.must)
        bool
      }
    }

    private def parseNot(): QueryBuilder = {
      if (isKeyword("NOT")) {
        next()
        not(parseNot())
      } else if (isSym("(")) {
        next()
        val query = parseOr()
        expectSym(")")
        query
      } else {
        parsePredicate()
      }
    }

    private def parsePredicate(): QueryBuilder = {
      val left = parseOperand()
      peek match {
        case Sym(op, _) if COMPARISONS.contains(op) =>
          next()
          val right = parseOperand()
          (left, right) match {
            case (Ident(_, _), Ident(_, pos)) => fail(where, pos, "comparing two fields is not supported")
            case (Ident(field, _), value) => compare(field, op, literal(value))
            case (value, Ident(field, _)) => compare(field, flip(op), literal(value))
            case (a, b) => constant(op, literal(a), literal(b), a.pos)
          }
        case Keyword("IS", _) =>
          next()
          val negated = isKeyword("NOT")
          if (negated) next()
          expectKeyword("NULL")
          val exists = QueryBuilders.existsQuery(field(left))
          if (negated) exists else not(exists)
        case Keyword("NOT", _) =>
          next()
          if (!(isKeyword("IN") || isKeyword("LIKE") || isKeyword("BETWEEN"))) unexpected("IN, LIKE or BETWEEN")
          not(parseSetOrPattern(field(left)))
        case Keyword("IN" | "LIKE" | "BETWEEN", _) =>
          parseSetOrPattern(field(left))
        case _ =>
          unexpected("a comparison, IN, LIKE, BETWEEN or IS")
      }
    }

    /** IN (...), LIKE '...' or BETWEEN a AND b, after the field. */
    private def parseSetOrPattern(name: String): QueryBuilder = {
      next() match {
        case Keyword("IN", _) =>
          expectSym("(")
          val values = ArrayBuffer(literal(parseOperand()))
          while (isSym(",")) {
            next()
            values += literal(parseOperand())
          }
          expectSym(")")
          QueryBuilders.termsQuery(name, values.asJava)
        case Keyword("LIKE", _) =>
          peek match {
            case Str(pattern, _) => next(); QueryBuilders.wildcardQuery(name, likeToWildcard(pattern))
            case _ => unexpected("a quoted pattern")
          }
        case _ => // BETWEEN
          val low = literal(parseOperand())
          expectKeyword("AND")
          val high = literal(parseOperand())
          QueryBuilders.rangeQuery(name).gte(low).lte(high)
      }
    }

    private def parseOperand(): Token = peek match {
      case token @ (Ident(_, _) | Str(_, _) | Num(_, _)) => next(); token
      case _ => unexpected("a field name or a value")
    }

    private def field(token: Token): String = token match {
      case Ident(name, _) => name
      case other => fail(where, other.pos, s"expected a field name but found ${describe(other)}")
    }

    private def literal(token: Token): AnyRef = token match {
      case Str(value, _) => value
      case Num(value, _) => value
      case other => fail(where, other.pos, s"expected a value but found ${describe(other)}")
    }

    private def compare(name: String, op: String, value: AnyRef): QueryBuilder = op match {
      case "=" => QueryBuilders.termQuery(name, value)
      case "<>" | "!=" => not(QueryBuilders.termQuery(name, value))
      case "<" => QueryBuilders.rangeQuery(name).lt(value)
      case "<=" => QueryBuilders.rangeQuery(name).lte(value)
      case ">" => QueryBuilders.rangeQuery(name).gt(value)
      case ">=" => QueryBuilders.rangeQuery(name).gte(value)
    }

    /** A comparison of two constants (numbers with numbers, strings with strings), evaluated here. */
    private def constant(op: String, a: AnyRef, b: AnyRef, pos: Int): QueryBuilder = {
      val order = (a, b) match {
        case (x: String, y: String) => x.compareTo(y)
        case (x: Number, y: Number) => BigDecimal(x.toString).compare(BigDecimal(y.toString))
        case _ => fail(where, pos, "cannot compare a number with a string")
      }
      val result = op match {
        case "=" => order == 0
        case "<>" | "!=" => order != 0
        case "<" => order < 0
        case "<=" => order <= 0
        case ">" => order > 0
        case ">=" => order >= 0
      }
      if (result) QueryBuilders.matchAllQuery() else not(QueryBuilders.matchAllQuery())
    }

    private def flip(op: String): String = op match {
      case "<" => ">"
      case "<=" => ">="
      case ">" => "<"
      case ">=" => "<="
      case other => other
    }

    private def not(query: QueryBuilder): QueryBuilder = QueryBuilders.boolQuery().mustNot(query)

    /** SQL LIKE pattern to an ES wildcard: % to *, _ to ?, and a literal * ? or \ escaped. */
    private def likeToWildcard(pattern: String): String = pattern.flatMap {
      case '%' => "*"
      case '_' => "?"
      case c @ ('*' | '?' | '\\') => "\\" + c
      case c => c.toString
    }
  }
}
