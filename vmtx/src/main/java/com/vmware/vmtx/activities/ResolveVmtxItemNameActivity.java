/*
 * Renames the library item linked to a VM template so that its name matches the template's current
 * name. It looks up the item by the template's vAPI id. It finishes early when no item is found,
 * when the names already match, or when the item's library is subscribed. Otherwise it posts a
 * rename event and updates the item's name through the Item service. vmtxItemId and vmtxItemName
 * are set during the lookup phase and read by the update phase and the final log.
 */
package com.vmware.vmtx.activities;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.events.VmtxEventHelper;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity represents the work flow for handling the name changed to the backing template.
 */
@TransientActivity
public class ResolveVmtxItemNameActivity extends
      SimpleActivity<Void> {

   private static final Logger logger =
         LoggerFactory.getLogger(ResolveVmtxItemNameActivity.class);
   private static final ResolveVmtxItemNameActivity PHASES =
         Phases.of(ResolveVmtxItemNameActivity.class);

   private static final String FIND_VMTX_ITEM_FUTURE = "find-vmtx-item-future";
   private static final String UPDATE_VMTX_ITEM_FUTURE = "update-vmtx-item-future";

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   @Qualifier("vmtxLibraryItem")
   private Item item;

   @Autowired
   private VmtxEventHelper vmtxEventHelper;

   private ManagedObjectReference vmtxRef;

   private URI vmtxId;

   private String vmtxName;

   private String vmtxItemId;

   private String vmtxItemName;

   public ResolveVmtxItemNameActivity() {
   }

   /**
    * vmtxName is the template's new name, which the item should take on.
    */
   public ResolveVmtxItemNameActivity(ManagedObjectReference vmMoref, String vmtxName) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmtxRef = vmMoref;
      this.vmtxId = URI.create(IdUtils.toVapiId(vmMoref));
      this.vmtxName = vmtxName;
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Start updating VMTX item due to name changed on managed VMTX template {}",
            vmtxId);
      return findVmtxItem();
   }

   private Phase findVmtxItem() {
      Future<VmtxItemModel> future = vmTemplateService.getVmtxItemByVmtxId(vmtxId);
      registerFuture(FIND_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseFindLibraryItemResult();
   }

   public Phase phaseFindLibraryItemResult() {
      // A null result means no item is linked to the template, so there is nothing to rename.
      VmtxItemModel vmtxItem = getUncheckedFutureResult(FIND_VMTX_ITEM_FUTURE);
      if (vmtxItem == null) {
         logger.warn("No VMTX item can be found for VM template {}, skip updating.", vmtxId);
         return finish();
      }
      assert ("vm-template".equals(vmtxItem.getItem().getType())) : "The item is not a VMTX item!";
      vmtxItemName = vmtxItem.getItem().getName();
      // The comparison is exact and case-sensitive; identical names need no update and post no
      // event.
      if (vmtxName.equals(vmtxItemName)) {
         logger.debug("The name of VMTX item {} is the same as the backing template name: {}",
               vmtxItem.getItem().getId(), vmtxName);
         return finish();
      }

      vmtxItemId = vmtxItem.getItem().getId();
      LibraryModel library = vmtxItem.getLibrary();
      if (library.getType() == LibraryModel.LibraryType.SUBSCRIBED) {
         // Items in a subscribed library are not renamed.
         logger.debug("VMTX item {} belongs to subscribed library {}, skipping item rename",
               vmtxItemId, library.getId());
         return finish();
      }

      // The event is posted before the update is started, so it is posted even if the update later
      // fails.
      vmtxEventHelper.postLibraryItemTemplateRenamedEvent(
            vmtxRef.getValue(),
            vmtxRef,
            library.getName(),
            library.getId(),
            vmtxItemName,
            vmtxItemId,
            vmtxName);
      return updateVmtxItem();
   }

   private Phase updateVmtxItem() {
      // The spec sets only the name, so the update changes only the item's name.
      ItemModel itemSpec = new ItemModel();
      itemSpec.setName(vmtxName);
      AsyncCallbackFuture<Void> asyncCallback = new AsyncCallbackFuture<>();
      item.update(vmtxItemId, itemSpec, asyncCallback);
      registerFuture(UPDATE_VMTX_ITEM_FUTURE, asyncCallback);
      return PHASES.phaseUpdateVmtxItemResult();
   }

   public Phase phaseUpdateVmtxItemResult() {
      // Waits for the update result before logging completion.
      getUncheckedFutureResult(UPDATE_VMTX_ITEM_FUTURE);
      logger.debug(
            "Finished renaming VMTX item {} from {} to {} due to changes on managed VMTX template {}",
            vmtxItemId, vmtxItemName, vmtxName, vmtxId);
      return finish();
   }
}
