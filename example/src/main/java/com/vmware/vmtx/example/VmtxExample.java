package com.vmware.vmtx.example;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.vm_template.LibraryItemsProvider;
import com.vmware.vcenter.vm_template.LibraryItemsTypes;
import com.vmware.vdcs.startup.ApplicationInitializedEvent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Collections;
import java.util.function.Consumer;

import org.springframework.context.ConfigurableApplicationContext;

import standin.ContentLibrary;
import standin.HostConfig;
import standin.Vcenter;

/**
 * Does the host's part: builds a small inventory and a local library in the stand-ins, loads the
 * VMTX service's context with the host's beans, and calls the vAPI endpoint as the vAPI runtime
 * would: create, get and deploy.
 */
public class VmtxExample {
   public static void main(String[] args) throws Exception {
      // The try-with-resources block closes the Spring context when main ends, even if a call
      // throws.
      try (ConfigurableApplicationContext context = HostConfig.load("classpath:vmtx-context.xml")) {
         Vcenter vc = context.getBean(Vcenter.class);
         ManagedObjectReference folder = vc.addFolder("vm");
         ManagedObjectReference cluster = vc.addCluster("cluster-1");
         ManagedObjectReference pool = vc.addResourcePool("pool-1", vc.rootPoolOf(cluster));
         ManagedObjectReference ds1 = vc.addDatastore("datastore1");
         ManagedObjectReference ds2 = vc.addDatastore("datastore2");
         // Both hosts mount both datastores, so either datastore can later be picked for placement
         // in the cluster.
         for (String hostName : new String[] {"esx-1", "esx-2"}) {
            ManagedObjectReference host = vc.addHost(hostName, cluster);
            vc.mountDatastore(host, ds1, true);
            vc.mountDatastore(host, ds2, true);
         }
         ManagedObjectReference network = vc.addNetwork("VM Network");
         ManagedObjectReference portgroup = vc.addDvPortgroup("dvpg-1", vc.addDvSwitch("dvs-1"));
         String policy = vc.addStoragePolicy("gold");
         // The disk size is 16L << 30 = 17,179,869,184 bytes (16 GiB), placed on ds1 with the
         // policy id returned by addStoragePolicy.
         ManagedObjectReference vm = vc.newVm("web-01").placement(folder, pool, null, ds1)
               .guest("ubuntu64Guest", "Ubuntu Linux (64-bit)").hardware(2, 1, 4096)
               .disk(16L << 30, ds1, policy).nic(network).create();
         // The library's storage is named by the vAPI form of ds1's id, not by the managed object
         // reference itself.
         String library = context.getBean(ContentLibrary.class)
               .createLocalLibrary("templates", IdUtils.toVapiId(ds1));
         // Published only after the inventory and library exist, so beans reacting to startup
         // already see them; the endpoint is looked up afterwards.
         context.publishEvent(new ApplicationInitializedEvent(context));

         LibraryItemsProvider endpoint = (LibraryItemsProvider) context.getBean("vmtxApiEndpoint");
         LibraryItemsTypes.CreateSpec createSpec = new LibraryItemsTypes.CreateSpec();
         createSpec.setSourceVm(vm.getValue());
         createSpec.setName("web-template");
         createSpec.setLibrary(library);
         createSpec.setPlacement(new LibraryItemsTypes.CreatePlacementSpec());
         // Only the cluster is set for placement; folder, resource pool and host stay null.
         createSpec.getPlacement().setCluster(cluster.getValue());
         // The id returned here is the handle that get and deploy both use.
         String itemId = call(ctx -> endpoint.create(createSpec, ctx));
         System.out.println("create: library item " + itemId);

         LibraryItemsTypes.Info info = call(ctx -> endpoint.get(itemId, ctx));
         System.out.println("get: template " + info.getVmTemplate() + ", guest " + info.getGuestOS()
               + ", " + info.getCpu().getCount() + " CPU, " + info.getMemory().getSizeMiB()
               + " MiB, home on " + info.getVmHomeStorage().getDatastore());
         info.getDisks().forEach((key, disk) -> System.out.println("   disk " + key + ": "
               + disk.getCapacity() + " bytes on " + disk.getDiskStorage().getDatastore()
               + ", policy " + disk.getDiskStorage().getStoragePolicy()));
         info.getNics().forEach((key, nic) -> System.out.println("   nic " + key + ": "
               + nic.getBackingType() + " " + nic.getNetwork()));

         LibraryItemsTypes.DeploySpec deploySpec = new LibraryItemsTypes.DeploySpec();
         deploySpec.setName("web-02");
         deploySpec.setPoweredOn(true);
         deploySpec.setPlacement(new LibraryItemsTypes.DeployPlacementSpec());
         deploySpec.getPlacement().setFolder(folder.getValue());
         deploySpec.getPlacement().setResourcePool(pool.getValue());
         LibraryItemsTypes.EthernetUpdateSpec nic = new LibraryItemsTypes.EthernetUpdateSpec();
         nic.setNetwork(portgroup.getValue());
         deploySpec.setHardwareCustomization(new LibraryItemsTypes.HardwareCustomizationSpec());
         // The override is keyed by the first NIC key that get reported, so deploy relies on get
         // having run; a template with no NICs would make next() throw NoSuchElementException.
         deploySpec.getHardwareCustomization().setNics(
               Collections.singletonMap(info.getNics().keySet().iterator().next(), nic));
         deploySpec.setDiskStorage(new LibraryItemsTypes.DeploySpecDiskStorage());
         // The deployed disks go to datastore2 while the source disk sat on datastore1, which both
         // hosts mount.
         deploySpec.getDiskStorage().setDatastore(ds2.getValue());
         String vmId = call(ctx -> endpoint.deploy(itemId, deploySpec, ctx));
         System.out.println("deploy: virtual machine " + vmId);
      }
   }

   /**
    * Wraps one endpoint operation: the lambda starts it on a fresh AsyncContext, and this method
    * blocks in waitForResult with a limit of 60, returning the result or propagating the failure.
    */
   private static <T> T call(Consumer<AsyncContext<T>> call) throws Exception {
      // Every call carries the same fixed opId "example" and user "admin" in its execution
      // context.
      AsyncContext<T> asyncContext = new AsyncContext<>(new ExecutionContext(
            new ExecutionContext.ApplicationData(Collections.singletonMap("opId", "example")),
            new ExecutionContext.SecurityContext(Collections.singletonMap("user", "admin"))));
      call.accept(asyncContext);
      return asyncContext.waitForResult(60);
   }
}
