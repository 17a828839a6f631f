/*
 * Grammar of the formulas of calculated fields, default values and show/enable conditions.
 *
 * FormulasEngine parses a formula once and evaluates it while parsing (the parser is run without
 * building a parse tree): every rule returns the value of its part. Before a formula gets here the
 * variables ("<field>") have been replaced by typed values: NUMBER{"1.5"} (NUMBER{"null"} when empty),
 * STRING{"text"} and DATE{"<UTC date string>"}, and the engine has wrapped the formula in the
 * conversion for the type of the result: IN_TEXT, GET_DATE, GET_TIME, DATE_OPERATION or BOOLEAN_OPERATION.
 *
 * Values are BigDecimal (number), String (text), Date (date and time) and Boolean; null is an empty
 * value. Arithmetic with an empty number gives an empty number. "+" joins texts when one side is a
 * text. Date arithmetic is in seconds: date + number, date - number, date - date.
 *
 * A syntax error is thrown out of formula() as a RecognitionException, an unknown function or a wrong
 * number of arguments as an IllegalArgumentException, an arithmetic error (division by zero) as an
 * ArithmeticException.
 */
grammar Formula;

@parser::header {
import com.solrafen.norranex.formulas.FormulasEngine;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
}

@parser::members {
    /**
     * Syntax errors are not recovered from: the exception leaves the rules, so that the engine can
     * retry with full LL prediction and report a formula it cannot parse.
     */
    private static class FormulaErrorStrategy extends DefaultErrorStrategy {
        @Override
        public void recover(Parser recognizer, RecognitionException e) {
            throw e;
        }

        @Override
        public Token recoverInline(Parser recognizer) throws RecognitionException {
            throw new InputMismatchException(recognizer);
        }

        @Override
        public void sync(Parser recognizer) {
        }
    }

    {
        setErrorHandler(new FormulaErrorStrategy());
    }

    static String toText(Object value) {
        String result;
        if (value == null) {
            result = "";
        } else if (value instanceof BigDecimal) {
            result = FormulasEngine.decimalToString((BigDecimal) value);
        } else if (value instanceof Date) {
            result = FormulasEngine.dateToString((Date) value);
        } else {
            result = value.toString();
        }
        return result;
    }

    static BigDecimal toNumber(Object value) {
        BigDecimal result = null;
        if (value instanceof BigDecimal) {
            result = (BigDecimal) value;
        } else if (value instanceof String) {
            result = FormulasEngine.stringToDecimal((String) value);
        } else if (value instanceof Boolean) {
            result = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return result;
    }

    static Date toDate(Object value) {
        Date result = null;
        if (value instanceof Date) {
            result = (Date) value;
        } else if (value instanceof String && !((String) value).isEmpty()) {
            result = FormulasEngine.stringToDate((String) value);
        }
        return result;
    }

    static boolean toBoolean(Object value) {
        boolean result;
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else if (value instanceof BigDecimal) {
            result = ((BigDecimal) value).signum() != 0;
        } else if (value instanceof String) {
            result = "true".equalsIgnoreCase((String) value);
        } else {
            result = value != null;
        }
        return result;
    }

    private static BigDecimal number(Object value) {
        return value != null ? BigDecimal.valueOf(((Number) value).doubleValue()) : null;
    }

    private static Date addSeconds(Date date, BigDecimal seconds) {
        return date != null && seconds != null ? new Date(date.getTime() + seconds.multiply(BigDecimal.valueOf(1000)).longValue()) : null;
    }

    static Object plus(Object a, Object b) {
        Object result;
        if (a instanceof String || b instanceof String) {
            result = toText(a) + toText(b);
        } else if (a instanceof Date) {
            result = addSeconds((Date) a, toNumber(b));
        } else if (b instanceof Date) {
            result = addSeconds((Date) b, toNumber(a));
        } else {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            result = x != null && y != null ? x.add(y) : null;
        }
        return result;
    }

    static Object minus(Object a, Object b) {
        Object result;
        if (a instanceof Date && b instanceof Date) {
            result = FormulasEngine.dateDiff((Date) a, (Date) b);
        } else if (a instanceof Date) {
            BigDecimal seconds = toNumber(b);
            result = addSeconds((Date) a, seconds != null ? seconds.negate() : null);
        } else {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            result = x != null && y != null ? x.subtract(y) : null;
        }
        return result;
    }

    static Object multiplicative(int operator, Object a, Object b) {
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        BigDecimal result = null;
        if (x != null && y != null) {
            switch (operator) {
                case MUL:
                    result = x.multiply(y);
                    break;
                case DIV:
                    result = FormulasEngine.divide(x, y);
                    break;
                case MOD:
                    result = FormulasEngine.mod(x, y);
                    break;
            }
        }
        return result;
    }

    static Object negate(Object a) {
        BigDecimal x = toNumber(a);
        return x != null ? x.negate() : null;
    }

    static Boolean compare(int operator, Object a, Object b) {
        int comparison;
        boolean equal;
        if (a != null && b != null && (a instanceof BigDecimal || b instanceof BigDecimal)
                && toNumber(a) != null && toNumber(b) != null) {
            comparison = toNumber(a).compareTo(toNumber(b));
            equal = comparison == 0;
        } else if (a != null && b != null && (a instanceof Date || b instanceof Date)
                && toDate(a) != null && toDate(b) != null) {
            comparison = toDate(a).compareTo(toDate(b));
            equal = comparison == 0;
        } else if (a instanceof Boolean || b instanceof Boolean) {
            comparison = Boolean.valueOf(toBoolean(a)).compareTo(toBoolean(b));
            equal = comparison == 0;
        } else {
            String x = toText(a);
            String y = toText(b);
            comparison = x.compareToIgnoreCase(y);
            equal = FormulasEngine.stringEqualsIgnoreCase(x, y);
        }
        boolean result;
        switch (operator) {
            case EQ:
                result = equal;
                break;
            case NEQ:
                result = !equal;
                break;
            case LT:
                result = comparison < 0;
                break;
            case GT:
                result = comparison > 0;
                break;
            case LE:
                result = comparison <= 0;
                break;
            default:
                result = comparison >= 0;
                break;
        }
        return result;
    }

    private static void checkArguments(String name, List<Object> args, int min, int max) {
        if (args.size() < min || args.size() > max) {
            throw new IllegalArgumentException("Wrong number of arguments of " + name + ": " + args.size());
        }
    }

    private static Object datePart(String name, List<Object> args, int calendarField) {
        checkArguments(name, args, 1, 1);
        Date date = toDate(args.get(0));
        return date != null ? BigDecimal.valueOf(FormulasEngine.extractDatePart(date, calendarField)) : null;
    }

    static Object callFunction(String name, List<Object> args) {
        Object result;
        switch (name.toUpperCase()) {
            // conversions of the result, added by the engine for the type of the field
            case "IN_TEXT":
                checkArguments(name, args, 1, 1);
                result = toText(args.get(0));
                break;
            case "GET_DATE":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.formatToDate(toDate(args.get(0)));
                break;
            case "GET_TIME":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.formatToTime(toDate(args.get(0)));
                break;
            case "DATE_OPERATION":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.dateToString(toDate(args.get(0)));
                break;
            case "BOOLEAN_OPERATION":
                checkArguments(name, args, 1, 1);
                result = String.valueOf(toBoolean(args.get(0)));
                break;
            // logic
            case "IF":
                checkArguments(name, args, 3, 3);
                result = toBoolean(args.get(0)) ? args.get(1) : args.get(2);
                break;
            case "IS_EMPTY": {
                checkArguments(name, args, 1, 1);
                Object value = args.get(0);
                if (value instanceof Date) {
                    result = FormulasEngine.isEmpty((Date) value);
                } else if (value instanceof BigDecimal || value == null) {
                    result = FormulasEngine.isEmpty((BigDecimal) value);
                } else {
                    result = FormulasEngine.isEmpty(toText(value));
                }
                break;
            }
            // numbers
            case "ROUND":
                checkArguments(name, args, 1, 2);
                result = FormulasEngine.round(toNumber(args.get(0)), args.size() > 1 ? toNumber(args.get(1)).intValue() : 0);
                break;
            case "FLOOR":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.floor(toNumber(args.get(0)));
                break;
            case "MOD":
                checkArguments(name, args, 2, 2);
                result = multiplicative(MOD, args.get(0), args.get(1));
                break;
            case "RAND":
                checkArguments(name, args, 0, 1);
                result = BigDecimal.valueOf(FormulasEngine.rand(args.isEmpty() ? 1 : toNumber(args.get(0)).doubleValue()));
                break;
            case "RANDOM":
                if (args.isEmpty()) {
                    result = FormulasEngine.random();
                } else {
                    checkArguments(name, args, 2, 2);
                    result = FormulasEngine.random(toNumber(args.get(0)).intValue(), toNumber(args.get(1)).intValue());
                }
                break;
            case "CURRENCY": {
                checkArguments(name, args, 1, 1);
                BigDecimal value = toNumber(args.get(0));
                result = value != null ? FormulasEngine.formatToCurrency(value) : "";
                break;
            }
            // texts
            case "SUBSTRING":
                checkArguments(name, args, 2, 3);
                if (args.size() == 2) {
                    result = FormulasEngine.substring(toText(args.get(0)), toNumber(args.get(1)).intValue());
                } else {
                    result = FormulasEngine.substring(toText(args.get(0)), toNumber(args.get(1)).intValue(), toNumber(args.get(2)).intValue());
                }
                break;
            case "GUID":
                checkArguments(name, args, 0, 0);
                result = FormulasEngine.guid();
                break;
            case "IS_ONLINE":
                checkArguments(name, args, 0, 0);
                result = FormulasEngine.isOnline();
                break;
            case "LOG":
                FormulasEngine.log(args.toArray());
                result = args.isEmpty() ? null : args.get(0);
                break;
            // dates
            case "NOW":
                checkArguments(name, args, 0, 0);
                result = new Date();
                break;
            case "TO_DATE":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.stringToDateWithDefaultFormat(toText(args.get(0)));
                break;
            case "TO_DATETIME":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.stringToDateTimeWithDefaultFormat(toText(args.get(0)));
                break;
            case "TO_TIME":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.stringToTimeWithDefaultFormat(toText(args.get(0)));
                break;
            case "FORMAT_DATE":
                checkArguments(name, args, 2, 2);
                result = FormulasEngine.formatDate(toDate(args.get(0)), toText(args.get(1)));
                break;
            case "DATE_DIFF":
                checkArguments(name, args, 2, 2);
                result = FormulasEngine.dateDiff(toDate(args.get(0)), toDate(args.get(1)));
                break;
            case "IN_DAYS":
                checkArguments(name, args, 2, 2);
                result = number(FormulasEngine.inDays(toDate(args.get(0)), toDate(args.get(1))));
                break;
            case "YEAR":
                result = datePart(name, args, Calendar.YEAR);
                break;
            case "MONTH":
                result = datePart(name, args, Calendar.MONTH);
                break;
            case "DAY":
                result = datePart(name, args, Calendar.DAY_OF_MONTH);
                break;
            case "WEEKDAY":
                result = datePart(name, args, Calendar.DAY_OF_WEEK);
                break;
            case "HOUR":
                result = datePart(name, args, Calendar.HOUR_OF_DAY);
                break;
            case "MINUTE":
                result = datePart(name, args, Calendar.MINUTE);
                break;
            case "SECOND":
                result = datePart(name, args, Calendar.SECOND);
                break;
            // locations ("latitude,longitude")
            case "DISTANCE":
                if (args.size() == 2) {
                    result = number(FormulasEngine.getDistance(toText(args.get(0)), toText(args.get(1))));
                } else {
                    checkArguments(name, args, 4, 4);
                    result = number(FormulasEngine.getDistance(toText(args.get(0)), toText(args.get(1)),
                            toText(args.get(2)), toText(args.get(3))));
                }
                break;
            case "LOCATION":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.formatToLocation(toText(args.get(0)));
                break;
            case "ADDRESS":
                checkArguments(name, args, 1, 1);
                result = FormulasEngine.formatToAddress(toText(args.get(0)));
                break;
            default:
                throw new IllegalArgumentException("Unknown function: " + name);
        }
        return result;
    }
}

formula returns [String result]
    : e=expression EOF { $result = toText($e.v); }
    ;

expression returns [Object v]
    : a=orExpression { $v = $a.v; }
    ;

orExpression returns [Object v]
    : a=andExpression { $v = $a.v; } ( OR b=andExpression { $v = toBoolean($v) || toBoolean($b.v); } )*
    ;

andExpression returns [Object v]
    : a=notExpression { $v = $a.v; } ( AND b=notExpression { $v = toBoolean($v) && toBoolean($b.v); } )*
    ;

notExpression returns [Object v]
    : NOT a=notExpression { $v = !toBoolean($a.v); }
    | b=comparison { $v = $b.v; }
    ;

comparison returns [Object v]
    : a=additive { $v = $a.v; } ( op=( EQ | NEQ | LT | GT | LE | GE ) b=additive { $v = compare($op.type, $v, $b.v); } )?
    ;

additive returns [Object v]
    : a=multiplicative { $v = $a.v; }
      ( PLUS b=multiplicative { $v = plus($v, $b.v); }
      | MINUS c=multiplicative { $v = minus($v, $c.v); }
      )*
    ;

multiplicative returns [Object v]
    : a=unary { $v = $a.v; } ( op=( MUL | DIV | MOD ) b=unary { $v = multiplicative($op.type, $v, $b.v); } )*
    ;

unary returns [Object v]
    : MINUS a=unary { $v = negate($a.v); }
    | PLUS b=unary { $v = toNumber($b.v); }
    | c=primary { $v = $c.v; }
    ;

primary returns [Object v]
    : n=NUMBER_LITERAL { $v = new BigDecimal($n.text); }
    | s=STRING_LITERAL { $v = FormulasEngine.trimString($s.text); }
    | TRUE { $v = Boolean.TRUE; }
    | FALSE { $v = Boolean.FALSE; }
    | t=typedValue { $v = $t.v; }
    | LPAREN e=expression RPAREN { $v = $e.v; }
    | f=functionCall { $v = $f.v; }
    ;

// values of fields and variables put in by the engine
typedValue returns [Object v]
    : NUMBER_TYPE LBRACE n=STRING_LITERAL RBRACE { $v = FormulasEngine.stringToDecimal($n.text); }
    | STRING_TYPE LBRACE s=STRING_LITERAL RBRACE { $v = FormulasEngine.trimString($s.text); }
    | DATE_TYPE LBRACE d=STRING_LITERAL RBRACE { $v = toDate(FormulasEngine.trimString($d.text)); }
    ;

functionCall returns [Object v]
locals [List<Object> args]
@init { $args = new ArrayList<Object>(); }
    : name=IDENTIFIER LPAREN ( a=expression { $args.add($a.v); } ( COMMA b=expression { $args.add($b.v); } )* )? RPAREN
      { $v = callFunction($name.text, $args); }
    ;

NUMBER_TYPE : 'NUMBER' ;
STRING_TYPE : 'STRING' ;
DATE_TYPE   : 'DATE' ;

TRUE  : 'TRUE' | 'true' ;
FALSE : 'FALSE' | 'false' ;
AND   : 'AND' | 'and' | '&&' ;
OR    : 'OR' | 'or' | '||' ;
NOT   : 'NOT' | 'not' | '!' ;

EQ  : '=' | '==' ;
NEQ : '!=' | '<>' ;
LE  : '<=' ;
GE  : '>=' ;
LT  : '<' ;
GT  : '>' ;

PLUS  : '+' ;
MINUS : '-' ;
MUL   : '*' ;
DIV   : '/' ;
MOD   : '%' ;

LPAREN : '(' ;
RPAREN : ')' ;
LBRACE : '{' ;
RBRACE : '}' ;
COMMA  : ',' ;

NUMBER_LITERAL : [0-9]* '.'? [0-9]+ ;
STRING_LITERAL : '"' ( '\\' . | ~["\\] )* '"' ;
IDENTIFIER     : [a-zA-Z_] [a-zA-Z_0-9]* ;

WS : [ \t\r\n]+ -> skip ;

// any other character is a token no rule accepts: a syntax error
UNKNOWN_CHAR : . ;
