/*
 * Checks the service's lookups in both directions between library items and templates, and its
 * link and unlink calls. setUp stores item "tmpl" with metadata naming a template, and an "iso"
 * item with none. For missing data, findVmtxId and getVmtxItem fail with NotFound. The nullable
 * variants, findItemId and getVmtxItemByVmtxId instead return null, and getVmtxItem on the plain
 * item gives a model with a null template id.
 */
package com.vmware.vmtx.vapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.content.library.Item;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.model.VmtxItemModel;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VmTemplateServiceTest {
   private TestHost host;
   private VmTemplateService service;
   private URI template;
   private URI item;
   private URI plainItem;

   @Before
   public void setUp() throws Exception {
      host = new TestHost();
      service = host.bean(VmTemplateService.class);
      ManagedObjectReference templateRef = host.template("tmpl");
      template = URI.create(IdUtils.toVapiId(templateRef));
      item = host.storedItem(host.libraryId, "tmpl", templateRef);
      plainItem = URI.create(host.cl.addItem(host.libraryId, "iso", "iso", "1"));
   }

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void looksTemplatesAndItemsUpBothWays() throws Exception {
      assertEquals(template, TestHost.await(service.findVmtxId(item)));
      assertEquals(template, TestHost.await(service.findVmtxIdAllowNull(item)));
      assertEquals(item, TestHost.await(service.findItemId(template)));
      // Items without a template are left out of the map. Of two items, only item appears, mapped
      // to the template id as a string.
      Map<URI, String> ids = TestHost.await(service.findVmtxIds(Arrays.asList(item, plainItem)));
      assertEquals(1, ids.size());
      assertEquals(template.toString(), ids.get(item));

      VmtxItemModel model = TestHost.await(service.getVmtxItem(item));
      assertEquals("tmpl", model.getItem().getName());
      assertEquals("library", model.getLibrary().getName());
      assertEquals(template, model.getVmtxId());
      assertEquals(item.toString(),
            TestHost.await(service.getVmtxItemByVmtxId(template)).getItem().getId());
   }

   @Test
   public void itemWithoutTemplateOrMissing() throws Exception {
      assertNull(TestHost.await(service.findVmtxIdAllowNull(plainItem)));
      assertNull(TestHost.await(service.getVmtxItem(plainItem)).getVmtxId());
      // An id that names no template gives null rather than an error.
      assertNull(TestHost.await(service.findItemId(URI.create("vm-999:x"))));
      assertNull(TestHost.await(service.getVmtxItemByVmtxId(URI.create("vm-999:x"))));
      for (URI missing : new URI[] {plainItem, URI.create("no-such-item")}) {
         try {
            TestHost.await(service.findVmtxId(missing));
            fail();
         } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof NotFound);
         }
      }
      try {
         TestHost.await(service.getVmtxItem(URI.create("no-such-item")));
         fail();
      } catch (ExecutionException e) {
         assertTrue(e.getCause() instanceof NotFound);
      }
      // a template whose item was deleted has no item
      AsyncCallbackFuture<Void> deleted = new AsyncCallbackFuture<>();
      // Deleting the item through the library API leaves the template without an item, and the
      // reverse lookup returns null.
      host.bean(Item.class).delete(item.toString(), deleted);
      TestHost.await(deleted);
      assertNull(TestHost.await(service.getVmtxItemByVmtxId(template)));
   }

   @Test
   public void linkAndUnlinkTemplate() throws Exception {
      URI other = URI.create(IdUtils.toVapiId(host.template("other")));
      URI empty = URI.create(host.cl.addItem(host.libraryId, "empty", "vm-template", "1"));
      TestHost.await(service.linkVmtx(empty, other, new ItemVersionSpec("linked")));
      assertEquals(other, TestHost.await(service.findVmtxId(empty)));
      // After linking, the item holds three files.
      assertEquals(3, host.cl.files(empty.toString()).size());
      // monitored: a rename of the template renames the item
      host.vmTask(IdUtils.getMoRef(other), (vm, f) -> vm.rename("renamed", f));
      TestHost.eventually(() -> "renamed".equals(
            TestHost.await(service.getVmtxItem(empty)).getItem().getName()));

      // Unlinking removes the link and stops monitoring.
      TestHost.await(service.unlinkVmtx(empty, other));
      assertNull(TestHost.await(service.findVmtxIdAllowNull(empty)));
      host.vmTask(IdUtils.getMoRef(other), (vm, f) -> vm.rename("again", f));
      // A fixed wait, because the check is that nothing happens. The item keeps the name from
      // before the unlink.
      Thread.sleep(300);
      assertEquals("renamed", TestHost.await(service.getVmtxItem(empty)).getItem().getName());
   }
}
