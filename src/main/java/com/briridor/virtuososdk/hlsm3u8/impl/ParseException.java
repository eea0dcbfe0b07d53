/*
 * Checked exception that keeps the failing playlist line and its line number, and getMessage()
 * puts both before the detail text.
 */
package com.briridor.virtuososdk.hlsm3u8.impl;

public class ParseException extends Exception {

    private static final long     serialVersionUID = 3563213770414066457L;

    private final String           line;

    private final int              lineNumber;

    public ParseException(String line, int lineNumber, Throwable cause) {
        super(cause);
        this.line = line;
        this.lineNumber = lineNumber;
    }

    public ParseException(String line, int lineNumber, String msg) {
        super(msg);
        this.line = line;
        this.lineNumber = lineNumber;
    }


    public String getLine() {
        return line;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getMessage() {
        return "Error at line " + getLineNumber() +
                ": " + getLine() + "\n" + super.getMessage();
    }
}
