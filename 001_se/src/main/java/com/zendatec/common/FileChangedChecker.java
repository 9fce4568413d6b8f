package com.zendatec.common;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 文件变更检查器
 * 
 */
public class FileChangedChecker {
	/** 文件 */
    private java.io.File file;

    /** 文件路径 */
    private String path;

    /** 文件被修改时间 */
    private long modifiedTime;

    /** 文件大小 */
    private long fileLength;

    /**
     * constructor
     *
     * @param file 文件句柄
     */
    public FileChangedChecker(java.io.File file) {
        this(file, true);
    }

    /**
     * constructor
     *
     * @param fileName 文件名
     */
    public FileChangedChecker(String fileName) {
        this(new java.io.File(fileName), true);
    }
    
    /**
     * constructor
     *
     * @param file 文件句柄
     * @param logError 是否打印异常
     */
    public FileChangedChecker(java.io.File file, boolean logError) {
        try {
            // Falls back to the given path when canonicalization fails, so path may be
            // non-canonical and hasChanged may then report a name change.
            file = file.getCanonicalFile();	// 用规范路径
        } catch (IOException e) {/*ignore*/}
        this.file = file;
        path = file.getPath();
        // A missing file is only reported, not rejected; lastModified and length then read 0 and
        // the checker still works.
        if (logError && !file.isFile()) {
        	System.err.println("$$$ FileChangedChecker -- File " + path + " doesn't exist!");
            new Exception("StackTrace info").printStackTrace(System.err);
        }
        modifiedTime = file.lastModified();
        fileLength = file.length();
    }

    /**
     * 获取文件名称
     * 
     * @return String
     */
    public String getFileName() {
        return path;
    }

    /**
     * 判断文件是否被修改
     * 
     * @return boolean
     */
    public boolean hasChanged() {
        // Any difference in time or size counts as a change; with both equal, a different
        // canonical path (for example a replaced symlink target) still does.
        long newmodifiedTime = file.lastModified();
        long newfileLength = file.length();
        if (modifiedTime==newmodifiedTime && 
        		fileLength==newfileLength) {
            try {
                if (!file.getCanonicalPath().equals(path)) {
                    return true;	// 名称发生改变
                }
            } catch (IOException e) {
                // Failure to resolve the canonical path is treated as changed, so callers reload
                // rather than miss an update.
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * 文件更新
     */
    public void update() {
        // Re-baselines on the current state; call after reacting to hasChanged, otherwise it keeps
        // returning true.
        modifiedTime = file.lastModified();
        fileLength = file.length();
        try {
            file = file.getCanonicalFile();
            path = file.getPath();
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * 获取文件被修改时间
     * 
     * @return long
     */
    public long lastModified() {
        return modifiedTime;
    }

    /**
     * 获取文件大小
     * 
     * @return long
     */
    public long length() {
        return fileLength;
    }

    /**
     * 判断文件是否比给定File更晚修改
     * 
     * @param other File
     * @return boolean
     */
    public boolean isNewerThan(java.io.File other) {
        // Either no other file is given or the target 
        // file is newer than the provided file.
        return (other == null) ||
        	(file.lastModified() > other.lastModified());
    }

    /**
     * 判断文件是否比给定文件更晚修改
     * 
     * @param otherFileName String
     * @return boolean
     */
    public boolean isNewerThan(String otherFileName) {
        // A null name maps to a null File, which isNewerThan treats as older than anything.
        return isNewerThan(otherFileName != null ? new java.io.File(otherFileName) : null);
    }

    /**
     * 判断文件是否存在且为文件, 否则返回错误提示
     * 
     * @return String
     */
    public String getError() {
        if (!file.exists())
            return "File \"" + file.getAbsolutePath() +
                "\" does not exist";
        if (!file.isFile())
            return "File \"" + file.getAbsolutePath() +
                "\" is not a file";
        return null;
    }
    
    public boolean existsAsFile () {
    	return this.file.isFile();
    }
    
    public File getFile () {
    	return this.file;
    }
}
