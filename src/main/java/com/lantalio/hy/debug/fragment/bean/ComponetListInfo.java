package com.lantalio.hy.debug.fragment.bean;

/**
 * One native component from the env's atom version JSON. onLine and filePath are set by
 * ComponentFileParser when a downloaded package of the component exists.
 */
public class ComponetListInfo {
    private String packageName;
    private String version;
    private boolean onLine;
    private String filePath;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
