// Stand-in for the internal vAPI service interface com.vmware.contentinternal.library.SubscribedItems (called methods only).
package com.vmware.contentinternal.library;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface SubscribedItems {

   void delete(String libraryItemId, AsyncCallbackFuture<Void> callback);
}
