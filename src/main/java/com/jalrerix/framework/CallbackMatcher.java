/*
 * Replaces each match of a pattern, compiled once per instance, with the callback's text for that
 * match, and keeps the text between matches as it is.
 */
package com.jalrerix.framework;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex replacement where a callback computes the text for each match.
 */
public class CallbackMatcher
{
    public interface Callback
    {
        String foundMatch(MatchResult matchResult);
    }

    private final Pattern mPattern;

    public CallbackMatcher(String regex)
    {
        mPattern = Pattern.compile(regex);
    }

    /**
     * The callback's text is inserted literally ("$" and "\" have no special meaning).
     */
    public String replaceMatches(String input, Callback callback)
    {
        Matcher matcher = mPattern.matcher(input);
        StringBuffer out = new StringBuffer();
        while (matcher.find())
        {
            // For pattern "\d+", input "a1b22" and a callback returning "[" + group() + "]", the
            // result is "a[1]b[22]"; quoteReplacement stops appendReplacement from reading that
            // text as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(callback.foundMatch(matcher.toMatchResult())));
        }
        // Copies the text after the last match; an input with no match comes back unchanged.
        matcher.appendTail(out);
        return out.toString();
    }
}
