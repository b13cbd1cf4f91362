/*
 * Immutable pair of an int code and its label text, both fixed at construction and exposed through
 * getters.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

public final class CodeLabel {

    private final int code;
    private final String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}
