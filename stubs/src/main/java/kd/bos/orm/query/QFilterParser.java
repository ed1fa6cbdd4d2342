// Stand-in helper for the host platform's ORM filter: parses the filter text given to QFilter.of.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Grammar (keywords and operators are case-insensitive):
 * <pre>
 * expr      := andExpr (OR andExpr)*
 * andExpr   := unit (AND unit)*
 * unit      := '(' expr ')' | condition
 * condition := property op [value]
 * op        := = | == | &lt;&gt; | != | &gt; | &gt;= | &lt; | &lt;= | like | not like | in | not in
 *            | is null | is not null | ftlike | match
 * value     := 'text' | "text" | number | ? | true | false | null | name (an express value)
 *            | '(' [value (',' value)*] ')' after in / not in
 * </pre>
 * The property is a name (letters, digits, '_', '.', '$') or a number, as in "1 = 1".
 * AND binds tighter than OR.
 */
class QFilterParser {

    private enum Kind { WORD, NUMBER, STRING, PARAM, OP, LPAREN, RPAREN, COMMA, END }

    private static final class Token {
        private final Kind kind;
        private final String text;
        private final int pos;

        private Token(Kind kind, String text, int pos) {
            this.kind = kind;
            this.text = text;
            this.pos = pos;
        }

        private boolean isWord(String word) {
            return kind == Kind.WORD && text.equalsIgnoreCase(word);
        }
    }

    private final String expression;

    private final Object[] params;

    private final List<Token> tokens;

    private int index;

    private int paramIndex;

    QFilterParser(String expression, Object[] params) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("QFilter expression is empty");
        }
        this.expression = expression;
        this.params = params == null ? new Object[0] : params;
        this.tokens = tokenize(expression);
    }

    QFilter parse() {
        QFilter filter = parseOr();
        if (peek().kind != Kind.END) {
            throw error("unexpected '" + peek().text + "'", peek());
        }
        if (paramIndex < params.length) {
            throw new IllegalArgumentException("QFilter expression has " + paramIndex + " parameter(s) but "
                    + params.length + " were given: " + expression);
        }
        return filter;
    }

    private QFilter parseOr() {
        QFilter head = parseAnd();
        while (peek().isWord("or")) {
            next();
            head.or(parseAnd());
        }
        return head;
    }

    private QFilter parseAnd() {
        QFilter head = parseUnit();
        while (peek().isWord("and")) {
            next();
            head.and(parseUnit());
        }
        return head;
    }

    private QFilter parseUnit() {
        if (peek().kind == Kind.LPAREN) {
            next();
            QFilter inner = parseOr();
            expect(Kind.RPAREN, ")");
            return inner;
        }
        return parseCondition();
    }

    private QFilter parseCondition() {
        Token propToken = next();
        if (propToken.kind != Kind.WORD && propToken.kind != Kind.NUMBER) {
            throw error("a property name was expected", propToken);
        }
        String property = propToken.text;
        String cp = parseOperator();
        switch (cp) {
            case "is null":
            case "is not null":
                return new QFilter(property, cp, null);
            case "in":
            case "not in":
                return new QFilter(property, cp, parseInValues());
            default:
                Token valueToken = peek();
                if (valueToken.kind == Kind.WORD && !isLiteralWord(valueToken.text)) {
                    next();
                    return new QFilter(property, cp, valueToken.text, true);
                }
                return new QFilter(property, cp, parseValue());
        }
    }

    private String parseOperator() {
        Token token = next();
        if (token.kind == Kind.OP) {
            return "==".equals(token.text) ? "=" : token.text;
        }
        if (token.kind == Kind.WORD) {
            String word = token.text.toLowerCase();
            switch (word) {
                case "like":
                case "in":
                case "ftlike":
                case "match":
                    return word;
                case "not":
                    Token notWhat = next();
                    if (notWhat.isWord("like") || notWhat.isWord("in")) {
                        return "not " + notWhat.text.toLowerCase();
                    }
                    throw error("'like' or 'in' was expected after 'not'", notWhat);
                case "is":
                    if (peek().isWord("not")) {
                        next();
                        expectWord("null");
                        return "is not null";
                    }
                    expectWord("null");
                    return "is null";
                default:
                    break;
            }
        }
        throw error("a compare operator was expected", token);
    }

    private Object parseInValues() {
        if (peek().kind != Kind.LPAREN) {
            Object single = parseValue();
            if (single instanceof Collection || (single != null && single.getClass().isArray())) {
                return single;
            }
            List<Object> values = new ArrayList<>(1);
            values.add(single);
            return values;
        }
        next();
        List<Object> values = new ArrayList<>();
        if (peek().kind == Kind.RPAREN) {
            next();
            return values;
        }
        while (true) {
            values.add(parseValue());
            Token token = next();
            if (token.kind == Kind.RPAREN) {
                break;
            }
            if (token.kind != Kind.COMMA) {
                throw error("',' or ')' was expected", token);
            }
        }
        // "in (?)" with one collection or array parameter takes that parameter as the value list.
        if (values.size() == 1 && (values.get(0) instanceof Collection
                || (values.get(0) != null && values.get(0).getClass().isArray()))) {
            return values.get(0);
        }
        return values;
    }

    private Object parseValue() {
        Token token = next();
        switch (token.kind) {
            case STRING:
                return token.text;
            case NUMBER:
                return toNumber(token.text);
            case PARAM:
                if (paramIndex >= params.length) {
                    throw error("no parameter given for '?'", token);
                }
                return params[paramIndex++];
            case WORD:
                if ("true".equalsIgnoreCase(token.text)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(token.text)) {
                    return Boolean.FALSE;
                }
                if ("null".equalsIgnoreCase(token.text)) {
                    return null;
                }
                return token.text;
            default:
                throw error("a value was expected", token);
        }
    }

    private static boolean isLiteralWord(String text) {
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) || "null".equalsIgnoreCase(text);
    }

    private static Object toNumber(String text) {
        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return new BigDecimal(text);
        }
        long longValue = Long.parseLong(text);
        if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
            return (int) longValue;
        }
        return longValue;
    }

    private Token peek() {
        return tokens.get(index);
    }

    private Token next() {
        Token token = tokens.get(index);
        if (token.kind != Kind.END) {
            index++;
        }
        return token;
    }

    private void expect(Kind kind, String text) {
        Token token = next();
        if (token.kind != kind) {
            throw error("'" + text + "' was expected", token);
        }
    }

    private void expectWord(String word) {
        Token token = next();
        if (!token.isWord(word)) {
            throw error("'" + word + "' was expected", token);
        }
    }

    private IllegalArgumentException error(String message, Token token) {
        String found = token.kind == Kind.END ? "end of text" : "position " + token.pos;
        return new IllegalArgumentException("QFilter expression error at " + found + ", " + message + ": " + expression);
    }

    private List<Token> tokenize(String text) {
        List<Token> result = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                result.add(new Token(Kind.LPAREN, "(", i++));
            } else if (c == ')') {
                result.add(new Token(Kind.RPAREN, ")", i++));
            } else if (c == ',') {
                result.add(new Token(Kind.COMMA, ",", i++));
            } else if (c == '?') {
                result.add(new Token(Kind.PARAM, "?", i++));
            } else if (c == '\'' || c == '"') {
                i = readString(text, i, result);
            } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                String op = readOperator(text, i);
                result.add(new Token(Kind.OP, op, i));
                i += op.length();
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1))
                    && !endsValue(result))) {
                int start = i++;
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && isNameChar(text.charAt(i)) && text.charAt(start) != '-') {
                    // Digits followed by letters form a name, such as "1abc".
                    while (i < n && isNameChar(text.charAt(i))) {
                        i++;
                    }
                    result.add(new Token(Kind.WORD, text.substring(start, i), start));
                } else {
                    result.add(new Token(Kind.NUMBER, text.substring(start, i), start));
                }
            } else if (isNameChar(c)) {
                int start = i;
                while (i < n && isNameChar(text.charAt(i))) {
                    i++;
                }
                result.add(new Token(Kind.WORD, text.substring(start, i), start));
            } else {
                throw new IllegalArgumentException("QFilter expression error at position " + i + ", unexpected '" + c
                        + "': " + text);
            }
        }
        result.add(new Token(Kind.END, "", n));
        return result;
    }

    private static boolean endsValue(List<Token> result) {
        if (result.isEmpty()) {
            return false;
        }
        Kind last = result.get(result.size() - 1).kind;
        return last == Kind.NUMBER || last == Kind.STRING || last == Kind.PARAM || last == Kind.RPAREN
                || (last == Kind.WORD && !isKeyword(result.get(result.size() - 1).text));
    }

    private static boolean isKeyword(String word) {
        String lower = word.toLowerCase();
        return "like".equals(lower) || "in".equals(lower) || "ftlike".equals(lower) || "match".equals(lower)
                || "and".equals(lower) || "or".equals(lower);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    private static String readOperator(String text, int i) {
        String two = i + 2 <= text.length() ? text.substring(i, i + 2) : "";
        if ("<>".equals(two) || "!=".equals(two) || ">=".equals(two) || "<=".equals(two) || "==".equals(two)) {
            return two;
        }
        char c = text.charAt(i);
        if (c == '!') {
            throw new IllegalArgumentException("QFilter expression error at position " + i + ", '!=' was expected: "
                    + text);
        }
        return String.valueOf(c);
    }

    /**
     * Reads a quoted string; a doubled quote or a backslash-escaped quote stands for the quote.
     */
    private static int readString(String text, int start, List<Token> result) {
        char quote = text.charAt(start);
        StringBuilder s = new StringBuilder();
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == quote) {
                s.append(quote);
                i += 2;
            } else if (c == quote) {
                if (i + 1 < text.length() && text.charAt(i + 1) == quote) {
                    s.append(quote);
                    i += 2;
                } else {
                    result.add(new Token(Kind.STRING, s.toString(), start));
                    return i + 1;
                }
            } else {
                s.append(c);
                i++;
            }
        }
        throw new IllegalArgumentException("QFilter expression error at position " + start + ", unclosed string: " + text);
    }
}
