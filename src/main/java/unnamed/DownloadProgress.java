package unnamed;

/** Where a download stands. */
public class DownloadProgress {
    public String filePath;
    public int total;
    public int current;
    public String cookie;
}
