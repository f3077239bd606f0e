/*
 * Checks whether the VM template linked to a VMTX library item still exists and is still a
 * template, and unlinks the item when it is not. Each step starts an asynchronous call, registers
 * its future under a string key and returns the next phase, whose method reads that future back,
 * while the instance fields carry state from one phase to the next. The chain runs from the
 * template id lookup to the template's config, then resolves its home datastore and searches that
 * datastore for the template file. When a change is detected, it unlinks the item, fetches the
 * item and posts an event. The result is true when nothing needed resolving and false after an
 * unlink, and other failures end the activity with their cause.
 */
package com.vmware.vmtx.activities;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.content.LibraryModel;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.events.TemplateChange;
import com.vmware.vmtx.events.VmtxEventHelper;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vmtx.utils.StorageUtils;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ResolveVmtxTypeContentActivity extends SimpleActivity<Boolean> {

   private static final Logger logger = LoggerFactory.getLogger(ResolveVmtxTypeContentActivity.class);

   /**
    * Calls on PHASES in the return statements name the phase method to run next, and any argument
    * given there is what that phase method receives.
    */
   @SuppressWarnings("unused")
   private static final ResolveVmtxTypeContentActivity PHASES =
         Phases.of(ResolveVmtxTypeContentActivity.class);

   /**
    * Each key links one registerFuture call with the getFutureResult or getUncheckedFutureResult
    * call in the phase that follows it.
    */
   private static final String GET_VMTX_ITEM_TEMPLATE_ID_FUTURE =
         "get-vmtx-item-template-id-future";
   private static final String GET_VMTX_TEMPLATE_CONFIG_INFO_FUTURE =
         "get-vmtx-template-config-info-future";
   private static final String RESOLVE_FILE_DATASTORE_FUTURE = "resolve-file-datastore-future";
   /**
    * This key is registered a second time when the .vmx search follows a failed .vmtx search,
    * which is allowed because the first result has already been read by then.
    */
   private static final String SEARCH_FILE_ON_DATASTORE_FUTURE = "search-file-on-datastore-future";
   
   private static final String UNLINK_VMTX_ITEM_FUTURE = "unlink-vmtx-item-future";
   private static final String GET_VMTX_ITEM_FUTURE = "get-vmtx-item-future";

   @Autowired
   private VmTemplateService vmTemplateService;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private VmtxEventHelper vmtxEventHelper;

   /**
    * Only vmtxItemId comes from the constructor; the later fields are filled in by the phases as
    * they run.
    */
   private URI vmtxItemId;
   private URI vmtxTemplateId;
   private ManagedObjectReference vmtxTemplateMoref;
   private ManagedObjectReference vmtxDatastoreMoref;
   private String vmtxFilePath;
   /**
    * Stays null unless an unlink path sets it to TEMPLATE_DELETED or TEMPLATE_MARKED_AS_VM before
    * calling unlinkVmtxItem.
    */
   private TemplateChange change;

   public ResolveVmtxTypeContentActivity() {
   }

   public ResolveVmtxTypeContentActivity(URI vmtxItemId) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmtxItemId = vmtxItemId;
   }

   @Override
   public Phase phaseBegin() {
      return findVmtxId();
   }

   private Phase findVmtxId() {
      logger.debug("Start resolving type content for VMTX item: {}", vmtxItemId);

      // Non-blocking call to get vmtx id for given Library Item ID
      Future<URI> future = vmTemplateService.findVmtxId(vmtxItemId);
      registerFuture(GET_VMTX_ITEM_TEMPLATE_ID_FUTURE, future);
      return PHASES.phaseGetVmtxIdResult();
   }

   /**
    * A NotFound cause means the item has no linked template, so the activity finishes with true
    * and makes no vSphere calls.
    */
   public Phase phaseGetVmtxIdResult() {
      try {
         vmtxTemplateId = getFutureResult(GET_VMTX_ITEM_TEMPLATE_ID_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         if (cause instanceof NotFound) {
            logger.info(
                  "VMTX Item {} does not have a VMTX template id, nothing to resolve", vmtxItemId);
            return finish(true);
         }

         logger.error("Failed to get VMTX template id for VMTX item {}", vmtxItemId, cause);
         return finish(cause);
      }

      // The template id is converted to a managed object reference because the vim lookups and the
      // event posting need the moref.
      vmtxTemplateMoref = IdUtils.getMoRef(vmtxTemplateId);
      logger.debug("The linked template ID of VMTX item {} is {}", vmtxItemId, vmtxTemplateId);
      return getVmtxTemplateConfigInfo();
   }

   private Phase getVmtxTemplateConfigInfo() {
      // The handle is borrowed only to start getConfig and is closed by try-with-resources before
      // the next phase reads the result.
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         VirtualMachine template =
               vim.getManagedObject(VirtualMachine.class, vmtxTemplateMoref);
         BlockingFuture<ConfigInfo> future = new BlockingFuture<ConfigInfo>();
         template.getConfig(future);
         registerFuture(GET_VMTX_TEMPLATE_CONFIG_INFO_FUTURE, future);
      }

      return PHASES.phaseGetVmtxTemplateConfigInfoResult();
   }

   public Phase phaseGetVmtxTemplateConfigInfoResult() {
      ConfigInfo configInfo = null;
      try {
         configInfo = getFutureResult(GET_VMTX_TEMPLATE_CONFIG_INFO_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         // A template that no longer exists counts as deleted, while any other failure ends the
         // activity with its cause.
         if (cause instanceof ManagedObjectNotFound) {
            logger.warn("The linked VMTX template {} of VMTX item {} cannot be found, unlinking it...",
                  vmtxTemplateId, vmtxItemId);              
            change = TemplateChange.TEMPLATE_DELETED;
            return unlinkVmtxItem();
         }

         return finish(cause);
      }

      // If the template is now a VM (not a template anymore), unlink it
      if (!configInfo.isTemplate()) {
         logger.debug("The backing template {} of VMTX item {} is a VM now", vmtxTemplateId,
               vmtxItemId);
         change = TemplateChange.TEMPLATE_MARKED_AS_VM;
         return unlinkVmtxItem();
      }

      // Next: fetch datastore for vmtx path
      return resolveVmHomeDatastore(configInfo);
   }

   /**
    * vmtxFilePath is stored because both search phases compare their path against it to tell the
    * .vmtx search from the .vmx search.
    */
   private Phase resolveVmHomeDatastore(ConfigInfo configInfo) {
      vmtxFilePath = configInfo.getFiles().getVmPathName();
      URI vmHomeDatastoreUri = StorageUtils.getVmHomeDatastoreUri(configInfo);
      // A child activity is submitted with a single datastore URI, and its result maps each file
      // URI to a datastore id.
      ResolveFileDatastoreActivity resolveFileDatastoreActivity =
            new ResolveFileDatastoreActivity(vmtxTemplateMoref, ImmutableSet.of(vmHomeDatastoreUri));
      ListenableFuture<Map<URI, String>> future =
            executor.submit(resolveFileDatastoreActivity);
      registerFuture(RESOLVE_FILE_DATASTORE_FUTURE, future);
      return PHASES.phaseResolveFileDatastoreResult(vmHomeDatastoreUri);
   }

   public Phase phaseResolveFileDatastoreResult(URI vmHomeDatastoreUri) {
      Map<URI, String> fileUriToDatastoreIdMap =
            getUncheckedFutureResult(RESOLVE_FILE_DATASTORE_FUTURE);
      // The map is looked up with the same URI that was submitted, which is passed along as the
      // phase argument.
      String datastoreId = fileUriToDatastoreIdMap.get(vmHomeDatastoreUri);
      assert datastoreId != null;
      vmtxDatastoreMoref = IdUtils.getMoRef(datastoreId);

      return searchVmHomePathOnDatastore(vmtxFilePath);
   }

   private Phase searchVmHomePathOnDatastore(String searchFilePath) {
      logger.debug("Searching for file {} on datastore {}", searchFilePath, vmtxDatastoreMoref);

      // InvalidDatastore or FileFault thrown while starting the search fails the activity at once,
      // and no future is registered in that case.
      try (VcVimHandle vim = vcVimHandleFactory.borrow()) {
         Future<DatastoreBrowser.SearchResults> future =
               StorageUtils.searchFileOnDatastore(vim, vmtxDatastoreMoref, searchFilePath);
         registerFuture(SEARCH_FILE_ON_DATASTORE_FUTURE, future);
      } catch (InvalidDatastore | FileFault e) {
         // Fail the activity
         logger.error("Error searching VMTX file {} of VMTX item {} on datastore {}",
               searchFilePath, vmtxItemId, vmtxDatastoreMoref, e);
         return finish(e);
      }
      return PHASES.phaseSearchVmHomePathOnDatastoreResult(searchFilePath);
   }

   /**
    * searchFilePath tells which of the two searches this result belongs to, and a null result or
    * null file list is handled the same way as a FileNotFound error.
    */
   public Phase phaseSearchVmHomePathOnDatastoreResult(String searchFilePath) {
      DatastoreBrowser.SearchResults searchResults = null;
      try {
         searchResults = getFutureResult(SEARCH_FILE_ON_DATASTORE_FUTURE);
         if (searchResults == null || searchResults.getFile() == null) {
            return handleFileNotFound(searchFilePath);
         }
      } catch (ExecutionException ex) {
         Throwable cause = ExceptionUtils.unwrap(ex);
         // Ignore FileNotFound, which is an acceptable case
         if (cause instanceof FileNotFound) {
            return handleFileNotFound(searchFilePath);
         } else {
            logger.error("Failed to search file: {}", searchFilePath, cause);
            return finish(cause);
         }
      }

      // Finding the original .vmtx path means the template is intact. Finding the .vmx path means
      // the second search succeeded, so the template was converted to a VM.
      if (searchFilePath.equals(vmtxFilePath)) {
         // Success, no change observed
         return finish(true);
      }
      else {
         assert searchFilePath.endsWith(".vmx");
         // The VMTX file is removed but the VMX file is present: the linked template is converted
         // to a VM but VPXD hasn't discovered it yet
         logger.debug("The backing template {} of VMTX item {} is a VM now, but VPXD hasn't disovered it yet",
               vmtxTemplateId, vmtxItemId);
         change = TemplateChange.TEMPLATE_MARKED_AS_VM;
         return unlinkVmtxItem();
      }
   }

   private Phase handleFileNotFound(String searchFilePath) {
      logger.warn("Could not find file {} on datastore {}", searchFilePath, vmtxDatastoreMoref);
      if (searchFilePath.equals(vmtxFilePath)) {
         // The VMTX file is missing: search for the vmx file (instead of unlinking it immediately)
         assert vmtxFilePath.endsWith(".vmtx");
         // The last ".vmtx" is replaced with ".vmx", so "[ds1] t/t.vmtx" becomes "[ds1] t/t.vmx".
         // That path differs from vmtxFilePath, so if the second search also finds nothing it
         // takes the deleted branch instead of searching again.
         String vmxFilePath = vmtxFilePath.substring(0, vmtxFilePath.lastIndexOf(".vmtx")) + ".vmx";

         return searchVmHomePathOnDatastore(vmxFilePath);
      }
      else {
         assert searchFilePath.endsWith(".vmx");
         // The VMTX file is removed but the VMX file is removed too: the linked template is
         // deleted
         change = TemplateChange.TEMPLATE_DELETED;
         return unlinkVmtxItem();
      }
  }
   
   /**
    * Both the deleted and the converted routes meet here, with change already set, and unlinkVmtx
    * receives both the item id and the template id.
    */
   private Phase unlinkVmtxItem() {
      logger.debug("The backing template for VMTX item {} is {}, unlinking it", vmtxItemId, change);
      Future<Void> future = vmTemplateService.unlinkVmtx(vmtxItemId, vmtxTemplateId);
      registerFuture(UNLINK_VMTX_ITEM_FUTURE, future);
      return PHASES.phaseUnlinkVmtxItemResult();
   }

   public Phase phaseUnlinkVmtxItemResult() {
      // The Void result is read only to confirm the unlink finished before the item is fetched for
      // the event.
      getUncheckedFutureResult(UNLINK_VMTX_ITEM_FUTURE);
      logger.debug("VMTX item {} is unlinked from VM template {}", vmtxItemId, vmtxTemplateId);
      
      return getLibraryItem();
  }
  
  /**
   * The item is fetched after the unlink to get its name and library for the event payload.
   */
  private Phase getLibraryItem() {
     // Get the library item properties
     Future<VmtxItemModel> future = vmTemplateService.getVmtxItem(vmtxItemId);
     registerFuture(GET_VMTX_ITEM_FUTURE, future);
     return PHASES.phaseGetLibraryItemResult();
  }

  public Phase phaseGetLibraryItemResult() {
     VmtxItemModel vmtxItem = getUncheckedFutureResult(GET_VMTX_ITEM_FUTURE);
     String vmtxItemName = vmtxItem.getItem().getName();
     LibraryModel library = vmtxItem.getLibrary();

     // Send the event matching the observed template change
     logger.debug("Firing event for resolving changes on VMTX item {}", vmtxItemId);
     // change is always non-null here, since every route to unlinkVmtxItem sets it first, and each
     // value posts its own event with the same arguments.
     if (TemplateChange.TEMPLATE_DELETED == change) {
        vmtxEventHelper.postLibraryItemTemplateDeletedOnRestoreEvent(vmtxTemplateMoref.getValue(),
              vmtxTemplateMoref, library.getName(), library.getId(), vmtxItemName,
              vmtxItemId.toString());
     } else if (TemplateChange.TEMPLATE_MARKED_AS_VM == change){
        vmtxEventHelper.postLibraryItemTemplateConvertedOnRestoreEvent(
              vmtxTemplateMoref.getValue(), vmtxTemplateMoref, library.getName(),
              library.getId(), vmtxItemName, vmtxItemId.toString());
     }

     logger.debug("Finished resolving type content for VMTX item {}", vmtxItemId);
     // false reports that the item was unlinked, in contrast to true for no change or nothing to
     // resolve.
     return finish(false);
  }
}
