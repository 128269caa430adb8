package wendu.dsbridge;

/**
 * Plain stand-in for the DSBridge library's CompletionHandler, written from its callers in this
 * app (JsApi); not the library's code. complete(value) sends the value back to the page.
 */
public interface CompletionHandler<T> {
    void complete(T retValue);
}
