// Stand-in for the internal vAPI service interface com.vmware.contentinternal.library.item.Metadata (called methods only).
package com.vmware.contentinternal.library.item;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

import java.util.List;
import java.util.Map;

public interface Metadata {

   void get(String libraryItemId, String key, AsyncCallbackFuture<MetadataTypes.Info> callback);

   void list(String libraryItemId, AsyncCallbackFuture<List<MetadataTypes.Info>> callback);

   void listAll(List<String> libraryItemIds, String key,
         AsyncCallbackFuture<Map<String, MetadataTypes.Info>> callback);

   void listItems(String key, String value, AsyncCallbackFuture<List<String>> callback);

   void delete(String libraryItemId, List<String> keys, AsyncCallbackFuture<Void> callback);
}
