// Stand-in for vcde's id helpers. A vSphere object's vAPI id is its moid, optionally followed by
// ":<serverGuid>"; the moid prefix gives the VIM type, as in vCenter.
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.regex.Pattern;

public class IdUtils {
   private static final Pattern UUID_PATTERN = Pattern.compile(
         "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
   private static volatile String serverGuid;

   /** The moid prefixes, the longer of two alike first. */
   public enum Types {
      VIRTUAL_APP(VimTypes.VIRTUAL_APP, "resgroup-v", VirtualApp.class),
      RESOURCE_POOL(VimTypes.RESOURCE_POOL, "resgroup-", ResourcePool.class),
      VM(VimTypes.VM, "vm-", VirtualMachine.class),
      HOST(VimTypes.HOST, "host-", HostSystem.class),
      CLUSTER(VimTypes.CLUSTER, "domain-c", ClusterComputeResource.class),
      COMPUTE_RESOURCE(VimTypes.COMPUTE_RESOURCE, "domain-s", ComputeResource.class),
      FOLDER(VimTypes.FOLDER, "group-v", Folder.class),
      DATASTORE(VimTypes.DATASTORE, "datastore-", Datastore.class),
      NETWORK(VimTypes.NETWORK, "network-", Network.class),
      DV_PORTGROUP(VimTypes.DISTRIBUTED_VIRTUAL_PORTGROUP, "dvportgroup-",
            DistributedVirtualPortgroup.class),
      DV_SWITCH(VimTypes.DISTRIBUTED_VIRTUAL_SWITCH, "dvs-", DistributedVirtualSwitch.class),
      OPAQUE_NETWORK(VimTypes.OPAQUE_NETWORK, "opaquenet-", OpaqueNetwork.class),
      TASK(VimTypes.TASK, "task-", Task.class);

      public final String type;
      public final String prefix;
      public final Class<?> vimClass;

      Types(String type, String prefix, Class<?> vimClass) {
         this.type = type;
         this.prefix = prefix;
         this.vimClass = vimClass;
      }

      public static Types ofMoid(String moid) {
         for (Types t : values()) {
            if (moid.startsWith(t.prefix)) {
               return t;
            }
         }
         return null;
      }
   }

   public IdUtils(String vcServerGuid) {
      serverGuid = vcServerGuid;
   }

   public static String getServerGuid() {
      return serverGuid;
   }

   public static String toVapiId(ManagedObjectReference moRef) {
      return getVapiIdWithServerGuid(moRef.getValue(), serverGuid);
   }

   public static String getVapiIdWithServerGuid(String moid, String guid) {
      return moid + ":" + guid;
   }

   public static String removeServerGuid(String id) {
      int colon = id.indexOf(':');
      return colon < 0 ? id : id.substring(0, colon);
   }

   private static String guidOf(String id) {
      int colon = id.indexOf(':');
      return colon < 0 ? serverGuid : id.substring(colon + 1);
   }

   public static ManagedObjectReference getMoRef(String id) {
      Types type = Types.ofMoid(id);
      if (type == null) {
         throw new IllegalArgumentException("Not a vSphere object id: " + id);
      }
      return getTypedMoRef(id, type.type);
   }

   public static ManagedObjectReference getMoRef(URI id) {
      return getMoRef(id.toString());
   }

   public static ManagedObjectReference getMoRefAllowNull(String id) {
      return id == null ? null : getMoRef(id);
   }

   public static ManagedObjectReference getTypedMoRef(String id, String type) {
      return new ManagedObjectReference(type, removeServerGuid(id), guidOf(id));
   }

   public static ManagedObjectReference getValidatedMoRef(String id, Class<?> vimClass) {
      Types type = id == null ? null : Types.ofMoid(id);
      if (type == null || !vimClass.isAssignableFrom(type.vimClass)) {
         return null;
      }
      return getTypedMoRef(id, type.type);
   }

   public static boolean isValidMoRef(String id, Class<?> vimClass) {
      return getValidatedMoRef(id, vimClass) != null;
   }

   public static ManagedObjectReference toMoRef(Class<?> type, String id, String guid) {
      return new ManagedObjectReference(type.getSimpleName(), id, guid);
   }

   public static boolean isUuid(String id) {
      return id != null && UUID_PATTERN.matcher(id).matches();
   }
}
