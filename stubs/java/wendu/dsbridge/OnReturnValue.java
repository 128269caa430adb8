package wendu.dsbridge;

/**
 * Plain stand-in for the DSBridge library's OnReturnValue, written from its callers in this app
 * (MainActivity); not the library's code. Gets what a page handler returned, on the main thread.
 */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
