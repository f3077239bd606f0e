/*
 * Covers the adapter hooks the library calls for vm-template items. These are deleting content,
 * resolving it after a restore, renaming on a metadata update, and the subscription path from
 * setTypeMetadata through publishTypeContent to consumeTypeContent. setUp makes template "tmpl"
 * and an item whose metadata names it. That item is linked but not monitored unless a test calls
 * linkVmtx. Results are read back from the inventory (existence, config, recorded tasks), from the
 * service's lookups and from the posted event ids.
 */
package com.vmware.vmtx.vapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vdcs.event.EventService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.typeadapter.VmtxTypeAdapter;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TypeAdapterTest {
   private TestHost host;
   private VmtxTypeAdapter adapter;
   private VmTemplateService service;
   private ManagedObjectReference template;
   private URI item;

   @Before
   public void setUp() throws Exception {
      host = new TestHost();
      adapter = host.bean(VmtxTypeAdapter.class);
      service = host.bean(VmTemplateService.class);
      template = host.template("tmpl");
      item = linkedItem("tmpl", template);
   }

   @After
   public void tearDown() {
      System.clearProperty("feature.VMTX_SUPPORT");
      host.close();
   }

   private URI linkedItem(String name, ManagedObjectReference template) throws Exception {
      return host.storedItem(host.libraryId, name, template);
   }

   /**
    * Reads the VM config through its asynchronous getter and waits up to 30 seconds for it.
    */
   private ConfigInfo config(ManagedObjectReference vm) throws Exception {
      return host.read(VirtualMachine.class, vm, VirtualMachine::getConfig);
   }

   private List<String> events() {
      return host.bean(EventService.class).getEvents().stream()
            .map(EventService.PostedEvent::getEventTypeId).collect(Collectors.toList());
   }

   @Test
   public void deleteTypeContentDestroysAndUnlinksTemplate() throws Exception {
      // Linked first, so the template is monitored when the adapter destroys it.
      TestHost.await(service.linkVmtx(item, URI.create(IdUtils.toVapiId(template)),
            new ItemVersionSpec()));
      TestHost.await(adapter.deleteTypeContent(item));
      assertFalse(host.vc.exists(template));
      assertNull(TestHost.await(service.findVmtxIdAllowNull(item)));
      // No event is posted, unlike the deleted event the monitor posts when a template is
      // destroyed outside the adapter.
      assertTrue(events().isEmpty());

      // an item without a template: nothing to delete
      TestHost.await(adapter.deleteTypeContent(item));

      ManagedObjectReference kept = host.template("kept");
      URI keptItem = linkedItem("kept", kept);
      // With support turned off, deleteTypeContent returns without destroying the linked template.
      System.setProperty("feature.VMTX_SUPPORT", "false");
      TestHost.await(adapter.deleteTypeContent(keptItem));
      assertTrue(host.vc.exists(kept));
   }

   @Test
   public void resolveTypeContentKeepsPresentTemplateAndUnlinksAbsentOne() throws Exception {
      // A present template resolves to true and the item keeps pointing at it.
      assertTrue(TestHost.await(adapter.resolveTypeContent(item)));
      assertEquals(URI.create(IdUtils.toVapiId(template)),
            TestHost.await(service.findVmtxId(item)));

      host.vmTask(template, (vm, f) -> vm.destroy(f));
      // A destroyed template resolves to false and the link is removed, so the nullable lookup
      // returns null.
      assertFalse(TestHost.await(adapter.resolveTypeContent(item)));
      assertNull(TestHost.await(service.findVmtxIdAllowNull(item)));

      ManagedObjectReference converted = host.template("converted");
      URI convertedItem = linkedItem("converted", converted);
      // This conversion names host1 as well as the pool. The item is then resolved as a VM rather
      // than a template.
      host.<VirtualMachine, Void>read(VirtualMachine.class, converted,
            (vm, f) -> vm.markAsVirtualMachine(host.pool, host.host1, f));
      assertFalse(TestHost.await(adapter.resolveTypeContent(convertedItem)));
      assertNull(TestHost.await(service.findVmtxIdAllowNull(convertedItem)));

      // vCenter still shows a template but only the .vmx file is left on the datastore
      ManagedObjectReference undiscovered = host.template("undiscovered");
      URI undiscoveredItem = linkedItem("undiscovered", undiscovered);
      // Swapping the .vmtx file for a .vmx file is treated as a conversion. The events below show
      // a second converted-on-restore event, not a deleted one.
      host.vc.datastoreFiles(host.ds1).remove("undiscovered/undiscovered.vmtx");
      host.vc.datastoreFiles(host.ds1).add("undiscovered/undiscovered.vmx");
      assertFalse(TestHost.await(adapter.resolveTypeContent(undiscoveredItem)));
      assertNull(TestHost.await(service.findVmtxIdAllowNull(undiscoveredItem)));

      assertEquals(List.of("com.vmware.vmtx.LibraryItemTemplateDeletedOnRestoreEvent",
            "com.vmware.vmtx.LibraryItemTemplateConvertedOnRestoreEvent",
            "com.vmware.vmtx.LibraryItemTemplateConvertedOnRestoreEvent"), events());
   }

   @Test
   public void updateTypeMetadataRenamesTemplate() throws Exception {
      // A new name on the item is applied to the template through one rename task.
      ItemModel rename = new ItemModel();
      rename.setName("new-name");
      TestHost.await(adapter.updateTypeMetadata(item, rename));
      assertEquals("new-name", config(template).getName());

      // An update with no name, an update to the current name, and an update to an item with no
      // template must not rename anything. The final check of one recorded rename task proves
      // that.
      ItemModel noName = new ItemModel();
      noName.setDescription("only the description");
      TestHost.await(adapter.updateTypeMetadata(item, noName));
      ItemModel sameName = new ItemModel();
      sameName.setName("tmpl");
      TestHost.await(adapter.updateTypeMetadata(item, sameName));
      URI bare = URI.create(host.cl.addItem(host.libraryId, "bare", "vm-template", "1"));
      TestHost.await(adapter.updateTypeMetadata(bare, rename));
      assertEquals("new-name", config(template).getName());
      assertTrue(host.vc.findTasks("VirtualMachine.rename").size() == 1);
   }

   /**
    * Builds the placement for a subscription: this server, ds2, the test folder and pool. The
    * network is set only when one is given, and passing null leaves it out.
    */
   private SubscriptionContext subscription(ManagedObjectReference network) {
      SubscriptionContext context = new SubscriptionContext();
      context.setServerGuid(IdUtils.getServerGuid());
      context.setDatastoreId(IdUtils.toVapiId(host.ds2));
      context.setPlacementInfo(new SubscriptionsTypes.PlacementInfo());
      context.getPlacementInfo().setFolder(host.folder.getValue());
      context.getPlacementInfo().setResourcePool(host.pool.getValue());
      context.getPlacementInfo().setNetwork(network == null ? null : network.getValue());
      return context;
   }

   @Test
   public void subscriptionCopiesMetadataPublishesAndConsumesTemplate() throws Exception {
      TestHost.await(service.linkVmtx(item, URI.create(IdUtils.toVapiId(template)),
            new ItemVersionSpec()));
      String subscribed = host.cl.createSubscribedLibrary("subscribed", IdUtils.toVapiId(host.ds2),
            false);
      URI subscribedItem = URI.create(host.cl.addItem(subscribed, "tmpl", "vm-template", "1"));
      // Before any publish, the subscribed item has no template on disk.
      assertFalse(TestHost.await(adapter.isSubscribedTypeContentOnDisk(subscribedItem,
            subscription(null), TestHost.executionContext())));

      SubscribedItemsTypes.SetSpec setSpec = new SubscribedItemsTypes.SetSpec();
      setSpec.setName("tmpl");
      setSpec.setContentVersion("2");
      // setTypeMetadata fills the spec's metadata. The only key added is guestOsDescription.
      TestHost.await(adapter.setTypeMetadata(item, setSpec));
      assertEquals(List.of("guestOsDescription"), setSpec.getMetadata().stream()
            .map(MetadataTypes.Info::getKey).collect(Collectors.toList()));

      // Publishing copies the template onto ds2 under the item's name and records the copy's id in
      // the spec as the target template.
      TestHost.await(adapter.publishTypeContent(item, subscribedItem, setSpec,
            subscription(host.dvPortgroup), TestHost.executionContext()));
      ManagedObjectReference copy = IdUtils.getMoRef(setSpec.getTargetVmTemplate());
      ConfigInfo copyConfig = config(copy);
      assertTrue(copyConfig.isTemplate());
      assertEquals("[ds2] tmpl/tmpl.vmtx", copyConfig.getFiles().getVmPathName());
      // The device at index 1 is expected to be the nic. Its distributed port backing must point
      // at the portgroup given in the subscription.
      VirtualDevice nic = copyConfig.getHardware().getDevice()[1];
      assertEquals(host.dvPortgroup.getValue(),
            ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) nic.getBacking()).getPort()
                  .getPortgroupKey());

      // Consuming links the subscribed item to the published copy and takes content version "2"
      // from the spec.
      TestHost.await(adapter.consumeTypeContent(subscribedItem, setSpec));
      assertEquals(URI.create(setSpec.getTargetVmTemplate()),
            TestHost.await(service.findVmtxId(subscribedItem)));
      assertEquals("2", TestHost.await(service.getVmtxItem(subscribedItem)).getItem()
            .getContentVersion());
      assertTrue(TestHost.await(adapter.isSubscribedTypeContentOnDisk(subscribedItem,
            subscription(null), TestHost.executionContext())));

      // a newer version replaces the previous template; the new one takes the item's name
      SubscribedItemsTypes.SetSpec next = new SubscribedItemsTypes.SetSpec();
      next.setName("tmpl");
      next.setContentVersion("3");
      TestHost.await(adapter.publishTypeContent(item, subscribedItem, next, subscription(null),
            TestHost.executionContext()));
      ManagedObjectReference nextCopy = IdUtils.getMoRef(next.getTargetVmTemplate());
      // No network in the placement leaves the copied nic without a backing.
      assertNull(config(nextCopy).getHardware().getDevice()[1].getBacking());
      // The new copy is renamed before it is consumed. This shows that consuming resets it to the
      // item's name "tmpl" and destroys the copy linked before.
      host.vmTask(nextCopy, (vm, f) -> vm.rename("tmpl-copy", f));
      TestHost.await(adapter.consumeTypeContent(subscribedItem, next));
      assertFalse(host.vc.exists(copy));
      assertEquals("tmpl", config(nextCopy).getName());

      // a repeated sync names the template already linked: it is kept
      TestHost.await(adapter.consumeTypeContent(subscribedItem, next));
      assertEquals(URI.create(next.getTargetVmTemplate()),
            TestHost.await(service.findVmtxId(subscribedItem)));

      // an up-to-date item is left alone
      SubscribedItemsTypes.SetSpec same = new SubscribedItemsTypes.SetSpec();
      same.setName("tmpl");
      same.setContentVersion("3");
      // Version "3" equals the item's current content version, so nothing is replaced and the
      // linked copy still exists.
      TestHost.await(adapter.consumeTypeContent(subscribedItem, same));
      assertTrue(host.vc.exists(nextCopy));
   }
}
