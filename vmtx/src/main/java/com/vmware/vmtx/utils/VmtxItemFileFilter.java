package com.vmware.vmtx.utils;

import com.google.common.collect.ImmutableSet;
import com.vmware.cl.sessions.update.ManageableFile;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter is used for discarding from the item file list files with certain
 * extensions, so that they are not part of the VMTX item file list.
 */
public final class VmtxItemFileFilter {

   private static final Logger logger = LoggerFactory.getLogger(VmtxItemFileFilter.class);
   private static final Set<String> excludedFileExtensions =
      ImmutableSet.of(".log", ".hlog");
   private static String SNAPSHOT_METADATA_FILE_EXTENSION = ".vmsd";

   /**
    * Utility method - filters a list files (to contain only the files to be
    * used for VMTX item).
    *
    * @param fileList
    *           list of files
    * @param isTemplateContainSnapshot
    *           whether the template has snapshot data or not
    */
   public static void filterFiles(List<ManageableFile> fileList,
      boolean isTemplateContainSnapshot) {
      Iterator<ManageableFile> it = fileList.iterator();
      while (it.hasNext()) {
         ManageableFile file = it.next();
         String fileExtension = getFileExtension(file.getName());
         if (shouldFileBeExcluded(fileExtension, isTemplateContainSnapshot)) {
            logger.trace("Excluded file from VMTX item file list: {}", file);
            // Removing through the iterator edits the caller's list in place without a
            // ConcurrentModificationException, so the list passed in must support removal.
            it.remove();
         }
      }
   }

   /**
    * Checks if the file with the supplied file extension should be included or
    * excluded.
    *
    * @return true if the file with the supplied file extension should be
    *         excluded, otherwise false
    */
   private static boolean shouldFileBeExcluded(String fileExtension,
      boolean isTemplateContainSnapshot) {
      // Lowercasing with a fixed locale lets ".LOG" or ".HLog" match the lowercase set entries
      // alike under any default locale. The ".vmsd" snapshot metadata file is dropped only when
      // the template has no snapshot.
      if ((excludedFileExtensions.contains(fileExtension.toLowerCase(Locale.ENGLISH)))
         || (fileExtension.equalsIgnoreCase(SNAPSHOT_METADATA_FILE_EXTENSION)
            && !isTemplateContainSnapshot)) {
         return true;
      }
      return false;
   }

   /**
    * Returns the extension of a file name, including and following the last
    * '.' character.
    *
    * @return the file extension
    */
   private static String getFileExtension(String fileName) {
      // The last dot wins, so "disk.vmdk.log" yields ".log"; a name without a dot yields "", which
      // no rule excludes.
      int extensionIndex = fileName.lastIndexOf(".");
      if (extensionIndex != -1) {
         return fileName.substring(extensionIndex);
      }
      return "";
   }
}
