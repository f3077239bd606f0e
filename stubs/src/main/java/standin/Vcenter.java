// Stand-in for vCenter: a plain in-memory inventory (folders, compute resources and resource
// pools, hosts, datastores, networks, storage policies, customization specs, VMs and templates)
// with its tasks. Managed objects are views on a moref: their getters complete the future given
// with a copy of the property, and a call on a missing object fails with ManagedObjectNotFound.
package standin;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.binding.vim.CustomizationSpecItem;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.fault.FileNotFound;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.fault.NotFound;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.DefinedProfileSpec;
import com.vmware.vim.binding.vim.vm.FileInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.ProfileSpec;
import com.vmware.vim.binding.vim.vm.RelocateSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.customization.Specification;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.TaskProgressListener;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class Vcenter {
   /** Told of destroyed VMs and of changed VM properties (property path, new value). */
   public interface Observer {
      void deleted(ManagedObjectReference moRef);

      void modified(ManagedObjectReference moRef, String property, Object value);
   }

   private static final String LOCAL_PATH = "/vmfs/volumes/";

   private final String serverGuid;
   private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
   private final AtomicInteger ids = new AtomicInteger();
   private final List<Observer> observers = new CopyOnWriteArrayList<>();
   private final Map<String, TaskRun> tasks = new ConcurrentHashMap<>();
   private final Map<String, String> policies = new ConcurrentHashMap<>();
   private final ManagedObjectReference customizationSpecManager;
   private final ManagedObjectReference profileManager;
   private volatile TaskInfo.State heldState;

   private static final class TaskRun {
      Callable<Object> work;
      Runnable onCancel;
      final List<Runnable> whenDone = new CopyOnWriteArrayList<>();
   }

   public Vcenter(String serverGuid) {
      this.serverGuid = serverGuid;
      customizationSpecManager = add("CustomizationSpecManager", "CustomizationSpecManager", null);
      objects.get(customizationSpecManager.getValue()).put("specs", new ConcurrentHashMap<>());
      profileManager = add("PbmProfileProfileManager", "ProfileManager", null);
      policies.put(PmemUtil.PMEM_POLICY_ID, "Host-local PMem Default Storage Policy");
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public ManagedObjectReference getCustomizationSpecManager() {
      return customizationSpecManager;
   }

   public ManagedObjectReference getProfileManager() {
      return profileManager;
   }

   public void addObserver(Observer observer) {
      observers.add(observer);
   }

   /** While held, new vCenter tasks stay in the state given (queued or running) until cancelled. */
   public void setHoldTasks(TaskInfo.State state) {
      heldState = state;
   }

   /** The tasks of a kind, oldest first. */
   public List<ManagedObjectReference> findTasks(String descriptionId) {
      List<ManagedObjectReference> found = new ArrayList<>();
      for (Map<String, Object> mo : objects.values()) {
         if (mo.get("info") instanceof TaskInfo
               && descriptionId.equals(((TaskInfo) mo.get("info")).getDescriptionId())) {
            found.add(ref(mo));
         }
      }
      found.sort(Comparator.comparingInt(
            ref -> Integer.parseInt(ref.getValue().substring(IdUtils.Types.TASK.prefix.length()))));
      return found;
   }

   public boolean exists(ManagedObjectReference moRef) {
      return objects.containsKey(moRef.getValue());
   }

   /** The relative paths of the files on a datastore, which the host may change. */
   @SuppressWarnings("unchecked")
   public Set<String> datastoreFiles(ManagedObjectReference datastore) {
      return (Set<String>) get(datastore).get("files");
   }

   // ---- the inventory -------------------------------------------------------------------

   private ManagedObjectReference add(String type, String prefix, String name) {
      ManagedObjectReference ref = new ManagedObjectReference(type,
            prefix + ids.incrementAndGet(), serverGuid);
      Map<String, Object> mo = new ConcurrentHashMap<>();
      mo.put("ref", ref);
      if (name != null) {
         mo.put("name", name);
      }
      objects.put(ref.getValue(), mo);
      return ref;
   }

   private Map<String, Object> get(ManagedObjectReference ref) {
      Map<String, Object> mo = ref == null ? null : objects.get(ref.getValue());
      if (mo == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound("The object " + ref
               + " has already been deleted or has not been completely created");
         fault.setObj(ref);
         throw fault;
      }
      return mo;
   }

   private ManagedObjectReference ref(Map<String, Object> mo) {
      return (ManagedObjectReference) mo.get("ref");
   }

   public ManagedObjectReference addFolder(String name) {
      // Every folder here gets a group-v id and no parent or child type; in vCenter only VM
      // folders carry the group-v prefix, host, network and datastore folders use other prefixes,
      // and folders sit in a tree under a datacenter.
      return add(VimTypes.FOLDER, "group-v", name);
   }

   /** Adds a cluster with its root resource pool. */
   public ManagedObjectReference addCluster(String name) {
      ManagedObjectReference cr = add(VimTypes.CLUSTER, "domain-c", name);
      ManagedObjectReference pool = add(VimTypes.RESOURCE_POOL, "resgroup-", "Resources");
      get(pool).put("owner", cr);
      get(cr).put("resourcePool", pool);
      return cr;
   }

   public ManagedObjectReference addResourcePool(String name, ManagedObjectReference parentPool) {
      ManagedObjectReference pool = add(VimTypes.RESOURCE_POOL, "resgroup-", name);
      get(pool).put("owner", get(parentPool).get("owner"));
      return pool;
   }

   public ManagedObjectReference addVirtualApp(String name, ManagedObjectReference parentPool,
         ManagedObjectReference parentFolder) {
      ManagedObjectReference vApp = add(VimTypes.VIRTUAL_APP, "resgroup-v", name);
      get(vApp).put("owner", get(parentPool).get("owner"));
      get(vApp).put("parentFolder", parentFolder);
      return vApp;
   }

   public ManagedObjectReference addHost(String name, ManagedObjectReference computeResource) {
      ManagedObjectReference host = add(VimTypes.HOST, "host-", name);
      com.vmware.vim.binding.vim.host.RuntimeInfo runtime =
            new com.vmware.vim.binding.vim.host.RuntimeInfo();
      runtime.setConnectionState(HostSystem.ConnectionState.connected);
      runtime.setPowerState(HostSystem.PowerState.poweredOn);
      get(host).put("runtime", runtime);
      get(host).put("parent", ref(get(computeResource)));
      return host;
   }

   /** The runtime state of a host, which the host part may change. */
   public com.vmware.vim.binding.vim.host.RuntimeInfo hostRuntime(ManagedObjectReference host) {
      return (com.vmware.vim.binding.vim.host.RuntimeInfo) get(host).get("runtime");
   }

   public ManagedObjectReference addDatastore(String name) {
      ManagedObjectReference ds = add(VimTypes.DATASTORE, "datastore-", name);
      Map<String, Object> mo = get(ds);
      Datastore.Summary summary = new Datastore.Summary();
      summary.setDatastore(ds);
      summary.setUrl("ds://" + LOCAL_PATH + name + "/");
      mo.put("summary", summary);
      mo.put("files", ConcurrentHashMap.newKeySet());
      Map<ManagedObjectReference, Boolean> mounts = new ConcurrentHashMap<>();
      mo.put("mounts", mounts);
      mo.put("host", (Supplier<Datastore.HostMount[]>) () -> mounts.entrySet().stream().map(e -> {
         Datastore.HostMount mount = new Datastore.HostMount();
         mount.setKey(e.getKey());
         mount.setMountInfo(new MountInfo());
         mount.getMountInfo().setAccessible(e.getValue());
         return mount;
      }).toArray(Datastore.HostMount[]::new));
      ManagedObjectReference browser = add("HostDatastoreBrowser", "datastoreBrowser-", null);
      get(browser).put("datastore", ds);
      mo.put("browser", browser);
      return ds;
   }

   @SuppressWarnings("unchecked")
   public void mountDatastore(ManagedObjectReference host, ManagedObjectReference datastore,
         boolean accessible) {
      get(host);
      ((Map<ManagedObjectReference, Boolean>) get(datastore).get("mounts")).put(host, accessible);
   }

   public ManagedObjectReference addNetwork(String name) {
      ManagedObjectReference network = add(VimTypes.NETWORK, "network-", name);
      Network.Summary summary = new Network.Summary();
      summary.setName(name);
      get(network).put("summary", summary);
      return network;
   }

   public ManagedObjectReference addDvSwitch(String name) {
      ManagedObjectReference dvs = add(VimTypes.DISTRIBUTED_VIRTUAL_SWITCH, "dvs-", name);
      get(dvs).put("uuid", UUID.randomUUID().toString());
      return dvs;
   }

   public ManagedObjectReference addDvPortgroup(String name, ManagedObjectReference dvs) {
      get(dvs);
      ManagedObjectReference pg = add(VimTypes.DISTRIBUTED_VIRTUAL_PORTGROUP, "dvportgroup-", name);
      DistributedVirtualPortgroup.ConfigInfo config = new DistributedVirtualPortgroup.ConfigInfo();
      config.setDistributedVirtualSwitch(dvs);
      get(pg).put("config", config);
      Network.Summary summary = new Network.Summary();
      summary.setName(name);
      get(pg).put("summary", summary);
      return pg;
   }

   public ManagedObjectReference addOpaqueNetwork(String name, String opaqueNetworkId,
         String opaqueNetworkType) {
      ManagedObjectReference network = add(VimTypes.OPAQUE_NETWORK, "opaquenet-", name);
      OpaqueNetwork.Summary summary = new OpaqueNetwork.Summary();
      summary.setName(name);
      summary.setOpaqueNetworkId(opaqueNetworkId);
      summary.setOpaqueNetworkType(opaqueNetworkType);
      get(network).put("summary", summary);
      return network;
   }

   /** Adds a storage policy and gives its id. */
   public String addStoragePolicy(String name) {
      String id = UUID.randomUUID().toString();
      policies.put(id, name);
      return id;
   }

   @SuppressWarnings("unchecked")
   public void addCustomizationSpec(String name) {
      CustomizationSpecItem item = new CustomizationSpecItem();
      item.setSpec(new Specification());
      item.getSpec().setIdentity(name);
      ((Map<String, CustomizationSpecItem>) get(customizationSpecManager).get("specs"))
            .put(name, item);
   }

   public VmBuilder newVm(String name) {
      return new VmBuilder(name);
   }

   /** Builds a VM or template of the inventory. */
   public final class VmBuilder {
      private final ConfigInfo config = new ConfigInfo();
      private final List<VirtualDevice> devices = new ArrayList<>();
      private final Map<Integer, String> diskPolicies = new HashMap<>();
      private ManagedObjectReference folder;
      private ManagedObjectReference vApp;
      private ManagedObjectReference pool;
      private ManagedObjectReference host;
      private ManagedObjectReference datastore;
      private String homePolicy;

      private VmBuilder(String name) {
         config.setName(name);
         config.setGuestId("otherGuest64");
         config.setGuestFullName("Other (64-bit)");
         config.setAnnotation("");
         config.setHardware(new VirtualHardware());
         config.getHardware().setNumCPU(1);
         config.getHardware().setMemoryMB(1024);
      }

      public VmBuilder placement(ManagedObjectReference folder, ManagedObjectReference pool,
            ManagedObjectReference host, ManagedObjectReference datastore) {
         this.folder = folder;
         this.pool = pool;
         this.host = host;
         this.datastore = datastore;
         return this;
      }

      public VmBuilder inVApp(ManagedObjectReference vApp) {
         this.vApp = vApp;
         this.folder = null;
         return this;
      }

      public VmBuilder guest(String guestId, String guestFullName) {
         config.setGuestId(guestId);
         config.setGuestFullName(guestFullName);
         return this;
      }

      public VmBuilder hardware(int numCpu, Integer coresPerSocket, int memoryMB) {
         config.getHardware().setNumCPU(numCpu);
         config.getHardware().setNumCoresPerSocket(coresPerSocket);
         config.getHardware().setMemoryMB(memoryMB);
         return this;
      }

      public VmBuilder annotation(String annotation) {
         config.setAnnotation(annotation);
         return this;
      }

      public VmBuilder homePolicy(String policyId) {
         this.homePolicy = policyId;
         return this;
      }

      public VmBuilder disk(long capacityInBytes, ManagedObjectReference diskDatastore,
            String policyId) {
         VirtualDisk disk = new VirtualDisk();
         disk.setKey(2000 + devices.size());
         disk.setCapacityInBytes(capacityInBytes);
         disk.setDeviceInfo(new com.vmware.vim.binding.vim.Description());
         disk.getDeviceInfo().setLabel("Hard disk " + (diskPolicies.size() + 1));
         VirtualDisk.FileBackingInfo backing = PmemUtil.PMEM_POLICY_ID.equals(policyId)
               ? new VirtualDisk.LocalPMemBackingInfo() : new VirtualDisk.FlatVer2BackingInfo();
         backing.setDatastore(diskDatastore);
         disk.setBacking(backing);
         devices.add(disk);
         diskPolicies.put(disk.getKey(), policyId);
         return this;
      }

      public VmBuilder nic(ManagedObjectReference network) {
         VirtualEthernetCard nic = new VirtualEthernetCard();
         nic.setKey(4000 + devices.size());
         nic.setAddressType("generated");
         nic.setBacking(backingFor(network));
         devices.add(nic);
         return this;
      }

      public VmBuilder template(boolean template) {
         config.setTemplate(template);
         return this;
      }

      public ManagedObjectReference create() {
         config.getHardware().setDevice(devices.toArray(new VirtualDevice[0]));
         Map<String, Object> vm = newVm(config, datastoreName(datastore), homePolicy, diskPolicies);
         putIfNotNull(vm, "parent", folder);
         putIfNotNull(vm, "parentVApp", vApp);
         putIfNotNull(vm, "resourcePool", pool);
         ((RuntimeInfo) vm.get("runtime")).setHost(host);
         ((RuntimeInfo) vm.get("runtime")).setPowerState(VirtualMachine.PowerState.poweredOff);
         return ref(vm);
      }
   }

   private static void putIfNotNull(Map<String, Object> mo, String key, Object value) {
      if (value != null) {
         mo.put(key, value);
      }
   }

   private String datastoreName(ManagedObjectReference datastore) {
      return (String) get(datastore).get("name");
   }

   private ManagedObjectReference datastoreNamed(String name) {
      for (Map<String, Object> mo : objects.values()) {
         if (VimTypes.DATASTORE.equals(ref(mo).getType()) && name.equals(mo.get("name"))) {
            return ref(mo);
         }
      }
      throw new NotFound("No datastore " + name);
   }

   private VirtualDevice.BackingInfo backingFor(ManagedObjectReference network) {
      Map<String, Object> mo = get(network);
      switch (ref(mo).getType()) {
         case VimTypes.DISTRIBUTED_VIRTUAL_PORTGROUP:
            VirtualEthernetCard.DistributedVirtualPortBackingInfo dvBacking =
                  new VirtualEthernetCard.DistributedVirtualPortBackingInfo();
            dvBacking.setPort(new PortConnection());
            dvBacking.getPort().setPortgroupKey(network.getValue());
            ManagedObjectReference dvs = ((DistributedVirtualPortgroup.ConfigInfo) mo.get("config"))
                  .getDistributedVirtualSwitch();
            dvBacking.getPort().setSwitchUuid((String) get(dvs).get("uuid"));
            return dvBacking;
         case VimTypes.OPAQUE_NETWORK:
            OpaqueNetwork.Summary summary = (OpaqueNetwork.Summary) mo.get("summary");
            VirtualEthernetCard.OpaqueNetworkBackingInfo opaque =
                  new VirtualEthernetCard.OpaqueNetworkBackingInfo();
            opaque.setOpaqueNetworkId(summary.getOpaqueNetworkId());
            opaque.setOpaqueNetworkType(summary.getOpaqueNetworkType());
            return opaque;
         default:
            VirtualEthernetCard.NetworkBackingInfo backing =
                  new VirtualEthernetCard.NetworkBackingInfo();
            backing.setDeviceName((String) mo.get("name"));
            backing.setNetwork(network);
            return backing;
      }
   }

   /** The network a nic backing connects to, or null. */
   private ManagedObjectReference networkOf(VirtualDevice.BackingInfo backing) {
      for (Map<String, Object> mo : objects.values()) {
         Object summary = mo.get("summary");
         if (!(summary instanceof Network.Summary)) {
            continue;
         }
         ManagedObjectReference ref = ref(mo);
         if (backing instanceof VirtualEthernetCard.NetworkBackingInfo
               && VimTypes.NETWORK.equals(ref.getType())
               && ((VirtualEthernetCard.NetworkBackingInfo) backing).getDeviceName()
                     .equals(mo.get("name"))
               || backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo
               && ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) backing).getPort()
                     .getPortgroupKey().equals(ref.getValue())
               || backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo
               && summary instanceof OpaqueNetwork.Summary
               && ((VirtualEthernetCard.OpaqueNetworkBackingInfo) backing).getOpaqueNetworkId()
                     .equals(((OpaqueNetwork.Summary) summary).getOpaqueNetworkId())) {
            return ref;
         }
      }
      return null;
   }

   /** Registers a VM: its files go to its datastores, the derived properties follow config. */
   private Map<String, Object> newVm(ConfigInfo config, String homeDatastore, String homePolicy,
         Map<Integer, String> diskPolicies) {
      ManagedObjectReference ref = add(VimTypes.VM, "vm-", null);
      Map<String, Object> vm = get(ref);
      String dir = config.getName();
      config.setFiles(new FileInfo());
      config.getFiles().setVmPathName("[" + homeDatastore + "] " + dir + "/" + dir
            + (config.isTemplate() ? ".vmtx" : ".vmx"));
      Set<String> datastoreNames = new LinkedHashSet<>();
      datastoreNames.add(homeDatastore);
      int diskIndex = 0;
      for (VirtualDevice device : config.getHardware().getDevice()) {
         if (device instanceof VirtualEthernetCard && device.getBacking() != null) {
            ManagedObjectReference network = networkOf(device.getBacking());
            if (network == null) {
               throw new NotFound("No network for the backing of nic " + device.getKey());
            }
            device.setBacking(backingFor(network));
         }
         if (device instanceof VirtualDisk) {
            VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo) device.getBacking();
            String dsName = datastoreName(backing.getDatastore());
            datastoreNames.add(dsName);
            backing.setFileName("[" + dsName + "] " + dir + "/" + dir
                  + (diskIndex++ == 0 ? "" : "_" + (diskIndex - 1)) + ".vmdk");
         }
      }
      config.setDatastoreUrl(datastoreNames.stream().map(name -> {
         ConfigInfo.DatastoreUrlPair pair = new ConfigInfo.DatastoreUrlPair();
         pair.setName(name);
         pair.setUrl(LOCAL_PATH + name);
         return pair;
      }).toArray(ConfigInfo.DatastoreUrlPair[]::new));
      vm.put("config", config);
      vm.put("name", (Supplier<String>) config::getName);
      vm.put("runtime", new RuntimeInfo());
      putIfNotNull(vm, "homePolicy", homePolicy);
      vm.put("diskPolicies", new HashMap<>(diskPolicies));
      vm.put("layoutEx", (Supplier<FileLayoutEx>) () -> layoutEx(vm));
      vm.put("datastore", (Supplier<ManagedObjectReference[]>) () -> Arrays.stream(
            config.getDatastoreUrl()).map(p -> datastoreNamed(p.getName()))
            .toArray(ManagedObjectReference[]::new));
      vm.put("network", (Supplier<ManagedObjectReference[]>) () -> Arrays.stream(
            config.getHardware().getDevice()).filter(d -> d instanceof VirtualEthernetCard
                  && d.getBacking() != null).map(d -> networkOf(d.getBacking())).distinct()
            .toArray(ManagedObjectReference[]::new));
      moveFiles(vm, true);
      return vm;
   }

   /** The VM's files: its config file, nvram, snapshot list, log and one file per disk. */
   private FileLayoutEx layoutEx(Map<String, Object> vm) {
      ConfigInfo config = (ConfigInfo) vm.get("config");
      String vmPath = config.getFiles().getVmPathName();
      String base = vmPath.substring(0, vmPath.lastIndexOf('.'));
      String dirPath = vmPath.substring(0, vmPath.lastIndexOf('/') + 1);
      List<FileLayoutEx.FileInfo> files = new ArrayList<>();
      // Every file other than a disk is given 4096 bytes, and each disk is a single file sized to
      // its full capacity; vCenter reports the real sizes and, for a flat disk, lists both the
      // descriptor file and its -flat extent in the disk's chain.
      for (String name : new String[] {vmPath, base + ".nvram", base + ".vmsd",
            dirPath + "vmware.log"}) {
         files.add(fileInfo(files.size(), name, 4096));
      }
      List<FileLayoutEx.DiskLayout> disks = new ArrayList<>();
      for (VirtualDevice device : config.getHardware().getDevice()) {
         if (device instanceof VirtualDisk) {
            FileLayoutEx.DiskLayout disk = new FileLayoutEx.DiskLayout();
            disk.setKey(device.getKey());
            FileLayoutEx.DiskUnit unit = new FileLayoutEx.DiskUnit();
            unit.setFileKey(new int[] {files.size()});
            disk.setChain(new FileLayoutEx.DiskUnit[] {unit});
            disks.add(disk);
            files.add(fileInfo(files.size(),
                  ((VirtualDevice.FileBackingInfo) device.getBacking()).getFileName(),
                  ((VirtualDisk) device).getCapacityInBytes()));
         }
      }
      FileLayoutEx layout = new FileLayoutEx();
      layout.setFile(files.toArray(new FileLayoutEx.FileInfo[0]));
      layout.setDisk(disks.toArray(new FileLayoutEx.DiskLayout[0]));
      SnapshotInfo snapshot = (SnapshotInfo) vm.get("snapshot");
      if (snapshot != null) {
         FileLayoutEx.SnapshotLayout snapshotLayout = new FileLayoutEx.SnapshotLayout();
         snapshotLayout.setKey(snapshot.getCurrentSnapshot());
         layout.setSnapshot(new FileLayoutEx.SnapshotLayout[] {snapshotLayout});
      }
      return layout;
   }

   private static FileLayoutEx.FileInfo fileInfo(int key, String name, long size) {
      FileLayoutEx.FileInfo file = new FileLayoutEx.FileInfo();
      file.setKey(key);
      file.setName(name);
      file.setSize(size);
      return file;
   }

   /** Puts the VM's files on their datastores, or takes them off. */
   private void moveFiles(Map<String, Object> vm, boolean put) {
      for (FileLayoutEx.FileInfo file : layoutEx(vm).getFile()) {
         String name = file.getName();
         Set<String> files = datastoreFiles(datastoreNamed(name.substring(1, name.indexOf(']'))));
         String path = name.substring(name.indexOf("] ") + 2);
         if (put) {
            files.add(path);
         } else {
            files.remove(path);
         }
      }
   }

   /** The guest customization a VM was cloned with, or null. */
   public Specification appliedCustomization(ManagedObjectReference vm) {
      return (Specification) get(vm).get("customization");
   }

   // ---- managed object views --------------------------------------------------------------

   public <T> T view(Class<T> type, ManagedObjectReference moRef) {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
               if (method.getDeclaringClass() == Object.class) {
                  return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? moRef.hashCode()
                        : "view of " + moRef;
               }
               return call(moRef, method, args == null ? new Object[0] : args);
            }));
   }

   @SuppressWarnings("unchecked")
   private Object call(ManagedObjectReference moRef, Method method, Object[] args)
         throws Throwable {
      int last = args.length - 1;
      BlockingFuture<Object> result = last >= 0 && args[last] instanceof BlockingFuture
            ? (BlockingFuture<Object>) args[last] : null;
      Object[] in = result == null ? args : Arrays.copyOf(args, last);
      Object value;
      try {
         Map<String, Object> mo = get(moRef);
         String name = method.getName();
         if (name.startsWith("get") && name.length() > 3 && in.length == 0) {
            Object property = mo.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            value = Copies.deepCopy(property instanceof Supplier
                  ? ((Supplier<?>) property).get() : property);
         } else {
            Class<?>[] types = new Class<?>[in.length + 1];
            types[0] = Map.class;
            System.arraycopy(method.getParameterTypes(), 0, types, 1, in.length);
            Object[] opArgs = new Object[in.length + 1];
            opArgs[0] = mo;
            System.arraycopy(in, 0, opArgs, 1, in.length);
            // An operation with no private method here of the same name and Map-first signature
            // fails with NoSuchMethodException, because only InvocationTargetException and
            // MethodFault are caught. The proxy wraps that exception in
            // UndeclaredThrowableException unless the interface method declares it, and a future
            // passed with the call is never completed. vCenter serves the managed object's other
            // methods as well.
            Method operation = Vcenter.class.getDeclaredMethod(name, types);
            value = operation.invoke(this, opArgs);
         }
      } catch (InvocationTargetException e) {
         return fail(result, e.getCause());
      } catch (MethodFault e) {
         return fail(result, e);
      }
      if (result == null) {
         return value;
      }
      result.set(value);
      return null;
   }

   private static Object fail(BlockingFuture<Object> result, Throwable fault) throws Throwable {
      if (result == null) {
         throw fault;
      }
      result.setException(fault);
      return null;
   }

   // ---- operations of the managed objects, found by name --------------------------------

   @SuppressWarnings("unused")
   private ManagedObjectReference clone(Map<String, Object> source, ManagedObjectReference folder,
         String name, CloneSpec spec) {
      ConfigInfo config = Copies.deepCopy((ConfigInfo) source.get("config"));
      config.setName(name);
      config.setTemplate(spec.isTemplate());
      RelocateSpec location = spec.getLocation() == null ? new RelocateSpec() : spec.getLocation();
      if (!VimTypes.FOLDER.equals(ref(get(folder)).getType())) {
         throw new InvalidState(folder + " is not a folder");
      }
      ConfigSpec configSpec = spec.getConfig();
      if (configSpec != null) {
         if (configSpec.getAnnotation() != null) {
            config.setAnnotation(configSpec.getAnnotation());
         }
         VirtualHardware hardware = config.getHardware();
         if (configSpec.getNumCPUs() != null) {
            hardware.setNumCPU(configSpec.getNumCPUs());
         }
         if (configSpec.getNumCoresPerSocket() != null) {
            hardware.setNumCoresPerSocket(configSpec.getNumCoresPerSocket());
         }
         if (configSpec.getMemoryMB() != null) {
            hardware.setMemoryMB(configSpec.getMemoryMB().intValue());
         }
         applyDeviceChanges(hardware, configSpec.getDeviceChange());
      }
      applyDeviceChanges(config.getHardware(), location.getDeviceChange());

      String homeDatastore = location.getDatastore() != null ? datastoreName(location.getDatastore())
            : config.getFiles().getVmPathName().substring(1,
                  config.getFiles().getVmPathName().indexOf(']'));
      Map<Integer, String> sourcePolicies = (Map<Integer, String>) source.get("diskPolicies");
      Map<Integer, String> diskPolicies = new HashMap<>();
      for (VirtualDevice device : config.getHardware().getDevice()) {
         if (device instanceof VirtualDisk) {
            VirtualDevice.FileBackingInfo backing = (VirtualDevice.FileBackingInfo) device.getBacking();
            String policy = sourcePolicies.get(device.getKey());
            ManagedObjectReference datastore = location.getDatastore() != null
                  ? location.getDatastore() : backing.getDatastore();
            for (RelocateSpec.DiskLocator locator : location.getDisk() == null
                  ? new RelocateSpec.DiskLocator[0] : location.getDisk()) {
               if (locator.getDiskId() == device.getKey()) {
                  datastore = locator.getDatastore() != null ? locator.getDatastore() : datastore;
                  policy = policyOf(locator.getProfile(), policy);
               }
            }
            if (backing instanceof VirtualDisk.LocalPMemBackingInfo) {
               policy = PmemUtil.PMEM_POLICY_ID;
            }
            get(datastore);
            backing.setDatastore(datastore);
            diskPolicies.put(device.getKey(), policy);
         }
      }
      String homePolicy = policyOf(location.getProfile(), (String) source.get("homePolicy"));
      ManagedObjectReference pool = location.getPool() != null ? location.getPool()
            : (ManagedObjectReference) source.get("resourcePool");
      ManagedObjectReference host = location.getHost() != null ? location.getHost()
            : ((RuntimeInfo) source.get("runtime")).getHost();
      for (ManagedObjectReference ref : new ManagedObjectReference[] {pool, host}) {
         if (ref != null) {
            get(ref);
         }
      }
      boolean powerOn = spec.isPowerOn() && !spec.isTemplate();
      return startTask("VirtualMachine.clone", ref(source), () -> {
         Map<String, Object> vm = newVm(config, homeDatastore, homePolicy, diskPolicies);
         vm.put("parent", folder);
         putIfNotNull(vm, "resourcePool", spec.isTemplate() ? null : pool);
         // The customization spec is only stored for appliedCustomization, and no guest is
         // customized here; vCenter applies the spec to the clone's guest.
         putIfNotNull(vm, "customization", spec.getCustomization());
         ((RuntimeInfo) vm.get("runtime")).setHost(host);
         ((RuntimeInfo) vm.get("runtime")).setPowerState(powerOn
               ? VirtualMachine.PowerState.poweredOn : VirtualMachine.PowerState.poweredOff);
         return ref(vm);
      });
   }

   private static String policyOf(ProfileSpec[] profile, String unchanged) {
      if (profile == null || profile.length == 0) {
         return unchanged;
      }
      return profile[0] instanceof DefinedProfileSpec
            ? ((DefinedProfileSpec) profile[0]).getProfileId() : null;
   }

   private static void applyDeviceChanges(VirtualHardware hardware, VirtualDeviceSpec[] changes) {
      if (changes == null) {
         return;
      }
      List<VirtualDevice> devices = new ArrayList<>(Arrays.asList(hardware.getDevice()));
      for (VirtualDeviceSpec change : changes) {
         VirtualDevice device = Copies.deepCopy(change.getDevice());
         int index = devices.size();
         for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getKey() == device.getKey()) {
               index = i;
            }
         }
         if (change.getOperation() != VirtualDeviceSpec.Operation.add && index < devices.size()) {
            devices.remove(index);
         }
         if (change.getOperation() != VirtualDeviceSpec.Operation.remove) {
            devices.add(index, device);
         }
      }
      hardware.setDevice(devices.toArray(new VirtualDevice[0]));
   }

   @SuppressWarnings("unused")
   private ManagedObjectReference destroy(Map<String, Object> vm) {
      return startTask("VirtualMachine.destroy", ref(vm), () -> {
         if (((RuntimeInfo) vm.get("runtime")).getPowerState()
               == VirtualMachine.PowerState.poweredOn) {
            throw new InvalidState("The virtual machine is powered on");
         }
         get(ref(vm));
         moveFiles(vm, false);
         objects.remove(ref(vm).getValue());
         notify(ref(vm), null, null);
         return null;
      });
   }

   @SuppressWarnings("unused")
   private ManagedObjectReference rename(Map<String, Object> vm, String newName) {
      return startTask("VirtualMachine.rename", ref(vm), () -> {
         ((ConfigInfo) vm.get("config")).setName(newName);
         notify(ref(vm), "config.name", newName);
         return null;
      });
   }

   @SuppressWarnings("unused")
   private ManagedObjectReference powerOff(Map<String, Object> vm) {
      // The state is set to powered off whatever it was before; vCenter's power-off task fails
      // with InvalidPowerState when the VM is already powered off.
      return startTask("VirtualMachine.powerOff", ref(vm), () -> {
         ((RuntimeInfo) vm.get("runtime")).setPowerState(VirtualMachine.PowerState.poweredOff);
         return null;
      });
   }

   @SuppressWarnings("unused")
   private Void markAsTemplate(Map<String, Object> vm) {
      if (((RuntimeInfo) vm.get("runtime")).getPowerState() == VirtualMachine.PowerState.poweredOn) {
         throw new InvalidState("The virtual machine is powered on");
      }
      setTemplate(vm, true);
      vm.remove("resourcePool");
      return null;
   }

   @SuppressWarnings("unused")
   private Void markAsVirtualMachine(Map<String, Object> vm, ManagedObjectReference pool,
         ManagedObjectReference host) {
      get(pool);
      setTemplate(vm, false);
      vm.put("resourcePool", pool);
      if (host != null) {
         ((RuntimeInfo) vm.get("runtime")).setHost(host);
      }
      return null;
   }

   /** Turns a VM into a template or back, renaming its config file (.vmx / .vmtx). */
   private void setTemplate(Map<String, Object> vm, boolean template) {
      ConfigInfo config = (ConfigInfo) vm.get("config");
      moveFiles(vm, false);
      String path = config.getFiles().getVmPathName();
      config.getFiles().setVmPathName(path.substring(0, path.lastIndexOf('.'))
            + (template ? ".vmtx" : ".vmx"));
      config.setTemplate(template);
      moveFiles(vm, true);
      notify(ref(vm), "config.template", template);
   }

   @SuppressWarnings("unused")
   private ManagedObjectReference createSnapshot(Map<String, Object> vm, String name,
         String description, boolean memory, boolean quiesce) {
      return startTask("VirtualMachine.createSnapshot", ref(vm), () -> {
         SnapshotInfo snapshot = new SnapshotInfo();
         // The snapshot moref is not added to the inventory, so a view on it fails with
         // ManagedObjectNotFound, and each new snapshot replaces the VM's snapshot info, which
         // holds only currentSnapshot. In vCenter a snapshot is a managed object, and earlier
         // snapshots stay in the tree under rootSnapshotList.
         snapshot.setCurrentSnapshot(new ManagedObjectReference("VirtualMachineSnapshot",
               "snapshot-" + ids.incrementAndGet(), serverGuid));
         vm.put("snapshot", snapshot);
         return snapshot.getCurrentSnapshot();
      });
   }

   @SuppressWarnings("unused")
   private ManagedObjectReference search(Map<String, Object> browser, String datastorePath,
         DatastoreBrowser.SearchSpec spec) {
      Set<String> files = datastoreFiles((ManagedObjectReference) browser.get("datastore"));
      String folder = datastorePath.substring(datastorePath.indexOf(']') + 1).trim();
      return startTask("HostDatastoreBrowser.search", ref(browser), () -> {
         List<DatastoreBrowser.FileInfo> found = new ArrayList<>();
         // Each pattern is matched as a literal file name in the folder; vCenter's datastore
         // search takes wildcard patterns such as *.vmx.
         for (String pattern : spec.getMatchPattern()) {
            if (files.contains(folder + "/" + pattern)) {
               DatastoreBrowser.FileInfo file = new DatastoreBrowser.FileInfo();
               file.setPath(pattern);
               found.add(file);
            }
         }
         // With no match the task fails with FileNotFound here; vCenter's search then succeeds
         // with an empty file list and raises FileNotFound only for a missing folder.
         if (found.isEmpty()) {
            throw new FileNotFound(datastorePath + "/" + Arrays.toString(spec.getMatchPattern()));
         }
         DatastoreBrowser.SearchResults results = new DatastoreBrowser.SearchResults();
         results.setFile(found.toArray(new DatastoreBrowser.FileInfo[0]));
         return results;
      });
   }

   @SuppressWarnings({"unused", "unchecked"})
   private CustomizationSpecItem get(Map<String, Object> manager, String name) {
      CustomizationSpecItem item =
            ((Map<String, CustomizationSpecItem>) manager.get("specs")).get(name);
      if (item == null) {
         throw new NotFound("No customization specification " + name);
      }
      return Copies.deepCopy(item);
   }

   @SuppressWarnings("unused")
   private ProfileId[] queryProfile(Map<String, Object> manager, ResourceType resourceType,
         String profileCategory) {
      // Every policy id is returned whatever the resource type and category; SPBM's profile query
      // returns only the profiles of the category asked for.
      return policies.keySet().stream().map(id -> {
         ProfileId profileId = new ProfileId();
         profileId.setUniqueId(id);
         return profileId;
      }).toArray(ProfileId[]::new);
   }

   @SuppressWarnings("unused")
   private Void cancel(Map<String, Object> task) {
      TaskInfo info = (TaskInfo) task.get("info");
      TaskRun run = tasks.get(info.getKey());
      synchronized (info) {
         if ((info.getState() != TaskInfo.State.running && info.getState() != TaskInfo.State.queued)
               || !info.isCancelable()
               || run == null) {
            throw new InvalidState("Task " + info.getKey() + " is " + info.getState());
         }
         info.setCancelled(true);
         if (run.onCancel == null) {
            finishTask(info, null, new RequestCanceled("The task was canceled by a user"));
         }
      }
      if (run.onCancel != null) {
         run.onCancel.run();
      }
      return null;
   }

   // ---- tasks ----------------------------------------------------------------------------

   private ManagedObjectReference newTask(String descriptionId, ManagedObjectReference entity,
         boolean cancelable, TaskRun run) {
      ManagedObjectReference ref = add(VimTypes.TASK, "task-", null);
      TaskInfo info = new TaskInfo();
      info.setKey(ref.getValue());
      info.setDescriptionId(descriptionId);
      info.setEntity(entity);
      info.setState(TaskInfo.State.running);
      info.setCancelable(cancelable);
      info.setProgress(0);
      get(ref).put("info", info);
      tasks.put(ref.getValue(), run);
      return ref;
   }

   private ManagedObjectReference startTask(String descriptionId, ManagedObjectReference entity,
         Callable<Object> work) {
      TaskRun run = new TaskRun();
      run.work = work;
      ManagedObjectReference ref = newTask(descriptionId, entity, true, run);
      // Unless tasks are held, the work runs on the calling thread before the task reference is
      // returned, so the task has already ended when the caller first sees it; a vCenter task
      // method returns at once while the task runs in the background.
      if (heldState == null) {
         runTask(ref.getValue());
      } else {
         ((TaskInfo) get(ref).get("info")).setState(heldState);
      }
      return ref;
   }

   private void runTask(String key) {
      TaskRun run = tasks.get(key);
      TaskInfo info = (TaskInfo) objects.get(key).get("info");
      synchronized (info) {
         if (run == null || run.work == null || info.getState() != TaskInfo.State.running) {
            return;
         }
         try {
            finishTask(info, run.work.call(), null);
         } catch (Exception e) {
            finishTask(info, null, e);
         }
      }
   }

   private void finishTask(TaskInfo info, Object result, Exception error) {
      info.setState(error == null ? TaskInfo.State.success : TaskInfo.State.error);
      info.setResult(result);
      info.setError(error);
      if (error == null) {
         info.setProgress(100);
      }
      TaskRun run = tasks.remove(info.getKey());
      if (run != null) {
         run.whenDone.forEach(Runnable::run);
      }
   }

   /** The future of a task's result or fault; the listener hears its progress. */
   @SuppressWarnings("unchecked")
   public <T> ListenableFuture<T> monitorTask(ManagedObjectReference task,
         TaskProgressListener listener) {
      SettableFuture<T> future = SettableFuture.create();
      TaskInfo info;
      try {
         info = (TaskInfo) get(task).get("info");
      } catch (ManagedObjectNotFound e) {
         return Futures.immediateFailedFuture(e);
      }
      Runnable report = () -> {
         if (info.getState() == TaskInfo.State.success) {
            if (listener != null) {
               listener.onProgress(100);
            }
            future.set((T) info.getResult());
         } else {
            future.setException(info.getError());
         }
      };
      synchronized (info) {
         TaskRun run = tasks.get(info.getKey());
         if (run != null) {
            run.whenDone.add(report);
            return future;
         }
      }
      report.run();
      return future;
   }

   /** A task that an activity of the host runs; cancelling it runs onCancel. */
   public ManagedObjectReference createActivityTask(String descriptionId,
         ManagedObjectReference target, boolean cancelable, Runnable onCancel) {
      TaskRun run = new TaskRun();
      run.onCancel = onCancel;
      return newTask(descriptionId, target, cancelable, run);
   }

   public void setTaskTargetName(ManagedObjectReference task, String name) {
      get(task).put("targetName", name);
   }

   public void setTaskProgress(ManagedObjectReference task, int progress) {
      ((TaskInfo) get(task).get("info")).setProgress(progress);
   }

   public void markTaskCancelled(ManagedObjectReference task) {
      ((TaskInfo) get(task).get("info")).setCancelled(true);
   }

   public void endActivityTask(ManagedObjectReference task, Object result, Throwable error) {
      TaskInfo info = (TaskInfo) get(task).get("info");
      synchronized (info) {
         if (error instanceof CancellationException) {
            info.setCancelled(true);
            error = new RequestCanceled("The task was canceled");
         }
         finishTask(info, result, error == null ? null
               : error instanceof Exception ? (Exception) error : new RuntimeException(error));
      }
   }

   private void notify(ManagedObjectReference vm, String property, Object value) {
      for (Observer observer : observers) {
         if (property == null) {
            observer.deleted(vm);
         } else {
            observer.modified(vm, property, value);
         }
      }
   }

   // ---- SPBM and the data service --------------------------------------------------------

   /** The storage policies of a VM: its home's and one entry per disk. */
   @SuppressWarnings("unchecked")
   public ListenableFuture<ProfileConfigInfo> getProfileConfigInfo(URI vmId) {
      Map<String, Object> vm;
      try {
         vm = get(IdUtils.getMoRef(vmId));
      } catch (ManagedObjectNotFound e) {
         return Futures.immediateFailedFuture(e);
      }
      ProfileConfigInfo info = new ProfileConfigInfo();
      String homePolicy = (String) vm.get("homePolicy");
      info.setProfile(homePolicy == null ? new String[0] : new String[] {homePolicy});
      info.setDefaultPolicy(homePolicy == null);
      Map<Integer, String> diskPolicies = (Map<Integer, String>) vm.get("diskPolicies");
      List<ProfileConfigInfo.DeviceProfileInfo> devices = new ArrayList<>();
      for (VirtualDevice device : ((ConfigInfo) vm.get("config")).getHardware().getDevice()) {
         if (device instanceof VirtualDisk) {
            String policy = diskPolicies.get(device.getKey());
            ProfileConfigInfo.DeviceProfileInfo deviceInfo = new ProfileConfigInfo.DeviceProfileInfo();
            deviceInfo.setKey(device.getKey());
            deviceInfo.setProfile(policy == null ? new String[0] : new String[] {policy});
            deviceInfo.setDefaultPolicy(policy == null);
            devices.add(deviceInfo);
         }
      }
      info.setDeviceProfile(devices.toArray(new ProfileConfigInfo.DeviceProfileInfo[0]));
      return Futures.immediateFuture(info);
   }

   /** Answers a data service query on datastores: their reference, url and server guid. */
   public ResourceModelTypes.ResultSet queryDataService(ResourceModelTypes.QuerySpec query) {
      List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();
      for (Map<String, Object> mo : objects.values()) {
         // Only the Datastore resource model is answered, and only with these three properties, so
         // a query on any other model gets no items; the data service also serves the other
         // inventory models.
         if (!VimTypes.DATASTORE.equals(ref(mo).getType())
               || !query.getResourceModels().contains(VimTypes.DATASTORE)) {
            continue;
         }
         Datastore.Summary summary = (Datastore.Summary) mo.get("summary");
         Map<String, Object> properties = new LinkedHashMap<>();
         StructValue reference = new StructValue("ManagedObjectReference");
         reference.setField("type", new StringValue(VimTypes.DATASTORE));
         reference.setField("value", new StringValue(ref(mo).getValue()));
         reference.setField("serverGuid", new StringValue(serverGuid));
         properties.put("Datastore/summary/datastore", reference);
         properties.put("Datastore/info/url", new StringValue(summary.getUrl()));
         properties.put("serverGuid", new StringValue(serverGuid));
         if (matches(query.getFilter(), properties)) {
            ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
            List<Object> values = new ArrayList<>();
            for (String property : query.getProperties()) {
               values.add(properties.get(property));
            }
            item.setPropertyValues(values);
            items.add(item);
         }
      }
      ResourceModelTypes.ResultSet resultSet = new ResourceModelTypes.ResultSet();
      resultSet.setItems(items);
      return resultSet;
   }

   private static boolean matches(ResourceModelTypes.Filter filter, Map<String, Object> properties) {
      if (filter == null) {
         return true;
      }
      boolean any = false;
      boolean all = true;
      for (ResourceModelTypes.PropertyPredicate predicate : filter.getCriteria()) {
         boolean equal = String.valueOf(properties.get(predicate.getProperty()))
               .equals(String.valueOf(predicate.getComparableValue()));
         boolean match = predicate.getOperator()
               == ResourceModelTypes.PropertyPredicate.ComparisonOperator.EQUAL ? equal : !equal;
         any |= match;
         all &= match;
      }
      return filter.getOperator() == ResourceModelTypes.Filter.LogicalOperator.OR ? any : all;
   }

   // ---- placement ------------------------------------------------------------------------

   /** The compute resource (cluster or standalone) owning a pool, or the parent of a host. */
   public ManagedObjectReference computeResourceOf(ManagedObjectReference poolOrHost) {
      Map<String, Object> mo = get(poolOrHost);
      return (ManagedObjectReference) (mo.containsKey("owner") ? mo.get("owner") : mo.get("parent"));
   }

   public ManagedObjectReference rootPoolOf(ManagedObjectReference computeResource) {
      return (ManagedObjectReference) get(computeResource).get("resourcePool");
   }

   /** The hosts of a compute resource. */
   public List<ManagedObjectReference> hostsOf(ManagedObjectReference computeResource) {
      List<ManagedObjectReference> hosts = new ArrayList<>();
      for (Map<String, Object> mo : objects.values()) {
         if (VimTypes.HOST.equals(ref(mo).getType()) && computeResource.equals(mo.get("parent"))) {
            hosts.add(ref(mo));
         }
      }
      return hosts;
   }

   /** Whether a host is usable and reaches the datastore. */
   @SuppressWarnings("unchecked")
   public boolean isUsable(ManagedObjectReference host, ManagedObjectReference datastore) {
      com.vmware.vim.binding.vim.host.RuntimeInfo runtime = hostRuntime(host);
      Boolean accessible = ((Map<ManagedObjectReference, Boolean>) get(datastore).get("mounts"))
            .get(host);
      return Boolean.TRUE.equals(accessible) && !runtime.isInMaintenanceMode()
            && runtime.getPowerState() == HostSystem.PowerState.poweredOn
            && runtime.getConnectionState() == HostSystem.ConnectionState.connected;
   }
}
