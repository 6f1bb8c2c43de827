/*
 * Static helpers for text: email checks, formatting of durations, dates and byte sizes, filename
 * and quoted-string splitting, wildcard matching, padding and substring replacement. Apart from
 * formatBytes, which reconfigures the shared NumberFormat under the class lock and picks a
 * ByteUnit through selectUnit, the methods keep no state. getUnitName, getUnitValue and
 * convertToBytes work as a set: the first two split a byte count into a whole-number value and a
 * unit label, and the third turns such a pair back into bytes.
 */
package unlimited.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils
{
    
    /**
     * Shared formatter that each formatBytes call reconfigures before use; formatBytes is
     * synchronized on the class so two callers cannot interleave their fraction-digit settings.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Unit ladder for formatBytes, each factor a power of 1024; from TB upward the product starts
     * with 1024L so it is computed in long, since 1024^4 exceeds int range while GB (2^30) still
     * fits.
     */
    private static ByteUnit bytesUnit = new ByteUnit("Bytes", 1);
    private static ByteUnit kbUnit = new ByteUnit("KB", 1024);
    private static ByteUnit mbUnit = new ByteUnit("MB", 1024 * 1024);
    private static ByteUnit gbUnit = new ByteUnit("GB", 1024 * 1024 * 1024);
    private static ByteUnit tbUnit = new ByteUnit("TB", 1024L * 1024 * 1024 * 1024);
    private static ByteUnit pbUnit = new ByteUnit("PB", 1024L * 1024 * 1024 * 1024 * 1024);
    private static ByteUnit ebUnit = new ByteUnit("EB", 1024L * 1024 * 1024 * 1024 * 1024 * 1024);
    

    public static boolean isValidEmail( String email )
    {
        Pattern p = Pattern.compile( "^[^@]+@([-\\w]+\\.)+[A-Za-z]{2,4}$" );
        Matcher m = p.matcher( email );
        
        return m.matches();
    }
    
    /**
     * Splits millis into hours, minutes and seconds by integer division, dropping the millisecond
     * remainder, and prints the largest nonzero unit and every unit below it: 3,725,000 ms gives
     * sec 3725, then 62 min 5 sec, then "1 hour 2 min 5 sec". Anything under 1000 ms, including
     * zero and negative input, yields "< 1 sec".
     */
    public static String formatDuration( long millis )
    {
        String value = "";
        int ms = (int)(millis % 1000);
        int sec = (int)(millis/1000);
        int minutes = sec / 60;
        sec = sec % 60;
        int hours = minutes/60;
        minutes = minutes%60;
        
        if ( hours > 0 )
        {
            value = hours + " hour " + minutes + " min " + sec + " sec";
        }
        else
        if ( minutes > 0 )
        {
            value = minutes + " min " + sec + " sec";
        }
        else
        if ( sec > 0 )
        {
            value = sec + " sec";
        }
        else
        {
            value = "< 1 sec";
        }
            
        return value;
    }
    
    /**
     * Splits at the last dot and the extension keeps its dot, so "archive.tar.gz" gives
     * ["archive.tar", ".gz"], ".profile" gives ["", ".profile"], and a name without a dot gives
     * [name, ""].
     */
    public static String[] splitExtension( String filename )
    {
        String[] result = new String[2];
        int index = filename.lastIndexOf( "." );
        
        if ( index == -1 )
        {
            result[0] = filename;
            result[1] = "";
        }
        else
        {
            result[0] = filename.substring( 0, index );
            result[1] = filename.substring( index );
        }
        
        return result;
    }
    
    /**
     * Splits on single spaces, then rejoins the tokens from one starting with a double quote
     * through the next one ending with one, dropping both quote marks: a "b c" d yields [a, b c,
     * d]. An unclosed quote absorbs every remaining token, and consecutive spaces leave empty
     * tokens that are kept, since String.split keeps inner empty strings.
     */
    public static String[] splitQuoted( String input )
    {
        ArrayList list = new ArrayList();
        String[] parts = input.split( " " );
        
        for( int i = 0; i < parts.length; i++ )
        {
            if ( parts[i].startsWith( "\"" )  )
            {
                String part = parts[i].substring(1);
                
                if ( part.endsWith( "\"" ) )
                {
                    part = part.substring(0, part.length()-1);
                }
                else
                {
                    // Advances the outer index as well, so after the closing token the outer loop
                    // resumes past the whole quoted group.
                    while( ++i < parts.length )
                    {
                        if ( parts[i].endsWith( "\"" ) )
                        {
                            part += (" " + parts[i].substring(0, parts[i].length()-1));
                            break;
                        }
                        else
                        {
                            part += (" " + parts[i]);
                        }
                    }
                }
                
                list.add( part );
            }
            else
            {
                list.add( parts[i] );
            }
        }

        String[] result = new String[list.size()];
        
        for( int i = 0; i < list.size(); i++ )
            result[i] = list.get(i).toString();
        
        return result;
    }    
    
    /**
     * Matches str against a pattern in which * stands for any run of characters; StringTokenizer
     * drops empty pieces, so "a**b" acts like "a*b". A pattern that is empty or only stars matches
     * anything, and a single literal piece is settled directly by contains, suffix, prefix or
     * equality depending on where the stars sit.
     */
    public static boolean matchesWildcard( String str, String wildcard )
    {
        StringTokenizer st = new StringTokenizer( wildcard, "*" );
        int numTokens = st.countTokens();
        boolean result = true;
        
        if ( ( numTokens == 0 ) )
            return true;
        else
        if ( ( numTokens < 2 ) )
        {
            if ( wildcard.startsWith( "*" ) && wildcard.endsWith( "*" ) )
            {
                if ( str.indexOf(wildcard.substring(1,wildcard.length()-1)) != -1) 
                    return true;
            }        
            else
            if ( wildcard.startsWith( "*" ) )
            {
                if ( str.endsWith( wildcard.substring(1, wildcard.length()) ) ) 
                    return true;
            }        
            else
            if ( wildcard.endsWith( "*" ) )
            {
                if ( str.startsWith( wildcard.substring(0, wildcard.length()-1 ) ) ) 
                    return true;
            }
            else
            if ( wildcard.indexOf( "*" ) == -1 )
            {
                return str.equals( wildcard );
            }
            return false;
        }
        else
        {
            // With several pieces, each is checked by a recursive one-piece call and then str is
            // cut just past that piece's first occurrence, so later pieces must appear after
            // earlier ones. For "rep*2020*.txt" against "rep_2020_final.txt": "rep*" passes by
            // prefix and str becomes "_2020_final.txt"; "*2020*" passes by contains and str
            // becomes "_final.txt"; "*.txt" passes by suffix.
            result = true;
        
            boolean startsWithWildcard = false;
            boolean endsWithWildcard = false;
        
            startsWithWildcard = wildcard.startsWith( "*" );
            endsWithWildcard = wildcard.endsWith( "*" );

            // Test the initial 
            boolean initialIsOkay = true;
            String currentToken = st.nextToken();
            // The first piece is anchored to the start of str unless the pattern begins with a
            // star.
            String wildCardTest = ((startsWithWildcard==true)?"*":"")+currentToken+"*";
            
            initialIsOkay = matchesWildcard( str, wildCardTest );
            result = result && initialIsOkay;
              
            // When the piece is absent, the recursive test just made has already failed, so
            // returning result here returns false; the middle loop exits the same way.
            if ( str.indexOf( currentToken ) == -1 )
                return result;
            else
                str = str.substring( str.indexOf(currentToken) + currentToken.length());

            for( int i = 1; i < numTokens-1; i++ )
            {
                currentToken = st.nextToken();
            
                boolean middleIsOkay = true;
            
                wildCardTest = "*"+currentToken+"*";

                middleIsOkay = matchesWildcard( str, wildCardTest );
                result = result && middleIsOkay;
              
                if ( str.indexOf( currentToken ) == -1 )
                    return result;
                else
                    str = str.substring( str.indexOf(currentToken) + currentToken.length());
            }
            
            // Test the last part
            currentToken = st.nextToken();
            
            boolean lastIsOkay = true;
            
            // The last piece is anchored to the end of the remaining text unless the pattern ends
            // with a star.
            wildCardTest = "*"+currentToken+((endsWithWildcard==true)?"*":"");

            lastIsOkay = matchesWildcard( str, wildCardTest );
            result = result && lastIsOkay;
        }
        
        return result;        
    }

    /**
     * A looser check than isValidEmail, built from plain string tests: it rejects blank input, a
     * missing @ or dot, an @ or dot at either end, any space, and a last @ that comes after the
     * last dot; "a@b" fails for lacking a dot and "x.y@host" fails because its @ follows its last
     * dot.
     */
    public static boolean isPlausibleEmail( String email )
    {
        if ( email.trim().length() == 0 )
            return false;
        else
        if ( ((email.startsWith("@") == true) || (email.indexOf("@") == -1) || (email.endsWith("@") == true) ) )
            return false;
        else
        if ( (email.startsWith( "." ) == true) || (email.indexOf(".") == -1) || (email.endsWith( "." ) == true )  )
            return false;
        else
        if ( (email.indexOf(" ") != -1) )
            return false;
        else
        if ( email.lastIndexOf( "@" ) > email.lastIndexOf( "." ) )
            return false;
            
        return true;
    }
    
    /** Reformats the passed in byte count (stored as a String) to a kilobyte String with commas and the "KB" label */
    public static String formatKilobytes( String size )
    {
        String s = "";
        // Input that Long.parseLong cannot read leaves s empty, so bad input returns "" instead of
        // throwing.
        try
        {
            s = formatKilobytes( Long.parseLong(size));
        }
        catch( Exception e )
        {
        }
        return s;
    }
    /** Reformats the passed in byte count to a kilobyte String with commas and the "KB" label */
    public static String formatKilobytes( long size )
    {
        // Integer division by 1024 truncates, and a result of 0, such as for 500 bytes, is raised
        // to 1 so the output never reads 0 KB; 10,485,760 bytes gives 10,240, grouped with the
        // default locale's separators.
        String s = "";
        size /= 1024;
        if ( size == 0 )
            size = 1;
        return new DecimalFormat().format( size ) + " KB";
    }
    
    /** Reformats the passed in byte count (stored as a String) to a megabyte String with commas and the "MB" label */
    public static String formatMegabytes( String size )
    {
        String s = "";
        try
        {
            s = formatMegabytes( Long.parseLong(size));
        }
        catch( Exception e )
        {
        }
        return s;
    }
    /** Reformats the passed in byte count to a megabyte String with commas and the "MB" label */
    public static String formatMegabytes( long size )
    {
        String s = "";
        // Divides by 1024 and then by 1000, both truncating: 5,242,880 bytes gives 5,120 and then
        // 5, shown as "5 MB"; a zero result is again raised to 1.
        size /= 1024;
        size /= 1000;
        if ( size == 0 )
            size = 1;        
        return new DecimalFormat().format( size ) + " MB";
    }
    
    /**
     * Picks the largest unit not exceeding the magnitude of n. Positive values are negated first
     * because Long.MIN_VALUE has no positive counterpart, so comparing on the negative side covers
     * every long; 1536 becomes -1536, which fails > -1024 but passes > -1048576, giving KB.
     */
    private static ByteUnit selectUnit( long n )
    {
        if ( n > 0 )
            n = -n;

        if ( n > -1024 )
            return bytesUnit;
        else
        if ( n > -1024 * 1024 )
            return kbUnit;
        else
        if ( n > -1024 * 1024 * 1024 )
            return mbUnit;
        else
        if ( n > -1024L * 1024 * 1024 * 1024 )
            return gbUnit;
        else
        if ( n > -1024L * 1024 * 1024 * 1024 * 1024 )
            return tbUnit;
        else
        if ( n > -1024L * 1024 * 1024 * 1024 * 1024 * 1024 )
            return pbUnit;
        else // for numbers like long.MIN_VALUE
            return ebUnit;
    }
        
    /**
     * Formats a number of bytes to the largest unit that still have a value >= 1.
     */
    public static String formatBytes( long n )
    {
        // Allows at most one fraction digit, so 1536 gives "1.5 KB" and 1024 gives "1 KB", with
        // the decimal separator taken from the default locale.
        return formatBytes( n, 0, 1 );
    }
    
    /**
     * Formats a number of bytes to the largest unit that still have a value >= 1.
     * You can specify how many fraction digits should be included.
     */
    public static synchronized String formatBytes( long n, int minFractionDigits, int maxFractionDigits )
    {
        // The settings are reset on every call because numberFormat is shared, and grouping is
        // turned off so large values print without thousands separators.
        numberFormat.setGroupingUsed( false );
        numberFormat.setMinimumFractionDigits( minFractionDigits );
        numberFormat.setMaximumFractionDigits( maxFractionDigits );

        ByteUnit unit = selectUnit( n );
        // Divides as a double by the unit's factor: 1,572,864 selects MB and prints as 1.5 MB with
        // one fraction digit.
        String numberWithUnitLabel = numberFormat.format( (double)n / unit.factor )+" "+unit.label;
        return numberWithUnitLabel;
    }
        
    /** Returns a zero-padded String of the passed-in number. */
    public static String zeroPad( int i, int max )
    {
        // Prepends zeros until the text is max characters long: zeroPad(7, 3) gives "007", and a
        // number that is already long enough is returned as is.
        String s = i+"";
        while( s.length() < max )
            s = "0" + s;
        return s;
    }    
    /** Similar to zeroPad except this uses space padding */
    public static String padLeft( String s, int max )
    {
        // padLeft("ab", 4) gives "  ab"; strings already at or over max are returned unchanged.
        while( s.length() < max )
            s = " " + s;
        return s;
    }
    /** Returns a String of the passed-in number of zeros (e.g. "00000") */
    public static String zeroString( int length )
    {
        String s = "";
        for( int i = 0; i < length; i++ )
            s += "0";
        return s;
    }
    /** Replaces all occurrences of "target" with "replace" in "text" */
    public static String replaceAll( String text, String target, String replace )
    {
        // Splices each replacement into text and then sets textIndex just past the inserted
        // replacement, shifting by numLess (target length minus replacement length), so inserted
        // text is never searched again. Tracing "aXbX" with "X" and "YY": numLess is -1, the match
        // at 1 makes text "aYYbX" with index 3, the match at 4 makes "aYYbYY" with index 6, and
        // the search then fails.
        int textIndex = 0;
        String s = "";
        int numLess = target.length() - replace.length();
        while( (textIndex = text.indexOf( target, textIndex)) != -1 )
        {
            s+=text.substring( 0, textIndex );
            s+=replace;
            textIndex += target.length();
            text = s + text.substring(textIndex, text.length() );
            textIndex -= numLess;
            s = "";
        }
        return text;
    }
    /** Splits the input string into a vector of words on delimiter "c", dropping blank entries */
    public static Vector splitString( String text, String c, boolean considerConsecutiveSpacesToBeDelimiters )
    {
        // With the flag false, StringTokenizer treats each character of c as a delimiter and
        // merges runs of them. With it true, c is matched as a whole string and every occurrence
        // ends a piece, so "a,,b" split on "," first gives "a", "", "b".
        Vector v = new Vector();
        String s = null;
        if ( considerConsecutiveSpacesToBeDelimiters == false )
        {
            StringTokenizer st = new StringTokenizer( text, c );
            while( st.hasMoreTokens() )
                v.addElement( st.nextToken() );   
        }
        else
        {
            int startIndex = 0;
            int endIndex = 0;
            int fullLength = text.length();
            while ( startIndex < fullLength )
            {
                endIndex = text.indexOf(c, startIndex);
                if (endIndex < 0)
                {
                    v.addElement(text.substring(startIndex));
                    startIndex = fullLength;
                }
                else
                {
                    v.addElement(text.substring(startIndex, endIndex));
                    startIndex = endIndex + c.length();
                }
            }
        }
        
        // Both modes then drop entries that are empty or only whitespace; the i-- after a removal
        // rechecks the index that the next element slid into, so adjacent blanks are all removed
        // and "a,,b" ends as [a, b].
        for( int i = 0; i < v.size(); i++ )
            if ( ((String)v.elementAt(i)).trim().equals("") )
                v.removeElementAt(i--);
        
        return v;
    }
    /** Formats the input date to something that looks better */
    public static String formatDate( long date )
    {
        // A new SimpleDateFormat is made per call because that class is not thread-safe; date is
        // milliseconds since the epoch, printed as year.month.day, era, the word "at", 24-hour
        // time and the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat ( "yyyy.MM.dd G 'at' HH:mm:ss z" );
        String newDate = dateFormat.format( new Date(date) );            
        return newDate;
    }

    /**
     * Returns the largest of KB, MB, GB or TB that divides amt exactly, or "byte" if none does.
     * 3,145,728 gives "MB", while 1536 is not a whole number of KB and stays "byte"; zero and
     * negative amounts always stay "byte" because they fail amt >= oneK.
     */
    public static String getUnitName( long amt )
    {
        String result = "byte";
        
        long oneK = 1L * 1024L;
        long oneM = oneK * 1024L;
        long oneG = oneM * 1024L;
        long oneT = oneG * 1024L;
        if ( amt >= oneK && amt % oneK == 0 )
        {
            result = "KB";
            
            if ( amt >= oneM && amt % oneM == 0 )
            {
                result = "MB";
                
                if ( amt >= oneG && amt % oneG == 0  )
                {
                    result = "GB";
                    
                    if ( amt >= oneT && amt % oneT == 0 )
                    {
                        result = "TB";
                    }
                }
            }
        }
        
        return result;
    }
    /**
     * Mirrors getUnitName step by step, returning the matching quotient, so 3,145,728 gives 3 and
     * 1536 gives 1536; convertToBytes(getUnitValue(x), getUnitName(x)) gives back x.
     */
    public static long getUnitValue( long amt )
    {
        long result = amt;
        
        long oneK = 1L * 1024L;
        long oneM = oneK * 1024L;
        long oneG = oneM * 1024L;
        long oneT = oneG * 1024L;
        if ( amt >= oneK && amt % oneK == 0 )
        {
            result = amt / oneK;
            
            if ( amt >= oneM && amt % oneM == 0 )
            {
                result = amt / oneM;
                
                if ( amt >= oneG && amt % oneG == 0  )
                {
                    result = amt / oneG;
                    
                    if ( amt >= oneT && amt % oneT == 0 )
                    {
                        result = amt / oneT;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Multiplies by the power of 1024 named by unit, ignoring case; any label other than byte,
     * bytes, KB, MB or GB, including "TB", is taken as terabytes. The long product wraps silently
     * past Long.MAX_VALUE, which is about 8.4 million TB.
     */
    public static long convertToBytes( long value, String unit )
    {
        long result = 0;
        if ( unit.equalsIgnoreCase("bytes" ) || unit.equalsIgnoreCase( "byte" ) )
        {
            result = value * 1;
        }
        else
        if ( unit.equalsIgnoreCase( "KB" ) )
        {
            result = value * 1024;
        }
        else
        if ( unit.equalsIgnoreCase( "MB" ) )
        {
            result = value * 1024*1024;
        }
        else
        if ( unit.equalsIgnoreCase( "GB" ) )
        {
            result = value * 1024*1024*1024;
        }
        else
        {
            result = value * 1024*1024*1024*1024;
        }

        return result;
    }

    /**
     * Rejects a null argument or an empty pattern with IllegalArgumentException, then scans source
     * left to right, copying the text between matches and the replacement into a buffer and
     * resuming after each match, so replacements are never rescanned: "a-b-c" with "-" replaced by
     * "+" gives "a+b+c".
     */
    public static String replaceAllChecked( String source, String pattern, String replacement ) 
    {
        if( source == null || pattern == null || pattern.length() == 0 || replacement == null )
        {throw new IllegalArgumentException( "null or empty String" );}
        int i = 0;
        StringBuffer sb = null;
        do
        {
            int j = source.indexOf( pattern, i );
            if( j < 0 )
            {
                break;
            }
            // The buffer is created only on the first match.
            if( sb == null )
            {
                sb = new StringBuffer();
            }
            sb.append( source.substring( i, j ) );
            sb.append( replacement );
            i = j + pattern.length();
        } while( true );
        // Because the pattern is non-empty, any match moves i above zero, so i still at 0 means
        // the original source object is returned.
        if( i == 0 )
        {
            return source;
        } // not replaced anything
        sb.append( source.substring( i ) );

        return new String( sb );
    } // end replaceAllChecked
    
    
    /**
     * Pairs a display label with the byte divisor that formatBytes applies to values shown in that
     * unit.
     */
    private static class ByteUnit
    {
        String label;
        long factor;

        ByteUnit( String label, long factor )
        {
            this.label = label;
            this.factor = factor;
        }
    }    
}
