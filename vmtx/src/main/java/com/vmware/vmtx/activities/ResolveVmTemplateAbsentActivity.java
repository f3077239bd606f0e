/*
 * Handles a VM template that was deleted or converted to a VM. It finds the library item linked to
 * the template, posts an event that matches the change, unlinks the template from the item, and
 * deletes the item. Each step registers a future and names the next phase. The item's id and name
 * and its library are kept in fields for the later phases. If no item is found, the activity
 * finishes without changing anything. A failed unlink is only logged, and the deletion still runs.
 */
package com.vmware.vmtx.activities;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.contentinternal.library.SubscribedItems;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.events.TemplateChange;
import com.vmware.vmtx.events.VmtxEventHelper;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The activity represents the work flow for handling the absence of VM template. 
 */
@TransientActivity
public class ResolveVmTemplateAbsentActivity extends SimpleActivity<Void> {

   private static final Logger logger =
         LoggerFactory.getLogger(ResolveVmTemplateAbsentActivity.class);
   private static final ResolveVmTemplateAbsentActivity PHASES =
         Phases.of(ResolveVmTemplateAbsentActivity.class);

   private static final String FIND_VMTX_ITEM_FUTURE = "find-vmtx-item-future";
   private static final String UNLINK_VMTX_ITEM_FUTURE = "unlink-vmtx-item-future";
   private static final String DELETE_VMTX_ITEM_FUTURE = "delete-vmtx-item-future";

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   @Qualifier("vmtxLibraryItem")
   private Item item;

   @Autowired
   private VmtxEventHelper vmtxEventHelper;

   @Autowired
   private SubscribedItems subscribedItems;

   private ManagedObjectReference vmtxRef;

   private URI vmtxId;

   private URI vmtxItemId;

   private String vmtxItemName;

   private TemplateChange change;

   private LibraryModel library;

   public ResolveVmTemplateAbsentActivity() {
   }

   public ResolveVmTemplateAbsentActivity(ManagedObjectReference vmtxRef, TemplateChange change) {
      // Unlike the other activities, the second generated id is passed as a String.
      super(ActivityUtils.generateId(), ActivityUtils.generateId().toString());
      this.vmtxRef = vmtxRef;
      // The template's vAPI id, used both to find the linked item and to unlink it.
      this.vmtxId = URI.create(IdUtils.toVapiId(vmtxRef));
      this.change = change;
   }

   @Override
   public Phase phaseBegin() {
      // Checked only when assertions are enabled; the change value decides which event is posted.
      assert (change != null);

      logger.debug("Start handling the absence of VM template {} because the template is {}.",
            vmtxRef, change.getChange());

      return findVmtxItem();
   }

   private Phase findVmtxItem() {
      Future<VmtxItemModel> future = vmTemplateService.getVmtxItemByVmtxId(vmtxId);
      registerFuture(FIND_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseFindLibraryItemResult();
   }

   public Phase phaseFindLibraryItemResult() {
      // A null result means no item is linked to this template, which ends the activity early.
      VmtxItemModel vmtxItem = getUncheckedFutureResult(FIND_VMTX_ITEM_FUTURE);
      if (vmtxItem == null) {
         logger.warn("No VMTX item can be found for VM template {}, skip resolving the item.",
               vmtxId);
         return finish();
      }
      assert ("vm-template".equals(vmtxItem.getItem().getType())) : "The item is not a VMTX item!";

      // Stored for the unlink, the delete and the events in later phases.
      vmtxItemId = URI.create(vmtxItem.getItem().getId());
      vmtxItemName = vmtxItem.getItem().getName();
      library = vmtxItem.getLibrary();
      // Only these two change values post an event. Any other value posts nothing but still goes
      // on to unlink and delete the item.
      if (TemplateChange.TEMPLATE_DELETED == change) {
         vmtxEventHelper.postLibraryItemTemplateDeletedEvent(vmtxRef.getValue(), vmtxRef, 
               library.getName(), library.getId(), vmtxItemName, vmtxItemId.toString());
      } else if (TemplateChange.TEMPLATE_MARKED_AS_VM == change) {
         vmtxEventHelper.postLibraryItemTemplateConvertedEvent(vmtxRef.getValue(), vmtxRef,
               library.getName(), library.getId(), vmtxItemName, vmtxItemId.toString());
      }
      return unlinkVmtxItem();
   }

   private Phase unlinkVmtxItem() {
      Future<Void> future = vmTemplateService.unlinkVmtx(vmtxItemId, vmtxId);
      registerFuture(UNLINK_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseUnlinkVmtxItemResult();
   }

   public Phase phaseUnlinkVmtxItemResult() {
      // getFutureResult throws ExecutionException when the unlink call failed; that failure is
      // caught here so the delete still runs.
      try {
         getFutureResult(UNLINK_VMTX_ITEM_FUTURE);
         logger.debug("VM template {} is unlinked from VMTX item {}", vmtxRef, vmtxItemId);
      } catch (ExecutionException e) {
         // Failing to unlink does not block the deletion of VMTX item
         logger.warn("Failed to unlink VM template {} from VMTX item {}, ignore and continue to "
               + "delete VMTX item", vmtxRef, vmtxItemId, ExceptionUtils.unwrap(e));
      }
      return deleteVmtxItem();
   }

   private Phase deleteVmtxItem() {
	   AsyncCallbackFuture<Void> future = new AsyncCallbackFuture();
      // Items in a subscribed library are deleted through SubscribedItems; items in any other
      // library type go through the Item service. Both complete the same callback future.
      if (library.getType().equals(LibraryModel.LibraryType.SUBSCRIBED)) {
         logger.debug("Start deleting VMTX item {} for subscribed library {} ", vmtxItemId, library.getId());
         subscribedItems.delete(vmtxItemId.toString(), future);
      } else {
         logger.debug("Start deleting VMTX item {} for library {} ", vmtxItemId, library.getId());
         item.delete(vmtxItemId.toString(), future);
      }

      registerFuture(DELETE_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseDeleteVmtxItemResult();
   }

   public Phase phaseDeleteVmtxItemResult() {
      // Unlike the unlink result, this is read without catching ExecutionException.
      getUncheckedFutureResult(DELETE_VMTX_ITEM_FUTURE);
      logger.debug("Finished handling the absence of VM template {}", vmtxRef);
      return finish();
   }
}
