/*
 * Gives this library's network requests a common type by passing the HTTP method and service name
 * straight to BaseCoverpageNetworkRequest, which builds and sends the request.
 */
package com.brisanor.android.lcmn.network;

import com.brisanor.android.cmn.network.BaseCoverpageNetworkRequest;
import com.brisanor.android.cmn.network.NetworkRequest;

public class CoverpageNetworkRequest extends BaseCoverpageNetworkRequest
{
//------------------------------------------------------------------------------------------------------------------
	public CoverpageNetworkRequest(NetworkRequest.NetworkRequestMethod networkRequestMethod, String serviceName)
	{
		super(networkRequestMethod, serviceName);
	}

//------------------------------------------------------------------------------------------------------------------
}
