/*
 * Resolves each requested file URI to the vAPI id of the datastore that holds it, and finishes
 * with a map from file URI to datastore id. The file URIs are first grouped by datastore URI. A
 * data-service lookup of those datastore URIs is tried first. If that lookup throws or returns too
 * few entries, the code falls back to VIM calls over phases: one future for the VM's datastore
 * list, then one summary future per datastore, whose URLs are matched against the grouped
 * datastore URIs. The grouping map is filled in phaseBegin and read by the later phases, so
 * phaseBegin must run first.
 */
package com.vmware.vmtx.activities;

import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.utils.DataServiceQueryHelper;
import com.vmware.vmtx.utils.StorageUtils;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * An activity to retrieve the datastore id for the specified datastore file.
 */
public class ResolveFileDatastoreActivity extends SimpleActivity<Map<URI, String>> {

   private static final Logger logger = LoggerFactory.getLogger(ResolveFileDatastoreActivity.class);
   /**
    * Used only in return statements, to name the phase method that runs next.
    */
   private static final ResolveFileDatastoreActivity PHASES = Phases.of(ResolveFileDatastoreActivity.class);

   private static final String GET_VM_DATASTORES_FUTURE = "get-vm-datastores";

   /**
    * Each summary future's name is this prefix plus the datastore reference value, so the names
    * are unique per datastore; phaseGetDatastoreSummariesResult strips the prefix off again to
    * recover the value.
    */
   private static final String GET_DATASTORE_SUMMARY_FUTURE = "get-datastore-summary";

   @Autowired
   private DataServiceQueryHelper dataServiceQueryHelper;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * The VM whose datastores are listed in the VIM fallback; it also identifies the VM in error
    * messages.
    */
   private ManagedObjectReference vmRef;
   private Set<URI> fileUriSet;

   // Groups the requested file URIs by the URI of the datastore they reside on.
   private Map<String /* datastore uri */, List<URI>/* file URIs */> datastoreUriToFileUrisMap =
      new HashMap<>();

   /**
    * Sets no fields, so vmRef and fileUriSet stay null.
    */
   public ResolveFileDatastoreActivity() {
   }

   public ResolveFileDatastoreActivity(ManagedObjectReference vmRef, Set<URI> fileUriSet) {
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmRef = vmRef;
      this.fileUriSet = fileUriSet;
   }

   @Override
   public Phase phaseBegin() {
      // With no files there is nothing to resolve, so the activity finishes at once with an empty
      // map and makes no data-service or VIM call.
      if (fileUriSet.isEmpty()) {
         return finish(Collections.emptyMap());
      }

      // File URIs that yield the same datastore URI share one list. For example, two files on one
      // datastore give one key with a two-element list, so only one datastore URI is queried for
      // them.
      for (URI fileUri : fileUriSet) {
         String datastoreUri = StorageUtils.getDatastoreUri(fileUri);
         List<URI> fileUris = datastoreUriToFileUrisMap.get(datastoreUri);
         if (fileUris == null) {
            fileUris = new ArrayList<>();
            datastoreUriToFileUrisMap.put(datastoreUri, fileUris);
         }
         fileUris.add(fileUri);
      }

      // first, try to get VM datastore info via the data service
      final Set<String> datastoreUris = datastoreUriToFileUrisMap.keySet();
      Map<String, String> datastoreUriToIdMap = null;
      try {
         // Expected to return a map from datastore URI to datastore id.
         datastoreUriToIdMap = dataServiceQueryHelper.queryDatastoreIdByUrls(datastoreUris);
         logger.debug("Data service query result by datastore URIs ({}): {}", datastoreUris,
            datastoreUriToIdMap);

      } catch (Exception e) {
         // Any exception from the data service is logged and swallowed, and the VIM path is tried
         // instead.
         logger.warn("Failed to retrieve datastore info by datastore URLs via data service, fallback to "
            + "VIM calls: {}", datastoreUris, e);
         return getVmDatastores();
      }
      // Only the entry count is compared, not the keys. For example, three datastore URIs with two
      // returned entries count as incomplete and trigger the VIM fallback, as does a null or empty
      // result.
      if (MapUtils.isEmpty(datastoreUriToIdMap)
         || datastoreUriToIdMap.size() < datastoreUris.size()) {
         logger.warn("Unable to find datastore info for all item files by data service, fallback to "
            + "VIM calls: {}", fileUriSet);
         return getVmDatastores();
      }
      Map<URI, String> fileUriToDatastoreIdMap =
            buildFileUriToDatastoreIdMap(datastoreUriToIdMap, datastoreUriToFileUrisMap);
      return finish(fileUriToDatastoreIdMap);
   }

   @SneakyThrows
   private Phase getVmDatastores() {
      // The handle is returned when the try block exits. getDatastore only starts an asynchronous
      // call, whose result is read from the registered future in the next phase.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);
         BlockingFuture<ManagedObjectReference[]> vmDatastoreFuture =
            new com.vmware.vim.vmomi.core.impl.BlockingFuture<>();
         vm.getDatastore(vmDatastoreFuture);
         registerFuture(GET_VM_DATASTORES_FUTURE, vmDatastoreFuture);
         return PHASES.phaseGetVmDatastoresResult();
      }
   }

   @SneakyThrows
   public Phase phaseGetVmDatastoresResult() {
      ManagedObjectReference[] datastores = null;
      try {
         // Throws ExecutionException when the VIM call failed. The cause is logged, and the
         // unwrapped message goes into an InternalServerError along with the VM id and the
         // requested files.
         datastores =
            getFutureResult(GET_VM_DATASTORES_FUTURE);
      } catch (ExecutionException e) {
         Throwable th = e.getCause();
         logger.error("Unable to get VM datastore info for VM {} by calling vm.getDatatore()",
            vmRef,
            th);
         String errorMessage = ExceptionUtils.unwrap(e).getLocalizedMessage();
         throw VapiErrorBuilder.build(
            InternalServerError.class,
            MessageKeys.file_datastore_query_error,
            vmRef.getValue(),
            fileUriSet,
            errorMessage);
      }
      // Checked only when Java assertions are enabled.
      assert (datastores != null && datastores.length > 0);
      logger.debug("Found VM datastores for VM {}: {}", vmRef, datastores);
      // A second handle is borrowed to create the datastore stubs. One summary request is started
      // per datastore, and its future is registered under the prefix plus the reference value, so
      // the next phase can tell the results apart.
      try (VcVimHandle vcVimHandle = vcVimHandleFactory.borrow()) {
         for (ManagedObjectReference datastoreRef : datastores) {
            Datastore datastore =
                  vcVimHandle.getSvc().getStubFactory().getDatastore(datastoreRef);
            BlockingFuture<Datastore.Summary> futureSummary =
               new com.vmware.vim.vmomi.core.impl.BlockingFuture<>();
            datastore.getSummary(futureSummary);
            registerFuture(GET_DATASTORE_SUMMARY_FUTURE + datastoreRef.getValue(), futureSummary);
         }
      }
      return PHASES.phaseGetDatastoreSummariesResult();
   }

   /**
    * Collects the summaries, keeps only the datastores whose URL matches a grouped datastore URI,
    * and fails when a summary could not be read or a file's datastore is not among the VM's
    * datastores.
    */
   public Phase phaseGetDatastoreSummariesResult() {
      Map<String, String> datastoreUriToIdMap = new HashMap<>();
      Set<String> failedDatastores = new HashSet<>();

      // Each completed future name is expected to carry the summary prefix; removing the prefix
      // gives back the datastore reference value.
      for (String futureName : getCompletedFutures()) {
         assert futureName.length() > GET_DATASTORE_SUMMARY_FUTURE.length();
         String datastoreRefValue = futureName.substring(GET_DATASTORE_SUMMARY_FUTURE.length());
         Datastore.Summary dsSummary = null;
         try {
            dsSummary = getFutureResult(futureName);
         } catch (ExecutionException e) {
            // A failed summary is recorded and skipped, so that all failures can be reported
            // together after the loop.
            failedDatastores.add(datastoreRefValue);
            logger.error("Failed to get datastore summary for datastore: {}",
               datastoreRefValue,
               ExceptionUtils.unwrap(e));
            continue;
         }
         String dsUri = dsSummary.getUrl();
         logger.trace("Got datastore summary for datastore {}: {}", datastoreRefValue, dsSummary);

         // The summary URL must equal a key built in phaseBegin. VM datastores that hold none of
         // the requested files are only logged.
         if (datastoreUriToFileUrisMap.containsKey(dsUri)) {
            datastoreUriToIdMap.put(dsUri, IdUtils.toVapiId(dsSummary.getDatastore()));
         } else {
            logger.debug("The requested file URIs {} are not on this VM datastore {}",
               fileUriSet,
               dsUri);
         }
      }

      // if, with every summary read, there exist file URIs that cannot be matched to a VM datastore URI
      if (failedDatastores.isEmpty() && datastoreUriToIdMap.size() < datastoreUriToFileUrisMap.size()) {
         // This runs only when every summary was read. If some reads failed, the failed-datastore
         // error below is raised instead, since an unmatched URI might belong to a datastore whose
         // summary was lost.
         logger.debug("Datastores to be queried: {}, matched VM datastores: {}",
            datastoreUriToFileUrisMap.keySet(), datastoreUriToIdMap.keySet());
         String errorMessage = "Some virtual machine template files were moved to a different datastore.";
         throw VapiErrorBuilder.build(
            InternalServerError.class,
            MessageKeys.file_datastore_query_error,
            vmRef.getValue(),
            fileUriSet,
            errorMessage);
      }

      // Reached with an empty matched-URI shortfall or with failures; any failure at all aborts,
      // even when every file was matched.
      if (failedDatastores.size() > 0) {
         String errorMessage = "Unable to get datastore summary for datastores: " + failedDatastores;
         logger.error(errorMessage);
         throw VapiErrorBuilder.build(
            InternalServerError.class,
            MessageKeys.file_datastore_query_error,
            vmRef.getValue(),
            fileUriSet,
            errorMessage);
      }

      // Reached only when every summary was read and every grouped datastore URI was matched.
      Map<URI, String> fileUriToDatastoreIdMap =
         buildFileUriToDatastoreIdMap(datastoreUriToIdMap, datastoreUriToFileUrisMap);
      return finish(fileUriToDatastoreIdMap);
   }

   /**
    * Maps each file URI to the id of the datastore it resides on.
    */
   private Map<URI, String> buildFileUriToDatastoreIdMap(
         Map<String, String> datastoreUriToIdMap,
         Map<String, List<URI>> datastoreToFileMap) {

      // Walks the resolved datastore URIs, giving every file grouped under a URI that URI's id. A
      // grouped URI with no resolved id produces no entries. The assert expects each resolved URI
      // to have a non-empty file list.
      Map<URI, String> fileDatastoreMap = new HashMap<>();

      // for each datastore info returned
      for (String datastoreUri : datastoreUriToIdMap.keySet()) {
         // the associated datastore ID
         String datastoreId = datastoreUriToIdMap.get(datastoreUri);
         // the item files associated with the current datastore info
         List<URI> fileUris = datastoreToFileMap.get(datastoreUri);
         assert !CollectionUtils.isEmpty(fileUris);

         // for each item URI, return the datastore ID
         for (URI fileUri : fileUris) {
            fileDatastoreMap.put(fileUri, datastoreId);
         }
      }

      return fileDatastoreMap;
   }

}
