package com.briridor.virtuososdk.client;

/**
 * A single file asset.
 */
public interface IFile extends IAsset {

    /**
     * @return the local path of the downloaded file
     */
    public String getFilePath();

    /**
     * @return the mime type the file is expected to have
     */
    public String getExpectedMimeType();
}
