/*
 * Phased activity that brings a subscribed library item's content up to date and keeps the item
 * tied to at most one VM template. It reads the item and stops early when no target template is
 * given and the content version already matches the set spec; otherwise it looks up any template
 * already linked. With a target template it links that template to the item; without one, and when
 * the content is outdated, it updates the files through the update session manager. Afterwards a
 * previously linked template that differs from the target is destroyed, and a linked target whose
 * name differs from the spec's name is renamed.
 */
package com.vmware.vmtx.typeadapter;

import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.UpdateSessionManager;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.activities.VmActivityHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
@SuppressWarnings("unused")
class VmtxConsumeTypeContentActivity
      extends SimpleActivity<Void> {

   private static final Logger logger =
         LoggerFactory.getLogger(VmtxConsumeTypeContentActivity.class);
   private static final VmtxConsumeTypeContentActivity PHASES =
         Phases.of(VmtxConsumeTypeContentActivity.class);

   private static final String GET_ITEM_FUTURE = "get-item-future";
   private static final String FIND_VMTX_ID_FUTURE = "find-vmtx-id-future";
   private static final String LINK_CONTENT_FUTURE = "link-content-future";

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   private UpdateSessionManager updateSessionManager;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   @Qualifier("vmtxLibraryItem")
   private Item itemService;

   private URI subscribedItemId;
   private SubscribedItemsTypes.SetSpec setSpec;

   /**
    * Read in phaseGetItemResult and reused later to test the content version again and to log the
    * old version.
    */
   private ItemModel subscribedItem;
   /**
    * Null unless the set spec names a target template; it decides both whether the previous
    * template is kept and whether a rename check runs.
    */
   private ManagedObjectReference targetVmtxRef;

   /**
    * May be null, because the lookup allows an item with no linked template.
    */
   private URI previousVmtxId;

   /**
    * Built in phaseBegin because the autowired handle factory is injected only after construction;
    * later phases reuse this single helper.
    */
   private VmActivityHelper<Void> activityHelper;

   public VmtxConsumeTypeContentActivity() {}

   public VmtxConsumeTypeContentActivity(URI subscribedItemId, SubscribedItemsTypes.SetSpec setSpec) {
      super(ActivityUtils.generateId(), subscribedItemId);
      this.subscribedItemId = subscribedItemId;
      this.setSpec = setSpec;
   }

   public Phase phaseBegin() {
      this.activityHelper = new VmActivityHelper<>(this, this.vcVimHandleFactory);
      // get the current version of the item
      AsyncCallbackFuture<ItemModel> future = new AsyncCallbackFuture<>();
      itemService.get(subscribedItemId.toString(), future);
      registerFuture(GET_ITEM_FUTURE, future);
      return PHASES.phaseGetItemResult();
   }

   public Phase phaseGetItemResult() {
      subscribedItem = getUncheckedFutureResult(GET_ITEM_FUTURE);

      // The early finish needs both conditions, so a target template in the spec always continues
      // to the link path, even when the versions are equal.
      if (setSpec.getTargetVmTemplate() == null && !isContentOutdated(subscribedItem)) {
         logger.debug("Subscribed item {} content is up-to-date", subscribedItemId);
         return finish();
      }

      Future<URI> future = vmTemplateService.findVmtxIdAllowNull(subscribedItemId);
      registerFuture(FIND_VMTX_ID_FUTURE, future);
      return PHASES.phaseGetPreviousTemplateResult();
   }

   public Phase phaseGetPreviousTemplateResult() {
      previousVmtxId = getUncheckedFutureResult(FIND_VMTX_ID_FUTURE);
      // Built before the branch because the link path and the update path both pass the same
      // version spec.
      ItemVersionSpec itemVersionSpec = this.toItemVersionSpec(this.setSpec);

      if (setSpec.getTargetVmTemplate() != null) {
         // VM template of new version of the item is known in the setSpec, so we are linking it to the container
         this.targetVmtxRef = IdUtils.getMoRef(setSpec.getTargetVmTemplate());
         logger.debug("Linking subscribed item {} to VM template {}",
               subscribedItemId, setSpec.getTargetVmTemplate());
         // The same target string is read both as a managed object reference, for later
         // comparisons, and as a URI, for the link call.
         URI vmtxId = URI.create(setSpec.getTargetVmTemplate());
         Future<Void> future = vmTemplateService.linkVmtx(subscribedItemId, vmtxId, itemVersionSpec);
         registerFuture(LINK_CONTENT_FUTURE, future);
         return PHASES.phaseUpdateContentResult();
      }

      // The subscription setSpec does not set the VM template target
      // field, so the content is updated through the update session
      // manager when it is outdated

      if (isContentOutdated(subscribedItem)) {
         logger.debug("Updating subscribed item {} content version from {} to {}",
               subscribedItemId, subscribedItem.getContentVersion(), setSpec.getContentVersion());
         // Item version and metadata come from the set spec; the file spec is passed empty.
         Future<Void> future = updateSessionManager.manageFiles(subscribedItemId, itemVersionSpec, new FileVersionSpec());
         registerFuture(LINK_CONTENT_FUTURE, future);
         return PHASES.phaseUpdateContentResult();
      }

      return finish();
   }

   public Phase phaseUpdateContentResult() {
      // The result is discarded, but reading it here makes the link or update finish before any
      // template is destroyed or renamed.
      getUncheckedFutureResult(LINK_CONTENT_FUTURE);

      // A previous template is destroyed whenever it differs from the target. Example: previous
      // vm-10 and target vm-20 destroys vm-10; previous vm-20 and target vm-20 skips to the rename
      // check. On the update path the target is null, so any previous template is destroyed.
      if (previousVmtxId != null && !IdUtils.getMoRef(previousVmtxId).equals(targetVmtxRef)) {
         logger.info("Deleting previous VM template {}", previousVmtxId);
         ManagedObjectReference previousVmtxRef = IdUtils.getMoRef(previousVmtxId);
         this.activityHelper.destroyStart(previousVmtxRef);
         return PHASES.phaseDestroyPreviousTemplateResult();
      } else {
         return this.renameTargetTemplate();
      }
   }

   private Phase renameTargetTemplate() {
      // Only a linked target template is checked for its name, so the update path finishes here.
      if (this.targetVmtxRef != null) {
         // When target VM template is linked, check if its name matches
         // the subscribed item name. If not, rename it to the subscribed
         // item name.
         this.activityHelper.getNameStart(targetVmtxRef);
         return PHASES.phaseGetTargetTemplateNameResult();
      }
      return finish();
   }

   public Phase phaseDestroyPreviousTemplateResult() {
      // Destroy runs as a vCenter task; its reference is monitored in the next phase before the
      // rename check continues.
      ManagedObjectReference destroyTaskRef = this.activityHelper.destroyDone();
      this.activityHelper.monitorTaskStart(destroyTaskRef);
      return PHASES.phaseMonitorDestroyTaskResult();
   }

   public Phase phaseMonitorDestroyTaskResult() {
      // Renaming starts only after the destroy task has been awaited, so the two operations never
      // overlap.
      this.activityHelper.monitorTaskDone();
      return this.renameTargetTemplate();
   }

   public Phase phaseGetTargetTemplateNameResult() {
      String targetVmtxName = this.activityHelper.getNameDone();
      // The template name is compared with the set spec's name; if they match, the activity
      // finishes without starting a task.
      if (!targetVmtxName.equals(setSpec.getName())) {
         logger.info("Renaming target VM template {} to match item name",
               targetVmtxRef.getValue());
         this.activityHelper.renameStart(targetVmtxRef, setSpec.getName());
         return PHASES.phaseRenameTargetTemplateResult();
      }
      return finish();
   }

   public Phase phaseRenameTargetTemplateResult() {
      // Like destroy, rename returns a task reference that must be monitored before the activity
      // finishes.
      ManagedObjectReference renameTaskRef = this.activityHelper.renameDone();
      this.activityHelper.monitorTaskStart(renameTaskRef);
      return PHASES.phaseMonitorRenameTaskResult();
   }

   public Phase phaseMonitorRenameTaskResult() {
      this.activityHelper.monitorTaskDone();
      return finish();
   }

   private boolean isContentOutdated(ItemModel itemModel) {
      // Any difference counts as outdated, not only a newer version; for example, '2' against '3'
      // and '3' against '2' both return true.
      return !itemModel.getContentVersion().equals(setSpec.getContentVersion());
   }

   private ItemVersionSpec toItemVersionSpec(SubscribedItemsTypes.SetSpec setSpec) {
      ItemVersionSpec itemVersionSpec = new ItemVersionSpec();
      itemVersionSpec.setItemVersion(setSpec.getContentVersion());
      // The spec's content version and all of its metadata entries are copied into the version
      // spec used by both the link and update paths.
      for (MetadataTypes.Info info : setSpec.getMetadata()) {
         itemVersionSpec.addItemMetadata(info.getKey(), info.getValue());
      }
      return itemVersionSpec;
   }
}
