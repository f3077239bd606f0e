// Stand-in for vcde's VIM type name constants (the types vCenter gives its managed objects).
package com.vmware.vsphere.vcde.vspheremgmt.vim;

public final class VimTypes {
   public static final String VM = "VirtualMachine";
   public static final String FOLDER = "Folder";
   public static final String RESOURCE_POOL = "ResourcePool";
   public static final String VIRTUAL_APP = "VirtualApp";
   public static final String HOST = "HostSystem";
   public static final String CLUSTER = "ClusterComputeResource";
   public static final String COMPUTE_RESOURCE = "ComputeResource";
   public static final String DATASTORE = "Datastore";
   public static final String NETWORK = "Network";
   public static final String DISTRIBUTED_VIRTUAL_PORTGROUP = "DistributedVirtualPortgroup";
   public static final String DISTRIBUTED_VIRTUAL_SWITCH = "VmwareDistributedVirtualSwitch";
   public static final String OPAQUE_NETWORK = "OpaqueNetwork";
   public static final String TASK = "Task";

   private VimTypes() {
   }
}
