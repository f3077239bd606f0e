/*
 * Detaches a VM template from a library item in two phases. phaseBegin stops monitoring of the
 * template's VM and starts an asynchronous delete of the item's "vmtxTemplateId" metadata entry.
 * phaseDeleteItemMetadataResult then reads that delete's outcome and finishes with no value. The
 * two phases share the pending future through a string key, and share the two URI fields set by
 * the two-argument constructor. The no-argument constructor leaves both URIs null, so only an
 * instance built with the two-argument constructor meets the precondition in phaseBegin.
 */
package com.vmware.vmtx.impl;

import com.vmware.contentinternal.library.item.Metadata;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.monitor.VmTemplateMonitor;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Unlink metadata between VM template and Library item
 */
@TransientActivity
class UnlinkVmtxItemActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory.getLogger(UnlinkVmtxItemActivity.class);
   /**
    * Calling a phase method on this instance, as phaseBegin does, gives the Phase value that is
    * returned to pick the next step.
    */
   private static final UnlinkVmtxItemActivity PHASES =
      Phases.of(UnlinkVmtxItemActivity.class);
   
   /**
    * The same key is used by registerFuture in phaseBegin and by getUncheckedFutureResult in the
    * next phase, so both must use this one string.
    */
   private static final String DELETE_ITEM_METADATA_FUTURE = "delete-item-metadata-future";
   
   @Autowired
   @Qualifier("vmtxLibraryItemMetadata")
   private Metadata itemMetadata;
   
   @Autowired
   private VmTemplateMonitor vmTemplateMonitor;
   
   private URI vmtxItemId;
   private URI vmtxId;
   
   public UnlinkVmtxItemActivity() {
      // Spring constructor
   }
   
   public UnlinkVmtxItemActivity(URI vmtxItemId, URI vmtxId) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId().toString());
      this.vmtxItemId = vmtxItemId;
      this.vmtxId = vmtxId;
   }

   public Phase phaseBegin() {
      // This is checked only when Java assertions are enabled; without them a null vmtxItemId
      // throws NullPointerException at the toString() call below.
      assert (vmtxItemId != null) && (vmtxId != null);
      
      // Stop VM template monitor
      ManagedObjectReference vm = IdUtils.getMoRef(vmtxId);
      // Monitoring is stopped before the delete request is issued, so it stays stopped even if the
      // metadata delete later fails.
      vmTemplateMonitor.stopMonitor(vm);
      
      // Delete metadata
      final AsyncCallbackFuture<Void> fDeleteItemMetadata = new AsyncCallbackFuture<>();
      // Only the "vmtxTemplateId" key is removed; it is the same key that
      // UpdateItemVersionSpecActivity adds and that VmTemplateServiceImpl looks up.
      itemMetadata.delete(
         vmtxItemId.toString(),
         Arrays.asList("vmtxTemplateId"),
         fDeleteItemMetadata);
      registerFuture(DELETE_ITEM_METADATA_FUTURE, fDeleteItemMetadata);
      
      return PHASES.phaseDeleteItemMetadataResult();
   }

   public Phase phaseDeleteItemMetadataResult() {
      // The Void result is discarded; only the outcome of the delete registered under the same key
      // in phaseBegin matters here.
      getUncheckedFutureResult(DELETE_ITEM_METADATA_FUTURE);
      logger.debug("VMTX item {} is unlinked from VM template {}", vmtxItemId, vmtxId);
      
      return finish();
   }
}
