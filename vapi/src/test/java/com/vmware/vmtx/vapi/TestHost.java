package com.vmware.vmtx.vapi;

import static org.junit.Assert.assertTrue;

import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.UpdateSessionManager;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.context.ConfigurableApplicationContext;

import standin.ContentLibrary;
import standin.HostConfig;
import standin.Vcenter;

/**
 * Plays the host in tests: loads the service's context with the stand-in host's beans and builds a
 * small inventory (a folder, a cluster with two hosts, a resource pool, two datastores, networks, a
 * storage policy, a VM with a disk and a nic) and a local library on the first datastore.
 */
public class TestHost implements AutoCloseable {
   public final ConfigurableApplicationContext context;
   public final Vcenter vc;
   public final ContentLibrary cl;
   public final ManagedObjectReference folder;
   public final ManagedObjectReference cluster;
   public final ManagedObjectReference host1;
   public final ManagedObjectReference host2;
   public final ManagedObjectReference pool;
   public final ManagedObjectReference ds1;
   public final ManagedObjectReference ds2;
   public final ManagedObjectReference network;
   public final ManagedObjectReference dvPortgroup;
   public final ManagedObjectReference opaqueNetwork;
   public final ManagedObjectReference vm;
   public final String policy;
   public final String libraryId;

   /**
    * Order matters: hosts need the cluster, the pool needs the cluster's root pool, and datastores
    * must exist before they are mounted.
    */
   public TestHost() {
      context = HostConfig.load("classpath:vmtx-context.xml");
      vc = context.getBean(Vcenter.class);
      cl = context.getBean(ContentLibrary.class);
      folder = vc.addFolder("vms");
      cluster = vc.addCluster("cluster");
      host1 = vc.addHost("host1", cluster);
      host2 = vc.addHost("host2", cluster);
      pool = vc.addResourcePool("pool", vc.rootPoolOf(cluster));
      ds1 = vc.addDatastore("ds1");
      ds2 = vc.addDatastore("ds2");
      // Both datastores are mounted on both hosts, so host1 can place on ds1 and subscribed copies
      // can go to ds2.
      for (ManagedObjectReference host : new ManagedObjectReference[] {host1, host2}) {
         vc.mountDatastore(host, ds1, true);
         vc.mountDatastore(host, ds2, true);
      }
      network = vc.addNetwork("VM Network");
      dvPortgroup = vc.addDvPortgroup("dvpg", vc.addDvSwitch("dvs"));
      opaqueNetwork = vc.addOpaqueNetwork("nsx", "ls-1", "nsx.LogicalSwitch");
      policy = vc.addStoragePolicy("gold");
      // 1L << 30 is 1073741824. The disk gets the "gold" policy, and the VM's nic is on "VM
      // Network".
      vm = vc.newVm("source").placement(folder, pool, host1, ds1)
            .guest("ubuntu64Guest", "Ubuntu Linux (64-bit)").hardware(2, 1, 2048)
            .annotation("the source VM").disk(1L << 30, ds1, policy).nic(network).create();
      // The local library is backed by ds1. The subscribed libraries that tests create are backed
      // by ds2.
      libraryId = cl.createLocalLibrary("library", IdUtils.toVapiId(ds1));
   }

   /** A template in the folder on ds1, with a disk and a nic. */
   public ManagedObjectReference template(String name) {
      // No resource pool and no storage policy are given. The disk size is 1024, and
      // template(true) makes the object a template from the start.
      return vc.newVm(name).placement(folder, null, host1, ds1)
            .guest("ubuntu64Guest", "Ubuntu Linux (64-bit)").disk(1024, ds1, null)
            .nic(network).template(true).create();
   }

   /** An item whose library metadata names the template, as after a restart: not monitored. */
   public URI storedItem(String library, String name, ManagedObjectReference template)
         throws Exception {
      // Only the "vmtxTemplateId" metadata ties the item to the template. The service's link call
      // is skipped, so no monitoring starts until the startup event.
      URI item = URI.create(cl.addItem(library, name, "vm-template", "1"));
      ItemVersionSpec spec = new ItemVersionSpec();
      spec.addItemMetadata("vmtxTemplateId", IdUtils.toVapiId(template));
      await(bean(UpdateSessionManager.class).manageFiles(item, spec, new FileVersionSpec()));
      return item;
   }

   public <T> T bean(Class<T> type) {
      return context.getBean(type);
   }

   /**
    * Every call runs with the same fixed operation id and user.
    */
   public static ExecutionContext executionContext() {
      return new ExecutionContext(
            new ExecutionContext.ApplicationData(Collections.singletonMap("opId", "test-op")),
            new ExecutionContext.SecurityContext(Collections.singletonMap("user", "admin")));
   }

   /** Calls the vAPI endpoint as the vAPI runtime does and waits for the result or error. */
   public <T> T call(Consumer<AsyncContext<T>> call) throws Exception {
      AsyncContext<T> asyncContext = new AsyncContext<>(executionContext());
      call.accept(asyncContext);
      return asyncContext.waitForResult(30);
   }

   public static <T> T await(Future<T> future) throws Exception {
      // Every wait is bounded at 30 seconds. A hung future ends in a TimeoutException that fails
      // the test instead of blocking it.
      return future.get(30, TimeUnit.SECONDS);
   }

   /** Reads a property of a managed object through its asynchronous getter. */
   public <M, T> T read(Class<M> type, ManagedObjectReference ref,
         BiConsumer<M, BlockingFuture<T>> getter) throws Exception {
      BlockingFuture<T> future = new BlockingFuture<>();
      getter.accept(vc.view(type, ref), future);
      return await(future);
   }

   /** Runs a VM operation that gives a task, and waits for the task's result. */
   public <T> T vmTask(ManagedObjectReference vmRef,
         BiConsumer<VirtualMachine, BlockingFuture<ManagedObjectReference>> operation)
         throws Exception {
      // The operation's future yields a task reference. The task is then awaited, and its result
      // is cast to the caller's T without a check.
      ManagedObjectReference task = read(VirtualMachine.class, vmRef, operation);
      return await(vc.<T>monitorTask(task, null));
   }

   /** Waits up to ten seconds for a condition that another thread makes true. */
   public static void eventually(Callable<Boolean> condition) throws Exception {
      eventually(10, condition);
   }

   public static void eventually(int seconds, Callable<Boolean> condition) throws Exception {
      // Polls every 100 ms, so seconds * 10 rounds. For example, 10 seconds gives up to 100
      // checks. Exceptions from the condition propagate.
      for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
         Thread.sleep(100);
      }
      // The condition is evaluated once more after the loop, so it must still hold when asserted.
      assertTrue(condition.call());
   }

   @Override
   public void close() {
      context.close();
   }
}
