/*
 * Checked exception that carries either a message or a wrapped cause; FileEvent's constructors
 * throw it, and FileEvent.parse wraps any parsing failure in it as the cause.
 */
package unlimited.rsync.events;

public class EventException extends Exception{
    //--------------------------------------------------------------//
    public EventException( Exception e ){
        super( e );
    }
    //--------------------------------------------------------------//
    public EventException( Throwable t ){
        super( t );
    }
    //--------------------------------------------------------------//
    public EventException( String s ){
        super( s );
    }
    //--------------------------------------------------------------//
}
