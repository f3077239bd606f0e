// Stand-in for the vAPI service interface com.vmware.content.library.Item (called methods only).
package com.vmware.content.library;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

import java.util.List;

public interface Item {

   void get(String libraryItemId, AsyncCallbackFuture<ItemModel> callback);

   void create(String clientToken, ItemModel createSpec, AsyncCallbackFuture<String> callback);

   void update(String libraryItemId, ItemModel updateSpec, AsyncCallbackFuture<Void> callback);

   void delete(String libraryItemId, AsyncCallbackFuture<Void> callback);

   void find(ItemTypes.FindSpec spec, AsyncCallbackFuture<List<String>> callback);
}
