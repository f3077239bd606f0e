/*
 * Dispatches VM template type-content work for library items to activities run on the injected
 * executor, handing back the executor's future. Delete and resolve check a feature flag first;
 * when it is off they return an already-completed future and submit nothing. The library-storage
 * check also uses a flag but gives its answer directly. Metadata update, subscribed-content check,
 * set metadata, publish and consume always submit their activity. The descriptive getters return
 * fixed values.
 */
package com.vmware.vmtx.typeadapter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.typeadapter.BaseTypeAdapter;
import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.contentinternal.library.item.Info;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vmtx.activities.DeleteVmtxTypeContentActivity;
import com.vmware.vmtx.activities.ResolveVmtxTypeContentActivity;
import com.vmware.vmtx.activities.UpdateVmtxTemplateActivity;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * VM Template type adapter extends {@link BaseTypeAdapter} to provide extra methods
 * which is specific to the type content(VM template content)
 */
public class VmtxTypeAdapter extends BaseTypeAdapter {

   private static final Logger logger = LoggerFactory.getLogger(VmtxTypeAdapter.class);

   /**
    * Shared by every method that submits an activity, so all type-content work for this adapter
    * runs through one executor.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Consulted on each call rather than once, so a flag change affects the next call without
    * recreating the adapter.
    */
   @Autowired
   private FeatureManager featureManager;

   @Override
   public ListenableFuture<Void> deleteTypeContent(URI itemId) {
      // With VMTX_SUPPORT off, no activity is created and the caller gets a future already
      // completed with null, so the delete looks successful even though no template content was
      // touched.
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature: {} is disabled. Type specific content will not be deleted.", Feature.VMTX_SUPPORT);
         return Futures.immediateFuture(null);
      }

      DeleteVmtxTypeContentActivity activity = new DeleteVmtxTypeContentActivity(itemId);
      return executor.submit(activity);
   }

   @Override
   public ListenableFuture<Boolean> resolveTypeContent(URI itemId) {
      // Resolution is gated on the phase-2 flag, not on VMTX_SUPPORT. When that flag is off, the
      // future completes with true at once, so callers treat the content as already resolved.
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT_PHASE2)) {
         logger.debug("Feature: {} is disabled. Type specific content will not be resolved.",
            Feature.VMTX_SUPPORT_PHASE2);
         return Futures.immediateFuture(true);
      }

      ResolveVmtxTypeContentActivity activity = new ResolveVmtxTypeContentActivity(itemId);
      return executor.submit(activity);
   }

   @Override
   public boolean isTypeContentInLibraryStorage(URI itemId) {
      // The result is the inverse of the flag: true while VMTX_SUPPORT is off, and false once it
      // is on.
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         logger.debug("Feature: {} is disabled, storing vmtx type content in library storage is allowed", Feature.VMTX_SUPPORT);
         return true;
      }
      return false;
   }

   @Override
   public ListenableFuture<Void> updateTypeMetadata(URI itemId, ItemModel itemSpec) {
      // Unlike delete and resolve, there is no feature check here, so the update activity is
      // submitted whatever the flag state.
      UpdateVmtxTemplateActivity activity = new UpdateVmtxTemplateActivity(itemId, itemSpec);
      return executor.submit(activity);
   }

   @Override
   public ListenableFuture<Boolean> isSubscribedTypeContentOnDisk(URI itemId, SubscriptionContext subscriptionContext,
         ExecutionContext executionContext) {
      // Both contexts are passed unchanged to the activity; the Boolean in the returned future
      // comes only from that activity.
      VmtxCheckSubscribedTypeContentActivity activity = new VmtxCheckSubscribedTypeContentActivity(itemId,
            subscriptionContext, executionContext);
      return executor.submit(activity);
   }

   @Override
   public ListenableFuture<Void> setTypeMetadata(URI itemId, SubscribedItemsTypes.SetSpec setSpec) {
      VmtxSetTypeMetadataActivity activity = new VmtxSetTypeMetadataActivity(itemId, setSpec);
      return executor.submit(activity);
   }

   @Override
   public ListenableFuture<Void> publishTypeContent(URI itemId, URI targetUri, SubscribedItemsTypes.SetSpec setSpec,
         SubscriptionContext subscriptionContext, ExecutionContext executionContext) {
      // The target URI, set spec and both contexts are all handed to the activity, which decides
      // how to use them.
      VmtxPublishTypeContentActivity activity = new VmtxPublishTypeContentActivity(itemId, targetUri,
            setSpec, subscriptionContext, executionContext);
      return executor.submit(activity);
   }

   @Override
   public ListenableFuture<Void> consumeTypeContent(URI itemId, SubscribedItemsTypes.SetSpec setSpec) {
      VmtxConsumeTypeContentActivity activity = new VmtxConsumeTypeContentActivity(itemId, setSpec);
      return executor.submit(activity);
   }

   @Override
   public String getDescription() {
      return "Type adapter for library items containing virtual machine templates.";
   }

   @Override
   public List<String> getMetadataFields() {
      return Collections.emptyList();
   }

   @Override
   public String getName() {
      return "Virtual machine template plugin";
   }

   @Override
   public String getVendor() {
      return "VMware";
   }

   @Override
   public String getVersion() {
      return "1.0.0.0";
   }

   @Override
   public Class<? extends Structure> getStructureType() {
      // Info is the structure class reported as the shape of this adapter's type metadata.
      return Info.class;
   }
}
