/*
 * Turns vim-style file names of the form "[datastoreName] relative/path" into "ds" scheme URIs.
 * The constructor builds a map from datastore name to URL using the VM's datastore URL pairs, and
 * toDatastoreUri then resolves each name through that map.
 */
package com.vmware.vmtx.utils;

import com.vmware.vim.binding.vim.vm.ConfigInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides utility for resolving between file names used in the disk layout and vim.
 */
public class FileLayoutNameResolver {
   private static final String DS_SCHEME = "ds";
   private static final String DS_PREFIX = "[";
   private static final String DS_SUFFIX = "] ";

   private final Map<String, String> dsNameToPathMap = new HashMap<>();

   public FileLayoutNameResolver(ConfigInfo.DatastoreUrlPair[] datastoreUrlPairs) {
      for (ConfigInfo.DatastoreUrlPair pair : datastoreUrlPairs) {
         String localPath = pair.getUrl();
         // The trailing slash lets the relative part be appended directly: "/vol/a" plus
         // "vm/x.vmx" gives "/vol/a/vm/x.vmx".
         if (!localPath.endsWith("/")) {
            localPath += "/";
         }
         dsNameToPathMap.put(pair.getName(), localPath);
      }
   }

   public URI toDatastoreUri(String fileName) {
      if (fileName.startsWith(DS_PREFIX)) {
         int endIndex = fileName.indexOf(DS_SUFFIX);
         // Since index 0 holds "[", a positive index means "] " was found. For "[ds1] vm/x.vmx",
         // endIndex is 4, the name is "ds1" and the rest is "vm/x.vmx".
         if (endIndex > 0) {
            String datastoreName = fileName.substring(1, endIndex);
            String datastorePath = dsNameToPathMap.get(datastoreName);
            if (datastorePath != null) {
               String fullPath = datastorePath + fileName.substring(endIndex + DS_SUFFIX.length());
               try {
                  // With a scheme set, java.net.URI rejects a path that does not start with "/",
                  // so a datastore URL without a leading slash ends up as an
                  // IllegalArgumentException.
                  return new URI(DS_SCHEME, "", fullPath, null, null);
               } catch (URISyntaxException exc) {
                  throw new IllegalArgumentException(exc.getMessage(), exc);
               }
            } else {
               throw new AssertionError(
                  "Unable to find datastore " + datastoreName + " in map " + dsNameToPathMap);
            }
         }
      }
      // A name without a leading "[" or without "] " falls through to this AssertionError, just as
      // an unknown datastore name does.
      throw new AssertionError("Unexpected filename format: " + fileName);
   }
}
