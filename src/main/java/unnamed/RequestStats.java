package unnamed;

/** One request's figures; also the request's tag. flags: 1 on Wi-Fi, 2 failed. */
public class RequestStats {
    public long id;
    public boolean decodeEnabled = true;
    public int mode;
    public String url;
    public int flags;
    public RequestEventListener eventListener;
    public String label;
    public int statusCode;
    public long contentLength;
}
