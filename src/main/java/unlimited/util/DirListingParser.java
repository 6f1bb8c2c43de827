package unlimited.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import unlimited.fc.client.api.DescribedFileEntry;
import unlimited.fc.client.api.EntryList;
import unlimited.fc.client.api.FileEntry;

/**
 * Turns the lines of a directory listing, unix "ls -l" style or DOS style, into an EntryList of
 * file entries.
 */
public class DirListingParser
{
    /**
     * Same as parseFilteredListings with a null filter, so every parsed line is kept.
     */
    public static EntryList parseListings(String[] listings)
    {
        return parseFilteredListings(listings,null);
    }
    
    /**
     * returns true if the listing line contains a match for the filter.
     * NOTE: Will return false if the line could not be parsed 
     *       as a unix style directory listing.
     */
    public static boolean matchesUnixLine(String line, String filter)
    {
        StringTokenizer st = new StringTokenizer(line);

        // a unix listing line has at least 7 tokens
        if (st.countTokens() < 7)                      
            return false;

        st.nextToken();  // skip permissions

        String token = st.nextToken();
        // Link count, owner, group and size come before the month and their number may vary, so
        // only a month-name token stops the skipping.
        for(; monthNumber(token).compareTo("")==0;)
        {
            if (!st.hasMoreTokens()) // no month name in the line
                return false;
            token = st.nextToken();
        }

        if (st.countTokens() < 3) // the day, the year or time, and the name
            return false;
        st.nextToken();        // skip month day   
        st.nextToken();        // skip year/time   
        // Switching the delimiters to line breaks returns the rest of the line, so a name
        // containing spaces stays whole; trim drops the leading blank.
        String name = st.nextToken("\n\r\f").trim();   
        if (TextUtils.matchesWildcard(name, filter))
            return true;
        else
            return false;
    }
    
    /**
     * The listing type is decided once, from the first line: a digit as its first character marks
     * the whole listing as DOS style.
     */
    public static EntryList parseFilteredListings(String[] listings, String filter)
    {
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        SimpleDateFormat SDF_UNIX = new SimpleDateFormat("MMM dd, yyyy HH:mm",Locale.ENGLISH);
        Date now = new Date();
        
        EntryList v = new EntryList();
        
        boolean dosType = false;
        int folderCount = 0, fileCount = 0;
        
        try
        {
            // An empty array or an empty first line throws here and is caught, which leaves unix
            // style; an empty array then returns an empty list.
            Integer.parseInt(listings[0].substring(0,1)); 
            dosType = true;
        }
        catch(Exception e)
        {
            // will get here if it isn't a number in first position (not a dostype listing)
        }
        
        for(int j = 0; j < listings.length; j++)
        {
            String line = listings[j];
            
            StringTokenizer st = new StringTokenizer(line);

            int numTokens = st.countTokens();
            
            if (numTokens >= 7 && dosType == false) // unix system 
            {
                long size = 0;
                // month starts at the permissions token and the loop leaves it at the token before
                // the date, which is the size. For "-rw-r--r-- 1 u g 1024 Jan 05 12:30 a.txt" the
                // loop stops at "Jan" with month "1024".
                String month = st.nextToken(); // month or size..
                String dayOrMonth = st.nextToken(); // day or month
                // Tokens are taken until one is a month name or a yyyy-MM-dd date; the token
                // just before it is the size. Owners and groups such as "www-data" are skipped.
                while (monthNumber(dayOrMonth).compareTo("")==0 && !dayOrMonth.matches("\\d+-\\d+-\\d+"))  
                {
                    // dayOrMonth keeps the sizeLike token for later
                    size = -1;
                    month = dayOrMonth;
                    dayOrMonth = st.nextToken(); // keep taking tokens until you reach a token with month.
                }

                // A non-numeric token here throws NumberFormatException out of this method.
                size = Long.parseLong(month); // capture size when discovered above
                month  = dayOrMonth;

                String day = "";
                String name = "";
                String time = "";
                String year = "";
                SimpleDateFormat SDF; 

                // A yyyy-MM-dd token supplies the year, a numeric month and the day, so this
                // pattern uses "MM" rather than "MMM"; the next token is the time.
                if (dayOrMonth.matches("\\d+-\\d+-\\d+"))
                {
                    String[] dateParts = dayOrMonth.split("-");
                    year = dateParts[0];
                    month = dateParts[1];
                    day = dateParts[2];
                    time = st.nextToken(); 
                    name = st.nextToken("\n\r\f").trim(); 
                    SDF = new SimpleDateFormat("MM dd, yyyy HH:mm",Locale.ENGLISH);        
                }
                else
                {
                    day = st.nextToken();
                    time = st.nextToken();
                    name = st.nextToken("\n\r\f").trim();   
                    // Unix listings show a time instead of a year for recent entries, so the
                    // current year is assumed.
                    year = yearFormat.format(now);
                    if (time.indexOf(":") == -1 )   //workaround in case the listing shows the year but not the time.
                    {
                        year = time;
                        time = "00:00"; 
                    }                        
                    SDF = new SimpleDateFormat("MMM dd, yyyy HH:mm",Locale.ENGLISH);        
                }
                
                if (line.charAt(0) == 'l') // it is a link
                {
                    new StringTokenizer(name).nextToken();
                }
                                                
                // Pads a one-digit day to two, for example "5" to "05", to fit the "dd" field.
                while(day.length() < 2)
                    day = "0" + day; 
                // If parsing fails, the stack trace is printed and the entry gets the current
                // time.
                Date date = now;
                try
                {
                    date = SDF.parse(month + " " + day + ", " + year + " " + time);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // a date in a later month of this year or after is taken to be from last year
                if (date.getYear()>=now.getYear() && date.getMonth()>now.getMonth())
                {
                    // This also applies to dates with an explicit year. For example, when parsed
                    // in March, a "Dec 20 10:00" entry taken as this year is moved to last year.
                    date.setYear(now.getYear()-1);
                }

                if (filter==null || (filter!=null && TextUtils.matchesWildcard(name, filter)))
                {
                    // Given that insert places at the given index, directories stay first at
                    // folderCount. fileCount counts directories plus links and described entries,
                    // which follow them; plain files are appended at the end.
                    if (line.charAt(0) == 'd')
                    {
                        v.insert(new FileEntry(name, size, date.getTime(), FileEntry.KIND_DIRECTORY),folderCount);
                        folderCount++;
                        fileCount++;
                    }
                    else if (line.charAt(0) == 'l') // it's a link
                    {
                        // Only the first word of the name is kept, so "lib -> /usr/lib" gives
                        // "lib".
                        String linkName = new StringTokenizer(name).nextToken();
                        v.insert(new FileEntry(linkName, size, date.getTime(),FileEntry.KIND_LINK), fileCount++);
                    }
                    else if (name.indexOf(".doctera")!=-1)
                    {
                        String fullPathWithoutLeadingSlash = name;
                        // "__" stands for "_" and a single "_" for "/". "*" is a temporary marker,
                        // so a literal "*" also ends up as "_". For example, "a_b__c.docteraX.txt"
                        // becomes "a/b_c.docteraX.txt".
                        name = TextUtils.replaceAll(name,"__","*");
                        name = name.replace('_','/');
                        name = name.replace('*','_');
                        String shortname = name.substring(0,name.indexOf(".doctera"));
                        String parentPath= "";
                        // A trailing "/" marks a folder: "a/b/" gives parentPath "a" and shortname
                        // "b/".
                        if (shortname.endsWith("/"))
                        {
                            shortname =shortname.substring(0,shortname.lastIndexOf("/"));
                            parentPath = shortname.substring(0,Math.max(0,shortname.lastIndexOf("/"))); 
                            shortname = shortname.substring(shortname.lastIndexOf("/")+1);
                            shortname +="/";
                        }
                        // Takes the text between ".doctera" (8 characters) and the last 4
                        // characters; in the example above this is "X".
                        String description = name.substring(name.indexOf(".doctera")+8,name.length()-4);
                        String fauxAuthorName = description+parentPath;
                        DescribedFileEntry entry = new DescribedFileEntry(shortname, size, date.getTime(),FileEntry.KIND_OTHER, fauxAuthorName);
                        // In the example this gives "X/a/b_c"; any "//" becomes "/".
                        entry.setDescription(TextUtils.replaceAll(description+"/"+name.substring(0,name.indexOf(".doctera")),"//","/"));
                        v.insert(entry , fileCount++);
                    }
                    else if (!line.startsWith("total"))// "total #" is not a file or folder so don't display it as one
                    {
                        v.insert(new FileEntry(name, size, date.getTime(),FileEntry.KIND_FILE), v.size());   
                    }
                }
            }
            else if (numTokens > 3)
            {
                String date = st.nextToken();
                String time = st.nextToken();
                Date d = new Date();
                try
                {
                    // Expects a time such as "03:45PM"; the AM/PM marker is read in English.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy hh:mmaa", Locale.US);
                    d = sdf.parse(date + " " + time);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                String stSize = st.nextToken();
                String name = st.nextToken("\n\r\f").trim();
                long size;
                try
                {
                    size = Long.parseLong(stSize);
                }
                catch(Exception e)
                {
                    // A "<DIR>" in the size column lands here, so directories get size 0.
                    size = 0;
                }
                // This filter check guards the whole if/else below.
                if (filter==null || (filter!=null && TextUtils.matchesWildcard(name, filter)))
                if(listings[j].indexOf("<DIR>") != -1 )
                {
                    if(name.compareTo(".") != 0 && name.compareTo("..") != 0)
                    { 
                        v.insert(new FileEntry(name, size, d.getTime(), FileEntry.KIND_DIRECTORY), folderCount);
                        folderCount++;
                        fileCount++;
                    }
                }
                else
                {
                    // Files go at index folderCount, right after the directories found so far.
                    v.insert(new FileEntry(name, size, d.getTime(), FileEntry.KIND_FILE), folderCount);
                }
            }
        }
        return v;
    }
    
    /**
     * Matches three-letter month abbreviations, ignoring case, and returns "01" to "12". Anything
     * else, including full names such as "January", gives "", which callers treat as "not a
     * month".
     */
    private static String monthNumber(String month)
    {
        String monthLongs[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

        for(int i = 0; i < monthLongs.length; i++)
        {
            if(monthLongs[i].toLowerCase().compareTo(month.toLowerCase()) == 0)
            {
                String rval = "" + (i + 1);
                while(rval.length() < 2)
                    rval = "0" + rval;
                return rval;
            }
        }
        return "";
    }    
}
