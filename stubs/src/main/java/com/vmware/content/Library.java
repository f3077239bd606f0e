// Stand-in for the vAPI service interface com.vmware.content.Library (called methods only).
package com.vmware.content;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface Library {

   LibraryModel get(String libraryId);

   void get(String libraryId, AsyncCallbackFuture<LibraryModel> callback);
}
