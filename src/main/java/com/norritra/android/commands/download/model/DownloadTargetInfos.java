package com.norritra.android.commands.download.model;

import java.util.List;

/**
 * A target Unity can start by its key: files fetched from baseUrl + targetUrl into
 * downloadRootPath + fileName.
 */
public class DownloadTargetInfos {
    public String targetKey;
    public String baseUrl;
    public String downloadRootPath;
    public List<DownloadTargetFileInfo> targetFileList;
}
