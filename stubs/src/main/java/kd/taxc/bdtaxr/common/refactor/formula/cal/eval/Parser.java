// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.refactor.formula.cal.eval;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Parses the arithmetic of a formula: numbers, + - * / (unary + and - too), parentheses and
 * abs(...). A malformed expression is an IllegalArgumentException; evaluating a division by zero
 * is an ArithmeticException whose message is "/ by zero".
 */
public class Parser {

    /** A parsed expression. */
    public interface Expression {
        BigDecimal evaluate();
    }

    private final String text;
    private int pos;

    private Parser(String text) {
        this.text = text;
    }

    public static Expression parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("empty expression");
        }
        Parser parser = new Parser(text);
        Expression expression = parser.sum();
        parser.skipBlanks();
        if (parser.pos < text.length()) {
            throw parser.error();
        }
        return expression;
    }

    private Expression sum() {
        Expression left = product();
        while (true) {
            char op = peek();
            if (op != '+' && op != '-') {
                return left;
            }
            pos++;
            Expression a = left;
            Expression b = product();
            left = op == '+' ? () -> a.evaluate().add(b.evaluate()) : () -> a.evaluate().subtract(b.evaluate());
        }
    }

    private Expression product() {
        Expression left = unary();
        while (true) {
            char op = peek();
            if (op != '*' && op != '/') {
                return left;
            }
            pos++;
            Expression a = left;
            Expression b = unary();
            left = op == '*' ? () -> a.evaluate().multiply(b.evaluate()) : () -> divide(a.evaluate(), b.evaluate());
        }
    }

    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        if (b.signum() == 0) {
            throw new ArithmeticException("/ by zero");
        }
        return a.divide(b, MathContext.DECIMAL128);
    }

    private Expression unary() {
        char op = peek();
        if (op == '-' || op == '+') {
            pos++;
            Expression a = unary();
            return op == '-' ? () -> a.evaluate().negate() : a;
        }
        return primary();
    }

    private Expression primary() {
        char c = peek();
        if (c == '(') {
            pos++;
            Expression inner = sum();
            expect(')');
            return inner;
        }
        if (text.startsWith("abs", pos)) {
            pos += 3;
            expect('(');
            Expression inner = sum();
            expect(')');
            return () -> inner.evaluate().abs();
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        try {
            BigDecimal number = new BigDecimal(text.substring(start, pos));
            return () -> number;
        } catch (NumberFormatException e) {
            pos = start;
            throw error();
        }
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error();
        }
        pos++;
    }

    /** The next non-blank character, or 0 at the end. */
    private char peek() {
        skipBlanks();
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad expression at " + pos + ": " + text);
    }
}
