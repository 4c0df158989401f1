/*
 * Stateless static helpers. extractSentence finds the sentence around a cursor by scanning
 * backward and forward to the nearest characters in SENTENCE_ENDS.
 */
package com.cyvorio.rc.ocr.composition.util;

/**
 * Helpers for working with the sentences of a composition text.
 */
public class SentenceUtils {

    /**
     * Characters that end a sentence; a line break ends one too.
     */
    private static final String SENTENCE_ENDS = "。！？；…!?;\n";

    /**
     * Only static methods, so there are no instances.
     */
    private SentenceUtils() {
    }

    /**
     * Returns the sentence the cursor stands in: from just after the previous sentence end up to
     * and including the next one (or the end of the text). A cursor right after an end mark
     * belongs to that sentence, so a caret placed after "。" still picks the sentence just typed.
     * Gives "" for empty text or a cursor outside it.
     */
    public static String extractSentence(String text, int cursor) {
        if (text == null || text.length() == 0 || cursor < 0 || cursor > text.length()) {
            return "";
        }
        // The character before the cursor is the last one typed; when it is an end mark, the
        // sentence it closes is the one meant (a line break instead starts a new sentence).
        int end = cursor;
        // For "AB。CD" with the cursor at 3, end steps back to 2, start scans back to 0 and the "。"
        // is kept, giving "AB。". With the cursor at 4 the result is "CD".
        if (end > 0 && text.charAt(end - 1) != '\n' && isSentenceEnd(text.charAt(end - 1))) {
            end = end - 1;
        }
        int start = end;
        while (start > 0 && !isSentenceEnd(text.charAt(start - 1))) {
            start--;
        }
        // Stops at the next end mark or at the end of the text.
        while (end < text.length() && !isSentenceEnd(text.charAt(end))) {
            end++;
        }
        // The end mark belongs to the sentence, except for a line break.
        if (end < text.length() && text.charAt(end) != '\n') {
            end++;
        }
        return text.substring(start, end);
    }

    private static boolean isSentenceEnd(char c) {
        return SENTENCE_ENDS.indexOf(c) >= 0;
    }
}
