package com.zalsavio.BookLoader;

public interface DownloadListener {
	/**
	 * Receives a percentage: below 90 while downloading, 90 to 99 while extracting, 100 when
	 * finished, and -1 when the download or unzip failed.
	 */
	public void progressUpdate(int progress);
}
