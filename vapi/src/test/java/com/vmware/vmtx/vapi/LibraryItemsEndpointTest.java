/*
 * Runs the vm-template library-items vAPI endpoint end to end against a TestHost, covering create,
 * get, deploy, cancellation and the feature switch. Each test gets a new host and takes the
 * endpoint bean from that host's context. Calls go through host.call. Results are checked by
 * reading managed objects back with host.read, by looking up tasks by description and by reading
 * recorded events. Helpers build the default create and deploy specs, map item ids to template
 * references, and assert a vAPI error's exact class and message id. Some tests turn feature flags
 * off with system properties, and tearDown removes those properties afterwards.
 */
package com.vmware.vmtx.vapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm_template.LibraryItemsProvider;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vcenter.vm_template.LibraryItemsTypes.EthernetInfo.NetworkBackingType;
import com.vmware.vdcs.event.EventService;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.impl.vim.vm.CloneSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.RelocateSpecImpl;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vmtx.activities.CancelCloneTaskActivity;
import com.vmware.vmtx.activities.GetNetworkMappingActivity;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDisk;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.util.PmemUtil;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LibraryItemsEndpointTest {
   /**
    * Bytes in one GiB, 1073741824, for disk capacities given in bytes; for example 2 * GB is
    * 2147483648.
    */
   private static final long GB = 1L << 30;

   /**
    * Both fields are rebuilt by setUp before every test, so no test sees another test's host or
    * endpoint.
    */
   private TestHost host;
   private LibraryItemsProvider endpoint;

   @Before
   public void setUp() {
      host = new TestHost();
      // The bean is cast to the generated provider interface, so tests call create, get and deploy
      // directly with an AsyncContext that host.call supplies.
      endpoint = (LibraryItemsProvider) host.context.getBean("vmtxApiEndpoint");
   }

   @After
   public void tearDown() {
      // System properties are JVM-wide, so a flag set to false by one test would otherwise carry
      // into every later test in the same run.
      System.clearProperty("feature.VMTX_SUPPORT");
      System.clearProperty("feature.VMTX_SUPPORT_PHASE2");
      host.close();
   }

   /**
    * Builds the smallest create spec the tests use: the source VM by its moref value, the fixed
    * name "template", the host's library and only a cluster as placement. No folder, host or
    * datastore is given, so the endpoint must choose them itself. The create test's path and name
    * checks rely on the name "template".
    */
   private LibraryItemsTypes.CreateSpec createSpec(ManagedObjectReference sourceVm) {
      LibraryItemsTypes.CreateSpec spec = new LibraryItemsTypes.CreateSpec();
      spec.setSourceVm(sourceVm.getValue());
      spec.setName("template");
      spec.setLibrary(host.libraryId);
      spec.setPlacement(new LibraryItemsTypes.CreatePlacementSpec());
      spec.getPlacement().setCluster(host.cluster.getValue());
      return spec;
   }

   /**
    * Returns the value that host.call yields for endpoint.create, which the tests use as the new
    * library item id.
    */
   private String create(ManagedObjectReference sourceVm) throws Exception {
      return host.call(ctx -> endpoint.create(createSpec(sourceVm), ctx));
   }

   /**
    * Asks VmTemplateService which vmtx is linked to the item URI, waits for the answer, and turns
    * the resulting vAPI id into a moref that host.read can use.
    */
   private ManagedObjectReference templateOf(String itemId) throws Exception {
      return IdUtils.getMoRef(TestHost.await(
            host.bean(VmTemplateService.class).findVmtxId(URI.create(itemId))));
   }

   /**
    * Lists every content library item of type "vm-template" through Item.find and waits on the
    * callback future. An empty result shows that a failed create left no item behind.
    */
   private List<String> vmTemplateItems() throws Exception {
      ItemTypes.FindSpec findSpec = new ItemTypes.FindSpec();
      findSpec.setType("vm-template");
      AsyncCallbackFuture<List<String>> found = new AsyncCallbackFuture<>();
      host.bean(Item.class).find(findSpec, found);
      return TestHost.await(found);
   }

   /**
    * Returns the arguments of the first recorded event with the given type id. If no such event
    * exists it throws AssertionError, so a missing event fails the test instead of returning null.
    */
   private Map<String, Object> event(String eventTypeId) {
      return host.bean(EventService.class).getEvents().stream()
            .filter(e -> e.getEventTypeId().equals(eventTypeId)).findFirst()
            .orElseThrow(AssertionError::new).getArguments();
   }

   /**
    * Error here is the vAPI error base class, not java.lang.Error, so the AssertionError thrown by
    * fail is not caught and still reaches the test. The class must match exactly, so a subclass
    * fails the check. Only the first message's id is compared. For example, the key
    * "resource_pool_not_found" expects the id "vmtx-main.resource_pool_not_found".
    */
   private static void assertError(Class<? extends Error> type, String key, Callable<?> call)
         throws Exception {
      try {
         call.call();
         fail("expected " + type.getSimpleName());
      } catch (Error e) {
         assertEquals(type, e.getClass());
         assertEquals("vmtx-main." + key, e.getMessages().get(0).getId());
      }
   }

   /**
    * Checks the whole create path: the captured template's configuration, folder and files, then
    * the task record and the create event.
    */
   @Test
   public void createCapturesVmAsTemplateItem() throws Exception {
      String itemId = create(host.vm);

      ManagedObjectReference template = templateOf(itemId);
      ConfigInfo config = host.read(VirtualMachine.class, template, VirtualMachine::getConfig);
      assertTrue(config.isTemplate());
      assertEquals("template", config.getName());
      // Both the directory and the file name come from the spec name "template", and the datastore
      // is ds1.
      assertEquals("[ds1] template/template.vmtx", config.getFiles().getVmPathName());
      assertEquals(host.folder, host.read(VirtualMachine.class, template, VirtualMachine::getParent));
      // The comparison uses List.equals, so the three files must come back in exactly this order:
      // vmtx, nvram, vmdk.
      assertEquals(List.of("template.vmtx", "template.nvram", "template.vmdk"),
            host.cl.files(itemId).stream().map(f -> f.getName()).collect(Collectors.toList()));
      assertTrue(host.cl.files(itemId).stream()
            .allMatch(f -> IdUtils.toVapiId(host.ds1).equals(f.getDatastoreId())));

      // get(0) assumes this create made the only task with this description on the new host.
      ManagedObjectReference task =
            host.vc.findTasks("com.vmware.vmtx.LibraryItem.Create").get(0);
      TaskInfo taskInfo = host.read(Task.class, task, Task::getInfo);
      assertEquals(TaskInfo.State.success, taskInfo.getState());
      assertEquals(100, taskInfo.getProgress().intValue());
      Map<String, Object> event = event("com.vmware.vmtx.LibraryItemCreateEvent");
      assertEquals(itemId, event.get("libraryItemId"));
      // The event must point to the same task that was just read, not only to the same item.
      assertEquals(task.getValue(), event.get("taskId"));
      assertEquals("source", event.get("vmName"));
   }

   @Test
   public void createWithoutPhase2PicksHostReachingLibraryDatastore() throws Exception {
      System.setProperty("feature.VMTX_SUPPORT_PHASE2", "false");
      // After ds1 is mounted on host1 this way, the expected host for the template is host2, not
      // the source VM's host1.
      host.vc.mountDatastore(host.host1, host.ds1, false);
      ManagedObjectReference vAppFolder = host.vc.addFolder("apps");
      ManagedObjectReference vmInVApp = host.vc.newVm("in-vapp")
            .placement(null, host.pool, host.host1, host.ds1).disk(GB, host.ds1, null)
            .inVApp(host.vc.addVirtualApp("vapp", host.pool, vAppFolder)).create();

      ManagedObjectReference template = templateOf(create(vmInVApp));
      RuntimeInfo runtime = host.read(VirtualMachine.class, template, VirtualMachine::getRuntime);
      assertEquals(host.host2, runtime.getHost());
      // The source VM sits in a vApp, so the template is expected in the folder the vApp was added
      // to, not in host.folder.
      assertEquals(vAppFolder, host.read(VirtualMachine.class, template, VirtualMachine::getParent));
   }

   @Test
   public void createRejectsTemplateOrMissingSourceAndCleansUp() throws Exception {
      // A VM that is already a template is refused as a source, and so is an id like "vm-999" that
      // was never created.
      ManagedObjectReference template = host.vc.newVm("tmpl")
            .placement(host.folder, null, host.host1, host.ds1).template(true).create();
      assertError(InvalidArgument.class, "invalid_source_vm_template_not_supported",
            () -> create(template));
      assertError(NotFound.class, "invalid_source_vm_not_found",
            () -> create(new ManagedObjectReference(VimTypes.VM, "vm-999", null)));
      // Checked at once: after either rejection no vm-template item remains.
      assertEquals(Collections.emptyList(), vmTemplateItems());

      // the item is made before placement fails: it is deleted again
      System.setProperty("feature.VMTX_SUPPORT_PHASE2", "false");
      // With host1 in maintenance and ds1 mounted on host2 this way, placement finds no host that
      // reaches every needed datastore.
      host.vc.hostRuntime(host.host1).setInMaintenanceMode(true);
      host.vc.mountDatastore(host.host2, host.ds1, false);
      assertError(InvalidArgument.class, "datastores_not_accessible_from_common_host",
            () -> create(host.vm));
      // This check polls with eventually, unlike the direct check above, because the item can
      // still be deleted after the error has reached the caller.
      TestHost.eventually(() -> vmTemplateItems().isEmpty());
   }

   @Test
   public void createWithPmemPolicyMovesDisksToPmem() throws Exception {
      LibraryItemsTypes.CreateSpec spec = createSpec(host.vm);
      spec.setDiskStorage(new LibraryItemsTypes.CreateSpecDiskStorage());
      spec.getDiskStorage().setStoragePolicy(new LibraryItemsTypes.CreateSpecDiskStoragePolicy());
      // Setting the PMem policy id as the disk policy is what moves the template's disks onto PMem
      // backing.
      spec.getDiskStorage().getStoragePolicy().setPolicy(PmemUtil.PMEM_POLICY_ID);
      ManagedObjectReference template = templateOf(host.call(ctx -> endpoint.create(spec, ctx)));

      // Key 2000 is the device key of the source VM's disk. The same key appears as the string
      // "2000" in the maps that get and deploy use.
      VirtualDevice disk = java.util.Arrays.stream(host.read(VirtualMachine.class, template,
            VirtualMachine::getConfig).getHardware().getDevice())
            .filter(d -> d.getKey() == 2000).findFirst().get();
      assertTrue(disk.getBacking() instanceof VirtualDisk.LocalPMemBackingInfo);
      // Only the first profile of the first device profile is compared with the PMem policy.
      assertEquals(PmemUtil.PMEM_POLICY_ID, TestHost.await(host.bean(
            StorageVirtualMachineService.class).getProfileConfigInfo(URI.create(
                  template.getValue()))).getDeviceProfile()[0].getProfile()[0]);
   }

   @Test
   public void getDescribesTemplate() throws Exception {
      // Builds a template with known values: home on ds2 with a policy, four CPUs with two cores
      // per socket, 8192 MiB, one GiB disk on ds1 with the policy, a two GiB disk on ds2 without
      // one, and one NIC of each network kind.
      ManagedObjectReference template = host.vc.newVm("tmpl")
            .placement(host.folder, null, host.host1, host.ds2).homePolicy(host.policy)
            .guest("ubuntu64Guest", "Ubuntu Linux (64-bit)").hardware(4, 2, 8192)
            .disk(GB, host.ds1, host.policy).disk(2 * GB, host.ds2, null)
            .nic(host.network).nic(host.dvPortgroup).nic(host.opaqueNetwork)
            .template(true).create();
      // The item is added directly and then linked to the template, so get is tested without going
      // through create.
      String itemId = host.cl.addItem(host.libraryId, "tmpl", "vm-template", "1");
      TestHost.await(host.bean(VmTemplateService.class).linkVmtx(URI.create(itemId),
            URI.create(IdUtils.toVapiId(template)),
            new com.vmware.cl.sessions.update.ItemVersionSpec("")));

      LibraryItemsTypes.Info info = host.call(ctx -> endpoint.get(itemId, ctx));
      assertEquals(IdUtils.toVapiId(template), info.getVmTemplate());
      assertEquals(GuestOS.UBUNTU_64, info.getGuestOS());
      assertEquals(4, info.getCpu().getCount());
      assertEquals(2, info.getCpu().getCoresPerSocket());
      assertEquals(8192, info.getMemory().getSizeMiB());
      assertEquals(host.ds2.getValue(), info.getVmHomeStorage().getDatastore());
      assertEquals(host.policy, info.getVmHomeStorage().getStoragePolicy());
      // Disks and NICs are keyed by device key as a string. Disk 2000 is the first disk added,
      // with 1 GiB and a policy. Disk 2001 had no policy, so its policy reads back as null.
      LibraryItemsTypes.DiskInfo disk1 = info.getDisks().get("2000");
      assertEquals(GB, disk1.getCapacity().longValue());
      assertEquals(host.ds1.getValue(), disk1.getDiskStorage().getDatastore());
      assertEquals(host.policy, disk1.getDiskStorage().getStoragePolicy());
      assertNull(info.getDisks().get("2001").getDiskStorage().getStoragePolicy());
      Map<String, LibraryItemsTypes.EthernetInfo> nics = info.getNics();
      // Keys 4002 to 4004 are the three NICs in the order they were added. Each backing type
      // follows the network kind: a standard network, a distributed portgroup and an opaque
      // network.
      assertEquals(NetworkBackingType.STANDARD_PORTGROUP, nics.get("4002").getBackingType());
      assertEquals(host.network.getValue(), nics.get("4002").getNetwork());
      assertEquals(NetworkBackingType.DISTRIBUTED_PORTGROUP, nics.get("4003").getBackingType());
      assertEquals(host.dvPortgroup.getValue(), nics.get("4003").getNetwork());
      assertEquals(NetworkBackingType.OPAQUE_NETWORK, nics.get("4004").getBackingType());
      assertEquals(host.opaqueNetwork.getValue(), nics.get("4004").getNetwork());
      // Only the first NIC's MAC type is checked.
      assertEquals(LibraryItemsTypes.EthernetInfo.MacAddressType.GENERATED,
            nics.get("4002").getMacType());

      // the network mapping the activity gives, opaque networks too, can be serialized
      new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(
            TestHost.await(host.bean(SimpleActivityExecutor.class).submit(
                  new GetNetworkMappingActivity(List.of(host.opaqueNetwork)))));
   }

   /**
    * Returns a new spec on each call with only a name, folder and resource pool set, so each test
    * can change its own copy.
    */
   private LibraryItemsTypes.DeploySpec deploySpec() {
      LibraryItemsTypes.DeploySpec spec = new LibraryItemsTypes.DeploySpec();
      spec.setName("deployed");
      spec.setPlacement(new LibraryItemsTypes.DeployPlacementSpec());
      spec.getPlacement().setFolder(host.folder.getValue());
      spec.getPlacement().setResourcePool(host.pool.getValue());
      return spec;
   }

   @Test
   public void deployMakesVmAsAsked() throws Exception {
      String itemId = create(host.vm);
      // Registers the customization spec "linux" so the guest customization below finds it by
      // name. The name "none" later in this class is not registered.
      host.vc.addCustomizationSpec("linux");
      LibraryItemsTypes.DeploySpec spec = deploySpec();
      spec.setPoweredOn(true);
      spec.setVmHomeStorage(new LibraryItemsTypes.DeploySpecVmHomeStorage());
      spec.getVmHomeStorage().setDatastore(host.ds2.getValue());
      spec.getVmHomeStorage().setStoragePolicy(new LibraryItemsTypes.DeploySpecVmHomeStoragePolicy());
      // USE_SPECIFIED_POLICY makes the given host.policy apply to the VM home. The check near the
      // end reads it back from the VM's profile.
      spec.getVmHomeStorage().getStoragePolicy().setType(
            LibraryItemsTypes.DeploySpecVmHomeStoragePolicy.Type.USE_SPECIFIED_POLICY);
      spec.getVmHomeStorage().getStoragePolicy().setPolicy(host.policy);
      spec.setDiskStorage(new LibraryItemsTypes.DeploySpecDiskStorage());
      spec.getDiskStorage().setDatastore(host.ds2.getValue());
      LibraryItemsTypes.HardwareCustomizationSpec hardware =
            new LibraryItemsTypes.HardwareCustomizationSpec();
      hardware.setCpuUpdate(new LibraryItemsTypes.CpuUpdateSpec());
      hardware.getCpuUpdate().setNumCpus(4L);
      hardware.setMemoryUpdate(new LibraryItemsTypes.MemoryUpdateSpec());
      hardware.getMemoryUpdate().setMemory(4096L);
      LibraryItemsTypes.DiskUpdateSpec diskUpdate = new LibraryItemsTypes.DiskUpdateSpec();
      // Sets disk 2000 to 2 * GB, 2147483648 bytes, which is read back through getCapacityInBytes.
      diskUpdate.setCapacity(2 * GB);
      hardware.setDisksToUpdate(Collections.singletonMap("2000", diskUpdate));
      LibraryItemsTypes.EthernetUpdateSpec nic = new LibraryItemsTypes.EthernetUpdateSpec();
      nic.setNetwork(host.dvPortgroup.getValue());
      // Moves NIC 4001 onto the distributed portgroup, which is checked through the portgroup key
      // of the distributed port backing.
      hardware.setNics(Collections.singletonMap("4001", nic));
      spec.setHardwareCustomization(hardware);
      spec.setGuestCustomization(new LibraryItemsTypes.GuestCustomizationSpec());
      spec.getGuestCustomization().setName("linux");

      // deploy returns the new VM's moref value. It is wrapped as a VM-typed reference with no
      // server guid so it can be read back.
      ManagedObjectReference vm = new ManagedObjectReference(VimTypes.VM,
            host.call(ctx -> endpoint.deploy(itemId, spec, ctx)), null);

      ConfigInfo config = host.read(VirtualMachine.class, vm, VirtualMachine::getConfig);
      assertFalse(config.isTemplate());
      assertEquals("deployed", config.getName());
      // The home directory and file are named after "deployed" on ds2, because the VM home
      // datastore was set to ds2.
      assertEquals("[ds2] deployed/deployed.vmx", config.getFiles().getVmPathName());
      assertEquals(4, config.getHardware().getNumCPU());
      assertEquals(4096, config.getHardware().getMemoryMB());
      // Collectors.toMap throws if two devices share a key, so duplicate device keys would fail
      // the test here.
      Map<Integer, VirtualDevice> devices = java.util.Arrays.stream(config.getHardware().getDevice())
            .collect(Collectors.toMap(VirtualDevice::getKey, d -> d));
      VirtualDisk disk = (VirtualDisk) devices.get(2000);
      assertEquals(2 * GB, disk.getCapacityInBytes());
      assertEquals(host.ds2, ((VirtualDevice.FileBackingInfo) disk.getBacking()).getDatastore());
      assertEquals(host.dvPortgroup.getValue(),
            ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) devices.get(4001).getBacking())
                  .getPort().getPortgroupKey());
      assertEquals(host.folder, host.read(VirtualMachine.class, vm, VirtualMachine::getParent));
      assertEquals(host.pool,
            host.read(VirtualMachine.class, vm, VirtualMachine::getResourcePool));
      assertEquals(VirtualMachine.PowerState.poweredOn,
            host.read(VirtualMachine.class, vm, VirtualMachine::getRuntime).getPowerState());
      assertEquals(host.policy, TestHost.await(host.bean(StorageVirtualMachineService.class)
            .getProfileConfigInfo(URI.create(vm.getValue()))).getProfile()[0]);
      assertEquals("linux", host.vc.appliedCustomization(vm).getIdentity());
      assertEquals(itemId, event("com.vmware.vmtx.LibraryItemDeployEvent").get("libraryItemId"));
   }

   @Test
   public void deployRejectsBadPlacementOrCustomization() throws Exception {
      String itemId = create(host.vm);
      LibraryItemsTypes.DeploySpec missingPool = deploySpec();
      // "resgroup-999" names a pool that was never created.
      missingPool.getPlacement().setResourcePool("resgroup-999");
      assertError(NotFound.class, "resource_pool_not_found",
            () -> host.<String>call(ctx -> endpoint.deploy(itemId, missingPool, ctx)));

      LibraryItemsTypes.DeploySpec unknownSpec = deploySpec();
      unknownSpec.setGuestCustomization(new LibraryItemsTypes.GuestCustomizationSpec());
      unknownSpec.getGuestCustomization().setName("none");
      assertError(NotFound.class, "customization_spec_not_found",
            () -> host.<String>call(ctx -> endpoint.deploy(itemId, unknownSpec, ctx)));

      // a vCenter fault reaches the caller as the matching vAPI error
      LibraryItemsTypes.DeploySpec missingFolder = deploySpec();
      // Only the message prefix is checked here, since the fault is not mapped to a vmtx-main
      // message id, so assertError cannot be used.
      missingFolder.getPlacement().setFolder("group-v999");
      try {
         host.<String>call(ctx -> endpoint.deploy(itemId, missingFolder, ctx));
         fail();
      } catch (NotFound e) {
         assertTrue(e.getMessage().startsWith("ManagedObjectNotFound"));
      }

      // a host outside the cluster: the placement activity's validator, then DeploySpecValidator
      ManagedObjectReference otherHost = host.vc.addHost("host3", host.vc.addCluster("other"));
      LibraryItemsTypes.DeploySpec foreignHost = deploySpec();
      // The pool is cleared and a cluster plus host are given instead, so placement has to check
      // that the host belongs to the cluster.
      foreignHost.getPlacement().setResourcePool(null);
      foreignHost.getPlacement().setCluster(host.cluster.getValue());
      foreignHost.getPlacement().setHost(otherHost.getValue());
      assertError(InvalidArgument.class, "host_does_not_belong_to_cluster",
            () -> host.<String>call(ctx -> endpoint.deploy(itemId, foreignHost, ctx)));
      // The same call is repeated with phase 2 off, and both paths must give the same message id.
      System.setProperty("feature.VMTX_SUPPORT_PHASE2", "false");
      assertError(InvalidArgument.class, "host_does_not_belong_to_cluster",
            () -> host.<String>call(ctx -> endpoint.deploy(itemId, foreignHost, ctx)));
   }

   /** Starts a call, holds its clone task in the state given, then cancels the call's own task. */
   private <T> TaskInfo cancelDuringClone(TaskInfo.State cloneState, String taskDescription,
         java.util.function.Consumer<AsyncContext<T>> call) throws Exception {
      host.vc.setHoldTasks(cloneState);
      // Counts the clone tasks that already exist so the one this call starts is found at that
      // index. For example, if earlier work left one clone task, the new one is read at index 1.
      int clones = host.vc.findTasks("VirtualMachine.clone").size();
      AsyncContext<T> asyncContext = new AsyncContext<>(TestHost.executionContext());
      // The call only starts here. Its result arrives later through asyncContext, so the test can
      // act while the clone is held.
      call.accept(asyncContext);
      // Waits until the new clone task exists, so the cancel below lands during the clone and not
      // before it starts.
      TestHost.eventually(() -> host.vc.findTasks("VirtualMachine.clone").size() > clones);
      // Cancels the call's own task, looked up by description, not the clone. Any cancellation of
      // the clone must come through the endpoint.
      host.<Task, Void>read(Task.class, host.vc.findTasks(taskDescription).get(0), Task::cancel);
      try {
         // The call must end with CancellationException within 30 seconds. A normal return reaches
         // fail.
         asyncContext.waitForResult(30);
         fail();
      } catch (CancellationException expected) {
      }
      return host.read(Task.class, host.vc.findTasks("VirtualMachine.clone").get(clones),
            Task::getInfo);
   }

   @Test
   public void cancellingCreateCancelsCloneAndDeletesItem() throws Exception {
      // The clone is held while running, so it must be stopped partway. It then shows as cancelled
      // in the error state, the half-made item is gone, and the outer create task is marked
      // cancelled.
      TaskInfo clone = this.<String>cancelDuringClone(TaskInfo.State.running,
            "com.vmware.vmtx.LibraryItem.Create",
            ctx -> endpoint.create(createSpec(host.vm), ctx));
      assertTrue(clone.isCancelled());
      assertEquals(TaskInfo.State.error, clone.getState());
      assertEquals(Collections.emptyList(), vmTemplateItems());
      assertTrue(host.read(Task.class, host.vc.findTasks("com.vmware.vmtx.LibraryItem.Create")
            .get(0), Task::getInfo).isCancelled());
   }

   @Test
   public void cancellingDeployCancelsClone() throws Exception {
      String itemId = create(host.vm);
      // The create beforehand makes an item to deploy. This clone is held while queued, so it is
      // cancelled before it runs and leaves no result.
      TaskInfo clone = this.<String>cancelDuringClone(TaskInfo.State.queued,
            "com.vmware.vmtx.LibraryItem.Deploy",
            ctx -> endpoint.deploy(itemId, deploySpec(), ctx));
      assertTrue(clone.isCancelled());
      assertNull(clone.getResult());
   }

   @Test
   public void cancelCleanupPowersOffAndDestroysVmOfFinishedClone() throws Exception {
      ManagedObjectReference template = host.vc.newVm("tmpl")
            .placement(host.folder, null, host.host1, host.ds1).template(true).create();
      CloneSpec spec = new CloneSpecImpl();
      // The clone powers the VM on, so cleanup has to power it off before it can destroy it. The
      // test expects exactly one powerOff task.
      spec.setPowerOn(true);
      spec.setLocation(new RelocateSpecImpl());
      spec.getLocation().setPool(host.pool);
      ManagedObjectReference cloneTask = host.read(VirtualMachine.class, template,
            (vm, f) -> vm.clone(host.folder, "deployed", spec, f));
      // Waits for the clone to finish, so the cleanup activity gets a task that already succeeded
      // and its resulting VM.
      ManagedObjectReference deployed = TestHost.await(host.vc.monitorTask(cloneTask, null));
      TestHost.await(host.bean(SimpleActivityExecutor.class)
            .submit(new CancelCloneTaskActivity(cloneTask, false)));
      // The VM the finished clone made must be gone after the cleanup activity.
      assertFalse(host.vc.exists(deployed));
      assertEquals(1, host.vc.findTasks("VirtualMachine.powerOff").size());
   }

   @Test
   public void vmtxSupportOffAnswersInternalServerError() throws Exception {
      // With VMTX_SUPPORT off, get fails with the disabled-support error. The id "any" needs no
      // backing item, because the expected error comes from the switch.
      System.setProperty("feature.VMTX_SUPPORT", "false");
      assertError(InternalServerError.class, "vm_template_support_disabled",
            () -> host.<LibraryItemsTypes.Info>call(ctx -> endpoint.get("any", ctx)));
   }
}
