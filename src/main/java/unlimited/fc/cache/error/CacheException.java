/*
 * Checked exception that keeps its own message field and returns it from getMessage.
 */
package unlimited.fc.cache.error;

public class CacheException extends Exception {
	private String message = "";

	public CacheException(String message){
		super();
		this.message = message;
	}

	@Override
	public String getMessage(){
		return this.message;
	}

}
