package org.norvedex.xfer.api.transform;

import java.text.BreakIterator;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("stringOps")
public class StringOps implements IStringOps {
    /**
     * Compiled once and reused. It matches runs of combining marks, which NFD leaves as separate
     * code points.
     */
    private Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * Transforms String to have a specific length. A String that is shorter than the specified length is space-padded.
     * A longer String is truncated such that the length equals the specified length.
     */
    @Override
    public String toLength(String str, int length) {
        if (str == null) {
            str = "";
        }
        /* check for input chars that are multi-byte and modify padding
           ex. The french char é is entered from an input dialog as two bytes
           It gets translated into ascii printed as 'é'.
           We need to query the char length vs the num bytes length
           and rest padding based on chars to get the correct length after
           it (é) gets transcoded back to the expected/required printable bytes range.
        */
        int numSpacesToAdd = length - str.codePointCount(0, str.length());
        if( numSpacesToAdd > 0) {
            str = StringUtils.rightPad(str, str.length() + numSpacesToAdd);
        }
        // Cuts by code point so a surrogate pair is never split. "abcdef" with length 4 gives
        // "abcd", and "ab" gives "ab  ". A negative length throws IndexOutOfBoundsException.
        return str.substring(0, str.offsetByCodePoints(0, length));
    }

    /**
     * Accented characters often cause problem on the SBCTC side when the data is finally imported into their system.
     * Since portions of the Student ID number are derived from the first letters of the student's name,
     * accented characters make matching difficult. The Xfer requirement is to send all country codes in a
     * state-approved 2-byte code and all names in ASCII characters without any diacritics. This method, when presented
     * with any String, returns a modified String with all diacritics removed.
     */
    @Override
    public String stripDiacritics(String input) {
        // Null, empty and whitespace-only input is returned as is, so null stays null.
        if (StringUtils.isBlank(input)) {
            return input;
        }
        // NFD splits a precomposed letter into its base plus a combining mark. "é" becomes "e"
        // followed by U+0301, and the pattern then removes the mark.
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        return pattern.matcher(normalized).replaceAll("");
    }

    /**
     * Supplementary Multilingual Plane (SMP) support in Java is poor (e.g., includes emoji and pictorial text and symbols).
     * These characters are dropped instead of preserved since they may cause issues downstream.
     * Note that attempts similar Normalization processes were found
     * to bring up more issues as they converted some of these multibyte UTF-8 chars to an ASCII equivalent.
     * This method, when presented with any String, returns a modified String with all potential SMP chars removed.
     */
    @Override
    public String stripSMPCharacters(String input) {
        if (StringUtils.isBlank(input)) {
            return input;
        }
        StringBuilder buffer = new StringBuilder();
        // The character instance walks grapheme boundaries, not chars or code points.
        BreakIterator iter = BreakIterator.getCharacterInstance();
        iter.setText(input);
        int start = iter.first();
        int end = start;
        /*
          use breakiterator to walk the string grapheme by grapheme
          and do not copy a grapheme whose first code point lies outside the BMP.

          You might ask why not use codePointCount()?
          That is not used because it does not consider
          if the utf-16 or utf-8 char takes up more than 1 byte.
          For example, it can mistakenly consider "a" followed by an accent codepoint
          as having an offset of 1 instead of 2.
          Instead, breaking into "graphemes" (text symbols) is necessary
          and the java breakiterator class lets us do that.
          It considers the char is a char string with possible
          following surrounding chars.
         */
        while ((end = iter.next()) != BreakIterator.DONE) {
            // Only the first code point of each grapheme decides whether it is kept.
            int codePoint = Character.codePointAt(input, start);
            if (Character.isBmpCodePoint(codePoint)) {
                // A kept grapheme is copied whole, so "e" followed by U+0301 and "\r\n" stay intact.
                buffer.append(input, start, end);
            }
            start = end;
        }
            return buffer.toString();
    }
}
