package who.use.my.wifi.appcompany.speedtest;

/**
 * This receives the reports of a SpeedTestMini run: speeds in bits per second and progress in
 * percent of the planned total.
 */
public interface ProgressReportListener {

    void reportCurrentDownloadSpeed(long bitsPerSecond);

    void reportCurrentDownloadProgress(long percent);

    void reportCurrentUploadSpeed(long bitsPerSecond);

    void reportCurrentUploadPercentage(long percent);
}
