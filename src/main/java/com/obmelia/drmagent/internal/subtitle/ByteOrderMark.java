package com.obmelia.drmagent.internal.subtitle;

/**
 * The byte order mark a text may start with.
 */
public enum ByteOrderMark {
    NONE(new byte[0], "UTF-8"),
    UTF8(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, "UTF-8"),
    UTF32_BE(new byte[]{0x00, 0x00, (byte) 0xFE, (byte) 0xFF}, "UTF-32BE"),
    UTF32_LE(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x00, 0x00}, "UTF-32LE"),
    UTF16_BE(new byte[]{(byte) 0xFE, (byte) 0xFF}, "UTF-16BE"),
    UTF16_LE(new byte[]{(byte) 0xFF, (byte) 0xFE}, "UTF-16LE");

    private final byte[] mark;
    private final String charsetName;

    ByteOrderMark(byte[] mark, String charsetName) {
        this.mark = mark;
        this.charsetName = charsetName;
    }

    /**
     * @return the number of bytes the mark takes at the start of the text.
     */
    public int length() {
        return mark.length;
    }

    /**
     * @return the charset the mark stands for; NONE gives UTF-8.
     */
    public String getCharsetName() {
        return charsetName;
    }

    /**
     * The UTF-32 LE mark starts like the UTF-16 LE one, so the longer marks are tried first.
     */
    public static ByteOrderMark detect(byte[] data) {
        for (ByteOrderMark bom : values()) {
            if (bom != NONE && startsWith(data, bom.mark)) {
                return bom;
            }
        }
        return NONE;
    }

    private static boolean startsWith(byte[] data, byte[] mark) {
        if (data == null || data.length < mark.length) {
            return false;
        }
        for (int i = 0; i < mark.length; i++) {
            if (data[i] != mark[i]) {
                return false;
            }
        }
        return true;
    }
}
