/*
 * Shared string constants: the library item type, two metadata key names, and the file extensions
 * ".vmtx" and ".vmx".
 */
package com.vmware.vmtx.constants;

/**
 * Repository of Constants
 */
public class VmtxConstants {
   public static final String VMTX_ITEM_TYPE = "vm-template";

   public static final String VMTX_ID_METADATA_KEY = "vmtxTemplateId";
   public static final String GUEST_OS_DESCRIPTION_METADATA_KEY = "guestOsDescription";

   public static final String VMTX_FILE_EXTENSION = ".vmtx";
   public static final String VMX_FILE_EXTENSION = ".vmx";
}
