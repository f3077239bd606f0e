package com.vmware.vmtx.constants;

/**
 * Repository of Task Related Constants
 */
public class TaskConstants {
   /**
    * Descriptor for the task to create a Vmtx library item.
    */
   public static final String CREATE_VMTX_ITEM = "com.vmware.vmtx.LibraryItem.Create";

   /**
    * Descriptor for the task to deploy a Vmtx library item.
    */
   public static final String DEPLOY_VMTX_ITEM = "com.vmware.vmtx.LibraryItem.Deploy";
}
