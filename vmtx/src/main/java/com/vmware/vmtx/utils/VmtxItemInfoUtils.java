/*
 * Converts a vSphere VM configuration and its storage-policy data into the library item
 * description of a VM template. generateVmStorageModel builds a VmStorageModel from a
 * ProfileConfigInfo, a VM-home datastore id and the disks in a ConfigInfo. createVmtxItemInfo then
 * reads that model back, together with the same ConfigInfo device list and a NetworkMapping, to
 * fill a LibraryItemsTypes.Info with guest OS, CPU, memory, VM-home storage, disk and NIC entries.
 * The two steps meet only through disk device keys rendered as Strings, so the storage model has
 * to be built from the same disks that createVmtxItemInfo later walks. The only static state is a
 * read-only guest OS lookup table and a logger. An unsupported disk backing raises a vAPI
 * Unsupported error, while an unknown NIC backing or MAC address type is logged and reported with
 * the unknown value.
 */
package com.vmware.vmtx.utils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.EthernetInfo.MacAddressType;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.EthernetInfo.NetworkBackingType;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor.GuestOsIdentifier;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vmtx.impl.MessageKeys;
import com.vmware.vmtx.model.NetworkMapping;
import com.vmware.vmtx.model.NetworkMapping.OpaqueNetworkInfo;
import com.vmware.vmtx.model.VmStorageModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds static conversion methods only and keeps no per-call state, so any method can be called in
 * any order from any thread.
 */
public class VmtxItemInfoUtils {

   private static final Logger logger = LoggerFactory.getLogger(VmtxItemInfoUtils.class);

   /**
    * Looks up the vAPI GuestOS value for the name of a GuestOsIdentifier constant. getGuestOS
    * looks up the raw guest id string, so a match needs that id to equal a constant name exactly,
    * case included; for example "rhel7_64Guest" gives RHEL_7_64 but "RHEL7_64Guest" gives null.
    * The Guava builder throws IllegalArgumentException on a repeated key when build() runs at
    * class initialisation, so adding an entry twice makes the class fail to load. Any identifier
    * missing from this table maps to null.
    */
   private static final Map<String, GuestOS> vimGuestOsIdToGuestOsType = ImmutableMap
         .<String, GuestOS> builder()
         .put(GuestOsIdentifier.dosGuest.name(), GuestOS.DOS)
         .put(GuestOsIdentifier.win31Guest.name(), GuestOS.WIN_31)
         .put(GuestOsIdentifier.win95Guest.name(), GuestOS.WIN_95)
         .put(GuestOsIdentifier.win98Guest.name(), GuestOS.WIN_98)
         .put(GuestOsIdentifier.winMeGuest.name(), GuestOS.WIN_ME)
         .put(GuestOsIdentifier.winNTGuest.name(), GuestOS.WIN_NT)
         .put(GuestOsIdentifier.win2000ProGuest.name(), GuestOS.WIN_2000_PRO)
         .put(GuestOsIdentifier.win2000ServGuest.name(), GuestOS.WIN_2000_SERV)
         .put(GuestOsIdentifier.win2000AdvServGuest.name(), GuestOS.WIN_2000_ADV_SERV)
         .put(GuestOsIdentifier.winXPHomeGuest.name(), GuestOS.WIN_XP_HOME)
         .put(GuestOsIdentifier.winXPProGuest.name(), GuestOS.WIN_XP_PRO)
         .put(GuestOsIdentifier.winXPPro64Guest.name(), GuestOS.WIN_XP_PRO_64)
         .put(GuestOsIdentifier.winNetWebGuest.name(), GuestOS.WIN_NET_WEB)
         .put(GuestOsIdentifier.winNetStandardGuest.name(), GuestOS.WIN_NET_STANDARD)
         .put(GuestOsIdentifier.winNetEnterpriseGuest.name(), GuestOS.WIN_NET_ENTERPRISE)
         .put(GuestOsIdentifier.winNetDatacenterGuest.name(), GuestOS.WIN_NET_DATACENTER)
         .put(GuestOsIdentifier.winNetBusinessGuest.name(), GuestOS.WIN_NET_BUSINESS)
         .put(GuestOsIdentifier.winNetStandard64Guest.name(), GuestOS.WIN_NET_STANDARD_64)
         .put(GuestOsIdentifier.winNetEnterprise64Guest.name(),
               GuestOS.WIN_NET_ENTERPRISE_64)
         .put(GuestOsIdentifier.winLonghornGuest.name(), GuestOS.WIN_LONGHORN)
         .put(GuestOsIdentifier.winLonghorn64Guest.name(), GuestOS.WIN_LONGHORN_64)
         .put(GuestOsIdentifier.winNetDatacenter64Guest.name(),
               GuestOS.WIN_NET_DATACENTER_64)
         .put(GuestOsIdentifier.winVistaGuest.name(), GuestOS.WIN_VISTA)
         .put(GuestOsIdentifier.winVista64Guest.name(), GuestOS.WIN_VISTA_64)
         .put(GuestOsIdentifier.windows7Guest.name(), GuestOS.WINDOWS_7)
         .put(GuestOsIdentifier.windows7_64Guest.name(), GuestOS.WINDOWS_7_64)
         .put(GuestOsIdentifier.windows7Server64Guest.name(),
               GuestOS.WINDOWS_7_SERVER_64)
         .put(GuestOsIdentifier.windows8Guest.name(), GuestOS.WINDOWS_8)
         .put(GuestOsIdentifier.windows8_64Guest.name(), GuestOS.WINDOWS_8_64)
         .put(GuestOsIdentifier.windows8Server64Guest.name(),
               GuestOS.WINDOWS_8_SERVER_64)
         .put(GuestOsIdentifier.windows9Guest.name(), GuestOS.WINDOWS_9)
         .put(GuestOsIdentifier.windows9_64Guest.name(), GuestOS.WINDOWS_9_64)
         .put(GuestOsIdentifier.windows9Server64Guest.name(),
               GuestOS.WINDOWS_9_SERVER_64)
         .put(GuestOsIdentifier.windowsHyperVGuest.name(), GuestOS.WINDOWS_HYPERV)
         .put(GuestOsIdentifier.freebsdGuest.name(), GuestOS.FREEBSD)
         .put(GuestOsIdentifier.freebsd64Guest.name(), GuestOS.FREEBSD_64)
         .put(GuestOsIdentifier.freebsd11Guest.name(), GuestOS.FREEBSD_11)
         .put(GuestOsIdentifier.freebsd11_64Guest.name(), GuestOS.FREEBSD_11_64)
         .put(GuestOsIdentifier.freebsd12Guest.name(), GuestOS.FREEBSD_12)
         .put(GuestOsIdentifier.freebsd12_64Guest.name(), GuestOS.FREEBSD_12_64)
         .put(GuestOsIdentifier.redhatGuest.name(), GuestOS.REDHAT)
         .put(GuestOsIdentifier.rhel2Guest.name(), GuestOS.RHEL_2)
         .put(GuestOsIdentifier.rhel3Guest.name(), GuestOS.RHEL_3)
         .put(GuestOsIdentifier.rhel3_64Guest.name(), GuestOS.RHEL_3_64)
         .put(GuestOsIdentifier.rhel4Guest.name(), GuestOS.RHEL_4)
         .put(GuestOsIdentifier.rhel4_64Guest.name(), GuestOS.RHEL_4_64)
         .put(GuestOsIdentifier.rhel5Guest.name(), GuestOS.RHEL_5)
         .put(GuestOsIdentifier.rhel5_64Guest.name(), GuestOS.RHEL_5_64)
         .put(GuestOsIdentifier.rhel6Guest.name(), GuestOS.RHEL_6)
         .put(GuestOsIdentifier.rhel6_64Guest.name(), GuestOS.RHEL_6_64)
         .put(GuestOsIdentifier.rhel7Guest.name(), GuestOS.RHEL_7)
         .put(GuestOsIdentifier.rhel7_64Guest.name(), GuestOS.RHEL_7_64)
         .put(GuestOsIdentifier.rhel8_64Guest.name(), GuestOS.RHEL_8_64)
         .put(GuestOsIdentifier.centosGuest.name(), GuestOS.CENTOS)
         .put(GuestOsIdentifier.centos64Guest.name(), GuestOS.CENTOS_64)
         .put(GuestOsIdentifier.centos6Guest.name(), GuestOS.CENTOS_6)
         .put(GuestOsIdentifier.centos6_64Guest.name(), GuestOS.CENTOS_6_64)
         .put(GuestOsIdentifier.centos7Guest.name(), GuestOS.CENTOS_7)
         .put(GuestOsIdentifier.centos7_64Guest.name(), GuestOS.CENTOS_7_64)
         .put(GuestOsIdentifier.centos8_64Guest.name(), GuestOS.CENTOS_8_64)
         .put(GuestOsIdentifier.oracleLinuxGuest.name(), GuestOS.ORACLE_LINUX)
         .put(GuestOsIdentifier.oracleLinux64Guest.name(), GuestOS.ORACLE_LINUX_64)
         .put(GuestOsIdentifier.oracleLinux6Guest.name(), GuestOS.ORACLE_LINUX_6)
         .put(GuestOsIdentifier.oracleLinux6_64Guest.name(), GuestOS.ORACLE_LINUX_6_64)
         .put(GuestOsIdentifier.oracleLinux7Guest.name(), GuestOS.ORACLE_LINUX_7)
         .put(GuestOsIdentifier.oracleLinux7_64Guest.name(), GuestOS.ORACLE_LINUX_7_64)
         .put(GuestOsIdentifier.oracleLinux8_64Guest.name(),
               GuestOS.ORACLE_LINUX_8_64)
         .put(GuestOsIdentifier.suseGuest.name(), GuestOS.SUSE)
         .put(GuestOsIdentifier.suse64Guest.name(), GuestOS.SUSE_64)
         .put(GuestOsIdentifier.slesGuest.name(), GuestOS.SLES)
         .put(GuestOsIdentifier.sles64Guest.name(), GuestOS.SLES_64)
         .put(GuestOsIdentifier.sles10Guest.name(), GuestOS.SLES_10)
         .put(GuestOsIdentifier.sles10_64Guest.name(), GuestOS.SLES_10_64)
         .put(GuestOsIdentifier.sles11Guest.name(), GuestOS.SLES_11)
         .put(GuestOsIdentifier.sles11_64Guest.name(), GuestOS.SLES_11_64)
         .put(GuestOsIdentifier.sles12Guest.name(), GuestOS.SLES_12)
         .put(GuestOsIdentifier.sles12_64Guest.name(), GuestOS.SLES_12_64)
         .put(GuestOsIdentifier.sles15_64Guest.name(), GuestOS.SLES_15_64)
         .put(GuestOsIdentifier.nld9Guest.name(), GuestOS.NLD_9)
         .put(GuestOsIdentifier.oesGuest.name(), GuestOS.OES)
         .put(GuestOsIdentifier.sjdsGuest.name(), GuestOS.SJDS)
         .put(GuestOsIdentifier.mandrakeGuest.name(), GuestOS.MANDRAKE)
         .put(GuestOsIdentifier.mandrivaGuest.name(), GuestOS.MANDRIVA)
         .put(GuestOsIdentifier.mandriva64Guest.name(), GuestOS.MANDRIVA_64)
         .put(GuestOsIdentifier.turboLinuxGuest.name(), GuestOS.TURBO_LINUX)
         .put(GuestOsIdentifier.turboLinux64Guest.name(), GuestOS.TURBO_LINUX_64)
         .put(GuestOsIdentifier.ubuntuGuest.name(), GuestOS.UBUNTU)
         .put(GuestOsIdentifier.ubuntu64Guest.name(), GuestOS.UBUNTU_64)
         .put(GuestOsIdentifier.debian4Guest.name(), GuestOS.DEBIAN_4)
         .put(GuestOsIdentifier.debian4_64Guest.name(), GuestOS.DEBIAN_4_64)
         .put(GuestOsIdentifier.debian5Guest.name(), GuestOS.DEBIAN_5)
         .put(GuestOsIdentifier.debian5_64Guest.name(), GuestOS.DEBIAN_5_64)
         .put(GuestOsIdentifier.debian6Guest.name(), GuestOS.DEBIAN_6)
         .put(GuestOsIdentifier.debian6_64Guest.name(), GuestOS.DEBIAN_6_64)
         .put(GuestOsIdentifier.debian7Guest.name(), GuestOS.DEBIAN_7)
         .put(GuestOsIdentifier.debian7_64Guest.name(), GuestOS.DEBIAN_7_64)
         .put(GuestOsIdentifier.debian8Guest.name(), GuestOS.DEBIAN_8)
         .put(GuestOsIdentifier.debian8_64Guest.name(), GuestOS.DEBIAN_8_64)
         .put(GuestOsIdentifier.debian9Guest.name(), GuestOS.DEBIAN_9)
         .put(GuestOsIdentifier.debian9_64Guest.name(), GuestOS.DEBIAN_9_64)
         .put(GuestOsIdentifier.debian10Guest.name(), GuestOS.DEBIAN_10)
         .put(GuestOsIdentifier.debian10_64Guest.name(), GuestOS.DEBIAN_10_64)
         .put(GuestOsIdentifier.asianux3Guest.name(), GuestOS.ASIANUX_3)
         .put(GuestOsIdentifier.asianux3_64Guest.name(), GuestOS.ASIANUX_3_64)
         .put(GuestOsIdentifier.asianux4Guest.name(), GuestOS.ASIANUX_4)
         .put(GuestOsIdentifier.asianux4_64Guest.name(), GuestOS.ASIANUX_4_64)
         .put(GuestOsIdentifier.asianux5_64Guest.name(), GuestOS.ASIANUX_5_64)
         .put(GuestOsIdentifier.asianux7_64Guest.name(), GuestOS.ASIANUX_7_64)
         .put(GuestOsIdentifier.asianux8_64Guest.name(), GuestOS.ASIANUX_8_64)
         .put(GuestOsIdentifier.opensuseGuest.name(), GuestOS.OPENSUSE)
         .put(GuestOsIdentifier.opensuse64Guest.name(), GuestOS.OPENSUSE_64)
         .put(GuestOsIdentifier.fedoraGuest.name(), GuestOS.FEDORA)
         .put(GuestOsIdentifier.fedora64Guest.name(), GuestOS.FEDORA_64)
         .put(GuestOsIdentifier.coreos64Guest.name(), GuestOS.COREOS_64)
         .put(GuestOsIdentifier.vmwarePhoton64Guest.name(), GuestOS.VMWARE_PHOTON_64)
         .put(GuestOsIdentifier.other24xLinuxGuest.name(), GuestOS.OTHER_24X_LINUX)
         .put(GuestOsIdentifier.other24xLinux64Guest.name(), GuestOS.OTHER_24X_LINUX_64)
         .put(GuestOsIdentifier.other26xLinuxGuest.name(), GuestOS.OTHER_26X_LINUX)
         .put(GuestOsIdentifier.other26xLinux64Guest.name(), GuestOS.OTHER_26X_LINUX_64)
         .put(GuestOsIdentifier.other3xLinuxGuest.name(), GuestOS.OTHER_3X_LINUX)
         .put(GuestOsIdentifier.other3xLinux64Guest.name(), GuestOS.OTHER_3X_LINUX_64)
         .put(GuestOsIdentifier.other4xLinuxGuest.name(), GuestOS.OTHER_4X_LINUX)
         .put(GuestOsIdentifier.other4xLinux64Guest.name(), GuestOS.OTHER_4X_LINUX_64)
         .put(GuestOsIdentifier.otherLinuxGuest.name(), GuestOS.OTHER_LINUX)
         .put(GuestOsIdentifier.genericLinuxGuest.name(), GuestOS.GENERIC_LINUX)
         .put(GuestOsIdentifier.otherLinux64Guest.name(), GuestOS.OTHER_LINUX_64)
         .put(GuestOsIdentifier.solaris6Guest.name(), GuestOS.SOLARIS_6)
         .put(GuestOsIdentifier.solaris7Guest.name(), GuestOS.SOLARIS_7)
         .put(GuestOsIdentifier.solaris8Guest.name(), GuestOS.SOLARIS_8)
         .put(GuestOsIdentifier.solaris9Guest.name(), GuestOS.SOLARIS_9)
         .put(GuestOsIdentifier.solaris10Guest.name(), GuestOS.SOLARIS_10)
         .put(GuestOsIdentifier.solaris10_64Guest.name(), GuestOS.SOLARIS_10_64)
         .put(GuestOsIdentifier.solaris11_64Guest.name(), GuestOS.SOLARIS_11_64)
         .put(GuestOsIdentifier.os2Guest.name(), GuestOS.OS2)
         .put(GuestOsIdentifier.eComStationGuest.name(), GuestOS.ECOMSTATION)
         .put(GuestOsIdentifier.eComStation2Guest.name(), GuestOS.ECOMSTATION_2)
         .put(GuestOsIdentifier.netware4Guest.name(), GuestOS.NETWARE_4)
         .put(GuestOsIdentifier.netware5Guest.name(), GuestOS.NETWARE_5)
         .put(GuestOsIdentifier.netware6Guest.name(), GuestOS.NETWARE_6)
         .put(GuestOsIdentifier.openServer5Guest.name(), GuestOS.OPENSERVER_5)
         .put(GuestOsIdentifier.openServer6Guest.name(), GuestOS.OPENSERVER_6)
         .put(GuestOsIdentifier.unixWare7Guest.name(), GuestOS.UNIXWARE_7)
         .put(GuestOsIdentifier.darwinGuest.name(), GuestOS.DARWIN)
         .put(GuestOsIdentifier.darwin64Guest.name(), GuestOS.DARWIN_64)
         .put(GuestOsIdentifier.darwin10Guest.name(), GuestOS.DARWIN_10)
         .put(GuestOsIdentifier.darwin10_64Guest.name(), GuestOS.DARWIN_10_64)
         .put(GuestOsIdentifier.darwin11Guest.name(), GuestOS.DARWIN_11)
         .put(GuestOsIdentifier.darwin11_64Guest.name(), GuestOS.DARWIN_11_64)
         .put(GuestOsIdentifier.darwin12_64Guest.name(), GuestOS.DARWIN_12_64)
         .put(GuestOsIdentifier.darwin13_64Guest.name(), GuestOS.DARWIN_13_64)
         .put(GuestOsIdentifier.darwin14_64Guest.name(), GuestOS.DARWIN_14_64)
         .put(GuestOsIdentifier.darwin15_64Guest.name(), GuestOS.DARWIN_15_64)
         .put(GuestOsIdentifier.darwin16_64Guest.name(), GuestOS.DARWIN_16_64)
         .put(GuestOsIdentifier.darwin17_64Guest.name(), GuestOS.DARWIN_17_64)
         .put(GuestOsIdentifier.darwin18_64Guest.name(), GuestOS.DARWIN_18_64)
         .put(GuestOsIdentifier.vmkernelGuest.name(), GuestOS.VMKERNEL)
         .put(GuestOsIdentifier.vmkernel5Guest.name(), GuestOS.VMKERNEL_5)
         .put(GuestOsIdentifier.vmkernel6Guest.name(), GuestOS.VMKERNEL_6)
         .put(GuestOsIdentifier.vmkernel65Guest.name(), GuestOS.VMKERNEL_65)
         .put(GuestOsIdentifier.amazonlinux2_64Guest.name(), GuestOS.AMAZONLINUX2_64)
         .put(GuestOsIdentifier.otherGuest.name(), GuestOS.OTHER)
         .put(GuestOsIdentifier.otherGuest64.name(), GuestOS.OTHER_64).build();

   /**
    * Builds the storage model that createVmtxItemInfo later consumes. It holds one VM-home entry
    * and one entry for each VirtualDisk, keyed by the disk's device key as a String. It throws if
    * any disk lacks a device profile or has a backing other than the four file-based kinds
    * accepted in generateVmDiskStorageModels, so a caller never receives a partial model.
    */
   public static VmStorageModel generateVmStorageModel(
         ProfileConfigInfo profileConfigInfo, String vmHomeDatastoreId,
         ConfigInfo configInfo) {
      VmStorageModel vmStorageModel = new VmStorageModel();
      // The VM-home datastore comes from the caller rather than from configInfo; only its storage
      // policy and default flag are read from profileConfigInfo.
      VmStorageModel.StorageModel vmHomeStorageModel = generateVmHomeStorageModel(
            vmHomeDatastoreId, profileConfigInfo);
      vmStorageModel.setVmHomeStorageModel(vmHomeStorageModel);

      // profileConfigInfo.getDeviceProfile() has to be non-null, because toDeviceProfileMap
      // iterates it directly. The assert there only fires when assertions are enabled; otherwise
      // the loop fails with a NullPointerException.
      Map<String, VmStorageModel.StorageModel> diskStorageModels = generateVmDiskStorageModels(
            profileConfigInfo.getDeviceProfile(), configInfo);
      vmStorageModel.setDiskStorageModels(diskStorageModels);

      return vmStorageModel;
   }

   /**
    * Creates a data structure containing storage information for VMHome.
    * 
    * @param vmHomeDatastoreId
    *           datastore id where vm home object is provisioned.
    * @param profileConfigInfo
    *           representing storage policy for the VM.
    * @return vmHome storage model
    */
   private static VmStorageModel
         .StorageModel generateVmHomeStorageModel(String vmHomeDatastoreId,
         ProfileConfigInfo profileConfigInfo) {
      VmStorageModel.StorageModel vmHomeStorageModel = new VmStorageModel.StorageModel();
      vmHomeStorageModel.setDatastoreId(vmHomeDatastoreId);
      // Only the first profile id is used as the VM-home policy. A null or empty array leaves
      // policyId unset, and getVmHomeStorage then omits the storage policy.
      String[] profiles = profileConfigInfo.getProfile();

      if (ArrayUtils.isNotEmpty(profiles)) {
         vmHomeStorageModel.setPolicyId(profiles[0]);
      }

      // The default-policy flag is copied even when no profile id was found, so a model can report
      // a default policy with no policy id.
      vmHomeStorageModel.setDefaultPolicy(
            profileConfigInfo.isDefaultPolicy());

      return vmHomeStorageModel;
   }

   /**
    * Generates a map from vmdk key to storage model. For each vmdk, this stores the datastore of its backing,
    * the storage policy associated with it, if any, and whether that storage policy is the default.
    * @param deviceProfileInfos : Array of ({@link ProfileConfigInfo.DeviceProfileInfo}) which associate a storage
    *                           policy with a given device.
    * @param configInfo : Carries configuration for the VM.
    * @return A Map of vmdk key as a String  to it's associated storage model.
    */
   private static Map<String, VmStorageModel.StorageModel> generateVmDiskStorageModels(
         ProfileConfigInfo.DeviceProfileInfo[] deviceProfileInfos,
         ConfigInfo configInfo) {
      // Indexes device profiles by device key so that each disk finds its profile with a single
      // lookup. If two profiles share a key, the one later in the array replaces the earlier one.
      Map<Integer, ProfileConfigInfo.DeviceProfileInfo> deviceIdToProfileMap = toDeviceProfileMap(
            deviceProfileInfos);

      Map<String, VmStorageModel.StorageModel> models = new HashMap<>();
      // The device array here has to be non-null; getDisks and getNics instead return an empty map
      // when the array is null.
      for (VirtualDevice device : configInfo.getHardware().getDevice()) {
         // Only VirtualDisk devices get storage entries; NICs, controllers and other devices are
         // skipped, so the map size equals the number of disks.
         if (!(device instanceof VirtualDisk)) {
            continue;
         }

         VirtualDisk disk = (VirtualDisk) device;
         ProfileConfigInfo.DeviceProfileInfo diskProfileInfo = deviceIdToProfileMap
               .get(disk.getKey());

         // Every disk needs a device profile. A missing one aborts the whole model with a
         // RuntimeException that names the disk's label, rather than leaving that disk out of the
         // map.
         if (diskProfileInfo == null) {
            throw new RuntimeException(
                  "Could not retrieve storage policy information for disk : "
                        + disk.getDeviceInfo().getLabel());
         }

         VmStorageModel.StorageModel diskStorageModel = new VmStorageModel.StorageModel();
         VirtualDevice.BackingInfo vimBackingInfo = disk.getBacking();

         // The four accepted backing classes are all FileBackingInfo subtypes in the vSphere API,
         // which makes the cast below valid. The datastore id is the value of the backing file's
         // datastore reference, for example "datastore-12".
         if (vimBackingInfo instanceof VirtualDisk.FlatVer2BackingInfo ||
               vimBackingInfo instanceof VirtualDisk.SeSparseBackingInfo ||
               vimBackingInfo instanceof VirtualDisk.RawDiskMappingVer1BackingInfo ||
               vimBackingInfo instanceof VirtualDisk.LocalPMemBackingInfo) {
            VirtualDevice.FileBackingInfo vimFileBackingInfo =
                     (VirtualDevice.FileBackingInfo) vimBackingInfo;
            diskStorageModel.setDatastoreId(vimFileBackingInfo.getDatastore()
                  .getValue());
         } else {
            // Any other backing is logged with the disk key and the backing class, and then
            // rejected with an error.
            logger.error(String.format(
                  "Could not find datastore information for disk %s. Unexpected VIM backing : %s for DiskBackingInfo.",
                  disk.getKey(), vimBackingInfo.getClass()));
            // The error names the first interface that the runtime backing class implements,
            // falling back to the class's own simple name when it implements none. For example, a
            // class implementing VirtualDisk.SparseVer2BackingInfo would be reported as
            // "SparseVer2BackingInfo".
            Class<?>[] interfaces = vimBackingInfo.getClass().getInterfaces();
            String backingType = interfaces.length != 0 ? interfaces[0].getSimpleName()
                                : vimBackingInfo.getClass().getSimpleName();
            throw VapiErrorBuilder.build(Unsupported.class,
                  MessageKeys.disk_backing_type_unsupported, backingType);
         }

         // Reads the default flag and the first profile id from the disk's own profile, not from
         // the VM-level one, following the same first-id-only rule as VM home.
         diskStorageModel.setDefaultPolicy(diskProfileInfo.isDefaultPolicy());
         String[] profiles = diskProfileInfo.getProfile();

         if (ArrayUtils.isNotEmpty(profiles)) {
            diskStorageModel.setPolicyId(profiles[0]);
         }

         // Keys by String.valueOf of the device key, so disk key 2000 is stored as "2000";
         // getDisks looks entries up with the same conversion.
         models.put(String.valueOf(disk.getKey()), diskStorageModel);
      }
      return models;
   }

   /**
    * Creates an VM template Info from {@link com.vmware.vim.binding.vim.vm.ConfigInfo} instance
    *
    * @param config
    *           VM configuration to base the VM template on.
    * @param vmtxTemplateStorage
    *           Storage information for vmtx template
    * @param networkMapping
    *           Maps Backings to network MoIDs
    * @param vmtxId
    *           ID of the vmtx template
    * @return VM template Info.
    */
   public static LibraryItemsTypes.Info createVmtxItemInfo(ConfigInfo config,
         VmStorageModel vmtxTemplateStorage, NetworkMapping networkMapping,
         String vmtxId) {
      LibraryItemsTypes.Info info = new LibraryItemsTypes.Info();

      info.setVmTemplate(vmtxId);
      // Yields null when the guest id is not in the lookup table, so the Info can carry no guest
      // OS.
      info.setGuestOS(getGuestOS(config.getGuestId()));
      info.setCpu(getCpuInfo(config));
      info.setMemory(getMemoryInfo(config));
      // vmtxTemplateStorage has to carry a VM-home model, because getVmHomeStorage dereferences it
      // without a check.
      info.setVmHomeStorage(getVmHomeStorage(vmtxTemplateStorage));

      // Passes the same device array to getDisks and getNics; each of them keeps only its own
      // device type, so a device appears in at most one of the two maps.
      VirtualDevice[] devices = config.getHardware().getDevice();
      info.setDisks(getDisks(devices, vmtxTemplateStorage));
      info.setNics(getNics(devices, networkMapping));

      return info;
   }

   /**
    * Looks up the id with an exact, case-sensitive match in the read-only table and returns null
    * for any id the table lacks. It is protected rather than private so tests can reach it.
    */
   @VisibleForTesting
   protected static GuestOS getGuestOS(String vimGuestId) {
      return vimGuestOsIdToGuestOsType.get(vimGuestId);
   }

   private static LibraryItemsTypes.CpuInfo
         getCpuInfo(ConfigInfo config) {
      LibraryItemsTypes.CpuInfo cpuInfo = new LibraryItemsTypes.CpuInfo();

      // Fills in an unset cores-per-socket with 1. For example, numCPU 4 with no value set gives
      // count 4 and coresPerSocket 1.
      Integer numCoresPerSocket = config.getHardware().getNumCoresPerSocket();
      if (numCoresPerSocket == null) {
         numCoresPerSocket = 1; // default when not set
      }
      cpuInfo.setCoresPerSocket(numCoresPerSocket.intValue());
      // The count is the total number of vCPUs and is copied without dividing by cores per socket.
      cpuInfo.setCount(config.getHardware().getNumCPU());
      return cpuInfo;
   }

   private static LibraryItemsTypes.MemoryInfo
         getMemoryInfo(
         ConfigInfo config) {
      LibraryItemsTypes.MemoryInfo info = new LibraryItemsTypes.MemoryInfo();

      // Copies the configured memory size unchanged; no unit conversion is applied between the vim
      // field and sizeMiB.
      info.setSizeMiB(config.getHardware().getMemoryMB());
      return info;
   }

   private static LibraryItemsTypes.VmHomeStorageInfo
         getVmHomeStorage(
         VmStorageModel vmtxTemplateStorage) {
      LibraryItemsTypes.VmHomeStorageInfo info = new LibraryItemsTypes.VmHomeStorageInfo();

      VmStorageModel.StorageModel vmHomeStorage = vmtxTemplateStorage
            .getVmHomeStorageModel();
      // The datastore is copied even when it is null, because the VM-home datastore id comes
      // straight from the caller of generateVmStorageModel.
      info.setDatastore(vmHomeStorage.getDatastoreId());

      // isNotEmpty treats both null and "" as absent, so either one leaves the storage policy
      // unset instead of setting an empty string.
      if (StringUtils.isNotEmpty(vmHomeStorage.getPolicyId())) {
         info.setStoragePolicy(vmHomeStorage.getPolicyId());
      }

      return info;
   }

   /**
    * Get Disk-Info for all Disk-deviceKeys
    * 
    * @param devices Array of {@link VirtualDevice} for the given VM template.
    * @param vmtxTemplateStorage storage info for the given VM.
    * @return a Map keyed by disk-deviceKey with values containing information
    * pertaining to the given disk.
    */
   private static Map<String, LibraryItemsTypes.DiskInfo> getDisks(
         VirtualDevice[] devices, VmStorageModel vmtxTemplateStorage) {
      Map<String, LibraryItemsTypes.DiskInfo> diskIdToInfoMap = new HashMap<>();

      // With a null device array the result is an empty map, and the storage model is not read at
      // all.
      if (devices == null) {
         return diskIdToInfoMap;
      }

      // Disk models are looked up with the String form of each device key. Every disk in devices
      // needs an entry here, because a missing one passes null down to getDiskStorage, which
      // dereferences it.
      Map<String, VmStorageModel.StorageModel> diskStorageModels = vmtxTemplateStorage
            .getDiskStorageModels();

      for (VirtualDevice device : devices) {
         if (!(device instanceof VirtualDisk)) {
            continue;
         }
         // Uses the same key format as generateVmDiskStorageModels, so the result map and the
         // storage model share keys, for example "2000".
         String deviceKey = String.valueOf(device.getKey());
         LibraryItemsTypes.DiskInfo diskInfo = getDiskInfo(
               (VirtualDisk) device, diskStorageModels.get(deviceKey));
         diskIdToInfoMap.put(deviceKey, diskInfo);
      }

      return diskIdToInfoMap;
   }

   private static LibraryItemsTypes.DiskInfo getDiskInfo(
         VirtualDisk disk, VmStorageModel.StorageModel diskStorageModel) {
      LibraryItemsTypes.DiskInfo diskInfo = new LibraryItemsTypes.DiskInfo();

      // A capacity of zero is reported as null, meaning absent, rather than 0 bytes; any other
      // value, such as 10737418240, is boxed and passed through unchanged.
      Long capacity = disk.getCapacityInBytes() == 0 ? null : disk.getCapacityInBytes();
      diskInfo.setCapacity(capacity);
      diskInfo.setDiskStorage(getDiskStorage(diskStorageModel));
      return diskInfo;
   }

   private static LibraryItemsTypes.DiskStorageInfo
         getDiskStorage(
         VmStorageModel.StorageModel diskStorageModel) {
      LibraryItemsTypes.DiskStorageInfo diskStorageInfo = new LibraryItemsTypes.DiskStorageInfo();

      // Like the VM-home case, the datastore is always copied, and the policy is set only when the
      // model holds a non-empty id.
      diskStorageInfo.setDatastore(diskStorageModel.getDatastoreId());

      if (StringUtils.isNotEmpty(diskStorageModel.getPolicyId())) {
         diskStorageInfo.setStoragePolicy(diskStorageModel.getPolicyId());
      }
      return diskStorageInfo;
   }

   /**
    * Get EthernetInfo info for all Nic-deviceKeys
    * @param devices : Array of devices for the given VM.
    * @param networkMapping : Mapping from network backings to network MoIDs
    * 
    * @return a Map keyed by deviceKey, with values which contain information pertaining to the given nic.
    *
    */
   private static Map<String, LibraryItemsTypes.EthernetInfo> getNics(
         VirtualDevice[] devices, NetworkMapping networkMapping) {
      Map<String, LibraryItemsTypes.EthernetInfo> deviceIdToInfoMap = new HashMap<>();

      // A null device array yields an empty map, matching getDisks.
      if (devices == null) {
         return deviceIdToInfoMap;
      }

      for (VirtualDevice device : devices) {
         if (!(device instanceof VirtualEthernetCard)) {
            continue;
         }
         // Each Ethernet card is keyed by the String form of its device key, so the keys read the
         // same way as the disk map keys.
         deviceIdToInfoMap.put(String.valueOf(device.getKey()),
               getEthernetInfo((VirtualEthernetCard) device, networkMapping));
      }
      return deviceIdToInfoMap;
   }

   private static LibraryItemsTypes.EthernetInfo getEthernetInfo(
         VirtualEthernetCard ethernetCard, NetworkMapping networkMapping) {
      LibraryItemsTypes.EthernetInfo info = new LibraryItemsTypes.EthernetInfo();

      // The card's address type has to be non-null, because getVapiMacAddressType calls
      // toLowerCase on it.
      info.setMacType(getVapiMacAddressType(ethernetCard.getAddressType()));
      populateNetworkAndBackingType(info, ethernetCard.getBacking(), networkMapping);
      return info;
   }

   /**
    * The constants are lower case and are compared with the lowercased input, so "Manual",
    * "MANUAL" and "manual" all map to MANUAL.
    */
   private static final String VIM_MAC_ADDRESS_TYPE_MANUAL = "manual";
   private static final String VIM_MAC_ADDRESS_TYPE_GENERATED = "generated";
   private static final String VIM_MAC_ADDRESS_TYPE_ASSIGNED = "assigned";

   private static LibraryItemsTypes.EthernetInfo.MacAddressType getVapiMacAddressType(
         String vimAddressType) {
      switch (vimAddressType.toLowerCase()) {
         case VIM_MAC_ADDRESS_TYPE_MANUAL:
            return MacAddressType.MANUAL;
         case VIM_MAC_ADDRESS_TYPE_GENERATED:
            return MacAddressType.GENERATED;
         case VIM_MAC_ADDRESS_TYPE_ASSIGNED:
            return MacAddressType.ASSIGNED;
         default:
            // Unrecognized vim address types are reported as unknown.
            logger.error("Unknown Vim MAC address type '{}' for Ethernet.MacAddressType",
                  vimAddressType);
            // The returned value carries the _UNKNOWN name and not the original vim string, which
            // appears only in the log line.
            return MacAddressType.valueOf(MacAddressType.Values._UNKNOWN.name());
      }
   }

   private static void populateNetworkAndBackingType(
         LibraryItemsTypes.EthernetInfo info,
         VirtualDevice.BackingInfo vimBackingInfo,
         NetworkMapping networkMapping) {
      // With no backing, both the backing type and the network are set to null explicitly and the
      // method returns before any type checks.
      if (vimBackingInfo == null) {
         info.setBackingType(null);
         info.setNetwork(null);
         return;
      }

      if (vimBackingInfo instanceof VirtualEthernetCard.LegacyNetworkBackingInfo) {
         // A legacy backing is reported as HOST_DEVICE with no network set.
         info.setBackingType(NetworkBackingType.HOST_DEVICE);
      } else if (vimBackingInfo
            instanceof VirtualEthernetCard.NetworkBackingInfo) {
         VirtualEthernetCard.NetworkBackingInfo networkBackingInfo = (VirtualEthernetCard.NetworkBackingInfo) vimBackingInfo;
         info.setBackingType(NetworkBackingType.STANDARD_PORTGROUP);
         // For a standard port group, the network is the value of the backing's network reference,
         // for example "network-7".
         info.setNetwork(networkBackingInfo.getNetwork().getValue());
      } else if (vimBackingInfo
            instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
         PortConnection portConnection = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) vimBackingInfo)
               .getPort();
         // For a distributed port, the network is the port group key taken from the port
         // connection, not a network reference value, so it has a different form from the standard
         // port group case.
         info.setBackingType(NetworkBackingType.DISTRIBUTED_PORTGROUP);
         info.setNetwork(portConnection.getPortgroupKey());
      } else if (vimBackingInfo
            instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
         VirtualEthernetCard.OpaqueNetworkBackingInfo opaque = (VirtualEthernetCard.OpaqueNetworkBackingInfo) vimBackingInfo;
         logger.trace("Opaque network Id:{}, type:{}",
               opaque.getOpaqueNetworkId(), opaque.getOpaqueNetworkType());
         OpaqueNetworkInfo opaqueInfo = new OpaqueNetworkInfo(
               opaque.getOpaqueNetworkId(), opaque.getOpaqueNetworkType());
         // An opaque network carries only its id and type, so the network id is resolved through
         // networkMapping. Whatever the mapping returns, including null, is stored as the network.
         String networkId = networkMapping
               .getNetworkIdFromOpaqueNetwork(opaqueInfo);
         info.setNetwork(networkId);
         info.setBackingType(NetworkBackingType.OPAQUE_NETWORK);
      } else {
         // Unrecognized backings are reported with an unknown backing type.
         logger.error("Unknown VIM backing: '{}' for EthernetBackingInfo.",
               vimBackingInfo.getClass());
         // In this branch the network is left unset; only the backing type is reported.
         info.setBackingType(NetworkBackingType.valueOf(NetworkBackingType.Values._UNKNOWN.name()));
      }
   }

   private static Map<Integer, ProfileConfigInfo.DeviceProfileInfo> toDeviceProfileMap(
         ProfileConfigInfo.DeviceProfileInfo[] deviceProfileInfos) {
      // The assert is checked only when assertions are enabled; without them, a null array fails
      // at the loop below with a NullPointerException.
      assert deviceProfileInfos != null;
      Map<Integer, ProfileConfigInfo.DeviceProfileInfo> map = new HashMap<>();

      for (ProfileConfigInfo.DeviceProfileInfo info : deviceProfileInfos) {
         // The device key is autoboxed into the Integer map key, which matches how
         // generateVmDiskStorageModels looks up disk.getKey(). A repeated key keeps only the last
         // entry in the array.
         map.put(info.getKey(), info);
      }

      return map;
   }
}
