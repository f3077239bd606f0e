// Stand-in for the content library type adapter base class com.vmware.cl.typeadapter.BaseTypeAdapter.
package com.vmware.cl.typeadapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.core.ExecutionContext;

import java.net.URI;
import java.util.List;

public abstract class BaseTypeAdapter {

   public abstract ListenableFuture<Void> deleteTypeContent(URI itemId);

   public abstract ListenableFuture<Boolean> resolveTypeContent(URI itemId);

   public abstract boolean isTypeContentInLibraryStorage(URI itemId);

   public abstract ListenableFuture<Void> updateTypeMetadata(URI itemId, ItemModel itemSpec);

   public abstract ListenableFuture<Boolean> isSubscribedTypeContentOnDisk(URI itemId,
         SubscriptionContext subscriptionContext, ExecutionContext executionContext);

   public abstract ListenableFuture<Void> setTypeMetadata(URI itemId,
         SubscribedItemsTypes.SetSpec setSpec);

   public abstract ListenableFuture<Void> publishTypeContent(URI itemId, URI targetUri,
         SubscribedItemsTypes.SetSpec setSpec, SubscriptionContext subscriptionContext,
         ExecutionContext executionContext);

   public abstract ListenableFuture<Void> consumeTypeContent(URI itemId,
         SubscribedItemsTypes.SetSpec setSpec);

   public abstract String getDescription();

   public abstract List<String> getMetadataFields();

   public abstract String getName();

   public abstract String getVendor();

   public abstract String getVersion();

   public abstract Class<? extends Structure> getStructureType();
}
