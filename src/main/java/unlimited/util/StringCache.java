/*
 * Maps String keys to String values in a HashMap; clear() swaps in a fresh empty map.
 */
package unlimited.util;

import java.util.HashMap;

/*
 * caches strings in a hashmap
 */

public class StringCache
{
    private HashMap map = new HashMap();
    
    public void clear()
    {        
        map.clear();
        map = null;
        map = new HashMap();
    }
    
    public void put(String key, String value)
    {
        map.put(key, value);
    }
    
    public String get(String key)
    {
        Object result = map.get(key);
        // A null result means the key is absent or was stored with a null value.
        if (result==null)
            return null;
        else
            return (String)result;
    }
    
    public boolean containsKey(String key)
    {
        return map.containsKey(key);
    }
}
