/*
 * Checks that linked templates are monitored. A template that is destroyed, or converted back to a
 * VM, gets its item deleted. A template rename is copied to its item, except in subscribed
 * libraries. The application-initialized event restarts monitoring for items whose library
 * metadata names a template. Each test builds a fresh TestHost, and tearDown clears the feature
 * property that one test sets, so it cannot reach later tests. Effects that arrive on another
 * thread are polled with TestHost.eventually, and the posted events are compared in order.
 */
package com.vmware.vmtx.vapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vdcs.event.EventService;
import com.vmware.vdcs.startup.ApplicationInitializedEvent;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TemplateMonitorTest {
   private TestHost host;
   private VmTemplateService service;
   private String subscribedLibrary;

   @Before
   public void setUp() {
      host = new TestHost();
      service = host.bean(VmTemplateService.class);
      // A subscribed library on the second datastore, so the same actions can be compared against
      // the local library on ds1.
      subscribedLibrary = host.cl.createSubscribedLibrary("subscribed", IdUtils.toVapiId(host.ds2),
            false);
   }

   @After
   public void tearDown() {
      System.clearProperty("feature.VMTX_SUPPORT");
      host.close();
   }

   /** A template and its item, linked through the service: the template is monitored. */
   private URI monitoredItem(String libraryId, ManagedObjectReference template) throws Exception {
      // Linking through the service is what starts monitoring. TestHost.storedItem only writes the
      // metadata, so its items are not followed until startup.
      URI item = URI.create(host.cl.addItem(libraryId, "item", "vm-template", "1"));
      TestHost.await(service.linkVmtx(item, URI.create(IdUtils.toVapiId(template)),
            new ItemVersionSpec()));
      return item;
   }

   private boolean isDeleted(URI item) throws Exception {
      try {
         TestHost.await(service.getVmtxItem(item));
         return false;
      } catch (ExecutionException e) {
         // Only a NotFound cause counts as deleted. Any other failed lookup returns false, so the
         // poll keeps waiting instead of passing.
         return e.getCause() instanceof NotFound;
      }
   }

   private String nameOf(URI item) throws Exception {
      return TestHost.await(service.getVmtxItem(item)).getItem().getName();
   }

   private List<String> events() {
      return host.bean(EventService.class).getEvents().stream()
            .map(EventService.PostedEvent::getEventTypeId).collect(Collectors.toList());
   }

   @Test
   public void absentTemplateGetsItsItemDeleted() throws Exception {
      ManagedObjectReference deleted = host.template("deleted");
      URI deletedItem = monitoredItem(host.libraryId, deleted);
      // The item is removed asynchronously after the destroy task ends, so it is polled rather
      // than checked once.
      host.vmTask(deleted, (vm, f) -> vm.destroy(f));
      TestHost.eventually(() -> isDeleted(deletedItem));

      ManagedObjectReference converted = host.template("converted");
      URI convertedItem = monitoredItem(host.libraryId, converted);
      // markAsVirtualMachine is not run through vmTask. It goes through read with a Void result,
      // and the call's result is awaited.
      host.<VirtualMachine, Void>read(VirtualMachine.class, converted,
            (vm, f) -> vm.markAsVirtualMachine(host.pool, null, f));
      TestHost.eventually(() -> isDeleted(convertedItem));

      ManagedObjectReference subscribed = host.template("subscribed");
      URI subscribedItem = monitoredItem(subscribedLibrary, subscribed);
      host.vmTask(subscribed, (vm, f) -> vm.destroy(f));
      TestHost.eventually(() -> isDeleted(subscribedItem));

      // Three events in this order: deleted, converted, deleted. The third shows that a destroyed
      // template in the subscribed library still gets its item deleted and an event posted.
      assertEquals(List.of("com.vmware.vmtx.LibraryItemTemplateDeletedEvent",
            "com.vmware.vmtx.LibraryItemTemplateConvertedEvent",
            "com.vmware.vmtx.LibraryItemTemplateDeletedEvent"), events());
   }

   @Test
   public void renamedTemplateRenamesItemOutsideSubscribedLibraries() throws Exception {
      ManagedObjectReference local = host.template("local");
      URI localItem = monitoredItem(host.libraryId, local);
      host.vmTask(local, (vm, f) -> vm.rename("renamed", f));
      TestHost.eventually(() -> "renamed".equals(nameOf(localItem)));
      assertEquals(List.of("com.vmware.vmtx.LibraryItemTemplateRenamedEvent"), events());

      ManagedObjectReference subscribed = host.template("subscribed");
      URI subscribedItem = monitoredItem(subscribedLibrary, subscribed);
      host.vmTask(subscribed, (vm, f) -> vm.rename("renamed", f));
      // A fixed wait instead of eventually, because the check is that nothing happens. The monitor
      // gets 500 ms in which it must leave the subscribed item's name as "item".
      Thread.sleep(500);
      assertEquals("item", nameOf(subscribedItem));
   }

   /** Renames the template until the item follows, that is until it is monitored. */
   private boolean followsRenames(ManagedObjectReference template, URI item, int seconds)
         throws Exception {
      // The counter gives each round a new name, so every rename task changes the name and gives
      // the monitor something to copy.
      AtomicInteger round = new AtomicInteger();
      try {
         TestHost.eventually(seconds, () -> {
            String name = "name-" + round.incrementAndGet();
            host.vmTask(template, (vm, f) -> vm.rename(name, f));
            Thread.sleep(100);
            // Any "name-" prefix passes, since the item may still carry an earlier round's name.
            // With seconds = 10 this makes up to 101 renames, about 200 ms apart, because both
            // this lambda and eventually sleep 100 ms.
            return nameOf(item).startsWith("name-");
         });
         return true;
      } catch (AssertionError e) {
         return false;
      }
   }

   @Test
   public void startupResumesMonitoringOfEveryTemplateItem() throws Exception {
      ManagedObjectReference first = host.template("first");
      URI firstItem = host.storedItem(host.libraryId, "item", first);
      ManagedObjectReference second = host.template("second");
      URI secondItem = host.storedItem(host.libraryId, "item", second);
      // Both items were only stored, not linked. Publishing the startup event is what makes the
      // service find and monitor them.
      host.context.publishEvent(new ApplicationInitializedEvent(host.context));
      assertTrue(followsRenames(first, firstItem, 10));
      assertTrue(followsRenames(second, secondItem, 10));
   }

   @Test
   public void startupRetriesWhileLibraryIsUnreachable() throws Exception {
      ManagedObjectReference template = host.template("template");
      URI item = host.storedItem(host.libraryId, "item", template);
      // The library is unreachable when startup runs and comes back a second later. The 20-second
      // window passes only if startup retries instead of giving up.
      host.cl.setAvailable(false);
      host.context.publishEvent(new ApplicationInitializedEvent(host.context));
      Thread.sleep(1000);
      host.cl.setAvailable(true);
      assertTrue(followsRenames(template, item, 20));
   }

   @Test
   public void startupWithVmtxSupportOffMonitorsNothing() throws Exception {
      ManagedObjectReference template = host.template("template");
      URI item = host.storedItem(host.libraryId, "item", template);
      // Set before the event, so the startup handler sees support turned off. Two seconds are
      // enough for about ten renames that must all be ignored.
      System.setProperty("feature.VMTX_SUPPORT", "false");
      host.context.publishEvent(new ApplicationInitializedEvent(host.context));
      assertTrue(!followsRenames(template, item, 2));
   }
}
