/*
 * A GET request that saves its body to a local file and resumes partial downloads. Success goes
 * straight to the completion handler without a serializer, and an interrupted download keeps its
 * file so the next request can continue it.
 */
package com.brisanor.android.cmn.network;

import java.io.File;

public class FileDownloadNetworkRequest extends NetworkRequest
{
	public FileDownloadNetworkRequest(String downloadURL, String downloadDestination)
	{
		super(downloadURL, NetworkRequestMethod.GET);
		
		setDownloadDestination(downloadDestination);
		
		// resume a partial download from where the existing file ends
		File downloadedDestinationFile = getDownloadDestinationFile();
		if (downloadedDestinationFile.exists())
		{
			long readBytesSize = downloadedDestinationFile.length();
			// Example: an existing 1048576-byte file produces "bytes=1048576-", which asks for
			// everything from that offset on.
			setRequestHeader("Range", "bytes=" + readBytesSize + "-");
		}
	}

	@Override
	public void runWithCompletionHandler(INetworkRequest.CompletionHandler handler)
	{
		super.runWithCompletionHandler(handler);
	}

	@Override
	protected void dispatchSuccessWithoutResponseSerializer()
	{
		completionHandler.onSuccess(this);
	}
	
	@Override
	protected void deleteDestinationFileWithInterruptedDownload() 
	{}
}
