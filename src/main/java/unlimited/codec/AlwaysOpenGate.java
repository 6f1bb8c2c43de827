package unlimited.codec;

/**
 * A configuration that always reports itself as ready.
 */
public class AlwaysOpenGate extends CodecConfig {

    /**
     * Always reports ready, whatever the configuration holds.
     */
    @Override
    public boolean isReady(){
        return true;
    }
}
