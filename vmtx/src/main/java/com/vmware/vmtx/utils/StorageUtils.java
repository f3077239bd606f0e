package com.vmware.vmtx.utils;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.impl.vim.host.DatastoreBrowser_Impl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.fault.FileFault;
import com.vmware.vim.binding.vim.fault.InvalidDatastore;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to interact with vim datastore browser.
 *
 *
 */
public final class StorageUtils {
   private static final Logger logger = LoggerFactory.getLogger(StorageUtils.class);

   private static final String DATASTORE_URL_PREFIX = "ds://";
   private static final String DATASTORE_PATH_SEPARATOR = "/";

   /**
    * Extracts the URI of the datastore where the provided file URI
    * resides.
    *
    * @param fileUri -- URI of file within a datastore.
    *    The URI path must contain at least 3 '/'.
    * @return Datastore URI built from the first four segments of the file URI path,
    *    or null if the file URI is null or empty.
    */
   public static String getDatastoreUri(URI fileUri) {
      // Null or empty input yields null rather than an exception; only a non-empty URI with too
      // few segments throws.
      if (fileUri == null || StringUtils.isEmpty(fileUri.toString())) {
         return null;
      }

      String uriPath = DATASTORE_URL_PREFIX;
      String[] path = fileUri.getPath().split("/");
      // Trailing empty segments are dropped by split, so "/a/b/" has only 3 elements and is
      // rejected.
      if (path.length < 4) {
         throw new IllegalArgumentException("The given file URI must have at least "
            + "3 forward slashes: " + fileUri);
      }
      for (int i = 0; i < 4; i++) {
         uriPath = uriPath + path[i] + "/";
      }

      return uriPath;
   }

   /**
    * Returns the datastore uri for the VM home using the vm path name in vm's ConfigInfo.
    *
    * @param configInfo - ConfigInfo of the VM
    *
    * @throws IllegalArgumentException if configInfo is malformed.
    * @return The datastore URI of the VM home.
    */
   public static URI getVmHomeDatastoreUri(ConfigInfo configInfo) {
      // Only datastoreUrl and the files' vmPathName are needed below. Both are checked so the
      // resolver never sees a null path or mapping table.
      Objects.requireNonNull(configInfo, "Parameter 'configInfo' cannot be null.");

      if (configInfo.getDatastoreUrl() == null || configInfo.getFiles() == null
         || StringUtils.isEmpty(configInfo.getFiles().getVmPathName())) {

         // The full configInfo goes only to the debug log; the exception message stays generic.
         logger.debug("Parameter 'configInfo' is invalid: {}", configInfo);
         throw new IllegalArgumentException("Parameter 'configInfo' is invalid.");
      }

      ConfigInfo.DatastoreUrlPair[] datastoreUrlPairs = configInfo.getDatastoreUrl();
      String vmFilePath = configInfo.getFiles().getVmPathName();
      FileLayoutNameResolver filenameResolver = new FileLayoutNameResolver(datastoreUrlPairs);

      return filenameResolver.toDatastoreUri(vmFilePath);
   }

   /**
    * Returns the datastore path and file name given a string representing full
    * file path on the datastore. The path can contain any number of
    * sub-directories.
    *
    * @param datastoreFilePath full file path, separated by forward slash.
    * @return pair of datastore folder path and the filename.
    */
   @VisibleForTesting
   protected static Pair<String, String> getDatastoreFilePathPair(String datastoreFilePath) {
      // The caller must guarantee at least one separator, since with none lastIndexOf is -1 and
      // substring throws. For "logic/data/a.vmdk" the pair is ("logic/data", "a.vmdk").
      int lastSeparatorIndex = datastoreFilePath.lastIndexOf(DATASTORE_PATH_SEPARATOR);
      return Pair.of(datastoreFilePath.substring(0, lastSeparatorIndex),
         datastoreFilePath.substring(lastSeparatorIndex+1));
   }

   /**
    * Initiates a search on the given datastore for the given file.
    *
    * @param vimHandle Handle to VC.
    * @param datastoreMoref Moref of the datastore.
    * @param filePath Fully qualified path (e.g logic/data/a.vmdk)
    * @return Future of the search results for the given file.
    * @throws InvalidDatastore, FileFault
    */
   public static Future<DatastoreBrowser.SearchResults> searchFileOnDatastore(VcVimHandle vimHandle,
                                                      ManagedObjectReference datastoreMoref,
                                                      String filePath)
         throws InvalidDatastore, FileFault {
      Objects.requireNonNull(vimHandle, "Parameter 'vimHandle' cannot be null");
      Objects.requireNonNull(datastoreMoref, "Parameter 'datastoreMoref' cannot be null.");

      // These checks are the preconditions of getDatastoreFilePathPair: a separator must exist and
      // the file name after the last one must be non-empty. A leading separator such as "/a.vmdk"
      // still passes and leaves an empty folder path.
      if (StringUtils.isEmpty(filePath) || !filePath.contains(DATASTORE_PATH_SEPARATOR)
         || filePath.endsWith(DATASTORE_PATH_SEPARATOR)) {
         throw new IllegalArgumentException("Parameter 'filePath' is invalid: " + filePath);
      }

      Datastore datastore = vimHandle.getInventory().getDatastore(datastoreMoref);

      Pair<String, String> fileDatastorePair = getDatastoreFilePathPair(filePath);
      String folderPath = fileDatastorePair.getLeft();
      String fileName = fileDatastorePair.getRight();

      logger.trace("Searching for file {} in folder {} on datastore {}", fileName, folderPath,
         datastoreMoref);

      DatastoreBrowser browser = vimHandle.getSvc().getStubFactory().getDatastoreBrowser(datastore.getBrowser());
      DatastoreBrowser.SearchSpec searchSpec = createSearchSpec(fileName);

      /* The browser.search method returns a Task. */
      ManagedObjectReference taskMoRef = browser.search(folderPath, searchSpec);
      // The search runs as a vCenter task, so the results are only available through the returned
      // future once the task completes.
      return vimHandle.monitorTask(taskMoRef);
   }

   private static DatastoreBrowser.SearchSpec createSearchSpec(String matchPattern) {
      /* Create a search spec to search file attributes under datastore. */
      DatastoreBrowser.SearchSpec searchSpec = new DatastoreBrowser_Impl.SearchSpecImpl();

      /* Get file size and other details */
      searchSpec.setDetails(new DatastoreBrowser_Impl.FileInfoImpl.DetailsImpl());
      // Only file size is requested. Type and owner details are turned off to keep the result
      // small.
      searchSpec.getDetails().setFileSize(true);
      searchSpec.getDetails().setFileType(false);
      searchSpec.getDetails().setFileOwner(false);

      // The bare file name is the only match pattern, so results are limited to that name within
      // folderPath.
      searchSpec.setMatchPattern(new String []{matchPattern});
      return searchSpec;
   }
}
