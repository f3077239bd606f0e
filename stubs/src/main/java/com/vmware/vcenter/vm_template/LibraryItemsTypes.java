// Stand-in for the vAPI binding holder com.vmware.vcenter.vm_template.LibraryItemsTypes (data only).
package com.vmware.vcenter.vm_template;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vcenter.vm.GuestOS;

import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class LibraryItemsTypes {

   @Getter
   @Setter
   public static class CreateSpec implements Structure {
      private String sourceVm;
      private String name;
      private String description;
      private String library;
      private CreateSpecVmHomeStorage vmHomeStorage;
      private CreateSpecDiskStorage diskStorage;
      private Map<String, CreateSpecDiskStorage> diskStorageOverrides;
      private CreatePlacementSpec placement;

      public CreateSpec() {
      }
   }

   @Getter
   @Setter
   public static class CreatePlacementSpec implements Structure {
      private String folder;
      private String resourcePool;
      private String host;
      private String cluster;

      public CreatePlacementSpec() {
      }
   }

   @Getter
   @Setter
   public static class CreateSpecVmHomeStorage implements Structure {
      private String datastore;
      private CreateSpecVmHomeStoragePolicy storagePolicy;

      public CreateSpecVmHomeStorage() {
      }
   }

   @Getter
   @Setter
   public static class CreateSpecVmHomeStoragePolicy implements Structure {
      private String policy;

      public CreateSpecVmHomeStoragePolicy() {
      }
   }

   @Getter
   @Setter
   public static class CreateSpecDiskStorage implements Structure {
      private String datastore;
      private CreateSpecDiskStoragePolicy storagePolicy;

      public CreateSpecDiskStorage() {
      }
   }

   @Getter
   @Setter
   public static class CreateSpecDiskStoragePolicy implements Structure {
      private String policy;

      public CreateSpecDiskStoragePolicy() {
      }
   }

   @Getter
   @Setter
   public static class DeploySpec implements Structure {
      private String name;
      private String description;
      private DeployPlacementSpec placement;
      private DeploySpecVmHomeStorage vmHomeStorage;
      private DeploySpecDiskStorage diskStorage;
      private Map<String, DeploySpecDiskStorage> diskStorageOverrides;
      private Boolean poweredOn;
      private GuestCustomizationSpec guestCustomization;
      private HardwareCustomizationSpec hardwareCustomization;

      public DeploySpec() {
      }
   }

   @Getter
   @Setter
   public static class DeployPlacementSpec implements Structure {
      private String folder;
      private String resourcePool;
      private String host;
      private String cluster;

      public DeployPlacementSpec() {
      }
   }

   @Getter
   @Setter
   public static class DeploySpecVmHomeStorage implements Structure {
      private String datastore;
      private DeploySpecVmHomeStoragePolicy storagePolicy;

      public DeploySpecVmHomeStorage() {
      }
   }

   @Getter
   @Setter
   public static class DeploySpecVmHomeStoragePolicy implements Structure {
      private Type type;
      private String policy;

      public DeploySpecVmHomeStoragePolicy() {
      }

      /**
       * A plain Java enum here, whereas the public bindings model this type as an ApiEnumeration
       * with a Values enum, like MacAddressType below, so an unknown value from the wire cannot be
       * held.
       */
      public enum Type {
         USE_SPECIFIED_POLICY, USE_SOURCE_POLICY
      }
   }

   @Getter
   @Setter
   public static class DeploySpecDiskStorage implements Structure {
      private String datastore;
      private DeploySpecDiskStoragePolicy storagePolicy;

      public DeploySpecDiskStorage() {
      }
   }

   @Getter
   @Setter
   public static class DeploySpecDiskStoragePolicy implements Structure {
      private Type type;
      private String policy;

      public DeploySpecDiskStoragePolicy() {
      }

      /**
       * Same difference as the vm home policy Type: a plain enum instead of the bindings'
       * ApiEnumeration.
       */
      public enum Type {
         USE_SPECIFIED_POLICY, USE_SOURCE_POLICY
      }
   }

   @Getter
   @Setter
   public static class GuestCustomizationSpec implements Structure {
      private String name;

      public GuestCustomizationSpec() {
      }
   }

   @Getter
   @Setter
   public static class HardwareCustomizationSpec implements Structure {
      private Map<String, EthernetUpdateSpec> nics;
      private Set<String> disksToRemove;
      private Map<String, DiskUpdateSpec> disksToUpdate;
      private CpuUpdateSpec cpuUpdate;
      private MemoryUpdateSpec memoryUpdate;

      public HardwareCustomizationSpec() {
      }
   }

   @Getter
   @Setter
   public static class EthernetUpdateSpec implements Structure {
      private String network;

      public EthernetUpdateSpec() {
      }
   }

   @Getter
   @Setter
   public static class DiskUpdateSpec implements Structure {
      private long capacity;

      public DiskUpdateSpec() {
      }
   }

   @Getter
   @Setter
   public static class CpuUpdateSpec implements Structure {
      private Long numCpus;
      private Long numCoresPerSocket;

      public CpuUpdateSpec() {
      }
   }

   @Getter
   @Setter
   public static class MemoryUpdateSpec implements Structure {
      private Long memory;

      public MemoryUpdateSpec() {
      }
   }

   @Getter
   @Setter
   public static class Info implements Structure {
      private GuestOS guestOS;
      private CpuInfo cpu;
      private MemoryInfo memory;
      private VmHomeStorageInfo vmHomeStorage;
      private Map<String, DiskInfo> disks;
      private Map<String, EthernetInfo> nics;
      private String vmTemplate;

      public Info() {
      }
   }

   @Getter
   @Setter
   public static class CpuInfo implements Structure {
      private int count;
      private int coresPerSocket;

      public CpuInfo() {
      }
   }

   @Getter
   @Setter
   public static class MemoryInfo implements Structure {
      private long sizeMiB;

      public MemoryInfo() {
      }
   }

   @Getter
   @Setter
   public static class VmHomeStorageInfo implements Structure {
      private String datastore;
      private String storagePolicy;

      public VmHomeStorageInfo() {
      }
   }

   @Getter
   @Setter
   public static class DiskInfo implements Structure {
      private Long capacity;
      private DiskStorageInfo diskStorage;

      public DiskInfo() {
      }
   }

   @Getter
   @Setter
   public static class DiskStorageInfo implements Structure {
      private String datastore;
      private String storagePolicy;

      public DiskStorageInfo() {
      }
   }

   @Getter
   @Setter
   public static class EthernetInfo implements Structure {
      private NetworkBackingType backingType;
      private MacAddressType macType;
      private String network;

      public EthernetInfo() {
      }

      public static final class MacAddressType extends ApiEnumeration<MacAddressType> {
         public static final MacAddressType MANUAL = new MacAddressType("MANUAL");
         public static final MacAddressType GENERATED = new MacAddressType("GENERATED");
         public static final MacAddressType ASSIGNED = new MacAddressType("ASSIGNED");

         public enum Values { MANUAL, GENERATED, ASSIGNED, _UNKNOWN }

         private MacAddressType(String name) {
            super(name);
         }

         public static MacAddressType valueOf(String name) {
            return valueOf(name, new MacAddressType[] {MANUAL, GENERATED, ASSIGNED},
                  MacAddressType::new);
         }
      }

      public static final class NetworkBackingType extends ApiEnumeration<NetworkBackingType> {
         public static final NetworkBackingType STANDARD_PORTGROUP =
               new NetworkBackingType("STANDARD_PORTGROUP");
         public static final NetworkBackingType HOST_DEVICE = new NetworkBackingType("HOST_DEVICE");
         public static final NetworkBackingType DISTRIBUTED_PORTGROUP =
               new NetworkBackingType("DISTRIBUTED_PORTGROUP");
         public static final NetworkBackingType OPAQUE_NETWORK =
               new NetworkBackingType("OPAQUE_NETWORK");

         public enum Values {
            STANDARD_PORTGROUP, HOST_DEVICE, DISTRIBUTED_PORTGROUP, OPAQUE_NETWORK, _UNKNOWN
         }

         private NetworkBackingType(String name) {
            super(name);
         }

         public static NetworkBackingType valueOf(String name) {
            return valueOf(name, new NetworkBackingType[] {STANDARD_PORTGROUP, HOST_DEVICE,
                  DISTRIBUTED_PORTGROUP, OPAQUE_NETWORK}, NetworkBackingType::new);
         }
      }
   }
}
