/*
 * Returns a fixed build stamp string that is not computed at runtime.
 */
package unlimited.util;

public class BuildInfo
{
    public static String getBuildDate()
    {
        return "04/11/2011 0935";
    }
}
