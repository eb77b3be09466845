package app.ui;

/*****************************************************
 A class to simplify common string comparison idioms
 The overriding goal here is to extract contextual matches from text in cases where you can't automatically parse it.
 Tokenizing alone won't work well for mathematical strings.

 The most applicable situation to employ these routines would be when you are looking for one or more substrings on in a string.

 *****************************************************/

class StringMatcher
{
    public StringMatcher() {}
    // checks to see if the string s at index starts with any one of the given set of other strings
    public String startsWithAny(String s, int index, String... values)
    {   for (String value : values)
        if (s.startsWith(value, index)) return value;
        return null;
    }

    // return true if the string matches any of the given values.
    public boolean equalsAny(String string, String... values)
    {   for (String value : values)
        if (string.equals(value)) return true;
        return false;
    }

    // pesky one liners ....
    public boolean startsWithLetter(String s)
    {   return isLetterAt(s, 0);
    }

    // true if the character at index is a letter; false for a null string or an index beyond the end of the string.
    public boolean isLetterAt(String s, int index)
    {   if (s == null) return false;
        if (index >= s.length()) return false;
        return Character.isLetter(s.charAt(index));
    }

    public boolean isCharAnyAt(String s, int index, char... possibilities)
    {   if (index < s.length())
            for (char possibility : possibilities)
                if (s.charAt(index) == possibility) return true;
        return false;
    }
}
